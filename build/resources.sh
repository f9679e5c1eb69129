#!/bin/bash
# Called by Maven (antrun, generate-sources) from target/ with the project root and framework-res.apk.
# Maven puts no AAR on a class path: each AAR's classes go into classes/, and aapt links the app's
# resources with the AARs' into one resource APK, writing R for the app and for each AAR package.
set -e
base=$1; framework=$2
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes/com/android/tools generated-sources/r
res=''; pkgs=''
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt 1 does not know the <id> tag.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" -J generated-sources/r -F resources.ap_ --extra-packages "${pkgs#:}"
# Robolectric reads the manifest and the linked resources from here.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties

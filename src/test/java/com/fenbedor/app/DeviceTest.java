/*
 * Robolectric tests that call MobileActivity's static helpers against a launched Main and check
 * the result through the shadowed Android services: WiFi state, permission checks, intents sent to
 * other apps, and copies saved to the album. Each test sets device state through a shadow, calls
 * one helper, then reads what happened from another shadow, such as the next started activity, the
 * last requested permission, the files on disk or the content resolver's recorded inserts. The
 * @Before launch goes through Engine.launch, which resets Engine's recorded calls and
 * MobileActivity's message fields, and MainTest shows that it sets MobileActivity.me to the new
 * Main.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The Main opened for the current test; it is replaced before every test.
     */
    private Main main;

    @Before
    public void launch() {
        // The intent has no extras, so launching counts no message.
        main = Engine.launch(new Intent()).get();
    }

    @Test
    public void wifiFactsComeFromTheDevice() {
        // The WifiManager comes from the application context, so the shadow being set here is the
        // same one the static helpers read.
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected WiFi network is registered both as the TYPE_WIFI network and as the active
        // one, because hasConnection is asserted true after this.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(cm).setActiveNetworkInfo(connected);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        // Two scan results with levels -20 and -120; the regex below accepts each level only as a
        // one- or two-digit quoted string, never the raw negative value, and requires the entries
        // in scan order, Home first.
        ScanResult strong = new ScanResult();
        strong.SSID = "Home";
        strong.level = -20;
        ScanResult weak = new ScanResult();
        weak.SSID = "Far";
        weak.level = -120;
        shadowOf(wifi).setScanResults(List.of(strong, weak));

        assertTrue(MobileActivity.hasConnection());
        assertEquals("Home", MobileActivity.getCurrentSsid());
        String list = MobileActivity.getWiFiList();
        // The list is passed as the failure message, so a mismatch prints the JSON that was
        // produced.
        assertTrue(list, list.matches("\\[\\{\"ssid\":\"Home\",\"level\":\"\\d\\d?\"},\\{\"ssid\":\"Far\",\"level\":\"\\d\\d?\"}]"));

        // The scan results are still set after WiFi is disabled, yet the list must be "[]", so
        // getWiFiList has to look at the enabled state before it reads the results.
        wifi.setWifiEnabled(false);
        assertFalse(MobileActivity.isWiFiEnabled());
        assertEquals("[]", MobileActivity.getWiFiList());
    }

    @Test
    public void permissionsAreGrantedRequestedOrExplained() {
        // A granted permission returns true without asking, so no permission request is recorded.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(MobileActivity.checkCameraPermission());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // An album permission that was not granted returns false and asks for
        // WRITE_EXTERNAL_STORAGE.
        assertFalse(MobileActivity.checkAlbumPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // When a rationale should be shown for CALL_PHONE, the check returns false and shows a
        // dialog with the reason; the main looper must be idled because the dialog is posted to
        // the main thread.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        assertFalse(MobileActivity.checkCallPhonePermission());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("This app will call the number.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The last request is still the earlier storage request, so no CALL_PHONE request was made
        // while the rationale was showing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Takes the next activity main started off the shadow's queue, so each call uses up one intent
     * and the calls must follow the order the activities were started.
     */
    private Intent next() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registers an activity named packageName plus ".Start" with a MAIN/LAUNCHER filter, so the
     * package manager can resolve a launch intent for that package.
     */
    private void launchable(String packageName) {
        ComponentName activity = new ComponentName(packageName, packageName + ".Start");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void intentsGoOutToOtherApps() throws Exception {
        MobileActivity.openURL("https://example.com/help");
        assertEquals(Uri.parse("https://example.com/help"), next().getData());
        // The mp4 mapping has to be added first because playVideo takes the intent's type from
        // MimeTypeMap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        MobileActivity.playVideo("https://example.com/clip.mp4");
        assertEquals("video/mp4", next().getType());
        MobileActivity.smsTheNumber("555");
        assertEquals(Uri.parse("sms:555"), next().getData());
        // Without CALL_PHONE, callTheNumber still starts an activity (next() must not return null
        // here), but its action is not ACTION_CALL.
        MobileActivity.callTheNumber("555");
        assertFalse(Intent.ACTION_CALL.equals(next().getAction()));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        MobileActivity.callTheNumber("555");
        assertEquals(Uri.parse("tel:555"), next().getData());

        // The three cases run in this order because registrations persist: with nothing installed
        // the store's web URL opens, once the store app can be launched a market: URI is used, and
        // once the target package can be launched it is started directly.
        MobileActivity.loadRingDoorbell();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.ringapp"), next().getData());
        launchable("com.android.vending");
        MobileActivity.loadRingDoorbell();
        assertEquals(Uri.parse("market://details?id=com.ringapp"), next().getData());
        launchable("com.ringapp");
        MobileActivity.loadRingDoorbell();
        assertEquals("com.ringapp", next().getComponent().getPackageName());
    }

    @Test
    public void albumSavesAreStampedCopiesRegisteredWithMediaStore() throws Exception {
        // DCIM/Camera is created before saving, and the source file is a three-byte file in the
        // cache.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File snap = new File(main.getCacheDir(), "snap.jpg");
        Files.write(snap.toPath(), new byte[] {1, 2, 3});

        MobileActivity.saveToAlbum(snap.getPath());
        File[] saved = camera.listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // The stamp uses the yyMMddHHmmss pattern with Locale.CHINA and the current shadow clock,
        // so the check assumes the clock has not moved between the save and this line.
        String stamp = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA).format(ShadowSystem.currentTimeMillis());
        // A saved photo is named with the stamp, a dot, and the original name, for example a stamp
        // followed by ".snap.jpg".
        assertEquals(stamp + ".snap.jpg", name);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved[0].toPath()));

        File clip = new File(main.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {4, 5});
        MobileActivity.saveVideoToAlbum(clip.getPath());
        // A video keeps its original name with no stamp, and its bytes are copied unchanged.
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(camera, "clip.mp4").toPath()));

        // The inserts are recorded in call order: the image row comes first, under the Images URI
        // with the stamped name, image/jpeg and a size of 3, and the video row comes second, under
        // the Video URI.
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(main.getContentResolver()).getInsertStatements();
        ContentValues image = rows.get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
        assertEquals(name, image.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", image.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(3L, (long) image.getAsLong(MediaStore.Images.Media.SIZE));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows.get(1).getUri());
        assertEquals("video/mp4", rows.get(1).getContentValues().getAsString(MediaStore.Video.Media.MIME_TYPE));
    }
}

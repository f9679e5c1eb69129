// Stand-in for SDL's Java activity: its work is native and is not rebuilt here; these calls let
// MobileActivity's lifecycle run.
package org.libsdl.app;

public class SDLActivity {
    public SDLActivity() {
    }

    public static void nativePause() {
    }

    public static void nativeResume() {
    }

    public static void onNativeSurfaceDestroyed() {
    }
}

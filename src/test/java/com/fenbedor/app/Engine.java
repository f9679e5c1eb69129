/*
 * Robolectric shadows that replace MobileActivity's native methods and SDLActivity's native calls
 * with recorders. Callback types, image frames and SDL lifecycle calls all go into one ordered
 * string list, calls, so tests can check the order across them; audio blocks go into audio as raw
 * arrays. Both lists are static and shared by every test, and they are synchronized because
 * MainTest polls audio while another thread is adding to it. launch clears both lists together
 * with MobileActivity's message fields, so a test that starts through launch sees only its own
 * calls.
 */
package com.fenbedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native engine behind MobileActivity's native methods, and for SDL's native
 * side, recording what reaches them. Registered in robolectric.properties.
 */
@Implements(MobileActivity.class)
public class Engine extends ShadowActivity {
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    static final List<byte[]> audio = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void nativeCallBack(String type) {
        calls.add(type);
    }

    @Implementation
    protected static void nativeSendImageData(int w, int h, byte[] data, boolean isBlank) {
        // A 4x2 frame of 12 bytes whose luma is blank is recorded as "image 4x2 12 blank".
        calls.add("image " + w + "x" + h + " " + data.length + (isBlank ? " blank" : ""));
    }

    @Implementation
    protected static void nativeSendAudioData(byte[] data) {
        audio.add(data);
    }

    @Implements(SDLActivity.class)
    public static class Sdl {
        @Implementation
        protected static void nativePause() {
            calls.add("sdl pause");
        }

        @Implementation
        protected static void nativeResume() {
            calls.add("sdl resume");
        }

        @Implementation
        protected static void onNativeSurfaceDestroyed() {
            calls.add("sdl destroyed");
        }
    }

    /** Launches the app as the phone does, SplashScreen first, and returns the Main it opens. */
    static ActivityController<Main> launch(Intent launch) {
        // The message fields are static and outlive a test, so they are reset here to let each
        // test's counts start at zero.
        MobileActivity.messageCount = 0;
        MobileActivity.messageStr = "";
        calls.clear();
        audio.clear();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Main is built from the intent that SplashScreen started, so it receives the launch
        // intent's extras.
        return Robolectric.buildActivity(Main.class, shadowOf(splash).getNextStartedActivity()).setup();
    }
}

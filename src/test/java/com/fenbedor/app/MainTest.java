/*
 * Tests Main's lifecycle by launching it through Engine.launch and driving the ActivityController.
 * Extras from the starting intent, or from an intent that arrives while Main is paused, are joined
 * into messageStr and counted on resume, unless they carry a payload, which opens the live chat
 * instead. Pause and resume are passed on to SDL and stop and restart whichever of audio recording
 * and camera scanning was running. Most tests check their outcome through Engine.calls and
 * Engine.audio, which launch has just cleared.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void splashScreenOpensMainWithItsExtrasAndMainStartsRegistration() {
        // messageStr joins message and four more extras with "|" in a fixed order and writes an
        // absent one as "null": i is the second slot here, v is the fifth below, and PushTest puts
        // k in the third.
        ActivityController<Main> controller = Engine.launch(new Intent().putExtra("message", "Motion").putExtra("i", "7"));
        Main main = controller.get();

        assertSame(main, MobileActivity.me);
        // On create, Main hides the action bar, keeps the screen on and starts
        // RegistrationIntentService.
        assertFalse(main.getActionBar().isShowing());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        assertEquals("Motion|7|null|null|null", MobileActivity.getMessageStr());
        // The count stays 1 after a second resume, so the launch extras are counted only once.
        controller.pause().resume();
        assertEquals(1, MobileActivity.getMessageCount(false));
    }

    @Test
    public void lifecycleReachesSdlAndANewIntentIsReadOnResume() {
        ActivityController<Main> controller = Engine.launch(new Intent());
        assertEquals(0, MobileActivity.getMessageCount(false));

        // The new intent arrives while Main is paused, and its extras are read on the resume that
        // follows.
        controller.pause().newIntent(new Intent().putExtra("message", "Door").putExtra("v", "2")).resume();
        assertEquals(1, MobileActivity.getMessageCount(false));
        assertEquals("Door|null|null|null|2", MobileActivity.getMessageStr());
        // Passing true gives 0 here even though the count read 1 on the line before.
        assertEquals(0, MobileActivity.getMessageCount(true));

        controller.destroy();
        // SDL sees a resume at launch, then a pause and a resume, then the destroy, with no pause
        // recorded before the destroy.
        assertEquals(Arrays.asList("sdl resume", "sdl pause", "sdl resume", "sdl destroyed"), Engine.calls);
    }

    @Test
    public void payloadOpensLiveChatAndCountsNothing() {
        // A payload extra opens LiveChatActivity; the message that comes with it is not counted,
        // and a later resume neither counts it nor opens the chat again.
        ActivityController<Main> controller = Engine.launch(new Intent().putExtra("payload", "chat").putExtra("message", "Motion"));
        Main main = controller.get();

        assertEquals(LiveChatActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, MobileActivity.getMessageCount(false));
    }

    @Test
    public void recordingStreamsLittleEndianBlocksAndPauseResumeRestartOnlyIt() throws Exception {
        // Every sample read is 0x1234, and each read sleeps 10 ms so blocks reach Engine.audio
        // gradually from the recording thread.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 0x1234);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ActivityController<Main> controller = Engine.launch(new Intent());

        MobileActivity.startRecording();
        // Waits until the recording thread has delivered at least one block.
        while (Engine.audio.isEmpty()) {
            Thread.sleep(10);
        }
        // Pause stops the recording and resume restarts it, but resume does not start the scanner,
        // which was never running.
        controller.pause();
        assertFalse(PCMRecorder.getInstance().isRecording);
        controller.resume();
        assertTrue(PCMRecorder.getInstance().isRecording);
        assertFalse(Scanner.getInstance().isRunning);
        MobileActivity.stopRecording();

        // The block holds 2048 bytes, which is 1024 samples at two bytes each; 0x34 comes first
        // and 0x12 comes last, so each sample is written low byte first.
        byte[] block = Engine.audio.get(0);
        assertEquals(2048, block.length);
        assertEquals(0x34, block[0]);
        assertEquals(0x12, block[2047]);
        assertFalse(PCMRecorder.getInstance().isRecording);
    }

    /** A microphone that refuses to start, as a busy one does. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected void startRecording() {
            throw new IllegalStateException("busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordingThatFailsToStartIsNotLeftRunning() {
        Engine.launch(new Intent());
        assertThrows(IllegalStateException.class, MobileActivity::startRecording);
        assertFalse(PCMRecorder.getInstance().isRecording);
        MobileActivity.stopRecording();
        assertThrows(IllegalStateException.class, MobileActivity::startRecording);
    }

    @Test
    public void scanningStreamsFramesWithBlankFromLumaAndPauseResumeRestartOnlyIt() {
        ActivityController<Main> controller = Engine.launch(new Intent());
        MobileActivity.startScanning();
        // A frame is the luma plane, width times height, plus half as much chroma; for example,
        // 320x240 gives 76800 luma bytes and 115200 in all.
        Camera.Size size = camera().getParameters().getPreviewSize();
        int luma = size.width * size.height;
        byte[] frame = new byte[luma * 3 / 2];

        // Only the chroma is set to 128 and the luma stays all zero, so the first frame is blank;
        // changing just the last luma byte makes the second frame not blank, so the check reaches
        // the last luma byte and ignores the chroma.
        Arrays.fill(frame, luma, frame.length, (byte) 128);
        shadowOf(camera()).invokePreviewCallback(frame);
        frame[luma - 1] = 1;
        shadowOf(camera()).invokePreviewCallback(frame);

        // Pause stops scanning, and resume restarts scanning without starting a recording;
        // endScanning stops it for good.
        controller.pause();
        assertFalse(Scanner.getInstance().isRunning);
        controller.resume();
        assertTrue(Scanner.getInstance().isRunning);
        assertFalse(PCMRecorder.getInstance().isRecording);
        MobileActivity.endScanning();
        assertFalse(Scanner.getInstance().isRunning);

        String image = "image " + size.width + "x" + size.height + " " + frame.length;
        // Both frames are recorded between the launch resume and the pause; after the restart no
        // frame is recorded because the test invokes none.
        assertEquals(Arrays.asList("sdl resume", image + " blank", image, "sdl pause", "sdl resume"), Engine.calls);
    }

    /**
     * Reads Scanner's private camera field by reflection because Scanner exposes no getter; after
     * a resume this is a newly opened camera.
     */
    private static Camera camera() {
        return ReflectionHelpers.getField(Scanner.getInstance(), "camera");
    }

    @Test
    public void dialogsReportOkToTheEngineAndCancelNothing() {
        Engine.launch(new Intent());
        MobileActivity.showConfirmMessageBox("Title", "Sure?");
        // The dialog and the button clicks are posted to the main thread, so the looper is idled
        // after each.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
        // Cancelling the confirm box sends nothing to the engine, while OK on the message box
        // sends "UI_Confirm".
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Engine.calls.contains("UI_Confirm"));

        MobileActivity.showMessageBox("Title", "Done");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Engine.calls.contains("UI_Confirm"));
    }

    @Test
    public void deviceFactsAndBackgroundState() {
        Main main = Engine.launch(new Intent()).get();
        assertEquals(Build.MODEL, MobileActivity.getDeviceName());
        // getUUID returns a different value on each call.
        assertNotEquals(MobileActivity.getUUID(), MobileActivity.getUUID());

        RunningAppProcessInfo process = new RunningAppProcessInfo(main.getPackageName(), 1, null);
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        // The process fields are changed after setProcesses and the checks still see the changes,
        // so the shadow holds this same object.
        shadowOf(am).setProcesses(Collections.singletonList(process));
        process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // isBackground is true only when a process named after this package has cached importance;
        // a foreground process, or no process with the package's name, gives false.
        assertFalse(MobileActivity.isBackground(main));
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(MobileActivity.isBackground(main));
        process.processName = "other";
        assertFalse(MobileActivity.isBackground(main));
    }
}

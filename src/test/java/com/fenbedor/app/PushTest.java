/*
 * Tests the push path. RegistrationIntentService stores the instance token in regId;
 * serverRegister starts that service only when admAvailable is false and the availability check
 * finds the Play services package, and it shows the error dialog when that package is missing; a
 * token refresh starts registration again. GCMIntentService counts an incoming message, joins its
 * fields into messageStr and posts a notification on pa_channel_id whose taps open SplashScreen.
 * Tests that do not launch through Engine.launch reset the static fields they read themselves.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registrationStoresTheInstanceTokenInRegId() {
        // regId is cleared first, so the assertion below proves the service set it.
        MobileActivity.regId = "";
        ServiceController<RegistrationIntentService> service =
                Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        // startCommand only queues the intent on IntentService's worker looper; idling
        // mServiceLooper, read by reflection, runs the work on this thread.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();

        // The stubbed getToken makes one token and returns it on every later call, so this is the
        // token the service stored.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MobileActivity.getRegId());
    }

    @Test
    public void serverRegisterStartsRegistrationOnlyWithPlayServices() {
        Main main = Engine.launch(new Intent()).get();
        // Consumes the registration service Main started on launch, so the later checks see only
        // what serverRegister started.
        shadowOf(main).getNextStartedService();

        // With admAvailable set, serverRegister starts no service and shows no dialog.
        MobileActivity.admAvailable = true;
        MobileActivity.serverRegister("broker");
        MobileActivity.admAvailable = false;
        assertNull(shadowOf(main).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());

        // Without the Play services package, the check gives SERVICE_MISSING, which counts as
        // resolvable, so the error dialog is shown and no service starts.
        MobileActivity.serverRegister("broker");
        assertNull(shadowOf(main).getNextStartedService());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.dismiss();

        // Installing the com.google.android.gms package makes the check succeed, so registration
        // starts.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(main.getPackageManager()).installPackage(playServices);
        MobileActivity.serverRegister("broker");
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshStartsRegistrationAgain() {
        MyInstanceIDListenerService service = Robolectric.buildService(MyInstanceIDListenerService.class).create().get();
        service.onTokenRefresh();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageIsCountedJoinedAndNotifiedOnTheChannelOpeningSplashScreen() {
        // This test does not go through Engine.launch, so the count is reset here.
        MobileActivity.messageCount = 0;
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("message", "Alarm");
        data.put("k", "3");
        // A message with "message" and "k" is counted once, and k fills the third slot of
        // messageStr.
        service.onMessageReceived(new RemoteMessage("sender", data));

        assertEquals(1, MobileActivity.getMessageCount(false));
        assertEquals("Alarm|null|3|null|null", MobileActivity.getMessageStr());
        // The notification is posted with id 0 on pa_channel_id, which the service creates, and
        // both its content intent and its full-screen intent open SplashScreen, which forwards the
        // extras to Main.
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("pa_channel_id"));
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("pa_channel_id", notification.getChannelId());
        assertEquals(R.mipmap.ic_noti, notification.getSmallIcon().getResId());
        assertEquals(service.getResources().getColor(R.color.notification), notification.color);
        assertEquals(SplashScreen.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(SplashScreen.class.getName(),
                shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // Without a "message" key nothing is counted and messageStr is left as it was.
        data.remove("message");
        service.onMessageReceived(new RemoteMessage("sender", data));
        assertEquals(1, MobileActivity.getMessageCount(false));
        assertEquals("Alarm|null|3|null|null", MobileActivity.getMessageStr());
        assertEquals(0, MobileActivity.getMessageCount(true));

        // Advances the main looper six seconds so any delayed tasks the service posted run before
        // onDestroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        service.onDestroy();
    }
}

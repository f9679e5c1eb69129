/*
 * Handles incoming Firebase Cloud Messaging data messages and turns each one that carries a
 * "message" key into a high-priority notification. onMessageReceived filters the payload and
 * records it in static fields of MobileActivity so that activity can read the latest alert. It
 * then calls generateNotification, which wakes the screen, builds the notification for the running
 * Android version and posts it. The wake lock taken there is kept in a field so onDestroy can
 * release it if it is still held.
 */
package com.fenbedor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService
{
    /**
     * Most recent wake lock from generateNotification; each call replaces the reference, and
     * onDestroy releases whatever it points to.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage)
    {
        String from = remoteMessage.getFrom();
        Log.d("GCMIntentService", "onMessageReceived: from=" + from);

        // Messages with no data payload are ignored, as are data payloads without a "message" key.
        if (remoteMessage.getData().size() == 0) return;

        Map<String, String> data = remoteMessage.getData();
        if (!data.containsKey("message"))
            return;

        try
        {
            // The counter and the pipe-joined summary are shared with MobileActivity; absent keys
            // print as null, so message "Alarm" with only i="3" gives "Alarm|3|null|null|null".
            MobileActivity.messageCount++;
            MobileActivity.messageStr = data.get("message")
                    + "|" + data.get("i")
                    + "|" + data.get("k")
                    + "|" + data.get("t")
                    + "|" + data.get("v");

            Log.d("PAMobile", "onMessageReceived: data=" + MobileActivity.messageStr);
        }catch (Exception e)
        {
            Log.d("PAMobile", "onMessageReceived error:"+ e);
        }

        // Runs even if building the summary failed, since the catch only logs.
        generateNotification(data);
    }


    private void generateNotification(Map<String, String> data)
    {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the display on for the alert;
        // acquire(5000) makes it release itself after five seconds.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
        mWakeLock.acquire(5000);

        String appName = getResources().getString(R.string.app_name);
        String alarm_message = data.get("message");
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Android 8.0 and later require a notification channel; older versions take the branch
        // below, where the channel id passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "pa_channel_id";
            String CHANNEL_NAME = "pa_channel";

            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
            // The channel is created only if it does not exist yet; after creation the system
            // keeps its importance and vibration, so edits here reach only devices that do not
            // have the channel.
            if (channel == null) {
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("pa_first_channel");
                channel.enableVibration(true);
                channel.setShowBadge(true);
                // Vibration pattern in milliseconds, alternating wait and vibrate durations and
                // starting with a wait.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            Intent appintent = new Intent(this, SplashScreen.class);
            appintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, appintent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent fullScreenIntent = new Intent(this, SplashScreen.class);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity (this, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The full-screen intent combined with maximum priority and the call category lets the
            // system open SplashScreen directly instead of only showing a banner.
            builder.setContentTitle(appName)
                    .setSmallIcon(R.mipmap.ic_noti)
                    .setContentText(alarm_message)
                    .setColor(getResources().getColor(R.color.notification))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setColorized(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setFullScreenIntent(fullScreenPendingIntent,true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        }else{
            // Get pending intent for notification
            Intent fullScreenIntent = new Intent(this, SplashScreen.class);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Before Android 8.0 the full-screen intent can fire only once, and the content intent
            // replaces any earlier pending intent with the same request code.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity (this, 0, fullScreenIntent, PendingIntent.FLAG_ONE_SHOT);
            Intent appintent = new Intent(this,SplashScreen.class);
            NotificationManager messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            builder = new NotificationCompat.Builder(this, "pa_channel_id")
                    .setContentIntent(PendingIntent.getActivity(this,0,appintent,PendingIntent.FLAG_CANCEL_CURRENT))
                    .setFullScreenIntent(fullScreenPendingIntent,true)
                    .setContentTitle(appName)
                    .setContentText(alarm_message)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // Color and large icon are applied only from Lollipop on; earlier versions use the
            // launcher icon as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.mipmap.ic_noti)
                        .setColor(getResources().getColor(R.color.notification))
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            }else {
                builder.setSmallIcon(R.mipmap.ic_launcher);
            }
        }

        // A fixed id makes each new alert replace the previous one rather than stack.
        int notificationId = 0;
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWakeLock != null && mWakeLock.isHeld())
        {
            // Releases the last lock acquired, unless its 5000 ms timeout already has, and clears
            // the reference so it is not released twice.
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}

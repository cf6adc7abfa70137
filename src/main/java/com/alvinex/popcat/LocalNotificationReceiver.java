/*
 * Runs when an alarm set by PopCat fires. It makes sure the channel exists, builds a notification
 * that clears itself when tapped, and posts it under the id carried in the intent.
 */
package com.alvinex.popcat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts a local notification scheduled by PopCat.scheduleLocalNotification: the app name as title,
 * the message as text, opening PopCat when tapped.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    static final String EXTRA_ID = "id";
    static final String EXTRA_MESSAGE = "message";
    private static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // The channel is needed on Android 8 and later. Creating one with an existing id again
        // does not make a duplicate.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));

        // Request code 0 and the same intent every time, so all notifications share one
        // PendingIntent to open the game.
        PendingIntent openGame = PendingIntent.getActivity(context, 0,
                new Intent(context, PopCat.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(openGame)
                .setAutoCancel(true)
                .build();
        // The id is the request code the alarm was scheduled with, so each scheduled message gets
        // its own notification; a missing id falls back to 0.
        manager.notify(intent.getIntExtra(EXTRA_ID, 0), notification);
    }
}

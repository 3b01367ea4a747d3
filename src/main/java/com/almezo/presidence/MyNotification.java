/*
 * Runs as a foreground service with an ongoing notification once it is started with the start
 * action; any other start leaves it in the background. Tapping the notification opens MenuActivity
 * in a fresh task.
 */
package com.almezo.presidence;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Foreground service started by BootCompleteReceiver. Its notification opens MenuActivity.
 */
public class MyNotification extends Service {

    public static boolean IS_SERVICE_RUNNING = false;

    public static final String STARTFOREGROUND_ACTION = "com.marothiatechs.foregroundservice.action.startforeground";
    public static final String MAIN_ACTION = "com.marothiatechs.foregroundservice.action.main";
    public static final int NOTIFICATION_ID = 101;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, and that case
        // skips the foreground step.
        if (intent != null && STARTFOREGROUND_ACTION.equals(intent.getAction())) {
            Intent notificationIntent = new Intent(this, MenuActivity.class);
            notificationIntent.setAction(MAIN_ACTION);
            // These flags clear any existing task, so a tap always lands on a new MenuActivity.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Receiving alerts")
                    .setSmallIcon(R.drawable.ic_home)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}

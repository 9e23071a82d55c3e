/*
 * Foreground service with no work of its own: it stays running and reports that through the static
 * isServiceRunning flag. onCreate registers a low-importance notification channel and calls
 * startForeground with a fixed notification. onStartCommand asks the system to recreate the
 * service after it is killed, and onDestroy clears the flag.
 */
package ru.galteno.w2w;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Фоновый сервис, который запускают MyWorker и BootUpReceiver. isServiceRunning true, пока он
 * работает.
 */
public class ServiceBroadcastCaller extends Service {
    private String TAG = "ServiceBroadcastCaller";

    private static final String CHANNEL_ID = "ServiceBroadcastCaller";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in both onCreate and onStartCommand and cleared in onDestroy; as a static it lives only
     * as long as the process, so a fresh process reads false until the service is created again.
     */
    public static boolean isServiceRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        isServiceRunning = true;
        // запущен через startForegroundService: нужно уведомление
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Фоновый сервис",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Сервис работает")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
        // The channel must exist before this call because the notification names CHANNEL_ID; the
        // fixed NOTIFICATION_ID 1 means every creation replaces the same notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        isServiceRunning = true;
        // START_STICKY makes the system recreate the service after killing it, possibly with a
        // null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        isServiceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
}

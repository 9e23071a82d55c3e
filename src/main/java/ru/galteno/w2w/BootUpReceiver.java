/*
 * Shows every broadcast action it receives in a toast and logs it, and only the boot-completed
 * action goes on to schedule work. On boot it sets two repeating wake-up alarms that start
 * ServiceBroadcastCaller and ServiceFirebaseMessagingService once a minute, the first at the
 * moment of handling.
 */
package ru.galteno.w2w;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {
    private String TAG = "BootUpReceiver";

    private final static String ACTION_BOOT_COMPLETED = Intent.ACTION_BOOT_COMPLETED;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        String note = "BootDeviceReceiver onReceive, action is " + action;
        Toast.makeText(context, note, Toast.LENGTH_LONG).show();
        System.out.println("24 TAG_BOOT_BROADCAST_RECEIVER: "+action);
        Log.d(TAG, action);
        // Calling equals on the constant means a null action simply compares false.
        if (ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "reboot");
            startServiceByAlarm(context);
            startServiceByAlarmFcm(context);
        }
    }

    private void startServiceByAlarm(Context context) {

      AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      Toast.makeText(context, "MyService", Toast.LENGTH_LONG).show();

      Intent intent = new Intent(context, ServiceBroadcastCaller.class);
      // Both methods use request code 0, but the intents name different services, so the two
      // pending intents stay separate; FLAG_UPDATE_CURRENT reuses an existing one for the same
      // service instead of adding another.
      PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      long startTime = System.currentTimeMillis();
      // 60 * 1000 = 60000 ms, one minute between starts; RTC_WAKEUP counts wall-clock time and
      // wakes the device when it fires.
      long intervalTime = 60*1000;

      String tickString = "Start service use repeat alarm. ";
      Log.d(TAG, tickString);
      alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, intervalTime, pendingIntent);

    }

    private void startServiceByAlarmFcm(Context context) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Toast.makeText(context, "MyFirebaseMessagingService", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(context, ServiceFirebaseMessagingService.class);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        long startTime = System.currentTimeMillis();
        long intervalTime = 60*1000;

        String tickString = "Start service use repeat alarm. ";
        Log.d(TAG, tickString);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, intervalTime, pendingIntent);

    }
}

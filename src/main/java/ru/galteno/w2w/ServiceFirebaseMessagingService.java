/*
 * Turns each incoming Firebase Cloud Messaging message into a high-importance notification that
 * opens CallerMainActivity with the message's "action", "tel" and "call_id" data entries as
 * extras. The title and body come from the notification payload when there is one, otherwise from
 * the "title" and "body" data entries. Both branches post on the same channel with the same
 * notification id, so a newer message replaces the one already shown instead of adding a second.
 * When the "action" entry equals "callto", the activity is also started at once, without waiting
 * for a tap.
 */
package ru.galteno.w2w;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.galteno.w2w.m_caller.CallerMainActivity;

public class ServiceFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    private String key;
    private static final String FCM_CHANNEL_ID = "first_channel";
    private int REQUEST_PHONE_CALL = 1;
    /**
     * Holds the most recently received message; each call overwrites it.
     */
    private RemoteMessage remoteMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        this.remoteMessage = remoteMessage;
        Log.d(TAG, "MyFirebaseMessagingService onMessageReceived");
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() != null) {
            System.out.println("43 remoteMessage.getNotification().click_action: " + remoteMessage.getNotification().getClickAction());
            Log.d(TAG, "43 remoteMessage.getNotification().click_action: " + remoteMessage.getNotification().getClickAction());
            System.out.println("43 remoteMessage.getNotification().getTitle(): " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "43 remoteMessage.getNotification().getTitle(): " + remoteMessage.getNotification().getTitle());
            System.out.println("43 remoteMessage.getNotification().getBody(): " + remoteMessage.getNotification().getBody());
        }
        // getData() gives an empty map rather than null when the message has no data, so these
        // lookups print null instead of throwing.
        System.out.println("43 remoteMessage.getNotification().getData(): " + remoteMessage.getData());
        System.out.println("43 remoteMessage.getNotification().getData() action: " + remoteMessage.getData().get("action"));
        System.out.println("43 remoteMessage.getNotification().getData() tel: " + remoteMessage.getData().get("tel"));
        System.out.println("43 remoteMessage.getNotification().getData() call_id: " + remoteMessage.getData().get("call_id"));

        // One intent serves the notification tap, the action button and the direct start below, so
        // all three deliver the same extras.
        Intent callIntent = new Intent(this, CallerMainActivity.class);
        callIntent.putExtra("action", remoteMessage.getData().get("action"));
        callIntent.putExtra("tel", remoteMessage.getData().get("tel"));
        callIntent.putExtra("call_id", remoteMessage.getData().get("call_id"));
        // Required because the activity is started from a service context, which has no task of
        // its own.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (remoteMessage.getNotification() != null) {

            // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for this
            // activity is reused and its extras are replaced. A notification already on screen
            // then opens with the newest message's call data.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Creating a channel whose id already exists does not change its importance, so
            // IMPORTANCE_HIGH only takes effect the first time.
            NotificationChannel channel = new NotificationChannel(FCM_CHANNEL_ID, "First Channel", NotificationManager.IMPORTANCE_HIGH);

            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FCM_CHANNEL_ID);
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.icon_calls__outgoing_call);
            builder.setContentText(message);
            builder.setColor(Color.BLUE);
            builder.setContentIntent(pendingIntent);
            // The button reuses the tap's PendingIntent, so pressing it opens the activity exactly
            // as tapping the notification does.
            builder.addAction(R.drawable.icon_call_50, "Позвонить", pendingIntent);

            Notification notification = builder.build();

            NotificationManager  manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            // The fixed id 1002 makes this notification replace any earlier one posted by this
            // service.
            manager.notify(1002, notification);

        }else {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationChannel channel = new NotificationChannel(FCM_CHANNEL_ID, "First Channel", NotificationManager.IMPORTANCE_HIGH);

            // A missing "title" or "body" entry leaves the title or text null.
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("body");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, FCM_CHANNEL_ID);
            builder.setContentTitle(title);
            builder.setSmallIcon(R.drawable.icon_calls__outgoing_call);
            builder.setContentText(message);
            builder.setColor(Color.BLUE);
            builder.setContentIntent(pendingIntent);
            builder.addAction(R.drawable.icon_call_50, "Позвонить", pendingIntent);
            Notification notification = builder.build();
            NotificationManager  manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            manager.notify(1002, notification);
        }

        for (String dataKey : remoteMessage.getData().keySet() ){
            System.out.println("getKet ("+dataKey+"): "+ remoteMessage.getData().get(dataKey));
        }

        // Calling equals on the constant keeps a missing "action" from throwing; only the exact
        // string "callto" opens the screen directly.
        if ("callto".equals(remoteMessage.getData().get("action"))) {
            startActivity(callIntent);
        }
    }

}

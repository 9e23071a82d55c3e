/*
 * Feeds two push messages to the messaging service and checks what each one posts and starts, then
 * opens the caller screen with the intent the service started. A message with only a title and
 * body posts a notification and opens nothing. One with action callto and a tel opens the caller
 * screen and also posts a notification whose tap intent carries the same tel. With the call
 * permission granted, the caller screen shows the number and starts a call to it.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.galteno.w2w.m_caller.CallerMainActivity;

public class PushTest extends ErpTestCase {

    @Test
    public void aMessagePostsItsNotificationAndCalltoCallsItsTel() {
        ServiceFirebaseMessagingService service = Robolectric.setupService(ServiceFirebaseMessagingService.class);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm")
                .addData("title", "Склад").addData("body", "Заберите рулон").build());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Заберите рулон"));
        // A plain message must start no activity.
        assertNull(shadowOf(service).getNextStartedActivity());

        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("action", "callto")
                .addData("tel", "+79001234567").addData("title", "Звонок").addData("body", "Позвоните").build());
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(CallerMainActivity.class.getName(), opened.getComponent().getClassName());
        posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("+79001234567", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("tel"));

        // Granted before the caller screen is built, so its setup can place the call.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        CallerMainActivity caller = Robolectric.buildActivity(CallerMainActivity.class, opened).setup().get();
        assertEquals("+79001234567", ((TextView) caller.findViewById(R.id.telTextView)).getText().toString());
        Intent call = shadowOf(caller).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79001234567", call.getDataString());
    }
}

/*
 * Follows a driver's shipping list across days and through one delivery's stages. The list screen
 * passes the day to show in a date extra and restarts itself for the previous, next or current
 * day; each row shows a status icon, compared here by drawable name. A delivery screen shows the
 * address, comment and phone, and records start, done and cancel times on the server. It calls the
 * phone once the permission is granted and opens a map for the address. A delivery that fails to
 * load shows a message and no call button.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.galteno.w2w.m_shippingmanifest.ShippingManifestItemActivity;
import ru.galteno.w2w.m_shippingmanifest.ShippingManifestMainActivity;

public class ShippingTest extends ErpTestCase {

    @Test
    public void aDriverGoesThroughTheDaysAndTheStagesOfADelivery() throws Exception {
        login("1001");
        ShippingManifestMainActivity today = openModule(R.id.btn_Shippingmanifest, ShippingManifestMainActivity.class);
        // Today's four deliveries in list order, by their status icons.
        assertEquals("[icon_shipment_one_check, icon_shipment_one_check, icon_shipment_double_check, icon_shipment_question]",
                icons(today).toString());

        // before shows yesterday; there next asks for today, and today asks for no day at all
        ((BottomNavigationView) today.findViewById(R.id.bottomNavigationViewShippinglistMain)).setSelectedItemId(R.id.action_before);
        ShippingManifestMainActivity yesterday = next(today, ShippingManifestMainActivity.class);
        // Yesterday holds one cancelled delivery.
        assertEquals("[icon_shipment_cancel]", icons(yesterday).toString());
        BottomNavigationView nav = yesterday.findViewById(R.id.bottomNavigationViewShippinglistMain);
        nav.setSelectedItemId(R.id.action_next);
        // Next from yesterday asks for today by date, while the today item sends no date extra.
        assertEquals(LocalDate.now().toString(), shadowOf(yesterday).getNextStartedActivity().getStringExtra("date"));
        nav.setSelectedItemId(R.id.action_today);
        assertNull(shadowOf(yesterday).getNextStartedActivity().getStringExtra("date"));
        // back on today's list, next is tomorrow: before moved a copy of the day, not this screen's
        ((BottomNavigationView) today.findViewById(R.id.bottomNavigationViewShippinglistMain)).setSelectedItemId(R.id.action_next);
        // Today's next asks for tomorrow, so the earlier move to yesterday did not change this
        // screen's day.
        assertEquals(LocalDate.now().plusDays(1).toString(), shadowOf(today).getNextStartedActivity().getStringExtra("date"));

        // Tapping a row opens that delivery.
        shadowOf((ListView) today.findViewById(R.id.deliveryList)).performItemClick(0);
        ShippingManifestItemActivity first = next(today, ShippingManifestItemActivity.class);
        assertEquals("1: г. Иваново, ул. Ленина, 1", text(first, R.id.addressTextView));
        assertEquals("Вход со двора", text(first, R.id.addressCommentTextView));
        assertEquals("Позвонить +79004445566", text(first, R.id.callButton2));
        // The second call button carries the phone, and the third stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.callButton3).getVisibility());
        first.findViewById(R.id.startButton).performClick();
        idle();
        first.findViewById(R.id.doneButton).performClick();
        idle();
        assertTrue(text(first, R.id.statusStartTextView).startsWith("Поездка начата в "));
        assertTrue(text(first, R.id.statusDoneTextView).startsWith("Доставлено в "));
        // Once delivered, the delivery can no longer be cancelled.
        assertEquals(View.GONE, first.findViewById(R.id.cancelButton).getVisibility());
        assertTrue(erp("/api/shipping-manifest/get-delivery", "id", "1").contains("\"status_done\":\"Доставлено в "));

        // the first tap only asks for the permission; once it is granted the tap calls
        first.findViewById(R.id.callButton2).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so the next started activity is the call itself.
        shadowOf(first).clearNextStartedActivities();
        shadowOf((Application) app).grantPermissions(Manifest.permission.CALL_PHONE);
        first.findViewById(R.id.callButton2).performClick();
        Intent call = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+79004445566"), call.getData());

        // An app is registered for the geo intent with this address, and tapping the address must
        // start an intent with the same geo URI.
        Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=г. Иваново, ул. Ленина, 1"));
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps.example";
        mapApp.activityInfo.name = "maps.example.Map";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(map, mapApp);
        first.findViewById(R.id.addressTextView).performClick();
        assertEquals(map.getData(), shadowOf(first).getNextStartedActivity().getData());

        shadowOf((ListView) today.findViewById(R.id.deliveryList)).performItemClick(1);
        ShippingManifestItemActivity second = next(today, ShippingManifestItemActivity.class);
        second.findViewById(R.id.cancelButton).performClick();
        idle();
        assertTrue(text(second, R.id.statusCancelTextView).startsWith("Отменено в "));
        // The cancel time reaches the server, so its status_cancel is no longer empty.
        assertFalse(erp("/api/shipping-manifest/get-delivery", "id", "2").contains("\"status_cancel\":\"\""));
    }

    @Test
    public void aDeliveryThatDoesNotLoadOffersNoCall() throws Exception {
        login("1001");
        // A delivery id the server does not know.
        ShippingManifestItemActivity item = open(new Intent(app, ShippingManifestItemActivity.class).putExtra("shiping_list_id", 999));
        assertEquals("Доставка не найдена", dialogMessage());
        // With no delivery loaded, the first call button stays hidden.
        assertEquals(View.GONE, item.findViewById(R.id.callButton1).getVisibility());
    }

    /** The status icon of each row, by its drawable's name. */
    private static List<String> icons(ShippingManifestMainActivity screen) {
        ListView list = screen.findViewById(R.id.deliveryList);
        List<String> icons = new ArrayList<>();
        // Each row's view is built from the adapter, so rows off screen are read too, and its
        // icon's source resource id is turned into its name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.shipmentImageView);
            icons.add(screen.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return icons;
    }
}

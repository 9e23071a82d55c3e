/*
 * Tests the order-filling screen. Scanning an order code into enterCode loads the order page in
 * the WebView with the worker's bearer token. After that, item codes go into enterCode2; each is
 * put to the server and followed by a reload of the page. Two more tests cover an unknown item,
 * which shows the server's message without a reload, and an order scanned with no network, which
 * can be scanned again once the network is back.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import ru.galteno.w2w.m_filling_order_async_task.FillingOrderAsyncTaskMainActivity;

public class FillingOrderTest extends ErpTestCase {

    /**
     * Query path checked against both hosts the page is loaded from.
     */
    private static final String ORDER_PAGE = "/filling_order_ozon/default/choose-order/?barcode=ORD-001";

    @Test
    public void eachScannedItemIsPutAndTheOrderPageReloads() throws Exception {
        login("1001");
        FillingOrderAsyncTaskMainActivity screen = openModule(R.id.btn_FillingOrder, FillingOrderAsyncTaskMainActivity.class);
        ShadowWebView page = openOrder(screen);
        // The first load goes to the fixed warehouse host, with the token the server gave card
        // 1001 at login.
        assertEquals("https://erp.warehouse.example" + ORDER_PAGE, page.getLastLoadedUrl());
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));

        assertEquals(View.VISIBLE, screen.findViewById(R.id.enterCode2).getVisibility());
        type(screen, R.id.enterCode2, "GD-001");
        // After an item scan the reload goes to the host from the w2w.server setting, with the
        // same token.
        assertEquals(System.getProperty("w2w.server") + ORDER_PAGE, page.getLastLoadedUrl());
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));
        type(screen, R.id.enterCode2, "GD-002");
        // Reads the order from the server: GD-001 is counted 1 of 2, GD-002 1 of 1.
        String order = erp(ORDER_PAGE);
        assertTrue(order.contains("<td>GD-001</td><td>1 из 2</td>") && order.contains("<td>GD-002</td><td>1 из 1</td>"));
    }

    @Test
    public void anUnknownItemShowsTheServersMessage() throws Exception {
        login("1001");
        // Built directly, without the account screen, since this test does not check the module
        // button.
        FillingOrderAsyncTaskMainActivity screen = Robolectric.buildActivity(FillingOrderAsyncTaskMainActivity.class).setup().get();
        ShadowWebView page = openOrder(screen);
        type(screen, R.id.enterCode2, "NO-SUCH-CODE");
        assertEquals("Товара NO-SUCH-CODE нет в заказе", dialogMessage());
        // The URL is still the first load's, so the refused item caused no reload.
        assertEquals("https://erp.warehouse.example" + ORDER_PAGE, page.getLastLoadedUrl());
    }

    @Test
    public void anOrderScannedWithoutAConnectionCanBeScannedAgain() throws Exception {
        login("1001");
        FillingOrderAsyncTaskMainActivity screen = Robolectric.buildActivity(FillingOrderAsyncTaskMainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored; setting null makes the app see no
        // connection.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type(screen, R.id.enterCode, "ORD-001");
        // Some dialog is shown; its text is not checked.
        assertNotNull(dialogMessage());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowWebView page = openOrder(screen);
        assertEquals("https://erp.warehouse.example" + ORDER_PAGE, page.getLastLoadedUrl());
        // enterCode2 showing means the second order scan was accepted.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.enterCode2).getVisibility());
    }

    /** Scans the order code; the WebView, which loads nothing here, reports each page as loaded. */
    private static ShadowWebView openOrder(FillingOrderAsyncTaskMainActivity screen) {
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.webView));
        // The load callbacks fire before the scan, so the screen sees the page as loaded.
        page.performSuccessfulPageLoadClientCallbacks();
        type(screen, R.id.enterCode, "ORD-001");
        return page;
    }
}

package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import ru.galteno.w2w.m_filling_order_async_task.FillingOrderAsyncTaskMainActivity;

public class FillingOrderTest extends ErpTestCase {

    private static final String ORDER_PAGE = "/filling_order_ozon/default/choose-order/?barcode=ORD-001";

    @Test
    public void eachScannedItemIsPutAndTheOrderPageReloads() throws Exception {
        login("1001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(R.id.btn_FillingOrder).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(FillingOrderAsyncTaskMainActivity.class.getName(), next.getComponent().getClassName());
        FillingOrderAsyncTaskMainActivity screen = Robolectric.buildActivity(FillingOrderAsyncTaskMainActivity.class, next).setup().get();
        ShadowWebView page = openOrder(screen);
        assertEquals("https://erp.warehouse.example" + ORDER_PAGE, page.getLastLoadedUrl());
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));

        EditText item = screen.findViewById(R.id.enterCode2);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.setText("GD-001");
        idle();
        assertEquals(System.getProperty("w2w.server") + ORDER_PAGE, page.getLastLoadedUrl());
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));
        item.setText("GD-002");
        idle();
        String order = erp(ORDER_PAGE);
        assertTrue(order.contains("<td>GD-001</td><td>1 из 2</td>") && order.contains("<td>GD-002</td><td>1 из 1</td>"));
    }

    @Test
    public void anUnknownItemShowsTheServersMessage() throws Exception {
        login("1001");
        FillingOrderAsyncTaskMainActivity screen = Robolectric.buildActivity(FillingOrderAsyncTaskMainActivity.class).setup().get();
        ShadowWebView page = openOrder(screen);
        ((EditText) screen.findViewById(R.id.enterCode2)).setText("NO-SUCH-CODE");
        idle();
        assertEquals("Товара NO-SUCH-CODE нет в заказе", dialogMessage());
        assertEquals("https://erp.warehouse.example" + ORDER_PAGE, page.getLastLoadedUrl());
    }

    /** Scans the order code; the WebView, which loads nothing here, reports each page as loaded. */
    private static ShadowWebView openOrder(FillingOrderAsyncTaskMainActivity screen) {
        ShadowWebView page = shadowOf((WebView) screen.findViewById(R.id.webView));
        page.performSuccessfulPageLoadClientCallbacks();
        ((EditText) screen.findViewById(R.id.enterCode)).setText("ORD-001");
        idle();
        return page;
    }
}

/*
 * Tests inventory counting. On the complete-the-set screen, scanning a warehouse barcode restarts
 * the screen with that warehouse chosen. Goods scans are then listed and spoken through
 * ATextToSpeech. Scanning the warehouse barcode again closes the warehouse, clears
 * inventory_details and restarts the screen without one. The history screen shows the warehouse
 * and its goods, and refuses to open before a warehouse is chosen. A scan made while an earlier
 * request is still unanswered is refused with a notice.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;

import ru.galteno.w2w.components.ATextToSpeech;
import ru.galteno.w2w.m_ibox_complete_the_set.IboxCompleteTheSetMainActivity;
import ru.galteno.w2w.m_inventory.InventoryActivity;
import ru.galteno.w2w.m_inventory.InventoryHistoryActivity;

public class InventoryTest extends ErpTestCase {

    @Test
    public void goodsAreCountedIntoTheSetWarehouseWhichItsOwnBarcodeCloses() throws Exception {
        login("1001");
        Activity set = openModule(R.id.btn_IboxCompleteTheSet, IboxCompleteTheSetMainActivity.class);
        type(set, R.id.barcode, "WH-001");
        // Choosing the warehouse starts a fresh instance of the same screen class.
        Activity inventory = next(set, IboxCompleteTheSetMainActivity.class);
        assertEquals(View.VISIBLE, inventory.findViewById(R.id.btn_inventory_scan_goods).getVisibility());
        assertEquals("СКЛАД ГОТОВОЙ ПРОДУКЦИИ, сменить склад", text(inventory, R.id.btn_inventory_scan_warehouse));
        shadowOf(ATextToSpeech.mTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready

        type(inventory, R.id.barcode, "GD-001");
        type(inventory, R.id.barcode, "GD-002");
        // GD-001 is the sheet and GD-002 the pillowcase (the second test shows GD-001 alone gives
        // the sheet), so the list puts the newest scan on top.
        assertEquals(List.of("Наволочка 70×70", "Простыня 150×200"), rows(inventory, R.id.listview_inventory_goods));
        // The last spoken name is the one from the latest scan.
        assertEquals("Наволочка 70×70", shadowOf(ATextToSpeech.mTTS).getLastSpokenText());

        ((BottomNavigationView) inventory.findViewById(R.id.bottom_navigation_inventory)).setSelectedItemId(R.id.action_menu_inventory_history);
        Activity history = next(inventory, InventoryHistoryActivity.class);
        // History starts with the warehouse name, then its goods.
        assertEquals(List.of("Склад готовой продукции", "Наволочка 70×70", "Простыня 150×200"),
                rows(history, R.id.listview_inventory_goods));

        // The inventory screen is still used after history was started from it.
        type(inventory, R.id.barcode, "WH-001");
        assertEquals("Склад Склад готовой продукции закрыт", shadowOf(ATextToSpeech.mTTS).getLastSpokenText());
        // Closing empties the stored inventory state.
        assertTrue(app.getSharedPreferences("inventory_details", Context.MODE_PRIVATE).getAll().isEmpty());
        Activity again = next(inventory, IboxCompleteTheSetMainActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.btn_inventory_scan_goods).getVisibility());
        // The server marks the warehouse closed and keeps its items in scan order, oldest first.
        assertTrue(erp("/inventory/api/inventory-history", "inventory", "10", "warehouse", "1")
                .contains("{\"name\":\"Склад готовой продукции (закрыт)\",\"items\":[{\"name\":\"Простыня 150×200\"},{\"name\":\"Наволочка 70×70\"}]}"));
    }

    @Test
    public void historyWithoutAWarehouseAndAScanWhileARequestRunsAreRefused() throws Exception {
        login("1001");
        Activity set = openModule(R.id.btn_IboxCompleteTheSet, IboxCompleteTheSetMainActivity.class);
        ((BottomNavigationView) set.findViewById(R.id.bottom_navigation_inventory)).setSelectedItemId(R.id.action_menu_inventory_history);
        next(set, InventoryHistoryActivity.class);
        assertEquals("Сначала нужно выбрать склад", dialogMessage());

        type(set, R.id.barcode, "WH-001");
        Activity inventory = openModule(R.id.btn_InventoryMain, InventoryActivity.class);
        EditText barcode = inventory.findViewById(R.id.barcode);
        barcode.setText("GD-001");
        // Background work runs inline, but the first answer's onPostExecute waits in the looper,
        // so the second code arrives while the first request counts as running.
        barcode.setText("GD-002"); // before idle() delivers the first answer
        assertEquals("Дождитесь выполнения предыдущей операции", dialogMessage());
        idle();
        // Only GD-001's item, the sheet, was listed and recorded; the refused scan left no trace.
        assertEquals(List.of("Простыня 150×200"), rows(inventory, R.id.listview_inventory_goods));
        assertTrue(erp("/inventory/api/inventory-history", "inventory", "10", "warehouse", "1")
                .contains("\"items\":[{\"name\":\"Простыня 150×200\"}]"));
    }
}

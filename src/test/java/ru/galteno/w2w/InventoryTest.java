package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.galteno.w2w.components.ATextToSpeech;
import ru.galteno.w2w.m_ibox_complete_the_set.IboxCompleteTheSetMainActivity;
import ru.galteno.w2w.m_inventory.InventoryActivity;
import ru.galteno.w2w.m_inventory.InventoryHistoryActivity;

public class InventoryTest extends ErpTestCase {

    @Test
    public void goodsAreCountedIntoTheSetWarehouseWhichItsOwnBarcodeCloses() throws Exception {
        Activity set = open(R.id.btn_IboxCompleteTheSet, IboxCompleteTheSetMainActivity.class);
        scan(set, "WH-001");
        Activity inventory = started(InventoryActivity.class);
        assertEquals(View.VISIBLE, inventory.findViewById(R.id.btn_inventory_scan_goods).getVisibility());
        shadowOf(ATextToSpeech.mTTS).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready

        scan(inventory, "GD-001");
        scan(inventory, "GD-002");
        assertEquals(List.of("Наволочка 70×70", "Простыня 150×200"), lines(inventory));
        assertEquals("Наволочка 70×70", shadowOf(ATextToSpeech.mTTS).getLastSpokenText());

        ((BottomNavigationView) inventory.findViewById(R.id.bottom_navigation_inventory)).setSelectedItemId(R.id.btn_two);
        Activity history = started(InventoryHistoryActivity.class);
        idle();
        assertEquals(List.of("Склад готовой продукции", "Наволочка 70×70", "Простыня 150×200"), lines(history));

        scan(inventory, "WH-001");
        assertEquals("Склад Склад готовой продукции закрыт", shadowOf(ATextToSpeech.mTTS).getLastSpokenText());
        started(InventoryActivity.class);
        assertTrue(app.getSharedPreferences("inventory_details", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(erp("/inventory/api/inventory-history", "inventory", "10", "warehouse", "1")
                .contains("{\"name\":\"Склад готовой продукции (закрыт)\",\"items\":[{\"name\":\"Простыня 150×200\"},{\"name\":\"Наволочка 70×70\"}]}"));
    }

    @Test
    public void historyWithoutAWarehouseAndAScanWhileARequestRunsAreRefused() throws Exception {
        Activity set = open(R.id.btn_IboxCompleteTheSet, IboxCompleteTheSetMainActivity.class);
        ((BottomNavigationView) set.findViewById(R.id.bottom_navigation_inventory)).setSelectedItemId(R.id.action_menu_inventory_history);
        started(InventoryHistoryActivity.class);
        assertEquals("Сначала нужно выбрать склад", dialogMessage());

        scan(set, "WH-001");
        Activity inventory = started(InventoryActivity.class);
        EditText barcode = inventory.findViewById(R.id.barcode);
        barcode.setText("GD-001");
        barcode.setText("GD-002"); // before idle() delivers the first answer
        assertEquals("Дождитесь выполнения предыдущей операции", dialogMessage());
        idle();
        assertEquals(List.of("Простыня 150×200"), lines(inventory));
        assertTrue(erp("/inventory/api/inventory-history", "inventory", "10", "warehouse", "1")
                .contains("\"items\":[{\"name\":\"Простыня 150×200\"}]"));
    }

    /** Logs card 1001 in, presses the module's button on the account screen and starts what it opens. */
    private Activity open(int button, Class<? extends Activity> screen) throws Exception {
        login("1001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(button).performClick();
        return started(screen);
    }

    private static Activity started(Class<? extends Activity> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void scan(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.barcode)).setText(code);
        idle();
    }

    private static List<String> lines(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.listview_inventory_goods)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) lines.add(adapter.getItem(i).toString());
        return lines;
    }
}

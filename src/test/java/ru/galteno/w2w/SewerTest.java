package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.galteno.w2w.m_sewer.SewerMainActivity;

public class SewerTest extends ErpTestCase {

    @Test
    public void machineThenProductThenMaterialsUntilTheProductIsFinished() throws Exception {
        Activity sewer = open();
        scan(sewer, "MC-001");
        sewer = started();
        assertEquals("Машинка №1, сменить машинку", text(sewer, R.id.btn_sewer_change_machine));
        assertEquals(View.VISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());

        scan(sewer, "PR-101");
        sewer = started();
        idle();
        assertEquals("Изделие (бирка) №101, сменить изделие", text(sewer, R.id.btn_sewer_scan_product));
        scan(sewer, "MT-001");
        sewer = started();
        idle();
        scan(sewer, "MT-002");
        sewer = started();
        idle();
        assertEquals(List.of("Ткань: бязь белая", "Нитки белые"), materials(sewer));
        assertEquals("{\"output\":[{\"name\":\"Ткань: бязь белая\"},{\"name\":\"Нитки белые\"}]}",
                erp("/sewer/api/get-materials", "product_id", "101"));

        sewer.findViewById(R.id.btn_sewer_close_product).performClick();
        idle();
        sewer = started();
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_code_material).getVisibility());
        assertEquals("Машинка №1, сменить машинку", text(sewer, R.id.btn_sewer_change_machine));
        assertTrue(erp("/sewer/api/set-product", "barcode", "PR-101").contains("уже закрыто"));

        sewer.findViewById(R.id.btn_sewer_change_machine).performClick();
        sewer = started();
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());
    }

    @Test
    public void unknownMachineShowsTheServersMessage() throws Exception {
        Activity sewer = open();
        scan(sewer, "NO-SUCH-CODE");
        assertEquals("Машинка NO-SUCH-CODE не найдена", dialogMessage());
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());
    }

    /** Logs card 1001 in and presses the sewing button on the account screen. */
    private Activity open() throws Exception {
        login("1001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(R.id.btn_sewer_main).performClick();
        return started();
    }

    /** The screen restarts itself after every step. */
    private static Activity started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SewerMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SewerMainActivity.class, next).setup().get();
    }

    private static void scan(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.barcode)).setText(code);
        idle();
    }

    private static String text(Activity screen, int button) {
        return ((Button) screen.findViewById(button)).getText().toString();
    }

    private static List<String> materials(Activity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.list_materials)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) lines.add(adapter.getItem(i).toString());
        return lines;
    }
}

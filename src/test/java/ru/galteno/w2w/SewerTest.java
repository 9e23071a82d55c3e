/*
 * Walks a sewing station through one product: scan a machine, then a product tag, then its
 * materials, then close the product and change the machine. Each scan restarts the screen, so the
 * test follows the newly started screen after every step and reads the buttons' texts and
 * visibility from it. Closing the product and entering an unknown code are also checked against
 * the server, which reports the closed product and names an unknown machine.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.junit.Test;

import ru.galteno.w2w.m_sewer.SewerMainActivity;

public class SewerTest extends ErpTestCase {

    @Test
    public void machineThenProductThenMaterialsUntilTheProductIsFinished() throws Exception {
        login("1001");
        Activity sewer = openModule(R.id.btn_sewer_main, SewerMainActivity.class);
        type(sewer, R.id.barcode, "MC-001");
        sewer = next(sewer, SewerMainActivity.class); // the screen restarts itself after every step
        assertEquals("Машинка №1, сменить машинку", text(sewer, R.id.btn_sewer_change_machine));
        assertEquals(View.VISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());

        type(sewer, R.id.barcode, "PR-101");
        sewer = next(sewer, SewerMainActivity.class);
        assertEquals("Изделие (бирка) №101, сменить изделие", text(sewer, R.id.btn_sewer_scan_product));
        type(sewer, R.id.barcode, "MT-001");
        sewer = next(sewer, SewerMainActivity.class);
        type(sewer, R.id.barcode, "MT-002");
        sewer = next(sewer, SewerMainActivity.class);
        // Materials are listed in the order they were scanned.
        assertEquals(List.of("Ткань: бязь белая", "Нитки белые"), rows(sewer, R.id.list_materials));
        assertEquals("{\"output\":[{\"name\":\"Ткань: бязь белая\"},{\"name\":\"Нитки белые\"}]}",
                erp("/sewer/api/get-materials", "product_id", "101"));

        sewer.findViewById(R.id.btn_sewer_close_product).performClick();
        idle();
        sewer = next(sewer, SewerMainActivity.class);
        // Closing the product hides the material scan but keeps the machine.
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_code_material).getVisibility());
        assertEquals("Машинка №1, сменить машинку", text(sewer, R.id.btn_sewer_change_machine));
        // Setting the same product again is refused by the server as already closed.
        assertTrue(erp("/sewer/api/set-product", "barcode", "PR-101").contains("уже закрыто"));

        sewer.findViewById(R.id.btn_sewer_change_machine).performClick();
        sewer = next(sewer, SewerMainActivity.class);
        // Without a machine the product scan is hidden again.
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());
    }

    @Test
    public void unknownMachineShowsTheServersMessage() throws Exception {
        login("1001");
        Activity sewer = openModule(R.id.btn_sewer_main, SewerMainActivity.class);
        type(sewer, R.id.barcode, "NO-SUCH-CODE");
        assertEquals("Машинка NO-SUCH-CODE не найдена", dialogMessage());
        // The unknown code is named in the message, and with no machine there is no product scan.
        assertEquals(View.INVISIBLE, sewer.findViewById(R.id.btn_sewer_scan_product).getVisibility());
    }
}

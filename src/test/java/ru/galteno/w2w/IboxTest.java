/*
 * Exercises three ibox screens against ErpStub. The info screen lists the title lines the server
 * returns for a scanned code. Reprint lists the print notice for a label. Move-to first takes a
 * storage barcode, then moves each scanned object there. Expected rows are mostly read back from
 * the server through erp() and values(), so the checks follow the server's data. The last test
 * covers the notices for an unknown code and for a barcode that is no storage.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;

import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;
import ru.galteno.w2w.m_ibox_reprint_label.IboxReprintLabelByScanActivity;

public class IboxTest extends ErpTestCase {

    @Test
    public void infoListsTheLinesTheServerGivesForAScannedCode() throws Exception {
        login("1001");
        Activity info = openModule(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        type(info, R.id.enterCode, "ROLL-010");

        // The expected rows come from the server itself; the contains check keeps the comparison
        // from passing on an empty answer.
        List<String> expected = values(erp("/api/ibox-info/get-info", "barcode", "ROLL-010"), "title");
        assertTrue(expected.contains("Находится: Участок Иванова И.И."));
        assertEquals(expected, rows(info, R.id.dinamiclist));

        EditText field = info.findViewById(R.id.enterCode);
        // Appends one character at a time, giving a text change per key, unlike type(), which sets
        // the whole code at once; the rows are checked only after the Done action.
        for (char key : "ROLL-011".toCharArray()) field.append(String.valueOf(key)); // typed by hand
        idle();
        assertEquals("ROLL-011", field.getText().toString());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(values(erp("/api/ibox-info/get-info", "barcode", "ROLL-011"), "title"), rows(info, R.id.dinamiclist));
    }

    @Test
    public void reprintListsWhatWasSentToPrint() throws Exception {
        login("1001");
        Activity reprint = openModule(R.id.btn_IboxReprintLable, IboxReprintLabelByScanActivity.class);
        type(reprint, R.id.enterCode, "ROLL-011");

        assertEquals(List.of("Этикетка ROLL-011 «Сатин синий» отправлена на печать"), rows(reprint, R.id.dinamiclist));
        // After the reprint, the server's info for the roll counts one label sent.
        assertTrue(values(erp("/api/ibox-info/get-info", "barcode", "ROLL-011"), "title").contains("Этикеток отправлено на печать: 1"));
    }

    @Test
    public void moveToSetsTheStorageAndMovesEachScannedObjectThere() throws Exception {
        login("1001");
        Activity moveto = openModule(R.id.btn_ibox_moveto, IboxMovetoActivity.class);
        // The storage is scanned first; its name then heads the screen.
        type(moveto, R.id.enterCodeWarehouse, "STOR-002");
        assertEquals("Склад: Склад Б, стеллаж 2", text(moveto, R.id.warehouse_name));

        type(moveto, R.id.enterCodeRoll, "ROLL-010");
        type(moveto, R.id.enterCodeRoll, "CUT-014");
        // CUT-014 was scanned second but is listed first, so the newest move is on top.
        assertEquals(List.of("CUT-014 Отрез от ROLL-010 → Склад Б, стеллаж 2", "ROLL-010 Бязь белая → Склад Б, стеллаж 2"),
                rows(moveto, R.id.dinamiclist));
        // The server now reports both objects at the new storage.
        assertTrue(values(erp("/api/ibox-info/get-info", "barcode", "ROLL-010"), "title").contains("Находится: Склад Б, стеллаж 2"));
        assertTrue(values(erp("/api/ibox-info/get-info", "barcode", "CUT-014"), "title").contains("Находится: Склад Б, стеллаж 2"));

        moveto.findViewById(R.id.clear_warehouse_button).performClick();
        // The clear button restarts the same screen class; the new instance prompts for a storage
        // again.
        Activity again = next(moveto, IboxMovetoActivity.class);
        assertEquals("Сканируйте склад", text(again, R.id.warehouse_name));
    }

    @Test
    public void unknownCodeAndABarcodeThatIsNoStorageShowTheirNotices() throws Exception {
        login("1001");
        Activity info = openModule(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        type(info, R.id.enterCode, "NO-SUCH-CODE");
        // An unknown code gets the empty-answer notice.
        assertEquals("Пустой ответ с сервера", dialogMessage());

        Activity moveto = openModule(R.id.btn_ibox_moveto, IboxMovetoActivity.class);
        type(moveto, R.id.enterCodeWarehouse, "ROLL-010");
        // A roll barcode scanned as a storage is refused, and the label keeps its prompt.
        assertEquals("Склад со штрихкодом ROLL-010 не найден", dialogMessage());
        assertEquals("Сканируйте склад", text(moveto, R.id.warehouse_name));
    }
}

package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;
import ru.galteno.w2w.m_ibox_reprint_label.IboxReprintLabelByScanActivity;

public class IboxTest extends ErpTestCase {

    @Test
    public void infoListsTheLinesTheServerGivesForAScannedCode() throws Exception {
        Activity info = open(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        scan(info, R.id.enterCode, "ROLL-010");

        List<String> expected = titles(erp("/api/ibox-info/get-info", "barcode", "ROLL-010"));
        assertTrue(expected.contains("Находится: Участок Иванова И.И."));
        assertEquals(expected, lines(info, R.id.dinamiclist));
    }

    @Test
    public void reprintListsWhatWasSentToPrint() throws Exception {
        Activity reprint = open(R.id.btn_IboxReprintLable, IboxReprintLabelByScanActivity.class);
        scan(reprint, R.id.enterCode, "ROLL-011");

        assertEquals(List.of("Этикетка ROLL-011 «Сатин синий» отправлена на печать"), lines(reprint, R.id.dinamiclist));
        assertTrue(titles(erp("/api/ibox-info/get-info", "barcode", "ROLL-011")).contains("Этикеток отправлено на печать: 1"));
    }

    @Test
    public void moveToSetsTheStorageAndMovesEachScannedObjectThere() throws Exception {
        Activity moveto = open(R.id.btn_ibox_moveto, IboxMovetoActivity.class);
        scan(moveto, R.id.enterCodeWarehouse, "STOR-002");
        assertEquals("Склад: Склад Б, стеллаж 2", ((TextView) moveto.findViewById(R.id.warehouse_name)).getText().toString());

        scan(moveto, R.id.enterCodeRoll, "ROLL-010");
        scan(moveto, R.id.enterCodeRoll, "CUT-014");
        assertEquals(List.of("CUT-014 Отрез от ROLL-010 → Склад Б, стеллаж 2", "ROLL-010 Бязь белая → Склад Б, стеллаж 2"),
                lines(moveto, R.id.dinamiclist));
        assertTrue(titles(erp("/api/ibox-info/get-info", "barcode", "ROLL-010")).contains("Находится: Склад Б, стеллаж 2"));
        assertTrue(titles(erp("/api/ibox-info/get-info", "barcode", "CUT-014")).contains("Находится: Склад Б, стеллаж 2"));

        moveto.findViewById(R.id.clear_warehouse_button).performClick();
        Activity again = started(IboxMovetoActivity.class);
        assertEquals("Сканируйте склад", ((TextView) again.findViewById(R.id.warehouse_name)).getText().toString());
    }

    @Test
    public void unknownCodeAndABarcodeThatIsNoStorageShowTheirNotices() throws Exception {
        Activity info = open(R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class);
        scan(info, R.id.enterCode, "NO-SUCH-CODE");
        assertEquals("Пустой ответ с сервера", dialogMessage());

        Activity moveto = open(R.id.btn_ibox_moveto, IboxMovetoActivity.class);
        scan(moveto, R.id.enterCodeWarehouse, "ROLL-010");
        assertEquals("Склад со штрихкодом ROLL-010 не найден", dialogMessage());
        assertEquals("Сканируйте склад", ((TextView) moveto.findViewById(R.id.warehouse_name)).getText().toString());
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

    /** A scanner types the whole code into the field in one change. */
    private static void scan(Activity screen, int field, String code) {
        ((EditText) screen.findViewById(field)).setText(code);
        idle();
    }

    private static List<String> lines(Activity screen, int list) {
        ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) lines.add(adapter.getItem(i).toString());
        return lines;
    }

    private static List<String> titles(String answer) throws Exception {
        JSONArray output = new JSONObject(answer).getJSONArray("output");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) titles.add(output.getJSONObject(i).getString("title"));
        return titles;
    }
}

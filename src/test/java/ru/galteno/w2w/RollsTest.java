package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_print_label_by_foreign_barcode.PrintLabelByForeignBarcodeActivity;
import ru.galteno.w2w.m_roll_assign.AssignRollActivity;
import ru.galteno.w2w.m_roll_new.NewRollActivity;
import ru.galteno.w2w.m_roll_on_stock.RollOnStockMainActivity;
import ru.galteno.w2w.m_rolls_at_my_pieceworks.RollsatmypieceworksMainActivity;

/** Rolls on stock, rolls at my pieceworks, new and assigned rolls, labels by a supplier's barcode. */
public class RollsTest extends ErpTestCase {

    @Test
    public void stockOpensOnTheWorkersListAndAScannedRollJoinsIt() throws Exception {
        login("1001");
        RollOnStockMainActivity stock = next(account(R.id.btn_RollsOnStock_MainActivity));
        assertEquals(4, rows(stock).size());
        assertEquals(names(erp("/rolls/api/get-my-list"), "name"), rows(stock));

        ((EditText) stock.findViewById(R.id.enterCode)).setText("ROLL-016");
        idle();
        assertTrue(rows(stock).contains("ROLL-016 Бязь белая, остаток, 20 м.п."));
        assertEquals(names(erp("/rolls/api/get-my-list"), "name"), rows(stock));
    }

    @Test
    public void rollsAtMyPieceworksLoadAndTheMenuOpensMoveToAndAccount() throws Exception {
        login("1001");
        RollsatmypieceworksMainActivity mine = next(account(R.id.btn_RollsAtMyPieceworks_MainActivity));
        List<String> held = names(erp("/rolls/api/get-rolls-from-my-pieceworks/"), "title");
        assertEquals(2, held.size());
        assertEquals(held, rows(mine));

        BottomNavigationView nav = mine.findViewById(R.id.bottom_navigation__rolls_at_my_pieceworks);
        nav.setSelectedItemId(R.id.btn_two);
        IboxMovetoActivity moveTo = next(mine);
        nav.setSelectedItemId(R.id.btn_three);
        assertEquals(AccountActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // the ibox module's "Главная" opens the same list
        ((BottomNavigationView) moveTo.findViewById(R.id.bottom_navigation__ibox_move_to_activity)).setSelectedItemId(R.id.btn_one);
        assertEquals(held, rows(next(moveTo)));
    }

    @Test
    public void newRollPageThenItsScannedChildrenAreAssigned() throws Exception {
        login("1001");
        NewRollActivity newRoll = next(account(R.id.btn_NewRoll));
        ((EditText) newRoll.findViewById(R.id.enterCode)).setText("ROLL-010");
        ShadowWebView page = shadowOf((WebView) newRoll.findViewById(R.id.webView));
        assertTrue(page.getLastLoadedUrl().endsWith("/rolls/terminal-roll-create/?barcode=ROLL-010"));
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));

        ((BottomNavigationView) newRoll.findViewById(R.id.bottom_navigation__newroll)).setSelectedItemId(R.id.assign_roll);
        AssignRollActivity assign = next(newRoll);
        assertEquals("Родительский рулон: ROLL-010 Бязь белая, 50 м.п.", text(assign, R.id.parent_roll_name));
        scan(assign, "ROLL-016");
        answer(R.id.editTextAssignRollQuantity, "7");
        scan(assign, "ROLL-017");
        answer(R.id.editTextAssignRollQuantity, "4.5");
        assertEquals(List.of("ROLL-017 Сатин синий, остаток, 4.5 м.п. привязан к ROLL-010",
                "ROLL-016 Бязь белая, остаток, 7 м.п. привязан к ROLL-010"), rows(assign));
        assertTrue(erp("/api/roll-cut/get-info/", "barcode", "ROLL-016").contains("Родительский рулон: ROLL-010"));
    }

    @Test
    public void batchListThenEachSupplierBarcodeAddsAnIbox() throws Exception {
        login("1001");
        PrintLabelByForeignBarcodeActivity batches = next(account(R.id.btn_print_label_by_foreign_barcode));
        assertEquals(List.of("Партия 2024-01 (бязь, сатин)", "Партия 2024-02 (поплин)"), rows(batches));

        ((ListView) batches.findViewById(R.id.dinamiclist)).performItemClick(null, 0, 0);
        PrintLabelByForeignBarcodeActivity batch = next(batches);
        assertEquals("партия: Партия 2024-01 (бязь, сатин)", text(batch, R.id.batch_name));
        ((EditText) batch.findViewById(R.id.enterCode)).setText("SUP-777");
        idle();
        List<String> shown = rows(next(batch));
        assertEquals(names(erp("/rolls/api/get-ibox-by-batch/", "batch_id", "1"), "name"), shown);
        assertEquals(3, shown.size());
        assertTrue(shown.get(2).endsWith("Рулон поставщика SUP-777"));
    }

    @Test
    public void emptyStockAndZeroQuantityAreRefused() throws Exception {
        login("1003"); // no place, so nothing on stock
        open(new Intent(app, RollOnStockMainActivity.class));
        assertEquals("У вас пусто", dialogMessage());

        AssignRollActivity assign = open(new Intent(app, AssignRollActivity.class).putExtra("enterCodeText", "ROLL-010"));
        scan(assign, "ROLL-017");
        answer(R.id.editTextAssignRollQuantity, "0");
        assertEquals("Некорректное количество", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(assign).isEmpty());
        assertFalse(erp("/api/roll-cut/get-info/", "barcode", "ROLL-017").contains("Родительский рулон"));
    }

    // ---- helpers shared by the roll tests ----

    /** The account screen after its module list loaded, with this module button clicked. */
    static Activity account(int button) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(button).performClick();
        return account;
    }

    /** Starts the screen the given one started last, as Android would, and lets it load. */
    static <T extends Activity> T next(Activity from) throws Exception {
        return open(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the visible view showing this text. */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Taps "Сканировать" with the camera allowed and returns this code from the scanner. */
    static void scan(Activity activity, String code) {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        tap(activity, "Сканировать");
        scanned(activity, code);
    }

    static void scanned(Activity activity, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("barcodeText", code));
        idle();
    }

    /** Types into the field of the open dialog and presses its positive button. */
    static void answer(int field, String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static List<String> rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.dinamiclist)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    static List<String> names(String answer, String key) throws Exception {
        JSONArray output = new JSONObject(answer).getJSONArray("output");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) names.add(output.getJSONObject(i).getString(key));
        return names;
    }
}

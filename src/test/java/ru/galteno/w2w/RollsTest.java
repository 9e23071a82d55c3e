/*
 * Exercises the roll modules reached from the main menu: the worker's rolls on stock, rolls at the
 * worker's pieceworks, creating a roll through a web page and attaching child rolls to a parent,
 * and iboxes for a supplier batch. Lists on screen are compared with the names or titles in the
 * server's answers, row for row and in order, so an added, dropped or reordered row fails. The
 * scan() helper grants the camera, taps the scan button and returns a code from the scanner.
 * Refusals must leave the server's data unchanged.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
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
        RollOnStockMainActivity stock = openModule(R.id.btn_RollsOnStock_MainActivity, RollOnStockMainActivity.class);
        // Worker 1001 starts with four rolls on stock.
        assertEquals(4, rows(stock, R.id.dinamiclist).size());
        assertEquals(values(erp("/rolls/api/get-my-list"), "name"), rows(stock, R.id.dinamiclist));

        // A scanned roll joins the list, and the screen still equals the server's list, so the
        // roll was added there too.
        type(stock, R.id.enterCode, "ROLL-016");
        assertTrue(rows(stock, R.id.dinamiclist).contains("ROLL-016 Бязь белая, остаток, 20 м.п."));
        assertEquals(values(erp("/rolls/api/get-my-list"), "name"), rows(stock, R.id.dinamiclist));

        EditText field = stock.findViewById(R.id.enterCode); // typed by hand, then Enter
        for (char c : "ROLL-017".toCharArray()) field.append(String.valueOf(c));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Four at the start plus ROLL-016 and ROLL-017 makes six; the hand-typed code is taken
        // only on the done action.
        assertEquals(6, rows(stock, R.id.dinamiclist).size());
        assertEquals(values(erp("/rolls/api/get-my-list"), "name"), rows(stock, R.id.dinamiclist));
    }

    @Test
    public void rollsAtMyPieceworksLoadAndTheMenuOpensMoveToAndAccount() throws Exception {
        login("1001");
        RollsatmypieceworksMainActivity mine = openModule(R.id.btn_RollsAtMyPieceworks_MainActivity, RollsatmypieceworksMainActivity.class);
        List<String> held = values(erp("/rolls/api/get-rolls-from-my-pieceworks/"), "title");
        assertEquals(2, held.size());
        assertEquals(held, rows(mine, R.id.dinamiclist));

        BottomNavigationView nav = mine.findViewById(R.id.bottom_navigation__rolls_at_my_pieceworks);
        // The second item opens the ibox move-to screen and the third the account screen.
        nav.setSelectedItemId(R.id.btn_two);
        IboxMovetoActivity moveTo = next(mine, IboxMovetoActivity.class);
        nav.setSelectedItemId(R.id.btn_three);
        assertEquals(AccountActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // the ibox module's "Главная" opens the same list
        ((BottomNavigationView) moveTo.findViewById(R.id.bottom_navigation__ibox_move_to_activity)).setSelectedItemId(R.id.btn_one);
        assertEquals(held, rows(next(moveTo, RollsatmypieceworksMainActivity.class), R.id.dinamiclist));
    }

    @Test
    public void newRollPageThenItsScannedChildrenAreAssigned() throws Exception {
        login("1001");
        NewRollActivity newRoll = openModule(R.id.btn_NewRoll, NewRollActivity.class);
        ((EditText) newRoll.findViewById(R.id.enterCode)).setText("ROLL-010");
        ShadowWebView page = shadowOf((WebView) newRoll.findViewById(R.id.webView));
        assertTrue(page.getLastLoadedUrl().endsWith("/rolls/terminal-roll-create/?barcode=ROLL-010"));
        assertEquals("Bearer t-1001", page.getLastAdditionalHttpHeaders().get("Authorization"));

        ((BottomNavigationView) newRoll.findViewById(R.id.bottom_navigation__newroll)).setSelectedItemId(R.id.assign_roll);
        // The assign screen takes the code typed on the new-roll screen as its parent roll.
        AssignRollActivity assign = next(newRoll, AssignRollActivity.class);
        assertEquals("Родительский рулон: ROLL-010 Бязь белая, 50 м.п.", text(assign, R.id.parent_roll_name));
        scan(assign, "ROLL-016");
        // Each scan opens a quantity prompt; 7 and the decimal 4.5 are both accepted.
        answer(R.id.editTextAssignRollQuantity, "7");
        scan(assign, "ROLL-017");
        answer(R.id.editTextAssignRollQuantity, "4.5");
        // Newest first: ROLL-017, attached last, heads the list.
        assertEquals(List.of("ROLL-017 Сатин синий, остаток, 4.5 м.п. привязан к ROLL-010",
                "ROLL-016 Бязь белая, остаток, 7 м.п. привязан к ROLL-010"), rows(assign, R.id.dinamiclist));
        assertTrue(erp("/api/roll-cut/get-info/", "barcode", "ROLL-016").contains("Родительский рулон: ROLL-010"));
    }

    @Test
    public void batchListThenEachSupplierBarcodeAddsAnIbox() throws Exception {
        login("1001");
        PrintLabelByForeignBarcodeActivity batches =
                openModule(R.id.btn_print_label_by_foreign_barcode, PrintLabelByForeignBarcodeActivity.class);
        assertEquals(List.of("Партия 2024-01 (бязь, сатин)", "Партия 2024-02 (поплин)"), rows(batches, R.id.dinamiclist));

        ((ListView) batches.findViewById(R.id.dinamiclist)).performItemClick(null, 0, 0);
        PrintLabelByForeignBarcodeActivity batch = next(batches, PrintLabelByForeignBarcodeActivity.class);
        assertEquals("партия: Партия 2024-01 (бязь, сатин)", text(batch, R.id.batch_name));
        type(batch, R.id.enterCode, "SUP-777");
        // The scanned supplier code restarts the screen with the batch's iboxes; batch_id 1 is the
        // first batch, and the new ibox is the third and last row.
        List<String> shown = rows(next(batch, PrintLabelByForeignBarcodeActivity.class), R.id.dinamiclist);
        assertEquals(values(erp("/rolls/api/get-ibox-by-batch/", "batch_id", "1"), "name"), shown);
        assertEquals(3, shown.size());
        assertTrue(shown.get(2).endsWith("Рулон поставщика SUP-777"));
    }

    @Test
    public void emptyStockAndZeroQuantityAreRefused() throws Exception {
        login("1003"); // no place, so nothing on stock
        open(new Intent(app, RollOnStockMainActivity.class));
        assertEquals("У вас пусто", dialogMessage());

        // The parent is passed in the enterCodeText extra instead of being scanned.
        AssignRollActivity assign = open(new Intent(app, AssignRollActivity.class).putExtra("enterCodeText", "ROLL-010"));
        scan(assign, "ROLL-017");
        // Zero and a lone decimal point are both refused with a toast, and nothing is attached on
        // screen or on the server.
        answer(R.id.editTextAssignRollQuantity, "0");
        assertEquals("Некорректное количество", ShadowToast.getTextOfLatestToast());
        scan(assign, "ROLL-017");
        answer(R.id.editTextAssignRollQuantity, ".");
        assertEquals("Некорректное количество", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(assign, R.id.dinamiclist).isEmpty());
        assertFalse(erp("/api/roll-cut/get-info/", "barcode", "ROLL-017").contains("Родительский рулон"));
    }

    @Test
    public void aRejectedParentRollIsFollowedByAnotherScan() throws Exception {
        login("1001");
        AssignRollActivity assign = open(new Intent(app, AssignRollActivity.class));
        // An unknown parent roll is refused with a message, and the next scan is again taken as
        // the parent.
        scan(assign, "ROLL-404");
        assertEquals("Рулон ROLL-404 не найден", dialogMessage());
        scan(assign, "ROLL-010");
        assertEquals("Родительский рулон: ROLL-010 Бязь белая, 50 м.п.", text(assign, R.id.parent_roll_name));
    }

    /** Taps "Сканировать" with the camera allowed and returns this code from the scanner. */
    private static void scan(Activity activity, String code) {
        // The grant is made on the activity's application, so the tap opens the scanner instead of
        // asking for the camera.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        tap(activity, "Сканировать");
        scanned(activity, code);
    }
}

/*
 * Runs the cutter screens after a card login and asserts on row titles, quantity text and what
 * each screen starts next. The first test follows the account buttons into CutterMainActivity,
 * switches filters through its bottom navigation and opens a roll. The second changes one roll's
 * quantity through the dialogs of CutterRollActivity and cuts it into pieces. The third stores a
 * token the server no longer accepts and expects the error dialog.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.galteno.w2w.m_cutter.CutterMainActivity;
import ru.galteno.w2w.m_cutter.CutterPictureActivity;
import ru.galteno.w2w.m_cutter.CutterRollActivity;

/** The cutter's list, its filters, and what a cutter does with one roll. */
public class CutterTest extends ErpTestCase {

    @Test
    public void accountButtonsOpenTheListWhoseItemsFilterAndOpenARoll() throws Exception {
        login("1001");
        CutterMainActivity sales = openModule(R.id.btn_cutter_main_for_sales_cut, CutterMainActivity.class);
        assertEquals("sales_cut", sales.getIntent().getStringExtra("type_job"));
        // The account item's icon follows type_job: sales_cut and cutter_cut each have their own
        // drawable.
        assertEquals(R.drawable.cutter_person_sales_cut, accountIcon(sales));
        CutterMainActivity main = openModule(R.id.btn_cutter_main_for_cutter, CutterMainActivity.class);
        assertEquals("cutter_cut", main.getIntent().getStringExtra("type_job"));
        assertEquals(R.drawable.cutter_person_cutter, accountIcon(main));
        // The unfiltered list holds rolls, cut pieces and defects together; each filter below
        // picks one part of it.
        assertEquals(List.of("ROLL-010 Бязь белая, 50 м.п.", "ROLL-011 Сатин синий, 30 м.п.", "CUT-014 Отрез от ROLL-010, 3 м.п.",
                "DEF-015 Брак от ROLL-010, 1.5 м.п."), rows(main, R.id.dinamiclist));

        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_cutter);
        // Each selection starts a new CutterMainActivity with that filter, taken through next from
        // the same main screen.
        nav.setSelectedItemId(R.id.action_cutter_menu_cuts);
        assertEquals(List.of("CUT-014 Отрез от ROLL-010, 3 м.п."), rows(next(main, CutterMainActivity.class), R.id.dinamiclist));
        nav.setSelectedItemId(R.id.action_cutter_menu_second_choise);
        assertEquals(List.of("DEF-015 Брак от ROLL-010, 1.5 м.п."), rows(next(main, CutterMainActivity.class), R.id.dinamiclist));
        nav.setSelectedItemId(R.id.action_cutter_menu_rolls);
        CutterMainActivity rolls = next(main, CutterMainActivity.class);
        // Switching filters keeps the type_job the list was opened with.
        assertEquals("cutter_cut", rolls.getIntent().getStringExtra("type_job"));
        assertEquals(List.of("ROLL-010 Бязь белая, 50 м.п.", "ROLL-011 Сатин синий, 30 м.п."), rows(rolls, R.id.dinamiclist));

        ((ListView) rolls.findViewById(R.id.dinamiclist)).performItemClick(null, 1, 1);
        CutterRollActivity roll = next(rolls, CutterRollActivity.class);
        assertEquals("Рулон №11", text(roll, R.id.roll_name));
        assertEquals("30 м.п.", text(roll, R.id.roll_quantity));

        // a list opened with no job type: its bar opens the next list with a null one, which loads
        CutterMainActivity none = open(new Intent(app, CutterMainActivity.class));
        ((BottomNavigationView) none.findViewById(R.id.bottom_navigation_cutter)).setSelectedItemId(R.id.action_cutter_menu_rolls);
        assertEquals(2, rows(next(none, CutterMainActivity.class), R.id.dinamiclist).size());
    }

    @Test
    public void rollActionsReachTheStandInAndACutPieceOpensItsPicture() throws Exception {
        login("1001");
        CutterRollActivity roll = open(new Intent(app, CutterRollActivity.class).putExtra("roll_id", "10")
                .putExtra("roll_quantity", "50").putExtra("filter", "only_rolls").putExtra("type_job", "cutter_cut"));
        // A surplus adds and a shortage subtracts: 50 + 5 = 55, then 55 − 3 = 52.
        tap(roll, "Излишек");
        answer(R.id.etUserInput, "5");
        assertEquals("55 м.п.", text(roll, R.id.roll_quantity));
        tap(roll, "Недостача");
        answer(R.id.etUserInput, "3");
        assertEquals("52 м.п.", text(roll, R.id.roll_quantity));
        // A defect also subtracts, 52 − 2 = 50, and adds a 2 м.п. defect piece that appears in the
        // next defect list.
        tap(roll, "Брак");
        answer(R.id.etUserInput, "2");
        assertEquals("50 м.п.", text(roll, R.id.roll_quantity));
        assertEquals(List.of("DEF-015 Брак от ROLL-010, 1.5 м.п.", "IB1000 Брак от ROLL-010, 2 м.п."),
                rows(next(roll, CutterRollActivity.class), R.id.dinamiclist));
        tap(roll, "Печать этикетки");
        assertEquals("Этикетка ROLL-010 отправлена на печать", ShadowToast.getTextOfLatestToast());

        // Cutting 2 pieces of 4 м.п. takes 8 from 50, leaving 42, and adds two cut pieces carrying
        // the sort and width entered here.
        tap(roll, "Раскрой");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etUserInputQuantityCuts)).setText("2");
        ((EditText) dialog.findViewById(R.id.etUserInputSort)).setText("1");
        ((EditText) dialog.findViewById(R.id.etUserInputFabricsWidth)).setText("150");
        ((EditText) dialog.findViewById(R.id.etUserInputFolding)).setText("2");
        ((EditText) dialog.findViewById(R.id.etUserInputRollWidth)).setText("160");
        answer(R.id.etUserInput, "4");
        CutterRollActivity cuts = next(roll, CutterRollActivity.class);
        assertEquals("42 м.п.", text(cuts, R.id.roll_quantity));
        assertEquals(List.of("CUT-014 Отрез от ROLL-010, 3 м.п.", "IB1001 Отрез от ROLL-010, сорт 1, ширина 150, 4 м.п.",
                "IB1002 Отрез от ROLL-010, сорт 1, ширина 150, 4 м.п."), rows(cuts, R.id.dinamiclist));
        // Reads the roll back from the server to check that the new quantity and the one printed
        // label were stored, not only shown.
        String held = erp("/api/roll-cut/get-info/", "barcode", "ROLL-010");
        assertTrue(held, held.contains("Количество: 42 м.п.") && held.contains("Этикеток отправлено на печать: 1"));

        ((ListView) cuts.findViewById(R.id.dinamiclist)).performItemClick(null, 2, 2);
        CutterPictureActivity picture = next(cuts, CutterPictureActivity.class);
        assertEquals("Рулон №1002", text(picture, R.id.roll_name));
    }

    @Test
    public void aReplyThatIsNotJsonIsShownAsAnError() throws Exception {
        // a token the stand-in no longer knows: it answers 401 with a plain text page
        app.getSharedPreferences("user_details", 0).edit().putString("Bearer", "t-1001").commit();
        CutterRollActivity roll = open(new Intent(app, CutterRollActivity.class).putExtra("roll_id", "10")
                .putExtra("roll_quantity", "50").putExtra("filter", "only_rolls"));
        // The error appears on load and again after an action, and the quantity keeps its starting
        // 50.
        assertEquals("Ошибка получения данных с сервера", dialogMessage());
        tap(roll, "Излишек");
        answer(R.id.etUserInput, "5");
        assertEquals("Ошибка получения данных с сервера", dialogMessage());
        assertEquals("50 м.п.", text(roll, R.id.roll_quantity));
    }

    /** The resource the account item's icon was made from. */
    private static int accountIcon(Activity cutter) {
        BottomNavigationView nav = cutter.findViewById(R.id.bottom_navigation_cutter);
        // getCreatedFromResId gives the drawable the menu icon was made from, so the test can
        // compare resource ids.
        return shadowOf(nav.getMenu().findItem(R.id.action_menu_account).getIcon()).getCreatedFromResId();
    }
}

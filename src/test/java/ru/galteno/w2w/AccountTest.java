/*
 * Drives AccountActivity under Robolectric after a login by card number and checks which screens
 * its module buttons open. MODULES pairs each button id with the activity it must start and, for
 * the two cutter buttons, the type_job extra the started intent must carry.
 * eachModuleButtonOpensItsScreen clicks the buttons in order on one account screen. The other
 * tests cover a card allowed a single module, which opens at once, a card allowed none together
 * with logout, and a screen destroyed before its background load finishes. The helpers account and
 * open, with the inherited login, next, idle and dialogMessage, build each step.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.galteno.w2w.dial_move.DialMoveMainActivity;
import ru.galteno.w2w.m_caller.CallerMainActivity;
import ru.galteno.w2w.m_cutter.CutterMainActivity;
import ru.galteno.w2w.m_filling_order_async_task.FillingOrderAsyncTaskMainActivity;
import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_ibox_complete_the_set.IboxCompleteTheSetMainActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;
import ru.galteno.w2w.m_ibox_reprint_label.IboxReprintLabelByScanActivity;
import ru.galteno.w2w.m_inventory.InventoryActivity;
import ru.galteno.w2w.m_nfc_card.NfcCardReadCard;
import ru.galteno.w2w.m_nfc_card.NfcCardWriteCard;
import ru.galteno.w2w.m_packingbox.PackingBoxMainActivity;
import ru.galteno.w2w.m_piecework.PieceworkMainActivity;
import ru.galteno.w2w.m_print_label_by_foreign_barcode.PrintLabelByForeignBarcodeActivity;
import ru.galteno.w2w.m_production__create_new_product.CreateNewProductActivity;
import ru.galteno.w2w.m_roll_new.NewRollActivity;
import ru.galteno.w2w.m_roll_on_stock.RollOnStockMainActivity;
import ru.galteno.w2w.m_rollcut.RollCutMainActivity;
import ru.galteno.w2w.m_rollcut_many_pieces.RollCutManyPiecesMainActivity;
import ru.galteno.w2w.m_rolls_at_my_pieceworks.RollsatmypieceworksMainActivity;
import ru.galteno.w2w.m_sewer.SewerMainActivity;
import ru.galteno.w2w.m_shippingmanifest.ShippingManifestMainActivity;

public class AccountTest extends ErpTestCase {

    /** Each module button of account_activity, the screen it must open and, for the cutter, its type_job. */
    private static final Object[][] MODULES = {
            {R.id.btn_RollsOnStock_MainActivity, RollOnStockMainActivity.class},
            {R.id.btn_IboxInfo_MainActivity, IboxInfoMainActivity.class},
            {R.id.btn_IboxReprintLable, IboxReprintLabelByScanActivity.class},
            {R.id.btn_IboxCompleteTheSet, IboxCompleteTheSetMainActivity.class},
            {R.id.btn_RollsAtMyPieceworks_MainActivity, RollsatmypieceworksMainActivity.class},
            {R.id.btn_DialMoveMain, DialMoveMainActivity.class},
            {R.id.btn_ibox_my, RollsatmypieceworksMainActivity.class},
            {R.id.btn_ibox_moveto, IboxMovetoActivity.class},
            {R.id.btn_cutter_main_for_cutter, CutterMainActivity.class, "cutter_cut"},
            {R.id.btn_cutter_main_for_sales_cut, CutterMainActivity.class, "sales_cut"},
            {R.id.btn_print_label_by_foreign_barcode, PrintLabelByForeignBarcodeActivity.class},
            {R.id.btn_NfcCardReadCard, NfcCardReadCard.class},
            {R.id.btn_sewer_main, SewerMainActivity.class},
            {R.id.btn_InventoryMain, InventoryActivity.class},
            {R.id.btn_PackingBox, PackingBoxMainActivity.class},
            {R.id.btn_Piecework, PieceworkMainActivity.class},
            {R.id.btn_FillingOrder, FillingOrderAsyncTaskMainActivity.class},
            {R.id.btn_Caller, CallerMainActivity.class},
            {R.id.btn_Shippingmanifest, ShippingManifestMainActivity.class},
            {R.id.btn_ProductionCreateNewProduct, CreateNewProductActivity.class},
            {R.id.btn_RollCutMain, RollCutMainActivity.class},
            {R.id.btn_RollCutManyPiecesMain, RollCutManyPiecesMainActivity.class},
            {R.id.btn_NewRoll, NewRollActivity.class},
            {R.id.btn_FillingOrderAsyncTask, FillingOrderAsyncTaskMainActivity.class},
    };

    /**
     * Logs in with the card, builds AccountActivity through setup (create, start, resume), then
     * idles so its module list request completes. fromLogin becomes the openFromMainActivity
     * extra, which decides whether a single allowed module opens by itself.
     */
    private AccountActivity account(String card, boolean fromLogin) throws Exception {
        login(card);
        Intent intent = new Intent(app, AccountActivity.class).putExtra("openFromMainActivity", fromLogin);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        idle();
        return account;
    }

    /** The screen the activity started last, built and shown as the system would. */
    private static Activity open(Activity from, Class<?> expected) throws Exception {
        // The opened screen must not be finishing, so a screen that closes itself on start fails
        // with its class name as the message.
        Activity screen = next(from, expected.asSubclass(Activity.class));
        assertFalse(expected.getSimpleName(), screen.isFinishing());
        return screen;
    }

    @Test
    public void eachModuleButtonOpensItsScreen() throws Exception {
        // The loop asserts that card 1001 sees every module button as visible.
        AccountActivity account = account("1001", true);
        for (Object[] module : MODULES) {
            View button = account.findViewById((Integer) module[0]);
            assertEquals(View.VISIBLE, button.getVisibility());
            // Each click happens on the same account screen; peekNextStartedActivity reads the
            // started intent without removing it, so open can still take it.
            button.performClick();
            Class<?> screen = (Class<?>) module[1];
            // A two-element row expects no type_job, so only the cutter rows may carry one;
            // btn_cutter_main_for_sales_cut, for example, must send "sales_cut".
            assertEquals(module.length > 2 ? module[2] : null,
                    shadowOf(account).peekNextStartedActivity().getStringExtra("type_job"));
            Activity opened = open(account, screen);
            // The read-card screen is also checked for reaching the write-card screen through its
            // bottom navigation.
            if (screen == NfcCardReadCard.class) {
                ((BottomNavigationView) opened.findViewById(R.id.bottom_navigation_nfc_card))
                        .setSelectedItemId(R.id.NfcCardBottomNavigation_WriteCard);
                open(opened, NfcCardWriteCard.class);
            }
        }
    }

    @Test
    public void oneModuleOpensByItselfNoneIsToldAndLogoutReturnsToLogin() throws Exception {
        // 1002 may use only btn_RollCutMain: coming from the login it opens at once
        AccountActivity single = account("1002", true);
        // With one allowed module and fromLogin true, the account screen starts
        // RollCutMainActivity without any click.
        open(single, RollCutMainActivity.class);
        assertEquals(View.VISIBLE, single.findViewById(R.id.btn_RollCutMain).getVisibility()); // for the way back

        // 1003 may use none: every button stays hidden and the worker is told
        AccountActivity none = account("1003", true);
        ViewGroup modules = none.findViewById(R.id.ModulesList);
        // Every child of the module list must be GONE, not INVISIBLE.
        for (int i = 0; i < modules.getChildCount(); i++) assertEquals(View.GONE, modules.getChildAt(i).getVisibility());
        assertEquals("Вам недоступны модули", dialogMessage());
        assertNull(shadowOf(none).getNextStartedActivity());

        // the logout button under the list
        ViewGroup root = (ViewGroup) none.findViewById(R.id.username).getParent();
        // The logout button is found as the last child of the username view's parent, so this
        // lookup depends on its place in the layout.
        root.getChildAt(root.getChildCount() - 1).performClick();
        // Logout must empty user_details entirely, token included.
        assertTrue(app.getSharedPreferences("user_details", 0).getAll().isEmpty());
        Intent login = shadowOf(none).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the tasks under the login screen are dropped and
        // back cannot return to the account screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(none.isFinishing());
    }

    @Test
    public void aScreenClosedBeforeTheAnswerShowsNoDialog() throws Exception {
        login("1003"); // may use no module: the answer tells so in a dialog
        List<Runnable> pending = new ArrayList<>();
        // Queued tasks are collected instead of run, so the activity can be destroyed before its
        // AsyncTask's background work starts.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        Intent intent = new Intent(app, AccountActivity.class).putExtra("openFromMainActivity", true);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        controller.pause().stop().destroy(); // closed while the module list loads
        // The queued work then runs and idle delivers its result; no dialog may appear for the
        // destroyed screen.
        pending.forEach(Runnable::run);
        idle();
        assertNull(dialogMessage());
    }
}

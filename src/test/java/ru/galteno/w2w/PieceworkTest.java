/*
 * Drives the piecework screen through the job looked up by code PW-001: its title, its info rows,
 * the history tab, and recording part of the job once the code is scanned again in a confirmation
 * dialog. After each step the test checks both the screen and the server's answer for the job, so
 * a change shown only on screen would fail. The second test feeds a different confirming code, an
 * empty quantity and too large a quantity, then checks that the server's count is still 0.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.galteno.w2w.m_piecework.PieceworkMainActivity;

public class PieceworkTest extends ErpTestCase {

    @Test
    public void aConfirmedPartIsRecordedAndTheJobReopens() throws Exception {
        login("1001");
        PieceworkMainActivity screen = openModule(R.id.btn_Piecework, PieceworkMainActivity.class);
        type(screen, R.id.enterCode, "PW-001");

        assertEquals("Пошив простыни 150×200", text(screen, R.id.titleTextView));
        assertTrue(rows(screen, R.id.infoListView).contains("Сделано: 0"));
        ListView info = screen.findViewById(R.id.infoListView);
        assertEquals(info.getCount(), info.getChildCount()); // every row is drawn, not only the first
        assertEquals(View.VISIBLE, screen.findViewById(R.id.doneLinearLayout).getVisibility());
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.historyScrollView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.infoScrollView).getVisibility());

        screen.findViewById(R.id.partRadioButton).performClick();
        ((EditText) screen.findViewById(R.id.quanityEditText)).setText("3");
        // The job holds 10 in all, so recording 3 with 0 done leaves 10 - 3 = 7, which the message
        // reports.
        confirm(screen, "PW-001");
        assertEquals("Записано 3, осталось 7", dialogMessage());
        // Closing the result dialog with its negative button starts the screen again on the same
        // job.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        PieceworkMainActivity reopened = next(screen, PieceworkMainActivity.class);
        assertEquals("Пошив простыни 150×200", text(reopened, R.id.titleTextView));
        assertTrue(rows(reopened, R.id.infoListView).contains("Сделано: 3"));
        assertEquals(1, rows(reopened, R.id.historyListView).size());
        assertTrue(erp("/api/piecework/get-info", "barcode", "PW-001").contains("Сделано: 3"));
    }

    @Test
    public void aDifferentConfirmingCodeOrAWrongQuantityRecordsNothing() throws Exception {
        login("1001");
        PieceworkMainActivity screen = Robolectric.buildActivity(PieceworkMainActivity.class).setup().get();
        type(screen, R.id.enterCode, "PW-001");
        // A confirming code other than the one looked up is refused with a mismatch message.
        confirm(screen, "PW-002");
        assertEquals("Штрих-коды не совпадают", dialogMessage());

        screen.findViewById(R.id.partRadioButton).performClick();
        ((EditText) screen.findViewById(R.id.quanityEditText)).setText("");
        ((ViewGroup) screen.findViewById(R.id.doneLinearLayout)).getChildAt(2).performClick();
        assertEquals("Некорректное количество", dialogMessage());
        ((EditText) screen.findViewById(R.id.quanityEditText)).setText("20");
        // With 0 of 10 done, 20 is more than is left, so the message names the 10 that remain.
        confirm(screen, "PW-001");
        assertEquals("Осталось только 10", dialogMessage());
        assertTrue(erp("/api/piecework/get-info", "barcode", "PW-001").contains("Сделано: 0"));
    }

    /** Presses the done button and scans the code into the confirmation dialog. */
    private static void confirm(PieceworkMainActivity screen, String code) {
        ((ViewGroup) screen.findViewById(R.id.doneLinearLayout)).getChildAt(2).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        idle();
    }
}

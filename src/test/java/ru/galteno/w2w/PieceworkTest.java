package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.galteno.w2w.m_piecework.PieceworkMainActivity;

public class PieceworkTest extends ErpTestCase {

    @Test
    public void aConfirmedPartIsRecordedAndTheJobReopens() throws Exception {
        login("1001");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(R.id.btn_Piecework).performClick();
        PieceworkMainActivity screen = started(account);
        scan(screen, "PW-001");

        assertEquals("Пошив простыни 150×200", ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString());
        assertTrue(rows(screen, R.id.infoListView).contains("Сделано: 0"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.doneLinearLayout).getVisibility());
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.historyScrollView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.infoScrollView).getVisibility());

        screen.findViewById(R.id.partRadioButton).performClick();
        ((EditText) screen.findViewById(R.id.quanityEditText)).setText("3");
        confirm(screen, "PW-001");
        assertEquals("Записано 3, осталось 7", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        PieceworkMainActivity reopened = started(screen);
        idle();
        assertEquals("Пошив простыни 150×200", ((TextView) reopened.findViewById(R.id.titleTextView)).getText().toString());
        assertTrue(rows(reopened, R.id.infoListView).contains("Сделано: 3"));
        assertEquals(1, rows(reopened, R.id.historyListView).size());
        assertTrue(erp("/api/piecework/get-info", "barcode", "PW-001").contains("Сделано: 3"));
    }

    @Test
    public void aDifferentConfirmingCodeRecordsNothing() throws Exception {
        login("1001");
        PieceworkMainActivity screen = Robolectric.buildActivity(PieceworkMainActivity.class).setup().get();
        scan(screen, "PW-001");
        confirm(screen, "PW-002");
        assertEquals("Штрих-коды не совпадают", dialogMessage());
        assertTrue(erp("/api/piecework/get-info", "barcode", "PW-001").contains("Сделано: 0"));
    }

    private static void scan(PieceworkMainActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.enterCode)).setText(code);
        idle();
    }

    /** Presses the done button and scans the code into the confirmation dialog. */
    private static void confirm(PieceworkMainActivity screen, String code) {
        ((ViewGroup) screen.findViewById(R.id.doneLinearLayout)).getChildAt(2).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        idle();
    }

    private static List<String> rows(PieceworkMainActivity screen, int listId) {
        ListView list = screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    private static PieceworkMainActivity started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(PieceworkMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PieceworkMainActivity.class, next).setup().get();
    }
}

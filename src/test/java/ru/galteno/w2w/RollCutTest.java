/*
 * Covers the two roll-cut modules. One cuts a single piece from a roll found by camera scan or
 * typed code. The other asks for the roll to be scanned again before each piece and can send the
 * roll's label to print. Each cut goes through cut(), which types the quantity, taps the cut
 * button and confirms its dialog. Remaining lengths are checked on screen and against the server's
 * answer for the roll, and refused inputs must leave the server's length unchanged.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.galteno.w2w.m_rollcut.RollCutMainActivity;
import ru.galteno.w2w.m_rollcut_many_pieces.RollCutManyPiecesMainActivity;

/** Cutting pieces off a scanned roll. */
public class RollCutTest extends ErpTestCase {

    @Test
    public void cameraScannedRollIsCutAndTheStandInRollIsShorter() throws Exception {
        login("1001");
        RollCutMainActivity screen = openModule(R.id.btn_RollCutMain, RollCutMainActivity.class);
        tap(screen, "Сканировать");
        // The scan button first asks for the camera; the grant and the request result with code 1
        // play the worker's approval, after which the scanned code is looked up.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        scanned(screen, "ROLL-010");
        assertTrue(text(screen, R.id.rollDetailsTextView).contains("Количество: 50 м.п."));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rollConstrainLayout).getVisibility());

        // Counted before the cut, so only a wait dialog shown by the cut itself adds to it; closed
        // dialogs stay in the list, hence the isShowing check.
        int waits = waits().size();
        cut(screen, "5");
        assertEquals(waits + 1, waits().size()); // the cut blocked the screen with a wait dialog, closed again
        assertFalse(waits().get(waits).isShowing());
        // ROLL-010 starts at 50, so cutting 5 leaves 50 - 5 = 45, and the same message is copied
        // into the information text.
        assertTrue(dialogMessage().endsWith("в рулоне осталось 45 м.п."));
        assertEquals(dialogMessage(), text(screen, R.id.informationTextView));
        assertTrue(erp("/api/roll-cut/get-info/", "barcode", "ROLL-010").contains("Количество: 45 м.п."));
    }

    @Test
    public void eachPieceAfterItsOwnScanThenTheRollsLabel() throws Exception {
        login("1001");
        RollCutManyPiecesMainActivity screen = openModule(R.id.btn_RollCutManyPiecesMain, RollCutManyPiecesMainActivity.class);
        type(screen, R.id.enterCode, "ROLL-011");
        cut(screen, "2");
        // After a piece is cut the roll panel is hidden, so the roll must be scanned again before
        // the next piece.
        assertEquals(View.GONE, screen.findViewById(R.id.rollConstrainLayout).getVisibility());
        type(screen, R.id.enterCode, "ROLL-011");
        cut(screen, "3");
        // ROLL-011 holds 30, so pieces of 2 and 3 leave 30 - 2 - 3 = 25.
        assertTrue(text(screen, R.id.informationTextView).endsWith("в рулоне осталось 25 м.п."));

        tap(screen, "Печать этикетки");
        assertEquals("Этикетка ROLL-011 отправлена на печать", dialogMessage());
        assertEquals("Печать", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String held = erp("/api/roll-cut/get-info/", "barcode", "ROLL-011");
        assertTrue(held, held.contains("Количество: 25 м.п.") && held.contains("Этикеток отправлено на печать: 1"));
    }

    @Test
    public void aCodeTypedByHandIsLookedUpOnEnter() throws Exception {
        login("1001");
        RollCutManyPiecesMainActivity screen = open(new Intent(app, RollCutManyPiecesMainActivity.class));
        EditText field = screen.findViewById(R.id.enterCode);
        // Appending one character at a time mimics typing by hand, unlike type(), and must not
        // start a lookup for each character.
        for (char c : "ROLL-011".toCharArray()) field.append(String.valueOf(c));
        idle();
        assertNull(dialogMessage()); // no lookup for each character
        // Only the done action looks the code up, after which the field is emptied for the next
        // code.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(text(screen, R.id.rollDetailsTextView).contains("Количество: 30 м.п."));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void emptyQuantityAndUnknownBarcodeAreRefused() throws Exception {
        login("1001");
        RollCutMainActivity screen = open(new Intent(app, RollCutMainActivity.class));
        type(screen, R.id.enterCode, "NO-SUCH-CODE");
        // An unknown code is named in the message, and the cut panel stays hidden.
        assertEquals("Рулон со штрихкодом NO-SUCH-CODE не найден", dialogMessage());
        assertEquals(View.GONE, screen.findViewById(R.id.rollConstrainLayout).getVisibility());

        type(screen, R.id.enterCode, "ROLL-010");
        // Cutting with an empty quantity is refused before any confirmation, and the roll keeps
        // its 50.
        tap(screen, "Отрезать");
        assertEquals("Введите количество", dialogMessage());
        assertTrue(erp("/api/roll-cut/get-info/", "barcode", "ROLL-010").contains("Количество: 50 м.п."));
    }

    /** The wait dialogs shown so far. */
    private static List<Dialog> waits() {
        // Shown dialogs are kept even after they close, so this list grows with every wait dialog
        // ever shown.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).collect(Collectors.toList());
    }

    /** Types the quantity into the cut panel, taps "Отрезать" and confirms. */
    private static void cut(Activity screen, String quantity) {
        EditText field = screen.findViewById(R.id.quantityEditText);
        shadowOf(screen).setCurrentFocus(field); // the worker taps into the field
        field.setText(quantity);
        tap(screen, "Отрезать");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}

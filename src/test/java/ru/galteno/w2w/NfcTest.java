/*
 * Tests the NFC card screens: a discovered tag's id is shown as uppercase hex, and the bottom
 * navigation moves between the read, write and account screens.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.galteno.w2w.m_nfc_card.NfcCardReadCard;
import ru.galteno.w2w.m_nfc_card.NfcCardWriteCard;

public class NfcTest extends ErpTestCase {

    /**
     * Only reports the class the selection started; the screen itself is not built.
     */
    private static String select(Activity screen, int item) {
        ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation_nfc_card)).setSelectedItemId(item);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aCardShowsItsIdAndTheMenuMovesBetweenReadWriteAndAccount() throws Exception {
        login("1001");
        Intent open = shadowOf(pressModule(R.id.btn_NfcCardReadCard)).getNextStartedActivity();
        assertEquals(NfcCardReadCard.class.getName(), open.getComponent().getClassName());

        // EXTRA_ID bytes 0x04, 0xA2, 0x1F, 0x00 are expected as "04A21F00": two uppercase hex
        // digits per byte, with leading zeros kept.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(app, NfcCardReadCard.class)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA2, 0x1F, 0x00});
        NfcCardReadCard read = Robolectric.buildActivity(NfcCardReadCard.class, tag).setup().get();
        assertEquals("04A21F00", text(read, R.id.cardIdTextView));

        assertEquals(NfcCardWriteCard.class.getName(), select(read, R.id.NfcCardBottomNavigation_WriteCard));
        // Built directly, since select() only reports the started class.
        NfcCardWriteCard write = Robolectric.buildActivity(NfcCardWriteCard.class).setup().get();
        assertEquals(NfcCardReadCard.class.getName(), select(write, R.id.NfcCardBottomNavigation_ReadCard));
        assertEquals(AccountActivity.class.getName(), select(write, R.id.action_menu_account));
    }
}

/*
 * Displays the id of an NFC tag taken from EXTRA_ID of the launching intent. It does this both
 * when the screen is created and when a new intent reaches the running instance. showCardId writes
 * each byte as two hex digits, so a 4-byte id becomes 8 characters. An intent without the extra
 * leaves the text view as it was.
 */
package ru.galteno.w2w.m_nfc_card;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;

/**
 * Shows the id of the NFC card whose intent opened this screen, in upper-case hex.
 */
public class NfcCardReadCard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_card_read_card);
        getSupportActionBar().hide();

        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNfcCard(this, R.id.NfcCardBottomNavigation_ReadCard,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_nfc_card));

        showCardId(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the tag just read rather than the one that
        // first opened the screen.
        setIntent(intent);
        showCardId(intent);
    }

    private void showCardId(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id != null) {
            StringBuilder cardId = new StringBuilder();
            for (byte b : id) {
                // %02X pads to two digits and prints a negative byte unsigned, so byte 0x0A gives
                // "0A" and byte -1 gives "FF".
                cardId.append(String.format("%02X", b));
            }
            TextView cardIdTextView = (TextView) findViewById(R.id.cardIdTextView);
            cardIdTextView.setText(cardId.toString());
        }
    }
}

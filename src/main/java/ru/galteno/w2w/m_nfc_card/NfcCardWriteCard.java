/*
 * Shows the card-writing layout with the NFC bottom navigation and its write-card item selected.
 * It reads no intent data and sends no request; the read-card screen reaches it through that
 * navigation.
 */
package ru.galteno.w2w.m_nfc_card;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;

public class NfcCardWriteCard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_card_write_card);
        getSupportActionBar().hide();

        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNfcCard(this, R.id.NfcCardBottomNavigation_WriteCard,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_nfc_card));
    }
}

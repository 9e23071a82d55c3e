/*
 * Puts the roll_id extra after the "Рулон №" prefix in the title view, so a missing extra shows as
 * "null". The screen makes no request and reads nothing else from the intent.
 */
package ru.galteno.w2w.m_cutter;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;

/**
 * Screen of one roll opened from CutterRollActivity with roll_id and type_job: its number and the
 * cutter bottom navigation.
 */
public class CutterPictureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cutter_activity_picture);
        getSupportActionBar().hide();

        TextView roll_name = (TextView) findViewById(R.id.roll_name);
        roll_name.setText("Рулон №" + getIntent().getStringExtra("roll_id"));

        /** Bottom NAV */
        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        // The cuts item is selected whatever the intent holds, unlike CutterMainActivity, which
        // chooses it by filter.
        bottomNavigationComponents.bottomNavCutter(this, R.id.action_cutter_menu_cuts, (BottomNavigationView) findViewById(R.id.bottom_navigation_cutter));
    }
}

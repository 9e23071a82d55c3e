/*
 * Screen with the dial_move layout; its only logic hides the action bar and passes the bottom
 * navigation view, with the action_menu_reload id, to
 * BottomNavigationComponents.bottomNavDialMove.
 */
package ru.galteno.w2w.dial_move;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;

public class DialMoveMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dial_move_activity_main);
        getSupportActionBar().hide();

        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavDialMove(this, R.id.action_menu_reload,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_dial_move));
    }
}

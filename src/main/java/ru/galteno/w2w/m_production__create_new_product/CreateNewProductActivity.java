/*
 * Opens the new-product layout with the action bar hidden; it reads no extras and sends no
 * request.
 */
package ru.galteno.w2w.m_production__create_new_product;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.galteno.w2w.R;

public class CreateNewProductActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_product_activity);
        getSupportActionBar().hide();
    }
}

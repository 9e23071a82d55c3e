package ru.galteno.w2w.m_caller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import ru.galteno.w2w.R;

/**
 * Call screen, opened from the account screen or by the push message (extras action, tel,
 * call_id). With a tel it shows the number and places the call.
 */
public class CallerMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caller_activity_main);
        getSupportActionBar().hide();

        String tel = getIntent().getStringExtra("tel");
        if (tel != null) {
            TextView telTextView = (TextView) findViewById(R.id.telTextView);
            telTextView.setText(tel);
            call(tel);
        }
    }

    /**
     * Without CALL_PHONE, only asks for permission; the call is placed on the next opening.
     */
    private void call(String number){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:"+number));
            startActivity(phoneIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            // Request code 1 is the one passed by call().
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Доступ к звонкам разрешен", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Доступ к звонкам запрещен", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

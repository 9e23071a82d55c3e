/*
 * Screen where a roll code is entered and sent to the server's roll-creation page, which is shown
 * in an embedded WebView with the stored bearer token as an Authorization header. The code arrives
 * either from a hardware scanner writing into the text field or from the camera scanner activity.
 * onCreate reads the token, wires the bottom navigation and attaches the watcher to the code
 * field, and that watcher is the only place that loads the page. Both entry paths end there: the
 * camera result is written into the field with setText, which the watcher treats like a scan. The
 * last code sent is kept in barcodeText and handed to the assign-roll screen when that tab is
 * picked.
 */
package ru.galteno.w2w.m_roll_new;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.m_roll_assign.AssignRollActivity;

public class NewRollActivity extends AppCompatActivity {

    /**
     * Request codes: the first ties the permission prompt to onRequestPermissionsResult, the
     * second ties the scanner launch to onActivityResult, and each callback checks for its own
     * code.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    private static final int REQUEST_SIMPLE_SCANNER = 2;
    /**
     * Last whole code taken from the field or the camera scanner. It outlives the clearing of the
     * field, so the assign-roll tab can pass it on. It is null until the first code.
     */
    private String barcodeText;
    private SharedPreferences userPrf;
    /**
     * Read once in onCreate; getString returns null when user_details has no Bearer entry.
     */
    private String userBearer;
    private Context mycont;
    /**
     * Checked before each page load; while it is true a new code is refused with a notice and
     * nothing is loaded.
     */
    private boolean checkerAsyncTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_roll);

        getSupportActionBar().hide();

        userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        userBearer = userPrf.getString("Bearer", null);
        mycont = this;

        // Both look up views by id, so they must run after setContentView.
        bottomNavigation();
        enterCodeListener();
    }

    private void bottomNavigation() {

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__newroll);
        // This screen's own tab is selected before the listener is attached, so this call starts
        // no activity.
        bottomNavigationView.setSelectedItemId(R.id.scan);

        // Every branch checks connectivity first and shows an error alert instead of navigating
        // when offline. Returning true keeps the tapped item shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.assign_roll:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent assignroll_intent = new Intent(mycont, AssignRollActivity.class);
                        // The extra is added only once a code has been seen, so AssignRollActivity
                        // gets no enterCodeText before the first scan.
                        if (this.barcodeText != null) {
                            assignroll_intent.putExtra("enterCodeText", this.barcodeText);
                        }
                        mycont.startActivity(assignroll_intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;

                case R.id.scan:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        // Picking this screen's tab again starts a new NewRollActivity rather than
                        // staying on this one.
                        Intent newroll_intent = new Intent(mycont, NewRollActivity.class);
                        mycont.startActivity(newroll_intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;

                case R.id.account:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent account_intent = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(account_intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
            }
            return true;
        });
    }

    private void enterCodeListener() {
        EditText enterCode = (EditText) findViewById(R.id.enterCode);
        enterCode.addTextChangedListener(new TextWatcher() {
            // Set for a change that puts several characters into the empty field at once: a
            // scanner's code, or typed text handed over by Enter. A typed character is not one.
            private boolean wholeCode;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a whole code loads a page: a paste, a setText, or typed text on Enter.
                wholeCode = before == 0 && count > 1;
                // Example: a scanner delivering 4607001234567 into the empty field gives before 0
                // and count 13, so wholeCode is true; typing one digit gives count 1 and returns
                // here.
                if (!wholeCode) return;
                if (checkerAsyncTask) {
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    // The field already holds the change here, so the whole pasted or scanned code
                    // is taken before afterTextChanged clears it.
                    barcodeText = enterCode.getText().toString();
                    if (barcodeText.length() > 0) {
                        if(DeviceComponents.checkInternetConnection(NewRollActivity.this)){

                            WebView myWebView = (WebView) findViewById(R.id.webView);
                            // A plain WebViewClient keeps page navigation inside this WebView
                            // instead of handing links to a browser. JavaScript is enabled for the
                            // page's own scripts.
                            myWebView.setWebViewClient(new WebViewClient());
                            myWebView.getSettings().setJavaScriptEnabled(true);
                            HashMap<String, String> headerMap = new HashMap<>();
                            // The token travels as an extra header of this one loadUrl call.
                            headerMap.put("Authorization", "Bearer " + userBearer);
                            // Uri.encode percent-encodes the code, so characters such as spaces, &
                            // or # stay inside the barcode parameter instead of splitting the
                            // query.
                            myWebView.loadUrl("https://erp.company.example/rolls/terminal-roll-create/?barcode=" + Uri.encode(barcodeText), headerMap);
                        } else {
                            DialogMessages.alertErrorInternet(mycont);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!wholeCode) return;
                // Clear the field without re-triggering this watcher
                enterCode.removeTextChangedListener(this);
                // The field is emptied after every whole code. The clear does not reach
                // onTextChanged, so it never triggers a page load.
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
        // Typed keys stay in the field until Enter hands the code over whole, as a scan does.
        DeviceComponents.handOverTypedCodeOnEnter(enterCode);
    }

    /**
     * Camera scanner entry. Without camera permission it only asks for it, and the scanner is then
     * started from onRequestPermissionsResult once the permission is granted.
     */
    public void softwareScan(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // grantResults is empty when the prompt is cancelled, so the length is checked
                // before index 0 is read. Only index 0 matters because only CAMERA was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scanner result carrying barcodeText is used; a cancelled scan leaves
        // the field and barcodeText unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SIMPLE_SCANNER) {
                if (data != null) {
                    if (data.hasExtra("barcodeText")) {
                        this.barcodeText = data.getStringExtra("barcodeText");
                        EditText enterCode = (EditText) findViewById(R.id.enterCode);
                        // When the field is empty, this setText counts as a whole code for the
                        // watcher (before 0, count over 1). The page then loads and the field is
                        // cleared just as after a hardware scan. A one-character code does not
                        // pass that test.
                        enterCode.setText(this.barcodeText);
                        System.out.println("barcodeText: " + barcodeText);
                    }
                }
            }
        }
    }

}

/*
 * Takes a code from a camera scan or from the keyboard, posts it with the stored card id and token
 * in a background task, and fills a list with the titles from the JSON reply. The camera path asks
 * for permission, starts the scanner for a result and writes the returned text into the code
 * field. The field's text watcher then starts the request, so scanned and typed codes meet in one
 * place. The task reads the "user_details" preferences while it builds the request, and a bottom
 * bar reopens this screen or opens the account screen.
 */
package ru.galteno.w2w.m_ibox_info;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

/**
 * Screen where a scanned or typed code is sent to the server and the returned titles are listed.
 * Each code, scanned or typed and ended with Enter, is handled once and then the field is emptied.
 */
public class IboxInfoMainActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches it to know
     * the answer belongs to softwareScan.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code for the scanner activity; onActivityResult reads a barcode only from results
     * that carry this code together with RESULT_OK.
     */
    private static final int REQUEST_SIMPLE_SCANNER = 2;
    EditText enterCode;
    /**
     * Opened in onCreate from "user_details"; the task reads its "cardId" and "Bearer" entries on
     * the worker thread.
     */
    SharedPreferences prf;
    /**
     * This activity, kept so the bottom bar's listener has a context for its intents and alerts.
     */
    private Context mycont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iboxinfo_activity_main);
        getSupportActionBar().hide();
        // The view lookup must come before enterCodeListener, which attaches the watcher to the
        // enterCode field found here.
        interfaceInit();
        enterCodeListener();
        prf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        mycont = this;
        bottomNavigation();
    }

    private void interfaceInit() {
        enterCode = findViewById(R.id.enterCode);
    }

    private void bottomNavigation() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation__ibox_info);
        Menu menu = bottomNavigationView.getMenu();
        (menu.findItem(R.id.btn_one)).setIcon(R.drawable.icon_reload);
        (menu.findItem(R.id.btn_one)).setTitle("Обновить");
        (menu.findItem(R.id.btn_two)).setIcon(R.drawable.account);
        (menu.findItem(R.id.btn_two)).setTitle("Аккаунт");
        // The selection is set before the listener is attached, so marking the reload item does
        // not itself restart the screen.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);
        bottomNavigationView.setOnNavigationItemSelectedListener(item ->
        {
            switch (item.getItemId()) {
                case R.id.btn_one:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        // Reload starts this screen again through a new intent; both items check
                        // the connection first and show an alert instead when it is down.
                        Intent ibox_info_intent = new Intent(mycont, IboxInfoMainActivity.class);
                        mycont.startActivity(ibox_info_intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.btn_two:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent account_intent = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(account_intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
            }
            // Returning true lets the tapped item show as selected, also when the connection check
            // failed.
            return true;
        });
    }

    /**
     * The field works as a one-shot input. A change that puts a whole code into the empty field,
     * as a scan does, starts one request with the current text, and the field is then cleared for
     * the next scan. Keys typed by hand stay in the field until the keyboard's Enter.
     */
    private void enterCodeListener() {
        final Context activity = this;
        enterCode.addTextChangedListener(new TextWatcher() {
            // Set in onTextChanged and read in afterTextChanged of the same edit, so the field is
            // cleared only after a change that was treated as a whole code.
            private boolean wholeCode;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Worked example: with the field empty, a 13-character scan arrives as before 0,
                // count 13, so wholeCode is true and the code is sent. One typed key gives count 1
                // and stays in the field. A one-character scan is not sent either. A scan written
                // over hand-typed text gives before > 0, so it is not sent and simply replaces
                // that text.
                wholeCode = before == 0 && count > 1;
                if (!wholeCode) return;
                if (DeviceComponents.checkInternetConnection(IboxInfoMainActivity.this)) {
                    if (!enterCode.getText().equals("")) {
                        // The text is read from the field itself, which during onTextChanged
                        // already holds the whole new code.
                        String entercode_text = IboxInfoMainActivity.this.enterCode.getText().toString();
                        // Each whole code starts its own task, and its dialog keeps the screen
                        // blocked until that reply is handled.
                        new IboxInfoAsyncTask(activity, entercode_text).execute();
                    }
                } else {
                    // Without a connection nothing is sent, yet afterTextChanged still clears the
                    // field, so the code has to be scanned again.
                    DialogMessages.alertErrorInternet(IboxInfoMainActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!wholeCode) return;
                // The watcher is detached for the clear, since setText notifies every attached
                // watcher and would otherwise run this one again on its own emptying change.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
        // Typed keys stay in the field until Enter hands the code over whole, as a scan does.
        DeviceComponents.handOverTypedCodeOnEnter(enterCode);
    }

    /**
     * With the permission missing, the scanner opens only once the user grants it; with it
     * granted, the scanner opens at once. Either way the scan comes back through onActivityResult.
     */
    public void softwareScan(View view) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; the answer arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            // Permission has already been granted
            Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty grantResults, as when the prompt is interrupted, counts as a refusal
                // and only shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(i, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, including the return from the scanner, which
        // Android delivers after onActivityResult.
        DeviceComponents.logoutIsApplicationFromBackground(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SIMPLE_SCANNER) {
                if (intent != null) {
                    if (intent.hasExtra("barcodeText")) {
                        String scanResult = intent.getStringExtra("barcodeText");
                        // Writing the scan into the field hands it to the text watcher. The
                        // watcher sends it only when the field was empty and the scan is longer
                        // than one character.
                        enterCode.setText(scanResult);
                    }
                }
            }
        }
    }

    /**
     * Sends the code with the stored card id and token, then lists the "title" of each element of
     * the "output" array. Error codes: IbInf#1 means the reply is not a JSON object, IbInf#2 means
     * no result array, and IbInf#3 means "output" is missing or not an array of objects with a
     * "title".
     */
    public class IboxInfoAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the worker thread; the barcode, HTTP_ACCEPT and nfc_card_id entries go out
         * together with the token.
         */
        HashMap<String, String> postDataParams;
        private String apiPath = "https://erp.example/api/ibox-info/get-info/?user=&barcode=";
        private Context mContext;
        /**
         * Starts at 1 and drops to 0 only when the reply fails to parse as a JSON object;
         * onPostExecute reads it on the UI thread.
         */
        private int success = 1;
        private String entercode_text;
        private ProgressDialog processDialog;
        /**
         * Holds the parsed reply as its single element, so after a good parse the loop in
         * onPostExecute runs once per reply.
         */
        private JSONArray resultJsonArray;
        String response = "";

        public IboxInfoAsyncTask(Context context, String entercode_text) {
            mContext = context;
            this.entercode_text = entercode_text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request and not cancelable, so the screen stays
            // blocked until onPostExecute dismisses it.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            postDataParams = new HashMap<>();
            postDataParams.put("barcode", this.entercode_text);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            // A missing "cardId" entry puts null into the map, and a missing "Bearer" entry passes
            // null as the token.
            postDataParams.put("nfc_card_id", prf.getString("cardId", null));
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // Blocks this worker thread until the reply text returns; whether that text parses
            // decides success.
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, prf.getString("Bearer", null), this.mContext);
            try {
                // An empty reply or a non-object one, such as a bare JSON array, throws here and
                // ends in IbInf#1.
                JSONObject resultJsonObject = new JSONObject(response);
                resultJsonArray = new JSONArray();
                resultJsonArray.put(resultJsonObject);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog goes first, so every later branch, whether an error alert or the list,
            // appears over an unblocked screen.
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            if (success == 1) {
                if (resultJsonArray != null) {
                    for (int i = 0; i < resultJsonArray.length(); i++) {
                        JSONArray output;
                        try {
                            output = resultJsonArray.getJSONObject(i).getJSONArray("output");
                            ArrayList<String> listRolls = new ArrayList<>();
                            // The adapter is backed by listRolls itself, so the titles added to
                            // that list below are its rows. Each reply gets a new adapter, which
                            // drops the rows of the previous code.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(IboxInfoMainActivity.this, android.R.layout.simple_list_item_1, listRolls);
                            ListView listView = (ListView) findViewById(R.id.dinamiclist);
                            listView.setAdapter(adapter);
                            // An empty "output" array leaves the list empty and shows a notice
                            // rather than an error.
                            if (output.length() != 0) {
                                for (int j = 0; j < output.length(); j++) {
                                    // toString turns any JSON value into text, so a numeric title
                                    // 42 shows as "42". A non-object element or a missing "title"
                                    // throws and ends in IbInf#3, and the titles added so far stay
                                    // in the list.
                                    String title = output.getJSONObject(j).get("title").toString();
                                    listRolls.add(title);
                                }
                            } else {
                                DialogMessages.alertDialogMessage(mContext, "Пустой ответ с сервера", "Уведомление");
                            }
                        } catch (JSONException e) {
                            DialogMessages.alertDialogMessage(mContext, "Ошибка IbInf#3", "Ошибка");
                            e.printStackTrace();
                        }
                    }
                } else {
                    DialogMessages.alertDialogMessage(mContext, "Ошибка IbInf#2", "Ошибка");
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка IbInf#1", "Ошибка");
            }
        }
    }

}

/*
 * Stock screen that lists roll names returned by the server. Opening it runs
 * ServiceStubAsyncTask2, which posts to the list endpoint with the stored bearer token. Each whole
 * code put into the field while online runs ServiceStubAsyncTask, which posts that barcode to the
 * roll-on-stock endpoint; codes come from a hardware scan or from the camera scanner's result
 * written in with setText. Both tasks parse the reply as one JSON object and, in onPostExecute,
 * replace the ListView's contents with the name of each entry in its output array. The activity's
 * prf is shared with the tasks and is set in onCreate before either of them runs.
 */
package ru.galteno.w2w.m_roll_on_stock;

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
import ru.galteno.w2w.components.HttpConnectionService;

public class RollOnStockMainActivity extends AppCompatActivity {

    private static final int ZBAR_CAMERA_PERMISSION = 1;
    private static final int REQUEST_SIMPLE_SCANNER = 2;
    private Context mycont;
    /**
     * User preferences, assigned in onCreate; ServiceStubAsyncTask reads the token from this field
     * on its background thread.
     */
    SharedPreferences prf;

    /**
     * Code entry field, looked up in interfaceInit; enterCodeListener and onActivityResult both
     * use it.
     */
    EditText enterCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rollnstock_main_activity);
        getSupportActionBar().hide();
        mycont = this;

        // interfaceInit has to come first, because enterCodeListener dereferences enterCode.
        interfaceInit();
        enterCodeListener();

        prf = getSharedPreferences("user_details", MODE_PRIVATE);
        // The offline alert is shown only when a token is stored; the list request below is
        // started either way.
        if (prf.contains("Bearer")) {
            if (!DeviceComponents.checkInternetConnection(this)) {
                BottomNavigationComponents.alertErrorInternet(this);
            }
        }

        bottomNavigation();

        // The worker's own list is loaded as the screen opens.
        new ServiceStubAsyncTask2(this).execute();
    }

    private void interfaceInit() {
        enterCode = (EditText) findViewById(R.id.enterCode);
    }

    private void enterCodeListener() {
        enterCode.addTextChangedListener(new TextWatcher() {
            // Set for a change that puts several characters into the empty field at once: a
            // scanner's code, or typed text handed over by Enter. A typed character is not one.
            private boolean wholeCode;

            @Override
            public void afterTextChanged(Editable s) {
                if (!wholeCode) return;
                // Clear the field without re-triggering this watcher
                enterCode.removeTextChangedListener(this);
                // The field is emptied after every whole code, with the watcher removed so the
                // clear itself sends no request.
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Example: a 13-character scan into the empty field gives before 0 and count 13,
                // so a request goes out. A single typed character, or a change that replaces
                // existing text, returns here.
                wholeCode = before == 0 && count > 1;
                if (!wholeCode) return;

                // Offline, the code is not sent, but afterTextChanged still clears it because
                // wholeCode is already true.
                if (DeviceComponents.checkInternetConnection(RollOnStockMainActivity.this)) {
                    if (!enterCode.getText().toString().equals("")) {
                        // The text is copied into the task here, before afterTextChanged clears
                        // the field. Every whole code starts its own task, with no check for one
                        // already running.
                        new ServiceStubAsyncTask(mycont, enterCode.getText().toString()).execute();
                    }
                } else {
                    BottomNavigationComponents.alertErrorInternet(RollOnStockMainActivity.this);
                }

            }
        });
        // Typed keys stay in the field until Enter hands the code over whole, as a scan does.
        DeviceComponents.handOverTypedCodeOnEnter(enterCode);
    }

    /**
     * Camera scanner entry. Without camera permission it only asks for it, and
     * onRequestPermissionsResult starts the scanner once the permission is granted.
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
                // grantResults is empty when the prompt is cancelled, so its length is checked
                // first. Only one permission was requested, so only index 0 is read.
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

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SIMPLE_SCANNER) {
                if (data != null) {
                    if (data.hasExtra("barcodeText")) {
                        String barcodeText = data.getStringExtra("barcodeText");
                        // Written into the empty field, the scanned code counts as a whole code.
                        // The watcher sends it through ServiceStubAsyncTask and then clears the
                        // field. A one-character code is not sent.
                        enterCode.setText(barcodeText);
                    }
                }
            }
        }
    }

    private void bottomNavigation() {
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__rollonstock);

        Menu bottomNavigationViewMenu = bottomNavigationView.getMenu();

        // The menu items carry generic ids, so this screen sets their icons and titles here:
        // btn_one becomes the reload entry and btn_two the account entry.
        bottomNavigationViewMenu.findItem(R.id.btn_one).setIcon(R.drawable.icon_reload);
        bottomNavigationViewMenu.findItem(R.id.btn_one).setTitle("Обновить");
        bottomNavigationViewMenu.findItem(R.id.btn_two).setIcon(R.drawable.account);
        bottomNavigationViewMenu.findItem(R.id.btn_two).setTitle("Аккаунт");

        // Selected before the listener is attached, so this call starts no activity.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);
        // Each branch checks connectivity first and only alerts when offline. Returning true keeps
        // the tapped item shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {

            switch (item.getItemId()) {
                case R.id.btn_one:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        // Reloading starts a new instance of this screen, whose onCreate fetches
                        // the list again.
                        Intent stock_intent = new Intent(mycont, RollOnStockMainActivity.class);
                        mycont.startActivity(stock_intent);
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
            return true;
        });
    }

    /**
     * Fetches the worker's roll list. It shows a blocking progress dialog first, makes the network
     * call off the UI thread and fills the ListView on the UI thread in onPostExecute.
     */
    public class ServiceStubAsyncTask2 extends AsyncTask<Void, Void, Void> {
        private String apiPath = "https://erp.company.example/rolls/api/get-my-list";
        private ProgressDialog processDialog;
        /**
         * The parsed reply wrapped as a one-element array; it stays null when the reply does not
         * parse.
         */
        private JSONArray restulJsonArray;
        /**
         * Set to 1 after a successful parse and 0 otherwise; onPostExecute branches on it.
         */
        private int success = 0;
        /**
         * Raw reply text from sendRequest, logged and then parsed.
         */
        String response = "";
        HashMap<String, String> postDataParams;
        private Context mContext;

        public ServiceStubAsyncTask2(Context context) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            // Not cancelable, so the user cannot close it with back or an outside tap; only
            // onPostExecute dismisses it.
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            System.out.println("doInBackground");

            postDataParams = new HashMap<String, String>();

            postDataParams.put("slovo", "lovo2");

            // Re-reads the activity's prf on the background thread before taking the token; a
            // missing token is passed on as null.
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            // These two entries go into the same map as the form values and reach sendRequest with
            // them.
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            final HttpConnectionService httpConnectionService = new HttpConnectionService();
            response = httpConnectionService.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));

            try {
                // success ends as 1 only if the whole response parses as a JSON object. A
                // JSONException resets it to 0, and onPostExecute then shows an error and leaves
                // the list untouched.
                success = 1;
                System.out.println("response = " + response);
                JSONObject resultJsonObject = new JSONObject(response);
                // Wrapping the single object in a one-element array makes the loop in
                // onPostExecute run once.
                restulJsonArray = new JSONArray();
                restulJsonArray.put(resultJsonObject);
                System.out.println("restulJsonArray = " + restulJsonArray);

            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;

        }


        /**
         * Runs on the UI thread after doInBackground, so it may touch the dialog and the ListView
         * directly.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed before any result handling, so it goes away on success and on
            // failure alike.
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            String resultstr= "";

            if (success == 1) {

                if (restulJsonArray != null) {

                    System.out.println("resultstr = " + resultstr);

                    JSONArray output = null;

                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = restulJsonArray.getJSONObject(i);

                            // A missing output key throws JSONException here, before the adapter
                            // is replaced, so the previous list stays on screen.
                            output = (JSONArray) jsonObject.get("output");
                            // A new adapter over an empty list replaces whatever the ListView
                            // showed before, and names are then added to the list it wraps. For
                            // example, {"output":[{"name":"R1"},{"name":"R2"}]} ends with two
                            // rows, R1 and R2.
                            ArrayList<String> listRolls = new ArrayList<String>();
                            ArrayAdapter <String> adapter = new ArrayAdapter<String> (RollOnStockMainActivity.this, android.R.layout.simple_list_item_1 , listRolls);
                            ListView listView = (ListView) findViewById(R.id.dinamiclist);
                            listView.setAdapter(adapter);

                            String roll_name;

                            // An empty output array leaves the ListView empty and shows a notice
                            // instead.
                            if (output.length() != 0) {

                                for(int j=0; j < output.length(); j++) {
                                    JSONObject my_output = (JSONObject) output.get(j);
                                    // An entry without a name key throws JSONException. Names
                                    // added before it stay in the list and the remaining entries
                                    // are skipped.
                                    roll_name = my_output.get("name").toString();
                                    listRolls.add(roll_name);
                                }
                            } else {
                                BottomNavigationComponents.alertDialogMessage(mContext, "У вас пусто", "Уведомление");
                            }


                            // resultstr only feeds the log.
                            resultstr += "output = " + jsonObject.get("output");
                            System.out.println("resultstr = " + resultstr);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else {
                // A reply that is not a JSON object leaves the list as it was and shows an error
                // dialog.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка");
            }

        }
    }

    /**
     * Sends one barcode to the roll-on-stock endpoint and shows the names from the reply's output
     * array in place of the current list. Each instance holds its own copy of the code, so a later
     * scan cannot change the barcode of a task already started.
     */
    public class ServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog processDialog;
        private String apiPath = "https://erp.company.example/rolls/api/roll-on-stock";
        private JSONArray restulJsonArray;
        private int success = 0;
        String response = "";
        HashMap<String, String> postDataParams;
        private Context mContext;
        private String entercode_text;

        public ServiceStubAsyncTask(Context context, String entercode_text) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
            this.entercode_text = entercode_text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            // The dialog is built but not shown in this task, so the request runs without blocking
            // the screen and onPostExecute finds isShowing false.
            processDialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            System.out.println("doInBackground");

            postDataParams = new HashMap<String, String>();

            System.out.println("entercode_text:" + this.entercode_text);

            // The code is sent as the barcode value, in the same map as HTTP_ACCEPT.
            postDataParams.put("barcode", this.entercode_text);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            final HttpConnectionService httpConnectionService = new HttpConnectionService();
            // prf is the activity's field, set in onCreate before any code can reach the watcher;
            // a missing token is passed as null.
            response = httpConnectionService.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));

            try {
                success = 1;
                System.out.println("response = " + response);
                JSONObject resultJsonObject = new JSONObject(response);
                restulJsonArray = new JSONArray();
                // Same one-element wrapping as in ServiceStubAsyncTask2, so the loop below runs
                // once.
                restulJsonArray.put(resultJsonObject);
                System.out.println("restulJsonArray = " + restulJsonArray);

            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;

        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            String resultstr= "";

            if (success == 1) {

                if (restulJsonArray != null) {

                    System.out.println("resultstr = " + resultstr);

                    JSONArray output = null;

                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = restulJsonArray.getJSONObject(i);

                            // The reply is handled as in ServiceStubAsyncTask2. A missing output
                            // key keeps the old list, and an empty array empties it and shows a
                            // notice. Otherwise the list shows this reply's names.
                            output = (JSONArray) jsonObject.get("output");
                            ArrayList<String> listRolls = new ArrayList<String>();
                            ArrayAdapter <String> adapter = new ArrayAdapter<String> (RollOnStockMainActivity.this, android.R.layout.simple_list_item_1 , listRolls);
                            ListView listView = (ListView) findViewById(R.id.dinamiclist);
                            listView.setAdapter(adapter);

                            String roll_name;

                            if (output.length() != 0) {

                                for(int j=0; j < output.length(); j++) {
                                    JSONObject my_output = (JSONObject) output.get(j);
                                    roll_name = my_output.get("name").toString();
                                    listRolls.add(roll_name);
                                }
                            } else {
                                BottomNavigationComponents.alertDialogMessage(mContext, "У вас пусто", "Уведомление");
                            }


                            resultstr += "output = " + jsonObject.get("output");
                            System.out.println("resultstr = " + resultstr);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else {
                // A reply that is not a JSON object leaves the list as it was and shows an error
                // dialog.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка");
            }

        }
    }
}

/*
 * Sends each change of the code field to the label reprint service and lists the titles from the
 * JSON reply. The text watcher fires on every change, typed or inserted at once. Each time, it
 * starts a background task with the field's text and then clears the field, so each change travels
 * alone. The task posts the code and the stored token, parses the reply on the worker thread and
 * fills the list on the UI thread; failures of the reply are only printed. A bottom bar restarts
 * this screen for a new scan or opens the account screen, each after a connection check.
 */
package ru.galteno.w2w.m_ibox_reprint_label;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.HttpConnectionService;

public class IboxReprintLabelByScanActivity extends AppCompatActivity {

    /**
     * Read on the task's worker thread for the "Bearer" token.
     */
    SharedPreferences prf;
    private Context mycont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibox_reprintlabel__by_scan_activity);
        getSupportActionBar().hide();
        // Local to onCreate, so only the watcher, which captures it, works with the field
        // afterwards.
        EditText enterCode = findViewById(R.id.enterCode);
        this.mycont = this;
        enterCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // There is no length check here, so one typed key already sends that single
                // character, and afterTextChanged then empties the field. Worked example: typing 1
                // sends "1", while a change that inserts 13 characters at once sends all 13.
                if (DeviceComponents.checkInternetConnection(IboxReprintLabelByScanActivity.this)) {
                    if (!enterCode.getText().equals("")) {
                        new ServiceStubAsyncTask(mycont, enterCode.getText().toString()).execute();
                    }
                } else {
                    BottomNavigationComponents.alertErrorInternet(IboxReprintLabelByScanActivity.this);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached during the clear, because setText notifies attached
                // watchers and this method would otherwise run again on its own clear.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
        prf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        // The startup connection alert appears only when a token is stored; without one the screen
        // opens with no alert.
        if(prf.contains("Bearer")) {
            if (!DeviceComponents.checkInternetConnection(this)) {
                BottomNavigationComponents.alertErrorInternet(this);
            }
        }
        bottomNavigation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, not only after onCreate.
        DeviceComponents.logoutIsApplicationFromBackground(this);
    }

    private void bottomNavigation() {
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation__ibox_reprint_label);
        Menu menu = bottomNavigationView.getMenu();
        (menu.findItem(R.id.btn_one)).setIcon(R.drawable.terminal_scaner);
        (menu.findItem(R.id.btn_one)).setTitle("Новый скан");
        (menu.findItem(R.id.btn_two)).setIcon(R.drawable.account);
        (menu.findItem(R.id.btn_two)).setTitle("Аккаунт");
        // The selection is set before the listener is attached, so it does not fire a restart of
        // the screen.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);
        bottomNavigationView.setOnNavigationItemSelectedListener(item ->
        {
            switch (item.getItemId()) {
                case R.id.btn_one:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        // "New scan" starts this screen again through a new intent, but only after
                        // the connection check passes.
                        Intent reprint_intent = new Intent(mycont, IboxReprintLabelByScanActivity.class);
                        mycont.startActivity(reprint_intent);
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
            // Returning true shows the tapped item as selected, also when the connection check
            // failed.
            return true;
        });
    }

    public class ServiceStubAsyncTask extends AsyncTask <Void, Void, Void>  {

        HashMap<String, String> postDataParams;
        private String apiPath = "https://erp.example/api/ibox-label-print/by-scan/?user=&barcode=";
        private Context mContext;
        /**
         * Starts at 0, is set to 1 just before parsing and goes back to 0 if parsing throws; only
         * 1 lets onPostExecute fill the list.
         */
        private int success = 0;
        private String entercode_text;
        private ProgressDialog processDialog;
        /**
         * Holds the parsed reply as its single element, so the outer loop in onPostExecute runs
         * once per reply.
         */
        private JSONArray restulJsonArray;
        String response ="";

        public ServiceStubAsyncTask(Context context, String entercode_text) {
            super();
            System.out.println("ServiceStubAsyncTask");
            this.mContext = context;
            this.entercode_text = entercode_text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            System.out.println("doInBackground");
            postDataParams = new HashMap<>();
            System.out.println("entercode_text:" + this.entercode_text);
            postDataParams.put("barcode", this.entercode_text);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService httpConnectionService= new HttpConnectionService();
            // Sends the code with the stored token and no card id, blocking the worker thread
            // until the reply text returns. A missing "Bearer" entry passes null as the token.
            response = httpConnectionService.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                success = 1;
                System.out.println("response = " + response);
                // An empty or non-object reply throws here, success goes back to 0, and
                // onPostExecute then only dismisses the dialog.
                JSONObject resultJsonObject = new JSONObject(response);
                restulJsonArray = new JSONArray();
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
            if (success == 1) {
                if (restulJsonArray != null) {
                    String resultstr = "";
                    System.out.println("resultstr = " + resultstr);
                    JSONObject jsonObject;
                    JSONArray output;
                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            jsonObject = restulJsonArray.getJSONObject(i);
                            // A missing "output" key, or one that is no array, throws
                            // JSONException. That exception is only printed, and the list keeps
                            // its previous adapter.
                            output = jsonObject.getJSONArray("output");
                            ArrayList<String> listRolls = new ArrayList<>();
                            // Each reply gets a new adapter backed by listRolls, so the previous
                            // code's rows are dropped even when this reply is empty.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(IboxReprintLabelByScanActivity.this, android.R.layout.simple_list_item_1, listRolls);
                            ListView listView = (ListView)findViewById(R.id.dinamiclist);
                            listView.setAdapter(adapter);
                            if (output.length() != 0) {
                                for (int j = 0; j < output.length(); j++) {
                                    // A non-object element or a missing "title" throws; the titles
                                    // added so far stay in the list, and the loop for this reply
                                    // stops.
                                    String ibox_name = output.getJSONObject(j).get("title").toString();
                                    listRolls.add(ibox_name);
                                }
                            } else {
                                BottomNavigationComponents.alertDialogMessage(mContext, "У вас пусто", "Уведомление");
                            }

                            // resultstr only gathers text for the console print below and is never
                            // shown on screen.
                            resultstr =  resultstr + "output = " + jsonObject.get("output");
                            System.out.println("resultstr = " + resultstr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}

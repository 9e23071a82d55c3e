/*
 * Lets the user pick a roll batch and then send entered codes for that batch to a label-printing
 * endpoint, all in one activity whose mode depends on the launching Intent. Without a "batch_id"
 * extra it loads batches into a list, and tapping a row relaunches the activity with that batch's
 * id and name. With the extra it loads the batch's rolls into the same list and sends each entry
 * in the code field together with the batch id, then relaunches itself with the same extras to
 * reload the rolls. Each of the three requests runs as an AsyncTask that reads the bearer token
 * from the "user_details" preferences, shows a blocking progress dialog, and counts any response
 * that parses as a JSON object as success.
 */
package ru.galteno.w2w.m_print_label_by_foreign_barcode;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.HttpConnectionService;

public class PrintLabelByForeignBarcodeActivity extends AppCompatActivity {
    ListView batches;
    /**
     * Batch ids, kept index-aligned with listNames: listIds.get(i) is the id of the row showing
     * listNames.get(i). Only the batch-list task fills it.
     */
    ArrayList<Integer> listIds = new ArrayList<Integer>();
    /**
     * Backing list for the row adapter in both modes: batch names in list mode, roll names in
     * batch mode.
     */
    ArrayList<String> listNames = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    /**
     * Assigned inside each task's doInBackground, just before the bearer token is read from it.
     */
    SharedPreferences prf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_label_by_foreign_barcode);
        getSupportActionBar().hide();
        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavPrintLabelByForeignBarcode(
                this,
                R.id.action_menu_main,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_print_label_by_foreign_barcode)
        );

        // view components
        // if batch selected
        if (getIntent().hasExtra("batch_id")) {
            // Batch mode: the batch is shown as a label, its rolls are loaded into the list, and
            // the code field stays visible for input.
            TextView batch_name = (TextView) findViewById(R.id.batch_name);
            String batch_name_txt = getIntent().getStringExtra("batch_name");
            batch_name.setText("партия: " + batch_name_txt);
            new GetRollsBybatchId(this, getIntent().getStringExtra("batch_id")).execute();
            // Captured because inside the TextWatcher below `this` refers to the watcher, not the
            // activity, and the tasks need the activity as their Context.
            PrintLabelByForeignBarcodeActivity activity = this;
            // scanned barcode input
            EditText enterCode = (EditText) findViewById(R.id.enterCode);
            // For one edit the platform calls beforeTextChanged, then onTextChanged, then
            // afterTextChanged, so the request below reads the field before it is emptied.
            enterCode.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // clear the field after each input without retriggering this watcher
                    enterCode.removeTextChangedListener(this);
                    enterCode.setText("");
                    enterCode.addTextChangedListener(this);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Runs once per change to the field, so each change sends whatever the field holds
                // at that moment as one barcode.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // checking internet connection
                    if (DeviceComponents.checkInternetConnection(PrintLabelByForeignBarcodeActivity.this)) {
                        // Looks up the same view as the outer enterCode; both refer to the field
                        // that has just changed.
                        EditText enterCode = (EditText) findViewById(R.id.enterCode);
                        System.out.println("renterCode.getText().toString(): " + enterCode.getText().toString());
                        String barcode = enterCode.getText().toString();
                        System.out.println("roll_id: " + barcode);
                        // Skips empty text, for example when a change leaves the field blank, so
                        // no request goes out without a barcode.
                        if (barcode.length() > 0) {
                            // Sends the batch id from this activity's Intent with the code; on
                            // success that task restarts the activity with the same extras.
                            new SetIboxServiceStubAsyncTask(
                                    activity,
                                    getIntent().getStringExtra("batch_id"),
                                    enterCode.getText().toString()
                            ).execute();
                        }
                    } else {
                        // When offline, nothing is sent; the text is still cleared by
                        // afterTextChanged.
                        BottomNavigationComponents.alertErrorInternet(activity);
                    }
                }
            });
        }
        // if batch not selected
        else {
            // List mode: rows are batches, and the code-entry controls are hidden.
            batches = (ListView) findViewById(R.id.dinamiclist);
            batches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // checking internet connection
                    if (DeviceComponents.checkInternetConnection(PrintLabelByForeignBarcodeActivity.this)) {
                        // Relaunches this same activity, now with extras, so the new instance
                        // takes the batch-mode branch.
                        Intent intRoll = new Intent(PrintLabelByForeignBarcodeActivity.this, PrintLabelByForeignBarcodeActivity.class);
                        intRoll.putExtra("batch_name", listNames.get(position));
                        // The id is passed as a String because batch mode reads it with
                        // getStringExtra and sends it as a string request parameter. Example: a
                        // tap on row 1 of names [A, B] with ids [7, 9] sends batch_name "B" and
                        // batch_id "9".
                        intRoll.putExtra("batch_id", listIds.get(position).toString());
                        startActivity(intRoll);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(PrintLabelByForeignBarcodeActivity.this);
                    }
                }
            });

            TextView textView = (TextView) findViewById(R.id.textView);
            textView.setText("Выбрать партию");

            TextView curr_top_text = (TextView) findViewById(R.id.batch_name);
            curr_top_text.setVisibility(View.GONE);

            TextView clear_warehouse_button = (TextView) findViewById(R.id.clear_warehouse_button);
            clear_warehouse_button.setVisibility(View.GONE);

            EditText curr_enter_label_byforeign_code = (EditText) findViewById(R.id.enterCode);
            curr_enter_label_byforeign_code.setVisibility(View.GONE);

            // Fills listNames and listIds once the response arrives; until then the list is empty.
            new getRollBatchesAsync(this).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationView curr_nav_bar = (BottomNavigationView) findViewById(R.id.bottom_navigation_print_label_by_foreign_barcode);
        // Marks the first bottom navigation item as selected each time the activity returns to the
        // foreground.
        curr_nav_bar.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Starts a fresh instance with no extras, which opens it in batch-list mode.
     */
    public void open_activity_print_label_by_foreign_barcode(View v) {
        Intent intent = new Intent(this, PrintLabelByForeignBarcodeActivity.class);
        startActivity(intent);
    }

    // async task to get roll batches
    public class getRollBatchesAsync extends AsyncTask<Void, Void, Void> {
        private ProgressDialog processDialog;
        private String apiPath = "https://erp.labels.example/rolls/api/get-roll-batches-by-foreign-barcode/";
        private int success = 0;
        private JSONArray restulJsonArray;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;

        public getRollBatchesAsync(Context context) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");

            // mContext is the activity passed in, so the dialog is attached to its window; being
            // non-cancelable, it blocks input until onPostExecute dismisses it.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            System.out.println("doInBackground");
            postDataParams = new HashMap<String, String>();
            // Fixed parameters only; this request carries no batch or barcode value.
            postDataParams.put("var", "hello world!");
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService ht = new HttpConnectionService();
            // The token is null when no "Bearer" entry is stored; the request is sent with it
            // anyway.
            response = ht.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                // Set before parsing and reset in the catch, so success ends as 1 only when the
                // response parses as a JSON object.
                success = 1;
                System.out.println("response = " + response);
                JSONObject resultJsonObject = new JSONObject(response);
                restulJsonArray = new JSONArray();
                // The array always holds exactly one element, the parsed object, so the loop in
                // onPostExecute runs once.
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
            // Dismissed first so that the alerts below are not hidden behind the dialog.
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            // success is 0 when the response was not a JSON object; the user then only gets a
            // retry message.
            if (success == 1) {
                if (restulJsonArray != null) {
                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            // "output" must be a JSON array of objects. Any other type throws
                            // JSONException, which the handler below reports.
                            JSONArray output = restulJsonArray.getJSONObject(i).getJSONArray("output");
                            // ArrayAdapter keeps listNames as its backing list, so names appended
                            // after setAdapter are the rows the ListView shows.
                            adapter = new ArrayAdapter<String>(PrintLabelByForeignBarcodeActivity.this,
                                    android.R.layout.simple_list_item_1, listNames);
                            ListView batches = (ListView) findViewById(R.id.dinamiclist);
                            batches.setAdapter(adapter);
                            // An empty "output" array leaves the list empty and shows no alert.
                            if (output.length() != 0) {
                                for (int j = 0; j < output.length(); j++) {
                                    JSONObject current_batch = output.getJSONObject(j);
                                    int batch_id = current_batch.getInt("id");
                                    String batch_name = current_batch.getString("name");
                                    System.out.println("batch_name: " + batch_name);
                                    listNames.add(batch_name);
                                    // Appended in the same order as the names to keep the index
                                    // alignment that the item-click handler depends on. Example:
                                    // output [{"id":7,"name":"A"},{"id":9,"name":"B"}] gives
                                    // listNames [A, B] and listIds [7, 9].
                                    listIds.add(batch_id);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Raised when "output" is missing or an item lacks an int "id" or a
                            // string "name"; items parsed before the failing one remain in the
                            // lists.
                            BottomNavigationComponents.alertDialogMessage(PrintLabelByForeignBarcodeActivity.this, "Повторите загрузку", "Уведомление");
                        }
                    }
                }
            } else
                BottomNavigationComponents.alertDialogMessage(PrintLabelByForeignBarcodeActivity.this, "Повторите загрузку", "Уведомление");
        }
    }

    /**
     * Sends one barcode for the current batch to the print endpoint and reloads the activity on a
     * parsable response.
     */
    public class SetIboxServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog processDialog;
        private String apiPath = "https://erp.labels.example/rolls/api/print-company-label-by-foreign-barcode/";
        private int success = 0;
        private JSONArray restulJsonArray;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;
        String batch_id;
        String barcode;

        public SetIboxServiceStubAsyncTask(Context context, String batch_id, String barcode) {
            System.out.println("SetIboxServiceStubAsyncTask");
            mContext = context;
            this.batch_id = batch_id;
            this.barcode = barcode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            System.out.println("doInBackground");
            postDataParams = new HashMap<String, String>();
            // Both values are strings taken from the Intent extra and the code field when the task
            // was created.
            postDataParams.put("batch_id", batch_id);
            postDataParams.put("barcode", barcode);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService ht = new HttpConnectionService();
            // Only whether this response parses as a JSON object is checked; its fields are never
            // read.
            response = ht.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                success = 1;
                System.out.println("response = " + response);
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
            // When success is 1 the array has already been assigned, so every parsable response
            // leads to the relaunch below.
            if (success == 1) {
                if (restulJsonArray != null) {
                    // Starts a new instance with the same batch extras so the roll list is fetched
                    // again. This instance is finished, so the back stack does not grow.
                    Intent refresh_batch_print_label_by_foreign_barcode = new Intent(PrintLabelByForeignBarcodeActivity.this, PrintLabelByForeignBarcodeActivity.class);
                    refresh_batch_print_label_by_foreign_barcode.putExtra("batch_id", getIntent().getStringExtra("batch_id"));
                    refresh_batch_print_label_by_foreign_barcode.putExtra("batch_name", getIntent().getStringExtra("batch_name"));
                    startActivity(refresh_batch_print_label_by_foreign_barcode);
                    finish();
                }
            } else
                BottomNavigationComponents.alertDialogMessage(PrintLabelByForeignBarcodeActivity.this, "Повторите загрузку", "Уведомление");
        }
    }

    /**
     * Loads the rolls of one batch into listNames for display in batch mode.
     */
    public class GetRollsBybatchId extends AsyncTask<Void, Void, Void> {
        private ProgressDialog processDialog;
        private String apiPath = "https://erp.labels.example/rolls/api/get-ibox-by-batch/";
        private int success = 0;
        private JSONArray restulJsonArray;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;
        String batch_id;

        public GetRollsBybatchId(Context context, String batch_id) {
            System.out.println("SetIboxServiceStubAsyncTask");
            mContext = context;
            this.batch_id = batch_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            System.out.println("doInBackground");
            postDataParams = new HashMap<String, String>();
            // batch_id comes from the Intent extra, so it is null if the extra is present but
            // holds no string.
            postDataParams.put("batch_id", batch_id);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService ht = new HttpConnectionService();
            response = ht.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                success = 1;
                System.out.println("response = " + response);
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
                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            // As above, "output" must be a JSON array of objects, or JSONException
                            // is thrown.
                            JSONArray output = restulJsonArray.getJSONObject(i).getJSONArray("output");
                            // Same adapter setup as in the batch-list task, backed by listNames.
                            adapter = new ArrayAdapter<String>(PrintLabelByForeignBarcodeActivity.this,
                                    android.R.layout.simple_list_item_1, listNames);
                            ListView batches = (ListView) findViewById(R.id.dinamiclist);
                            batches.setAdapter(adapter);
                            if (output.length() != 0) {
                                for (int j = 0; j < output.length(); j++) {
                                    JSONObject current_batch = output.getJSONObject(j);
                                    String batch_name = current_batch.getString("name");
                                    System.out.println("batch_name: " + batch_name);
                                    // Only names are stored; listIds stays empty in batch mode,
                                    // and no item-click listener is set here, since one is only
                                    // added in list mode.
                                    listNames.add(batch_name);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Same retry alert as the batch list, raised for a missing "output" or
                            // an item without a string "name".
                            BottomNavigationComponents.alertDialogMessage(PrintLabelByForeignBarcodeActivity.this, "Повторите загрузку", "Уведомление");
                        }
                    }
                }
            } else
                BottomNavigationComponents.alertDialogMessage(PrintLabelByForeignBarcodeActivity.this, "Повторите загрузку", "Уведомление");
        }
    }
}

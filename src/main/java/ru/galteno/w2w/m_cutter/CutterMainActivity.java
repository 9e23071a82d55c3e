/*
 * Loads the cutter's roll list for the filter and job type in its intent and lets the worker open
 * one roll. onCreate picks the bottom navigation item from the filter extra. When a connection is
 * available it runs ServiceStubAsyncTask, which posts the intent's roll_id, filter and type_job
 * with the stored Bearer token and fills three parallel lists from the reply's output array.
 * listIds and listQuantities are shared with the item click listener, which turns a tapped
 * position into the roll_id and roll_quantity extras of CutterRollActivity and passes filter and
 * type_job on as they came.
 */
package ru.galteno.w2w.m_cutter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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

/**
 * Список рулонов раскройщика по фильтру из intent (only_rolls, only_cuts, only_second_choise или
 * без фильтра). Нажатие на строку открывает CutterRollActivity.
 */
public class CutterMainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the task is started, because doInBackground reads the Bearer
     * token from it.
     */
    SharedPreferences prf;
    /**
     * Ids and quantities of the rolls shown in the list, by position
     */
    ArrayList<Integer> listIds = new ArrayList<>();
    /**
     * Appended only in onPostExecute, in the same loop that collects the titles given to the
     * adapter, so ListView position i indexes the same roll in both lists.
     */
    ArrayList<String> listQuantities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cutter_activity_main);
        getSupportActionBar().hide();

        prf = getSharedPreferences("user_details", MODE_PRIVATE);

        /** Bottom NAV: the item matching the filter */
        int menuItem = R.id.action_cutter_menu_goto_main_activity;
        String filter = getIntent().getStringExtra("filter");
        // equals is called on the literal, so a missing filter (null) falls through to the default
        // item without a NullPointerException; for example, only_cuts selects
        // action_cutter_menu_cuts.
        if ("only_rolls".equals(filter)) {
            menuItem = R.id.action_cutter_menu_rolls;
        } else if ("only_cuts".equals(filter)) {
            menuItem = R.id.action_cutter_menu_cuts;
        } else if ("only_second_choise".equals(filter)) {
            menuItem = R.id.action_cutter_menu_second_choise;
        }
        new BottomNavigationComponents().bottomNavCutter(this, menuItem, (BottomNavigationView) findViewById(R.id.bottom_navigation_cutter));

        // Without a connection the list stays empty and only the error alert is shown; the click
        // listener below is still attached.
        if (DeviceComponents.checkInternetConnection(this)) {
            new ServiceStubAsyncTask(this).execute();
        } else {
            BottomNavigationComponents.alertErrorInternet(this);
        }

        ListView rolls = (ListView) findViewById(R.id.dinamiclist);
        rolls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes listIds and listQuantities directly, so tapping row 1 of a
                // list whose second roll has roll_id 11 sends roll_id "11".
                Intent intRoll = new Intent(CutterMainActivity.this, CutterRollActivity.class);
                // CutterRollActivity reads every extra as text
                intRoll.putExtra("roll_id", listIds.get(position).toString());
                intRoll.putExtra("roll_quantity", listQuantities.get(position));
                // A present but null filter or type_job would break CutterRollActivity's checks
                if (getIntent().hasExtra("filter")) {
                    intRoll.putExtra("filter", getIntent().getStringExtra("filter"));
                }
                if (getIntent().hasExtra("type_job")) {
                    intRoll.putExtra("type_job", getIntent().getStringExtra("type_job"));
                }
                startActivity(intRoll);
            }
        });
    }

    /******************************
     * Бакенд
     *******************************/
    public class ServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * This is the activity itself, used for the progress dialog; as an inner class the task
         * also reads the activity's intent, prefs and views.
         */
        private Context mContext;
        private ProgressDialog processDialog;
        /**
         * Set to 1 when the reply parses as a JSON object and to 0 otherwise; onPostExecute builds
         * the list only at 1.
         */
        private int success = 0;
        // Response from Server
        String response = "";
        private JSONObject resultJsonObject;
        HashMap<String, String> postDataParams;
        /**
         * The reply from this endpoint must be a JSON object holding an output array of rolls.
         */
        private String apiPath = "https://workshop.example/rolls/api/get-rolls-at-my-ibox/";

        public ServiceStubAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the worker cannot close it while the request runs; onPostExecute
            // dismisses it.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            postDataParams = new HashMap<>();
            // The roll_id extra is absent when the list is opened from the account screen;
            // getStringExtra then returns null, and the HashMap stores that null.
            postDataParams.put("parent_roll_id", getIntent().getStringExtra("roll_id"));
            postDataParams.put("filter", getIntent().getStringExtra("filter"));
            // type_job is added only when present, unlike filter, which is put even when it is
            // null.
            if (getIntent().hasExtra("type_job")) {
                postDataParams.put("type_job", getIntent().getStringExtra("type_job"));
            }
            // The accept and content-type entries go into the same map as the form fields.
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            HttpConnectionService service = new HttpConnectionService();
            // Runs on the background thread; the token is null if no Bearer value was stored.
            response = service.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                // Setting success before parsing lets the catch reset it to 0 when parsing fails.
                success = 1;
                resultJsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before anything else, so the dialog closes even when the reply is not
            // shown.
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            // When success is 0, nothing is shown
            if (success == 1) {
                try {
                    // Each element must be an object with title, roll_id and quantity; a missing
                    // key throws JSONException and no adapter is set.
                    JSONArray output = (JSONArray) resultJsonObject.get("output");

                    ArrayList<String> listRolls = new ArrayList<>();
                    for (int j = 0; j < output.length(); j++) {
                        JSONObject current_roll = (JSONObject) output.get(j);
                        listRolls.add(current_roll.get("title").toString());
                        // Calling toString before parseInt accepts roll_id as either a number or
                        // text, for example 11 or "11".
                        listIds.add(Integer.parseInt(current_roll.get("roll_id").toString()));
                        listQuantities.add(current_roll.get("quantity").toString());
                    }
                    // Only the titles become visible rows; the ids and quantities stay in the
                    // parallel lists for the click listener.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(CutterMainActivity.this,
                            android.R.layout.simple_list_item_1, listRolls);
                    ListView listView = (ListView) findViewById(R.id.dinamiclist);
                    listView.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

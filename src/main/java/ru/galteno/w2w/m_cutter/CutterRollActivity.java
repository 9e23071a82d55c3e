/*
 * A screen for a single fabric roll in a cutter workflow. It shows the roll number and quantity
 * passed in the launching intent, loads a list of related rolls from the server, and offers
 * dialogs to record overage, shortage and defect cuts, to cut pieces off the roll, and to print a
 * label. Each action runs in two steps: a dialog's OK handler writes the entered values into the
 * "user_details" SharedPreferences, then starts a ServiceStubAsyncTask of a matching type. That
 * task reads those preferences and the intent extras, posts them with the stored Bearer token, and
 * in onPostExecute fills the list, updates the quantity text, shows a toast or reopens this
 * screen. The preferences carry the data from dialog to task, so they must be written before
 * execute is called.
 */
package ru.galteno.w2w.m_cutter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.MainActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.HttpConnectionService;

public class CutterRollActivity extends AppCompatActivity {

    /**
     * Preferences named "user_details". They hold the Bearer token plus scratch values (roll_id,
     * parent_roll_id, quantity and the cut fields) that the dialogs write and the background task
     * reads back; doInBackground reassigns this same field.
     */
    SharedPreferences prf;
    /**
     * Ids of the rolls shown in the list, by position
     */
    ArrayList<Integer> listIds = new ArrayList<>();

    /**
     * Sets up the layout and bottom navigation, redirects to MainActivity when no token is stored,
     * starts the roll-list request, fills the header from intent extras, and wires list clicks to
     * CutterPictureActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cutter_activity_roll);
        /**
         * Remove the Title bar
         */
        getSupportActionBar().hide();

        /** Init data */
        prf = getSharedPreferences("user_details", MODE_PRIVATE);

        // Must run after setContentView, because style() looks up views in this layout to change
        // their constraints.
        style();

        /** Bottom NAV */
        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavCutter(this, R.id.action_cutter_menu_cuts, (BottomNavigationView) findViewById(R.id.bottom_navigation_cutter));

        /**
         * Check internet connection
         */
        if (DeviceComponents.checkInternetConnection(this)) {

            // Without a "Bearer" entry no request can be authorised: every preference is cleared,
            // MainActivity is opened, and the early return skips the rest of onCreate, including
            // the header and the click listener.
            if (!prf.contains("Bearer")) {
                SharedPreferences.Editor editor = prf.edit();
                editor.clear();
                editor.apply();
                Intent mainInt = new Intent(this, MainActivity.class);
                startActivity(mainInt);
                finish();
                return;
            }

            // Runs asynchronously; the list rows and listIds are only filled later in
            // onPostExecute, so the click listener set below sees entries only after that.
            ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "get_rolls");
            serviceStubAsyncTask.execute();
        } else {
            BottomNavigationComponents.alertErrorInternet(this);
        }


        /**
         * Roll's Data
         */
        Intent intFromRolls = getIntent();
        TextView roll_quantity = (TextView) findViewById(R.id.roll_quantity);
        // Quantity comes straight from the "roll_quantity" extra with the unit appended; if the
        // extra is absent, Java string concatenation shows the text "null" before the unit.
        roll_quantity.setText(intFromRolls.getStringExtra("roll_quantity") + " м.п.");

        String roll_id = intFromRolls.getStringExtra("roll_id");
        TextView roll_name = (TextView) findViewById(R.id.roll_name);
        roll_name.setText("Рулон №" + roll_id);

        ListView rolls = (ListView) findViewById(R.id.dinamiclist);
        ListView.inflate(this, R.layout.cutter_activity_main_listview_row_roll, null);

        // A tap uses the row position as an index into listIds to find the roll id, then opens the
        // picture screen with that id and the current type_job, and finishes this screen. It only
        // proceeds when a connection is available.
        rolls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (DeviceComponents.checkInternetConnection(CutterRollActivity.this)) {
                    Intent intPicture = new Intent(CutterRollActivity.this, CutterPictureActivity.class);
                    intPicture.putExtra("roll_id", listIds.get(position).toString());
                    intPicture.putExtra("type_job", getIntent().getStringExtra("type_job"));
                    startActivity(intPicture);
                    finish();
                } else {
                    BottomNavigationComponents.alertErrorInternet(CutterRollActivity.this);
                }
            }
        });
    }

    /**
     * Style
     */
    private void style() {
        /**
         * Determine the size of the screen, and set up the user interface for smart phone 480px
         */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // On screens 480 px wide or narrower, the button block is re-anchored below the roll data
        // block with an 8 margin. The old top constraint is cleared first so that only the new one
        // stays, and applyTo writes the cloned set back to the layout.
        if (width <= 480) {
            System.out.println(480480);
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout constraintLayout = findViewById(R.id.designMainConstrain);
            constraintSet.clone(constraintLayout);
            constraintSet.clear(R.id.designRollManagmentButtons, ConstraintSet.TOP);
            constraintSet.connect(R.id.designRollManagmentButtons, ConstraintSet.TOP, R.id.designRollData, ConstraintSet.BOTTOM, 8);
            constraintSet.applyTo(constraintLayout);
        }
        System.out.println("widthh " + width);
    }

    /**
     * Highlight the bottom navigation item matching the filter
     */
    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation_cutter);
        // Picks the checked bottom menu item from the "filter" extra: index 2 when the extra is
        // missing, empty or "only_cuts", index 3 for "only_second_choise". Any other value leaves
        // the current selection unchanged.
        if (getIntent().hasExtra("filter")) {
            if (getIntent().getStringExtra("filter").equals("")) {
                bottomNavigationView.getMenu().getItem(2).setChecked(true);
            } else if (getIntent().getStringExtra("filter").equals("only_cuts")) {
                bottomNavigationView.getMenu().getItem(2).setChecked(true);
            } else if (getIntent().getStringExtra("filter").equals("only_second_choise")) {
                bottomNavigationView.getMenu().getItem(3).setChecked(true);
            }
        } else {
            bottomNavigationView.getMenu().getItem(2).setChecked(true);
        }
    }

    /**
     * Label printing needs no input: the task reads roll_id straight from the intent, not from
     * preferences.
     */
    public void roll_label_print(View view) {
        ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "print_label");
        serviceStubAsyncTask.execute();
    }


    /**
     * Overage entry. The dialog cannot be dismissed by back or by tapping outside; only OK or
     * Cancel closes it.
     */
    public void dlg_alert_plus(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View promptsView = layoutInflater.inflate(R.layout.cutter_alert_style_plus, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText quantity = (EditText) promptsView.findViewById(R.id.etUserInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // The intent must carry "roll_id"; calling toString on a null
                                // value in the next step would throw.
                                String roll_id = getIntent().getStringExtra("roll_id");

                                SharedPreferences.Editor editor = prf.edit();
                                editor.putString("roll_id", roll_id.toString());
                                editor.putString("quantity", quantity.getText().toString());
                                // apply updates the in-memory preferences at once, so the
                                // background task started next reads these values even though the
                                // disk write finishes later.
                                editor.apply();

                                useAsyncPlus();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void useAsyncPlus(){
        ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "overage");
        serviceStubAsyncTask.execute();
        // Shown as soon as the request is queued, before any server reply, so it appears even if
        // the request later fails.
        Toast.makeText(getApplicationContext(), "Добавлено", Toast.LENGTH_LONG).show();
    }

    /**
     * Shortage entry; same flow as overage, but the task type is "shortage".
     */
    public void dlg_alert_minus(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View promptsView = layoutInflater.inflate(R.layout.cutter_alert_style_minus, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText quantity = (EditText) promptsView.findViewById(R.id.etUserInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String roll_id = getIntent().getStringExtra("roll_id");

                                SharedPreferences.Editor editor = prf.edit();
                                editor.putString("roll_id", roll_id.toString());
                                editor.putString("quantity", quantity.getText().toString());
                                editor.apply();

                                // Must come after editor.apply, because the task reads roll_id and
                                // quantity from preferences rather than from the dialog.
                                useAsyncMinus();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    public void useAsyncMinus(){
        ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "shortage");
        serviceStubAsyncTask.execute();
        Toast.makeText(getApplicationContext(), "Добавлено", Toast.LENGTH_LONG).show();
    }

    /**
     * Defect entry; same flow, leading to a "defect_cut" task, whose reply reopens this screen
     * with the second-choice filter.
     */
    public void dlg_alert_defect(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View promptsView = layoutInflater.inflate(R.layout.cutter_alert_style_defect, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText quantity = (EditText) promptsView.findViewById(R.id.etUserInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String roll_id = getIntent().getStringExtra("roll_id");

                                SharedPreferences.Editor editor = prf.edit();
                                editor.putString("roll_id", roll_id.toString());
                                editor.putString("quantity", quantity.getText().toString());
                                editor.apply();

                                useAsyncDefect();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    public void useAsyncDefect(){
        ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "defect_cut");
        serviceStubAsyncTask.execute();
        Toast.makeText(getApplicationContext(), "GOOD", Toast.LENGTH_LONG).show();
    }

    /**
     * Cut dialog with six inputs: quantity, number of cuts, sort, fabric width, folding and roll
     * width. All are read as raw text; none is checked here before sending.
     */
    public void dlg_alert_cut_fabrics(View view) {
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View promptsView = layoutInflater.inflate(R.layout.cutter_alert_style_cut_fabrics, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        final EditText quantity = (EditText) promptsView.findViewById(R.id.etUserInput);
        final EditText cuts_quantity = (EditText) promptsView.findViewById(R.id.etUserInputQuantityCuts);
        final EditText sort = (EditText) promptsView.findViewById(R.id.etUserInputSort);
        final EditText fabrics_width = (EditText) promptsView.findViewById(R.id.etUserInputFabricsWidth);
        final EditText folding = (EditText) promptsView.findViewById(R.id.etUserInputFolding);
        final EditText roll_width = (EditText) promptsView.findViewById(R.id.etUserInputRollWidth);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                String roll_id = getIntent().getStringExtra("roll_id");

                                SharedPreferences.Editor editor = prf.edit();
                                // Stored under "parent_roll_id", not "roll_id", because
                                // onPostExecute reads this key to reopen the screen for the same
                                // roll after cutting.
                                editor.putString("parent_roll_id", roll_id.toString());
                                editor.putString("quantity", quantity.getText().toString());
                                editor.putString("cuts_quantity", cuts_quantity.getText().toString());
                                editor.putString("sort", sort.getText().toString());
                                editor.putString("fabrics_width", fabrics_width.getText().toString());
                                editor.putString("folding", folding.getText().toString());
                                editor.putString("roll_width", roll_width.getText().toString());
                                editor.apply();

                                useAsyncCutFabrics();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Starts the "cut_fabrics" task and shows its toast at once, without waiting for the reply.
     */
    public void useAsyncCutFabrics(){
        ServiceStubAsyncTask serviceStubAsyncTask = new ServiceStubAsyncTask(this, "cut_fabrics");
        serviceStubAsyncTask.execute();
        Toast.makeText(getApplicationContext(), "Куски отрезаны", Toast.LENGTH_LONG).show();
    }


    /******************************
     * Бакенд
     *******************************/
    public class ServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Declare Variable
         */
        private Context mContext;
        /**
         * Modal progress dialog created in onPreExecute and dismissed in onPostExecute, so it
         * blocks the screen for the whole request.
         */
        private ProgressDialog processDialog;
        /**
         * Set to 1 before parsing and reset to 0 only when the reply is not a JSON object;
         * onPostExecute branches on it.
         */
        private int success = 0;
        // Response from Server
        String response = "123";
        /**
         * Wraps the single response object in an array of length one, so the loop in onPostExecute
         * runs once per reply.
         */
        private JSONArray restulJsonArray;
        HashMap<String, String> postDataParams;
        /**
         * Endpoint chosen in the constructor from the type; a type outside the six known ones
         * leaves it null.
         */
        private String apiPath;

        private String type;

        /**
         * The type string selects both the endpoint here and the parameter set and result handling
         * later, so every branch must use the same spelling.
         */
        public ServiceStubAsyncTask(Context context, String type) {
            mContext = context;
            this.type = type;
            if (type.equals("get_rolls")) {
                apiPath = "https://workshop.example/rolls/api/get-rolls-at-my-ibox/";
            } else if (type.equals("cut_fabrics")) {
                apiPath = "https://workshop.example/rolls/api/cut-fabrics/";
            } else if (type.equals("defect_cut")) {
                apiPath = "https://workshop.example/rolls/api/defect-cut/";
            } else if (type.equals("shortage")) {
                apiPath = "https://workshop.example/rolls/api/shortage/";
            } else if (type.equals("overage")) {
                apiPath = "https://workshop.example/rolls/api/overage/";
            } else if (type.equals("print_label")) {
                apiPath = "https://workshop.example/rolls/api/print-label/";
            }
        }

        /**
         * Runs on the UI thread before doInBackground; because the dialog is not cancelable, the
         * user waits until the reply is handled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        /**
         * Runs off the UI thread. It builds the POST fields by type from intent extras and
         * preferences, adds type_job when present, sends the request with the stored token, and
         * parses the reply into restulJsonArray.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            //Обрашение к пользователских данным
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            postDataParams = new HashMap<>();
            Intent intent = getIntent();
            // Roll list: the screen's roll id is sent as parent_roll_id together with the filter
            // extra, which is null when the intent has none.
            if (type.equals("get_rolls")) {
                postDataParams.put("parent_roll_id", getIntent().getStringExtra("roll_id"));
                postDataParams.put("filter", intent.getStringExtra("filter"));
            } else if (type.equals("cut_fabrics")) {
                // The parent id here comes from the intent, while the six cut fields come from
                // preferences written by the cut dialog.
                postDataParams.put("parent_roll_id", intent.getStringExtra("roll_id"));
                System.out.println("cut fabrics parent_roll_id: " + intent.getStringExtra("roll_id"));

                postDataParams.put("quantity", prf.getString("quantity", null));
                postDataParams.put("cuts_quantity", prf.getString("cuts_quantity", null));
                postDataParams.put("sort", prf.getString("sort", null));
                postDataParams.put("fabrics_width", prf.getString("fabrics_width", null));
                postDataParams.put("folding", prf.getString("folding", null));
                postDataParams.put("roll_width", prf.getString("roll_width", null));
            } else if (type.equals("defect_cut")) {
                // Defect, shortage and overage all send the roll_id and quantity that their
                // dialogs stored just before starting the task.
                postDataParams.put("roll_id", prf.getString("roll_id", null));
                postDataParams.put("quantity", prf.getString("quantity", null));
            } else if (type.equals("shortage")) {
                postDataParams.put("roll_id", prf.getString("roll_id", null));
                postDataParams.put("quantity", prf.getString("quantity", null));
            } else if (type.equals("overage")) {
                    postDataParams.put("roll_id", prf.getString("roll_id", null));
                    postDataParams.put("quantity", prf.getString("quantity", null));
            } else if (type.equals("print_label")) {
                postDataParams.put("roll_id", intent.getStringExtra("roll_id"));
            }

            // Added for every request type, so all endpoints receive the job type whenever the
            // intent carries one.
            if (getIntent().hasExtra("type_job")) {
                postDataParams.put("type_job", getIntent().getStringExtra("type_job"));
            }


            // These two entries go into the same map as the form fields and are passed to the
            // service together with them.
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            //Send the request to the service
            HttpConnectionService service = new HttpConnectionService();
            //Response from server will be stored in response variable.
            response = service.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));
            try {
                // Set response and success
                success = 1;
                // Throws JSONException when the reply is not a JSON object, which leads to the
                // catch below and then the error dialog.
                JSONObject resultJsonObject = new JSONObject(response);
                restulJsonArray = new JSONArray();
                restulJsonArray.put(resultJsonObject);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread with the parsed reply. It dismisses the progress dialog, then
         * handles the "output" field according to the task type, or shows an error dialog when
         * parsing failed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            // When success is 0, an error is shown and the screen keeps its current data.
            if (success == 1) {
                String resultstr = "";
                if (restulJsonArray != null) {
                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = restulJsonArray.getJSONObject(i);
                            // Expects "output" to be an array of objects with "title" and
                            // "roll_id". For example, [{"title":"A","roll_id":"12"}] adds the row
                            // "A" and appends 12 to listIds, and tapping row 0 later sends "12".
                            if (type.equals("get_rolls")) {

                                JSONArray output = (JSONArray) jsonObject.get("output");

                                ArrayList<String> listRolls = new ArrayList<>();

                                // The adapter wraps listRolls, which is still empty here; the loop
                                // below appends to that same list, so the rows appear when the
                                // ListView lays out.
                                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(CutterRollActivity.this,
                                        android.R.layout.simple_list_item_1, listRolls);
                                ListView listView = (ListView) findViewById(R.id.dinamiclist);
                                listView.setAdapter(adapter);
                                if (output.length() != 0){
                                    for (int j = 0; j < output.length(); j++) {

                                        JSONObject current_roll = (JSONObject) output.get(j);

                                        String roll_name = current_roll.get("title").toString();
                                        String roll_id = current_roll.get("roll_id").toString();

                                        // Ids are appended without clearing listIds, so it matches
                                        // the rows only while this request runs once per screen
                                        // instance, as it does from onCreate.
                                        listIds.add(Integer.parseInt(roll_id));
                                        listRolls.add(roll_name);
                                    }
                                }

                            } else if (type.equals("cut_fabrics")) {
                                // For a cut, "output" is the roll's new quantity. It is shown here
                                // and then passed to a new instance of this screen, started with
                                // the "only_cuts" filter for the roll stored as parent_roll_id.
                                String result_cut_fabrics = jsonObject.get("output").toString();

                                // Roll quantity
                                TextView roll_quantity = (TextView) findViewById(R.id.roll_quantity);
                                roll_quantity.setText(result_cut_fabrics + " м.п.");
                                // Reopen the roll screen with the updated quantity
                                Intent intRoll = new Intent(CutterRollActivity.this, CutterRollActivity.class);
                                String roll_id = prf.getString("parent_roll_id", null);
                                intRoll.putExtra("roll_id", roll_id);
                                intRoll.putExtra("roll_quantity", result_cut_fabrics);
                                intRoll.putExtra("filter", "only_cuts");
                                intRoll.putExtra("type_job", getIntent().getStringExtra("type_job"));
                                // The new instance is started without finishing this one, so both
                                // stay on the back stack.
                                CutterRollActivity.this.startActivity(intRoll);

                            } else if (type.equals("defect_cut")) {
                                String result_defect_cut = jsonObject.get("output").toString();

                                TextView roll_quantity = (TextView) findViewById(R.id.roll_quantity);
                                roll_quantity.setText(result_defect_cut + " м.п.");
                                // Reopen the roll screen with the updated quantity
                                Intent intRoll = new Intent(CutterRollActivity.this, CutterRollActivity.class);
                                String roll_id = prf.getString("roll_id", null);
                                intRoll.putExtra("roll_id", roll_id);
                                intRoll.putExtra("roll_quantity", result_defect_cut);
                                // This filter makes onResume in the new instance check menu item 3
                                // instead of 2.
                                intRoll.putExtra("filter", "only_second_choise");
                                intRoll.putExtra("type_job", getIntent().getStringExtra("type_job"));
                                CutterRollActivity.this.startActivity(intRoll);

                            } else if (type.equals("shortage")) {
                                String result_shortage  = jsonObject.get("output").toString();

                                TextView roll_quantity = (TextView) findViewById(R.id.roll_quantity);
                                roll_quantity.setText(result_shortage + " м.п.");

                                // The label is always updated from "output", but the toast appears
                                // only when the output is exactly "1".
                                if (result_shortage.equals("1")){
                                    Toast.makeText(getApplicationContext(), "Entered: " + result_shortage, Toast.LENGTH_LONG).show();
                                }

                            } else if (type.equals("overage")) {
                                String result_overage  = jsonObject.get("output").toString();

                                TextView roll_quantity = (TextView) findViewById(R.id.roll_quantity);
                                roll_quantity.setText(result_overage + " м.п.");

                                if (result_overage.equals("1")){
                                    Toast.makeText(getApplicationContext(), "Entered: " + result_overage, Toast.LENGTH_LONG).show();
                                }

                            } else if (type.equals("print_label")) {
                                // Printing changes no text; the server's "message" is shown only
                                // when "output" equals "1".
                                String result_print_label  = jsonObject.get("output").toString();
                                if (result_print_label.equals("1")){
                                    Toast.makeText(getApplicationContext(), jsonObject.get("message").toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                            resultstr += "output = " + jsonObject.get("output");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Reached when the reply could not be parsed; the screen keeps its current
                // contents and only an error dialog is shown.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка");
            }
        }
    }
}

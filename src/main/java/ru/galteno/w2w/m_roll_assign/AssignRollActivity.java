/*
 * Runs a two-step screen that ties child rolls to a parent roll through two server requests. A
 * barcode comes from the launching intent or the scanner screen. It is stored in a field and then
 * written into an input, whose text watcher starts the matching request and at once empties the
 * input. The first request checks the parent code; on success the parent input is hidden and the
 * child input, reset button and result list are shown, so later scans go to the child input. Each
 * child code asks for a quantity in a dialog and posts it with both codes, adding the returned
 * title to the top of the list. A shared busy flag is set before a request and cleared after its
 * reply is handled; while it is set, the watchers show a notice instead of starting a second
 * request.
 */
package ru.galteno.w2w.m_roll_assign;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.m_roll_new.NewRollActivity;

public class AssignRollActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_roll);
        getSupportActionBar().hide();
        //variable for opening other activities
        mycont = this;
        //initializing shared preferences
        prfUser = getSharedPreferences("user_details", MODE_PRIVATE);
        // mycont must be set before these calls: interfaceInit builds the list adapter with it,
        // and the navigation and watcher callbacks later use it as their context.
        bottomNavigation();
        // interfaceInit has to run before the watcher setup and the extra handling below, because
        // both read the input fields it looks up.
        interfaceInit();
        enterCodeParentRollListener();
        enterCodeChildRollListener();
        // A code passed by the launching intent is stored first and then written to the parent
        // input. That write fires the watcher added above, which starts the parent lookup while
        // onCreate is still running and then empties the input.
        if (getIntent().hasExtra("enterCodeText")){
            parentRollBarcodeText = getIntent().getStringExtra("enterCodeText");
            enterCodeParentRoll.setText(parentRollBarcodeText);
        };
        // With no parent code yet, only the parent input is shown; the lookup's success handler
        // makes these views visible again.
        if(parentRollBarcodeText == null){
            enterCodeChildRoll.setVisibility(View.GONE);
            clearParentRollBtn.setVisibility(View.GONE);
            dinamiclist.setVisibility(View.GONE);
        }


    }

    /**
     * Parent code sent with both requests. It is null until one comes from the intent extra or the
     * scanner, and onCreate uses that null to hide the child controls.
     */
    private String parentRollBarcodeText;
    /**
     * Last scanned child code, set only in onActivityResult and sent with the quantity by
     * SetChildRollAsyncTask.
     */
    private String childRollBarcodeText;

    /**
     * This activity, kept as the context for dialogs, intents, the adapter and both tasks.
     */
    private Context mycont;
    /**
     * User preferences; the tasks read the "Bearer" entry from them.
     */
    private SharedPreferences prfUser;

    private EditText enterCodeParentRoll;
    private EditText enterCodeChildRoll;
    private TextView parentRollName;
    private Button clearParentRollBtn;
    private ListView dinamiclist;

    /**
     * Looks up the views the rest of the class works on and attaches the list adapter. The adapter
     * is built over arrayList, which its field initializer has already created before onCreate
     * runs, so rows added to it later appear after notifyDataSetChanged.
     */
    private void interfaceInit(){
        enterCodeParentRoll = (EditText) findViewById(R.id.enterCodeParentRoll);
        enterCodeChildRoll = (EditText) findViewById(R.id.enterCodeRoll);
        parentRollName = (TextView) findViewById(R.id.parent_roll_name);
        clearParentRollBtn = (Button) findViewById(R.id.clear_parent_roll_button);
        dinamiclist = (ListView) findViewById(R.id.dinamiclist);
        //Adding array list for filling dynamic list
        arrayAdapter = new ArrayAdapter<String>(mycont, android.R.layout.simple_list_item_1, arrayList);
        //Adding array list adapter for filling dynamic list
        dinamiclist.setAdapter(arrayAdapter);
    }



    /**
     * Each item starts its screen only when DeviceComponents reports a connection, and otherwise
     * shows the connection alert. The handler returns true in every case, so the tapped item is
     * shown as selected either way.
     */
    private void bottomNavigation(){
        BottomNavigationView navView = findViewById(R.id.assign_roll_nav_bottom);
        // Selecting the item before the listener is attached means this call starts nothing; made
        // after setOnNavigationItemSelectedListener, it would reach the handler and open this
        // screen again.
        navView.setSelectedItemId(R.id.assign_roll);

        navView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.account:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        Intent intent = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(intent);
                    }else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                // Picking this screen's own item opens a new copy of it, which starts without a
                // parent code.
                case R.id.assign_roll:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        Intent intent = new Intent(mycont, AssignRollActivity.class);
                        mycont.startActivity(intent);
                    }else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.scan:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        Intent intent = new Intent(mycont, NewRollActivity.class);
                        mycont.startActivity(intent);
                    }else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * Builds the parent input watcher: a non-empty change starts ParentRollAsyncTask unless a
     * request is running or there is no connection. The task does not read the input's text but
     * sends parentRollBarcodeText, so that field must hold the code before the text is set.
     */
    private void enterCodeParentRollListener() {
        // Local copy of the parent input, final so the anonymous watcher can capture it; it names
        // the same view as the field.
        final EditText enterCodeParentRoll = (EditText) findViewById(R.id.enterCodeParentRoll);
        enterCodeParentRoll.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While a request is running only the notice is shown, and afterTextChanged still
                // empties the input, so that text is not kept.
                if (checkerAsyncTask) {
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    if (enterCodeParentRoll.getText().toString().length() > 0) {
                        if (DeviceComponents.checkInternetConnection(AssignRollActivity.this)) {
                            new ParentRollAsyncTask(mycont).execute();
                        } else {
                            DialogMessages.alertErrorInternet(mycont);
                        }
                    }
                }
            }

            // The watcher is detached around the clear so the empty text doesn't trigger it,
            // then reattached, so a parent code the server rejected can be followed by another.
            public void afterTextChanged(Editable s) {
                enterCodeParentRoll.removeTextChangedListener(this);
                enterCodeParentRoll.setText("");
                enterCodeParentRoll.addTextChangedListener(this);
            }
        });
    }
    /**
     * Child input watcher: each non-empty change while idle and online opens a dialog asking for a
     * quantity. Only its Ok button starts SetChildRollAsyncTask, which sends childRollBarcodeText
     * with the entered amount.
     */
    private void enterCodeChildRollListener() {
        enterCodeChildRoll.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (checkerAsyncTask) {
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    if (DeviceComponents.checkInternetConnection(AssignRollActivity.this)) {
                        if (enterCodeChildRoll.getText().toString().length() > 0) {

                            // A new dialog is built for every change, each with its own quantity
                            // input read by its Ok button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mycont);
                            getLayoutInflater();
                            View dialogView = LayoutInflater.from(mycont).inflate(R.layout.assign_roll_question_quantity, null, false);

                            EditText editTextAssignRollQuantity = (EditText) dialogView.findViewById(R.id.editTextAssignRollQuantity);

                            builder.setView(dialogView);

                            builder.setTitle("Сколько?");

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Text that is not a number (empty, or a lone point) and
                                    // values of zero or less are rejected. For example, "0" shows
                                    // a toast while "2.5" is sent unchanged as the string "2.5".
                                    if (editTextAssignRollQuantity.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+") && Double.parseDouble(editTextAssignRollQuantity.getText().toString()) > 0) {
                                        // Reached only after the whole-text pattern matched, so
                                        // the parse above could not throw; entries such as "7." or
                                        // ".5" also pass and are sent as typed.
                                        String quantity = editTextAssignRollQuantity.getText().toString();
                                        System.out.println("quantity: "+quantity);
                                        new SetChildRollAsyncTask(mycont, quantity).execute();
                                    } else {
                                        Toast.makeText(mycont, "Некорректное количество", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            // Cancel only closes the dialog; no request is made and the code stays
                            // in childRollBarcodeText until the next scan replaces it.
                            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();


                        }
                    }else {
                        DialogMessages.alertErrorInternet(mycont);
                    }
                }
            }

            // Clears the child input right after each change, so while the quantity dialog is open
            // the code lives on only in childRollBarcodeText.
            public void afterTextChanged(Editable s) {
                enterCodeChildRoll.removeTextChangedListener(this);
                enterCodeChildRoll.setText("");
                enterCodeChildRoll.addTextChangedListener(this);
            }
        });
    }

    /**
     * Posts the parent code and returns 1 when the reply parses as a JSON object, 0 otherwise; the
     * reply's content is examined on the main thread in onPostExecute.
     */
    private class ParentRollAsyncTask extends AsyncTask<Void, Void, Integer>{

        private String apiPath = "https://erp.company.example/api/assign-roll/get-parent-roll";
        private String response;
        private final Context mContext;
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private ProgressDialog progressDialog;

        public ParentRollAsyncTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised on the main thread before doInBackground starts, so a watcher firing during
            // the request sees it.
            checkerAsyncTask = true;

            progressDialog = new ProgressDialog(this.mContext, AlertDialog.THEME_HOLO_DARK);
            // The user cannot dismiss this dialog, so it stays until onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Уведомление");
            progressDialog.setMessage("Отправлен запрос на сервер");
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            postDataParams = new HashMap<String, String>();
            // Read from the activity when the background work runs, not when the task was created.
            postDataParams.put("parent_roll_barcode", parentRollBarcodeText);
            prfUser = getSharedPreferences("user_details", MODE_PRIVATE);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            HttpConnectionService httpCS = new HttpConnectionService();
            // The bearer token comes from the "Bearer" preference, with null passed when none is
            // stored.
            response = httpCS.sendRequestCheckedInternetConnection(apiPath, postDataParams, prfUser.getString("Bearer", null), mContext);
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            return 1;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result == 1){
                try {
                    // A reply counts as success only when its "output" value is the string "1";
                    // any other value shows the server's own message and title.
                    if(jsonObject.getString("output").equals("1")){
                        parentRollName.setText(jsonObject.getString("title"));
                        // INVISIBLE keeps the parent input's space in the layout. Since the input
                        // is no longer VISIBLE, onActivityResult now sends scans to the child
                        // input.
                        enterCodeParentRoll.setVisibility(View.INVISIBLE);
                        clearParentRollBtn.setVisibility(View.VISIBLE);
                        enterCodeChildRoll.setVisibility(View.VISIBLE);
                        enterCodeChildRoll.setFocusable(true);
                        dinamiclist.setVisibility(View.VISIBLE);
                    }else{
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"), jsonObject.getString("title"));
                    }
                } catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Не распознан ответ от сервера", "Ошибка 444");
                    e.printStackTrace();
                }
            }else{
                DialogMessages.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка 452");
            }

            // Every branch above ends here, so the next watcher change can start a request again.
            checkerAsyncTask = false;
        }
    }

    /**
     * Posts the parent code, child code and quantity and parses the reply as ParentRollAsyncTask
     * does; it differs in what a successful reply changes.
     */
    private class SetChildRollAsyncTask extends AsyncTask<Void, Void, Integer>{

        private String apiPath = "https://erp.company.example/api/assign-roll/set-child-roll";
        private String response;
        private final Context mContext;
        /**
         * Quantity as typed and accepted by the dialog, sent unchanged as a string.
         */
        private final String mQuantity;
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private ProgressDialog progressDialog;

        public SetChildRollAsyncTask(Context context, String quantity){
            mContext = context;
            mQuantity = quantity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkerAsyncTask = true;

            progressDialog = new ProgressDialog(this.mContext, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Уведомление");
            progressDialog.setMessage("Отправлен запрос на сервер");
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            postDataParams = new HashMap<String, String>();
            postDataParams.put("parent_roll_barcode", parentRollBarcodeText);
            postDataParams.put("child_roll_barcode", childRollBarcodeText);
            postDataParams.put("quantity", mQuantity);
            prfUser = getSharedPreferences("user_details", MODE_PRIVATE);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            HttpConnectionService httpCS = new HttpConnectionService();
            response = httpCS.sendRequestCheckedInternetConnection(apiPath, postDataParams, prfUser.getString("Bearer", null), mContext);
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

            return 1;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result == 1){
                try {
                    if(jsonObject.getString("output").equals("1")){
                        // Inserting at index 0 puts the newest title first; for example, after
                        // titles A then B the list reads B, A.
                        arrayList.add(0, jsonObject.getString("title"));
                        arrayAdapter.notifyDataSetChanged();
                    }else{
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"), jsonObject.getString("title"));
                    }
                } catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Не распознан ответ от сервера", "Ошибка 561");
                    e.printStackTrace();
                }
            }else{
                DialogMessages.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка 569");
            }

            // Cleared after every branch above, as in ParentRollAsyncTask.
            checkerAsyncTask = false;
        }
    }

    //Set while a server request is running
    private boolean checkerAsyncTask = false;

    /**
     * Request code matched in onRequestPermissionsResult for the camera permission reply.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code matched in onActivityResult for the scanner's result.
     */
    private static final int REQUEST_SIMPLE_SCANNER = 2;

    /**
     * Opens this screen again without the "enterCodeText" extra, so a copy created from this
     * intent starts, per onCreate, with only the parent input shown.
     */
    public void clearParentRoll(View view){
        Intent intent = new Intent(this, AssignRollActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Titles returned for assigned child rolls, newest first; the adapter displays this list
     * directly.
     */
    ArrayList<String> arrayList = new ArrayList();
    String[] quantityHelper;
    ArrayAdapter<String> arrayAdapter;

    /**
     * Starts the scanner once camera access is granted. Without access it asks first, and
     * onRequestPermissionsResult starts the scanner if the answer is yes.
     */
    public void softwareScan(View view){

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        ZBAR_CAMERA_PERMISSION);
            } else {
                Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
                startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);             }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

        // Only a successful scanner return carrying a "barcodeText" extra is used; any other
        // result is ignored.
        if(resultCode == RESULT_OK){

            if(requestCode == REQUEST_SIMPLE_SCANNER){
                if (data != null && data.hasExtra("barcodeText")) {
                    String barcodeText = data.getStringExtra("barcodeText");
                    // Routing follows visibility: the parent input is VISIBLE until a parent
                    // lookup succeeds, after which it is INVISIBLE and codes go to the child
                    // input.
                    if(enterCodeParentRoll.getVisibility() == View.VISIBLE){
                        // The field is set before setText because setText fires the watcher, which
                        // starts work that reads this field rather than the input's text.
                        parentRollBarcodeText = barcodeText;
                        enterCodeParentRoll.setText(barcodeText);
                    }else if(enterCodeChildRoll.getVisibility() == View.VISIBLE){
                        childRollBarcodeText = barcodeText;
                        enterCodeChildRoll.setText(barcodeText);
                    }

                }
            }

        }
    }

}

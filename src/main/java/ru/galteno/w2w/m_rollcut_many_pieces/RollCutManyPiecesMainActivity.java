/*
 * Looks up a roll by a scanned or typed code, then cuts a quantity off it and prints its label. A
 * code put into the code field, by a scanner, the camera scanner screen or Enter, starts
 * GetRollDetailsAsyncTask. That task posts the code with the stored bearer token, lists the
 * returned item titles, keeps the roll's ibox_id and shows the cut panel and label button. A
 * confirmed cut posts that ibox_id and the quantity through CutRollAsyncTask; the label button
 * posts it through PrintLabelAsyncTask. The three tasks share iboxId and the checkerAsyncTask
 * flag, and each handles its response on the UI thread in onPostExecute.
 */
package ru.galteno.w2w.m_rollcut_many_pieces;

import android.Manifest;
import android.app.Activity;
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

public class RollCutManyPiecesMainActivity extends AppCompatActivity {
    /**
     * Holds the "user_details" preferences; each request reads its "Bearer" entry from here at
     * send time, passing null when the entry is missing.
     */
    private SharedPreferences mPrfUserDetails;
    private EditText enterCode, quantityEditText;
    private TextView rollDetailsTextView, informationTextView;
    private ConstraintLayout rollConstraintLayout;
    /**
     * True from a task's onPreExecute to the end of its onPostExecute. The tasks share it, so no
     * new lookup starts while a lookup, a cut or a label print is running.
     */
    private boolean checkerAsyncTask = false;
    /**
     * Starts empty and is set only by a lookup whose output is 1, so a later failed lookup leaves
     * the previous roll's id in place for the cut and print requests.
     */
    private String iboxId = "";
    /**
     * Request codes that link startActivityForResult and requestPermissions to the matching case
     * in onActivityResult and onRequestPermissionsResult.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    private static final int REQUEST_SIMPLE_SCANNER = 2;
    private Button printSourceIboxLabelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roll_cut_many_pieces_main);
        this.getSupportActionBar().hide();
        mPrfUserDetails = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        DeviceComponents.registerScreenOnOffReceiver(RollCutManyPiecesMainActivity.this);
        // Bottom Navigation
        BottomNavigationComponents mBottomNavigationComponents = new BottomNavigationComponents();
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_rollcut);
        mBottomNavigationComponents.bottomNavRollCut(RollCutManyPiecesMainActivity.this, R.id.action_menu_main, bottomNavigationView);
        // The views must be found before the watcher is attached, because setTextChangeListener
        // uses enterCode.
        interfaceInit();
        setTextChangeListener();
    }

    private void interfaceInit() {
        enterCode = findViewById(R.id.enterCode);
        rollDetailsTextView = findViewById(R.id.rollDetailsTextView);
        rollConstraintLayout = findViewById(R.id.rollConstrainLayout);
        // The cut panel and label button stay hidden until a lookup succeeds, so neither can act
        // before iboxId has been set.
        rollConstraintLayout.setVisibility(View.GONE);
        quantityEditText = findViewById(R.id.quantityEditText);
        informationTextView = findViewById(R.id.informationTextView);
        informationTextView.setText("");
        printSourceIboxLabelButton = findViewById(R.id.printSourceIboxLabel);
        printSourceIboxLabelButton.setVisibility(View.GONE);
    }

    /**
     * Closes the on-screen keyboard using the window token of whichever view of the given activity
     * has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Called only after a successful lookup; it shows the quantity entry and the label button for
     * the roll whose id was just stored.
     */
    private void interfaceCut() {
        rollConstraintLayout.setVisibility(View.VISIBLE);
        quantityEditText.setSelected(true);
        printSourceIboxLabelButton.setVisibility(View.VISIBLE);

    }
    private void setTextChangeListener() {
        RollCutManyPiecesMainActivity activity = this;
        enterCode.addTextChangedListener(new TextWatcher() {
            // Set for a change that puts several characters into the empty field at once: a
            // scanner's code, or typed text handed over by Enter. A typed character is not one.
            private boolean wholeCode;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // This fires once for each change to the field. Each whole code starts its own
            // lookup with the whole current text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, a scanner putting "4600123" into the empty field gives before 0 and
                // count 7, so a lookup starts; typing "4" gives count 1 and is ignored here.
                wholeCode = before == 0 && count > 1;
                if (!wholeCode) return;
                // While any task is running, the code is dropped with a notice rather than queued,
                // and afterTextChanged still clears the field.
                if (checkerAsyncTask) {
                    DialogMessages.alertDialogMessage(activity, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    if (DeviceComponents.checkInternetConnection(RollCutManyPiecesMainActivity.this)) {
                        if (!enterCode.getText().toString().equals("")) {
                            // The whole code is read here, before afterTextChanged clears the
                            // field, and passed to the task as a string.
                            getRollDetails(enterCode.getText().toString());
                        }
                    } else {
                        DialogMessages.alertErrorInternet(RollCutManyPiecesMainActivity.this);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (!wholeCode) return;
                // The watcher is detached while the field is cleared, so the clearing is not
                // handled as a nested change and wholeCode keeps its value until this call
                // returns.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
        // Typed keys stay in the field until Enter hands the code over whole, as a scan does.
        DeviceComponents.handOverTypedCodeOnEnter(enterCode);
    }
    private void getRollDetails(String barcode) {
        new GetRollDetailsAsyncTask(RollCutManyPiecesMainActivity.this, barcode).execute();
    }

    /**
     * Runs one lookup: onPreExecute raises the busy flag and blocks the screen with a
     * non-cancelable progress dialog, doInBackground posts the barcode, and onPostExecute fills
     * the screen from the JSON reply.
     */
    private class GetRollDetailsAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays 1 unless the reply cannot be parsed as a JSON object, which sends onPostExecute to
         * the generic error dialog.
         */
        private int success = 1;
        String response = "";
        private String mBarcode;
        private Context mContext;
        HashMap<String, String> postDataParams;
        private ProgressDialog processDialog;
        private String apiPath = "https://erp.rollshop.example/api/roll-cut/get-info/";
        private JSONObject resultJsonObject;
        private JSONArray resultJsonArray;

        public GetRollDetailsAsyncTask(Context context, String barcode) {
            mBarcode = barcode;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            informationTextView.setText("");
            checkerAsyncTask = true;
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            postDataParams = new HashMap<>();
            postDataParams.put("barcode", mBarcode);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, mPrfUserDetails.getString("Bearer", null), mContext);
            try {
                resultJsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            JSONObject rollInformation;
            super.onPostExecute(aVoid);
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            if (success == 1) {
                try {
                    // An output other than 1 is treated as a refusal, whose message and title come
                    // from the server.
                    Integer output = resultJsonObject.getInt("output");
                    if (output == 1) {
                        // get info roll
                        resultJsonArray = (JSONArray) resultJsonObject.get("info");

                        // Each element of "info" adds its "title" on its own line; an empty array
                        // shows a notice but still goes on to read ibox_id and open the cut panel.
                        if (resultJsonArray.length() != 0) {
                            rollDetailsTextView.setText("");
                            for(int i = 0; i < resultJsonArray.length(); ++i ) {
                                rollInformation = (JSONObject) resultJsonArray.get(i);
                                String itemTitle = rollInformation.get("title").toString();
                                rollDetailsTextView.append(itemTitle + System.getProperty("line.separator"));
                            }
                        } else {
                            DialogMessages.alertDialogMessage(mContext, "Пустой ответ с сервера", "Уведомление");
                        }
                        // If "ibox_id" is missing, getString throws, the cut panel stays as it was
                        // and iboxId keeps its old value; the exception is only logged.
                        iboxId = resultJsonObject.getString("ibox_id");
                        interfaceCut();
                    } else {
                        // The previous roll's cut panel closes, so no cut goes to that roll.
                        rollConstraintLayout.setVisibility(View.GONE);
                        DialogMessages.alertDialogMessage(mContext, resultJsonObject.get("message").toString(), resultJsonObject.get("title").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка номер IMAс#1", "Ошибка");
            }
            // Placed after the try/catch, so the flag is cleared even when a missing key threw a
            // JSONException.
            checkerAsyncTask = false;
        }
    }

    /**
     * Only checks that the quantity is not empty; the text is sent as typed, and the cut itself
     * waits for the confirmation dialog.
     */
    public void cutPieceFromRoll(View view) {
        String quantity = quantityEditText.getText().toString();
        if (quantity.equals("")) {
            DialogMessages.alertDialogMessage(RollCutManyPiecesMainActivity.this, "Введите количество", "Ошибка");
        } else {
            promptCutDialogMessage("Отрезать " + quantity + " метров?", "Уточнение", quantity);
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so only Yes or No closes it.
     */
    private void promptCutDialogMessage(String message, String title, final String quantity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RollCutManyPiecesMainActivity.this);
        // set title and message
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // iboxId is read when Yes is pressed, so it is the id from the latest
                        // successful lookup at that moment; the quantity is the one captured when
                        // the dialog opened.
                        new RollCutManyPiecesMainActivity.CutRollAsyncTask(RollCutManyPiecesMainActivity.this, iboxId, quantity).execute();
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends one cut of mQuantity from the roll mIboxId and then resets the cut screen whatever the
     * outcome, so each cut needs a fresh lookup.
     */
    private class CutRollAsyncTask extends AsyncTask<Void, Void, Void> {
        private String mIboxId, mQuantity;
        private int success = 1;
        private Context mContext;
        private String response;
        private HashMap<String, String> postDataParams;
        private ProgressDialog processDialog;
        private JSONObject resultJsonObject;
        private String apiPath = "https://erp.rollshop.example/api/roll-cut/do-cut/";

        public CutRollAsyncTask(Context context, String iboxId, String quantity) {
            mContext = context;
            mIboxId = iboxId;
            mQuantity = quantity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkerAsyncTask = true;
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            postDataParams = new HashMap<>();
            postDataParams.put("ibox_id", mIboxId);
            postDataParams.put("quantity", mQuantity);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, mPrfUserDetails.getString("Bearer", null), mContext);
            try {
                resultJsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }
            if (success == 1) {
                try {
                    // "output" is compared as text, so both a numeric 1 and the string "1" count
                    // as success.
                    String output = resultJsonObject.get("output").toString();
                    String messageFromServer = resultJsonObject.get("message").toString();
                    String titleFromServer = resultJsonObject.get("title").toString();
                    if (output.equals("1")) {
                        DialogMessages.alertDialogMessage(mContext, messageFromServer, titleFromServer);
                        // The success message also stays on screen under the form until the next
                        // lookup's onPreExecute clears it.
                        informationTextView.setText(messageFromServer);
                    } else {
                        DialogMessages.alertDialogMessage(mContext, messageFromServer, titleFromServer);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                DialogMessages.alertDialogMessage(mContext, "Err#1", "Ошибка");
            }
            // Runs on success, refusal and parse failure alike: the panel closes, the keyboard
            // hides and the quantity clears, so no quantity carries over to the next roll.
            rollConstraintLayout.setVisibility(View.GONE);
            enterCode.setSelected(true);
            // The cast holds because the task is always built with this activity as its context.
            hideSoftKeyboard((Activity) mContext);
            quantityEditText.setText("");
            checkerAsyncTask = false;
        }
    }

    /**
     * Opens the camera scanner when permission is already granted; otherwise it asks for
     * permission, and onRequestPermissionsResult opens the scanner once it is granted.
     */
    public void softwareScan(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[] { Manifest.permission.CAMERA },
                            ZBAR_CAMERA_PERMISSION);
        } else {
            Intent i = new Intent(this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(i, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty results array, as when the request is interrupted, falls to the toast
                // just as a denial does.
                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    Intent i = new Intent(RollCutManyPiecesMainActivity.this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(i, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Only a RESULT_OK reply from the scanner with a "barcodeText" extra is used; cancellations
     * and other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SIMPLE_SCANNER:
                    if (data != null && data.hasExtra("barcodeText")) {
                        String result = data.getStringExtra("barcodeText");
                        // Setting the text fires the field's watcher, which starts a lookup when
                        // the field was empty and the code is longer than one character.
                        enterCode.setText(result);
                    }
                    break;
            }
        }
    }

    /**
     * The button calling this is shown only after a successful lookup, so iboxId holds that roll's
     * id and not its initial empty value.
     */
    public void printLabel(View view) {
        new PrintLabelAsyncTask(RollCutManyPiecesMainActivity.this, iboxId).execute();
    }

    /**
     * Sends the ibox_id of the roll looked up last for its label to be printed, and shows the
     * server's message under its title.
     */
    private class PrintLabelAsyncTask extends AsyncTask<Void, Void, Void> {
        private String mIboxId;
        private int success = 1;
        private Context mContext;
        private String response;
        private HashMap<String, String> postDataParams;
        private JSONObject resultJsonObject;
        private String apiPath = "https://erp.rollshop.example/api/roll-cut/print-label/";

        public PrintLabelAsyncTask(Context context, String iboxId) {
            mContext = context;
            mIboxId = iboxId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the other two tasks it shows no progress dialog; the flag alone holds back
            // new lookups until the reply arrives.
            checkerAsyncTask = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            postDataParams = new HashMap<>();
            postDataParams.put("ibox_id", mIboxId);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, mPrfUserDetails.getString("Bearer", null), mContext);
            try {
                resultJsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A parsed reply is shown as the server's message and title, with no check of its
            // output field.
            if (success == 1) {
                try {
                    DialogMessages.alertDialogMessage(mContext, resultJsonObject.get("message").toString(), resultJsonObject.get("title").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Err#1", "Ошибка");
            }
            // Cleared after the try/catch, so a reply missing message or title still releases the
            // flag.
            checkerAsyncTask = false;
        }
    }
}

/*
 * Lets a user scan or type a roll barcode, fetch that roll's details from a server, and then
 * record a cut of a given length from it. A text watcher on the code field spots a whole code
 * arriving at once, starts GetRollDetailsAsyncTask and clears the field. That task fills the
 * details text, stores the server's ibox_id in iboxId and shows the cut panel. The cut button asks
 * for confirmation and runs CutRollAsyncTask with the stored iboxId and the typed quantity, after
 * which the panel hides and the quantity resets. Camera scans return through onActivityResult into
 * the same code field, so they follow the watcher path too.
 */
package ru.galteno.w2w.m_rollcut;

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

public class RollCutMainActivity extends AppCompatActivity {
    /**
     * Holds the login details; both tasks read "cardId" and "Bearer" from it in doInBackground, so
     * onCreate must set it before any task can start.
     */
    private SharedPreferences mPrfUserDetails;

    private EditText enterCode;
    private TextView rollDetailsTextView;
    private ConstraintLayout rollConstraintLayout;
    private EditText quantityEditText;
    private TextView informationTextView;

    /**
     * True from a task's onPreExecute to the end of its onPostExecute; only the barcode watcher
     * reads it, to refuse a new code while a request runs.
     */
    private boolean checkerAsyncTask = false;
    /**
     * Server id of the last roll a lookup returned with output 1, or empty before that; a failed
     * lookup leaves it as it was but hides the cut panel.
     */
    private String iboxId = "";

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code matched in onActivityResult to pick out scanner results.
     */
    private static final int REQUEST_SIMPLE_SCANNER = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rollcut_main_activity);
        getSupportActionBar().hide();

        // Настройки авторизации пользователя
        mPrfUserDetails = getSharedPreferences("user_details", Context.MODE_PRIVATE);

        BottomNavigationComponents bottomNav = new BottomNavigationComponents();
        bottomNav.bottomNavRollCut(this, R.id.action_menu_main,
                findViewById(R.id.bottom_navigation_rollcut));

        // interfaceInit must run first, because setTextChangeListener attaches to enterCode, which
        // stays null until found here.
        interfaceInit();
        setTextChangeListener();
    }

    // Инициализация элементов интерфейса
    private void interfaceInit(){
        enterCode = (EditText) findViewById(R.id.enterCode);
        rollDetailsTextView = (TextView) findViewById(R.id.rollDetailsTextView);
        rollConstraintLayout = (ConstraintLayout) findViewById(R.id.rollConstrainLayout);
        // The cut panel stays hidden until a roll lookup returns output 1.
        rollConstraintLayout.setVisibility(View.GONE);
        quantityEditText = (EditText) findViewById(R.id.quantityEditText);
        informationTextView = (TextView) findViewById(R.id.informationTextView);
        informationTextView.setText("");
    }

    /**
     * Callers need a focused view in the activity, since the window token comes from
     * getCurrentFocus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    // Показ панели для ввода количества отрезаемого материала
    private void interfaceCut(){
        rollConstraintLayout.setVisibility(View.VISIBLE);
        quantityEditText.setSelected(true);
    }

    // TextChangeListener при сканировании
    private void setTextChangeListener(){
        final Context activity = this;
        enterCode.addTextChangedListener(new TextWatcher() {
            // Set for a change that puts several characters into the empty field at once: a
            // scanner's code, or typed text handed over by Enter. A typed character is not one.
            private boolean wholeCode;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here before is the count of characters replaced, so a scanner inserting "12345"
                // into an empty field gives before 0 and count 5, a whole code; one typed key
                // gives count 1, and a deletion gives count 0.
                wholeCode = before == 0 && count > 1;
                if (!wholeCode) return;
                // A code that arrives while a task runs is dropped after the notice, because
                // afterTextChanged still clears the field.
                if (checkerAsyncTask){
                    DialogMessages.alertDialogMessage(activity,
                            "Дождитесь выполнения предыдущей операции",
                            "Уведомление");
                } else {
                    // Without a connection the error dialog is shown and the code is still cleared
                    // afterwards.
                    if(DeviceComponents.checkInternetConnection(RollCutMainActivity.this)) {
                        // onTextChanged runs before afterTextChanged, so the full code is read
                        // here before the field is cleared. Each whole code sends whatever the
                        // field holds at that moment.
                        if (!enterCode.getText().toString().equals("")) getRollDetails(enterCode.getText().toString());
                    } else {
                        DialogMessages.alertErrorInternet(RollCutMainActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!wholeCode) return;
                // Detaching during setText("") keeps the clear from re-entering this watcher while
                // it is still inside afterTextChanged.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
        // Typed keys stay in the field until Enter hands the code over whole, as a scan does.
        DeviceComponents.handOverTypedCodeOnEnter(enterCode);
    }

    // функция получения данных
    private void getRollDetails(String barcode){
        // A new task is built for every code, since an AsyncTask instance can execute only once.
        new GetRollDetailsAsyncTask(RollCutMainActivity.this, barcode).execute();
    }

    /**
     * Only an empty quantity is rejected here; any other text, such as "2.5" or "abc", reaches the
     * server exactly as typed.
     */
    public void cutPieceFromRoll(View view){
        final Context activity = this;
        final String quantity = quantityEditText.getText().toString();
        if (quantity.equals("")) DialogMessages.alertDialogMessage(activity,
                "Введите количество", "Ошибка");
        else promptCutDialogMessage("Отрезать " + quantity + " метров?", "Уточнение", quantity);
    }

    /**
     * The quantity is fixed when the dialog is built, while iboxId is read from the field only
     * when "Да" is pressed.
     */
    private void promptCutDialogMessage(String message, String title, final String quantity){
        final Context activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Да",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new CutRollAsyncTask(activity,
                                        iboxId, quantity).execute();
                            }
                        })
                .setNegativeButton("Нет",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void softwareScan(View v) {
        // Without camera permission it asks for it and the scanner opens later from
        // onRequestPermissionsResult; with permission it opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty result array counts as a refusal, the same as a denied permission.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner",
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    protected void onResume() {
        super.onResume();
        DeviceComponents.logoutIsApplicationFromBackground(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results are ignored unless the scanner finished with RESULT_OK and returned a
        // "barcodeText" extra.
        if (resultCode == RESULT_OK && requestCode == REQUEST_SIMPLE_SCANNER) {
            if (data != null && data.hasExtra("barcodeText")) {
                String barcodeText = data.getStringExtra("barcodeText");
                // setText replaces the whole field in one change, so a code of two or more
                // characters put into an empty field, e.g. "A1" (before 0, count 2), counts as a
                // whole code and triggers the lookup.
                enterCode.setText(barcodeText);
            }
        }
    }


    // Класс получения информации по рулону
    private class GetRollDetailsAsyncTask
            extends AsyncTask<Void, Void, Void> {

        String response = "";
        HashMap<String, String> postDataParams;
        private String apiPath = "https://erp.company.example/api/roll-cut/get-info/";
        private String mBarcode;
        /**
         * Stays 1 unless the response fails to parse as JSON; onPostExecute branches on it.
         */
        private int success = 1;

        private ProgressDialog processDialog;
        private Context mContext;
        private JSONObject resultJsonObject;
        private JSONArray resultJsonArray;

        public GetRollDetailsAsyncTask(Context context, String barcode) {
            this.mBarcode = barcode;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            informationTextView.setText("");
            // Set on the UI thread before the background work starts, so the watcher blocks new
            // codes from this point on.
            checkerAsyncTask = true;
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
            processDialog.setCancelable(false);
            processDialog.show();
        }

        protected Void doInBackground(Void... arg0) {
            postDataParams = new HashMap<String, String>();
            postDataParams.put("barcode", mBarcode);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            // When no cardId is stored, the map gets a null value for this key.
            postDataParams.put("nfc_card_id", mPrfUserDetails.getString("cardId", null));

            HttpConnectionService httpConnectionService = new HttpConnectionService();

            // Runs on the background thread; the result is only parsed here, and all views are
            // updated in onPostExecute.
            response = httpConnectionService.sendRequestCheckedInternetConnection(
                    this.apiPath, this.postDataParams, mPrfUserDetails.getString("Bearer", null),
                    this.mContext);

            try {
                // A response that is not a JSON object, for example an empty string, throws here
                // and sets success to 0.
                resultJsonObject = new JSONObject(response);
            } catch (final JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (processDialog.isShowing()) {processDialog.dismiss();}
            if (success==1) {
                try {
                    // A missing or non-numeric "output" throws JSONException, which is only
                    // logged, so no dialog appears, though the flag is still cleared at the end.
                    Integer output = resultJsonObject.getInt("output");
                    String message;
                    String title;
                    if(output == 1) {

                        JSONArray infoArray = (JSONArray)resultJsonObject.get("info");
                        // For info [{"title":"A"},{"title":"B"}] the details text becomes "A",
                        // newline, "B", newline, replacing the previous roll's lines.
                        if(infoArray.length() != 0){
                            rollDetailsTextView.setText("");
                            for (int i = 0; i < infoArray.length(); i++) {
                                JSONObject jsonObject = (JSONObject) infoArray.get(i);
                                String itemTitle = jsonObject.get("title").toString();
                                rollDetailsTextView.append(itemTitle + System.getProperty("line.separator"));
                            }
                        } else {
                            DialogMessages.alertDialogMessage(mContext,
                                    "Пустой ответ с сервера",
                                    "Уведомление");
                        }
                        // The id is stored and the cut panel opens even when info is empty, right
                        // after the empty-response notice.
                        iboxId = resultJsonObject.getString("ibox_id");
                        interfaceCut();

                    } else {
                        // The previous roll's cut panel closes, so no cut goes to that roll.
                        rollConstraintLayout.setVisibility(View.GONE);
                        message = resultJsonObject.get("message").toString();
                        title = resultJsonObject.get("title").toString();
                        DialogMessages.alertDialogMessage(mContext, message, title);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext,
                        "Ошибка номер IMAс#1","Ошибка");
            }
            // Outside the try block, so the flag clears on every path, including JSON errors.
            checkerAsyncTask = false;
        }
    }

    // Класс выполнения операции отрезания рулона
    private class CutRollAsyncTask
            extends AsyncTask<Void, Void, Void> {

        String response;
        HashMap<String, String> postDataParams;
        private String apiPath = "https://erp.company.example/api/roll-cut/do-cut/";
        private int success = 1;

        private ProgressDialog processDialog;
        private Context mContext;
        private JSONObject resultJsonObject;
        private String mIboxId;
        private String mQuantity;

        public CutRollAsyncTask(Context context, String iboxId, String quantity) {
            this.mContext = context;
            this.mIboxId = iboxId;
            this.mQuantity = quantity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The watcher refuses new codes until the cut finishes.
            checkerAsyncTask = true;
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        protected Void doInBackground(Void... arg0){

            postDataParams = new HashMap<String, String>();
            postDataParams.put("ibox_id", mIboxId);
            // Sent as raw text, with no conversion to a number.
            postDataParams.put("quantity", mQuantity);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("nfc_card_id", mPrfUserDetails.getString("cardId", null));
            HttpConnectionService httpConnectionService = new HttpConnectionService();

            // Making a request to url and getting response
            response = httpConnectionService.sendRequestCheckedInternetConnection(
                this.apiPath, this.postDataParams, mPrfUserDetails.getString("Bearer", null),
                this.mContext);

            try {
                resultJsonObject = new JSONObject(response);
            } catch (final JSONException e) {
                System.out.println("response: " + response.toString());
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (processDialog.isShowing()) {processDialog.dismiss();}
            if (success==1) {
                try {
                    // Read through toString, so both a numeric 1 and a string "1" count as
                    // success.
                    String output = resultJsonObject.get("output").toString();
                    String message = resultJsonObject.get("message").toString();
                    String title = resultJsonObject.get("title").toString();

                    // Only a successful cut writes its message to informationTextView; the next
                    // lookup clears it in onPreExecute.
                    if(output.equals("1")) {
                        DialogMessages.alertDialogMessage(mContext, message, title);
                        informationTextView.setText(message);
                    } else {
                        DialogMessages.alertDialogMessage(mContext, message, title);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext,
                        "Err#1","Ошибка");
            }
            // Runs after every outcome: iboxId is kept, but the panel stays hidden until a new
            // lookup succeeds, so each cut needs a fresh scan.
            rollConstraintLayout.setVisibility(View.GONE);
            enterCode.setSelected(true);
            // mContext is the activity passed in from promptCutDialogMessage, so the cast holds.
            hideSoftKeyboard((Activity) mContext);
            quantityEditText.setText("");
            // Cleared last, after all the views are reset.
            checkerAsyncTask = false;
         }
    }
}

/*
 * Screen where the user checks or edits three sizes for a chosen package type and posts them to
 * the server. onCreate sets up the view, the "user_details" preferences and the bottom navigation.
 * It then binds the fields in interfaceInit before fillValue fills them from the launching
 * intent's extras. addNewPackage starts AddNewPackageAsyncTask, which sends the package id and
 * field texts with the stored bearer token and shows the server's answer in a dialog. The
 * checkAsyncTask flag and the disabled submit button are both cleared only when the task finishes.
 */
package ru.galteno.w2w.m_packingbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

public class PackagingBoxFormActivity extends AppCompatActivity {

    /**
     * Preferences file whose "Bearer" entry is passed to the request as the token.
     */
    SharedPreferences userPrf;
    Button submitButton;
    EditText xEditText, yEditText, zEditText;
    /**
     * Package type id from the "packageId" extra; 0 means the extra was absent.
     */
    Integer mPackagingId;
    /**
     * Set in the task's onPreExecute and cleared at the end of onPostExecute; addNewPackage checks
     * it before starting another send.
     */
    boolean checkAsyncTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packaging_box_form_activity);
        getSupportActionBar().hide();
        this.userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavPackingBox(this, R.id.action_packing_box_main,
                findViewById(R.id.packing_box_bottom_nav));
        // Views must be bound here before fillValue writes into them.
        interfaceInit();
        fillValue();
    }

    protected void interfaceInit() {
        xEditText = findViewById(R.id.xEditText);
        yEditText = findViewById(R.id.yEditText);
        zEditText = findViewById(R.id.zEditText);
        submitButton = findViewById(R.id.submitButton);
    }

    protected void fillValue() {
        Bundle bundle = getIntent().getExtras();
        // getInt falls back to 0 when the key is absent, which triggers the error dialog below.
        mPackagingId = bundle.getInt("packageId", 0);
        if (mPackagingId == 0) {
            DialogMessages.alertDialogMessage(this, "Ошибка при получении типа упаковки", "Ошибка");
        }
        // get returns the stored object whatever its type, and toString turns it into text for the
        // field.
        xEditText.setText(bundle.get("sizeX").toString());
        yEditText.setText(bundle.get("sizeY").toString());
        zEditText.setText(bundle.get("sizeZ").toString());
    }

    /**
     * The button stays disabled from here until onPostExecute re-enables it, whatever the outcome.
     */
    public void addNewPackage(View view) {
        if (!checkAsyncTask) {
            submitButton.setEnabled(false);
            new AddNewPackageAsyncTask(this).execute();
        } else {
            DialogMessages.alertDialogMessageAsyncTask(this);
        }
    }


    private class AddNewPackageAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays 1 unless the response fails to parse as a JSON object; onPostExecute branches on
         * it.
         */
        int success = 1;
        private String apiPath = "https://erp.shop.example/api/packaging/insert-new-ibox";
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private ProgressDialog progressDialog;
        private Context mContext;

        public AddNewPackageAsyncTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkAsyncTask = true;
            // Non-cancelable so it cannot be dismissed while the request runs; onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(mContext, android.app.AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Отправляю на сервер новую упаковку с указанными размерами, подождите...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            postDataParams = new HashMap<>();
            // Runs on the background thread and reads the field texts as they are at send time.
            postDataParams.put("package_id", mPackagingId.toString());
            postDataParams.put("x", xEditText.getText().toString());
            postDataParams.put("y", yEditText.getText().toString());
            postDataParams.put("z", zEditText.getText().toString());
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService jsonHttpService = new HttpConnectionService();
            // The token is the "Bearer" preference, or null if it was never stored.
            String result = jsonHttpService.sendRequestCheckedInternetConnection(apiPath, postDataParams,
                    userPrf.getString("Bearer", null), mContext);

            try {
                // A reply that is not a JSON object throws JSONException and sets success to 0.
                jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success == 1) {
                try {
                    // "output" equal to "1" is the success case: the returned "ibox_id" goes into
                    // the dialog text, and the dialog is given an intent for
                    // PackingBoxMainActivity.
                    if (jsonObject.getString("output").equals("1")) {
                        String ibox_id = jsonObject.getString("ibox_id");
                        Intent intent = new Intent(mContext, PackingBoxMainActivity.class);
                        DialogMessages.alertDialogMessageWithPauseUntilPushOkAndGoToActivity(mContext,
                                "Напечатана этикетка №" + ibox_id, "Готово", intent);

                    } else {
                        // Any other "output" shows the server's own "message" and "title".
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"),
                                jsonObject.getString("title"));
                    }
                } catch (JSONException e) {
                    // A missing key in otherwise valid JSON ends here with the same dialog as an
                    // unparsable reply.
                    e.printStackTrace();
                    DialogMessages.alertDialogMessage(mContext,
                            "Не напечатана этикетка. Ошибка на сервере", "Ошибка");
                }
            } else {
                DialogMessages.alertDialogMessage(mContext,
                        "Не напечатана этикетка. Ошибка на сервере", "Ошибка");
            }
            // Runs on every outcome, so the user can retry after an error.
            submitButton.setEnabled(true);
            checkAsyncTask = false;
        }
    }


}

/*
 * Drives a scanning workflow at a sewing station. A scanned barcode first registers a machine,
 * then a product tag, then each material attached to that product, and the step is chosen by which
 * keys exist in the "sewer_details" preferences. The barcode field's watcher picks the step and
 * starts one of the inner AsyncTasks. That task posts the barcode or ids with the stored bearer
 * token, parses the JSON reply and, on success, writes the returned id to preferences and restarts
 * this activity. Each restart runs onCreate again, which reads the same preferences to show or
 * hide the controls and, once a product is set, loads its materials. The button handlers reset a
 * step by removing keys and restarting, or close the product through the server.
 */
package ru.galteno.w2w.m_sewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class SewerMainActivity extends AppCompatActivity {

    /**
     * Holds the workflow state under the keys "machine" and "product". Which keys exist decides
     * both the screen layout in onCreate and the step the next scan performs.
     */
    SharedPreferences sewerPrf;
    /**
     * Read for the "Bearer" token sent with every request; each task reopens it in doInBackground
     * before reading it.
     */
    SharedPreferences userPrf;

    /**
     * Fades a tapped button from full to 80% opacity as touch feedback; shared by the three click
     * handlers.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate runs again on every restart that the tasks and click handlers trigger, so all
        // screen state is derived here from the preferences rather than kept in fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sewer_activity_main);

        getSupportActionBar().hide();

        userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        sewerPrf = getSharedPreferences("sewer_details", Context.MODE_PRIVATE);

        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavSewer(this, R.id.action_menu_main,
                (BottomNavigationView) findViewById(R.id.bottom_navigation_sewer));

        //ставим курсор на поле barcode, что бы сканировать
        EditText barcode = (EditText) findViewById(R.id.barcode);
        barcode.setEnabled(true);
        barcode.setFocusable(true);

        // Same view as barcode above, bound to a final local so the anonymous watcher can read and
        // clear it.
        final EditText sewerMachineBarcode = (EditText) findViewById(R.id.barcode);
        // Captured for the task constructors, which use it as the Context for their progress
        // dialogs and alerts.
        final SewerMainActivity activity = this;
        sewerMachineBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Without a connection the scan is dropped: no task starts, yet afterTextChanged
                // still clears the field and detaches the watcher.
                if (DeviceComponents.checkInternetConnection(SewerMainActivity.this)) {

                    // Read in onTextChanged, which runs before afterTextChanged clears the field,
                    // so this is the whole field at the first change; a barcode has to arrive in a
                    // single edit to be sent complete.
                    String barcode = sewerMachineBarcode.getText().toString();

                    // Step choice: no machine yet registers the machine, a machine but no product
                    // registers the product tag, and both attach a material. For example, with
                    // only "machine"="3" stored, a scan goes to set-product.
                    if (!sewerPrf.contains("machine")) {

                        // An empty field sends nothing.
                        if (barcode.length() > 0) {
                            new setSewerMachineServiceStubAsyncTask(activity, barcode).execute();
                        }
                    } else {

                        if (!sewerPrf.contains("product")) {

                            if (barcode.length() > 0) {
                                new setProductServiceStubAsyncTask(activity, barcode).execute();
                            }
                        } else {

                            if (barcode.length() > 0) {
                                new setMaterialServiceStubAsyncTask(activity, barcode).execute();
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removing the watcher first keeps the following setText("") from firing
                // onTextChanged again. The watcher stays detached afterward, so this activity
                // instance handles one scan, and the next scan is handled after the restart a task
                // triggers on success.
                sewerMachineBarcode.removeTextChangedListener(this);
                sewerMachineBarcode.setText("");
            }
        });

        // Machine set: its button shows the stored id and the product button is revealed.
        if (sewerPrf.contains("machine")) {

            Button changeMachine = (Button) findViewById(R.id.btn_sewer_change_machine);
            changeMachine.setText("Машинка №" + sewerPrf.getString("machine", null) + ", сменить машинку");
            changeMachine.setBackgroundColor(this.getResources().getColor(R.color.colorButton));
            Button btn_sewer_scan_product = (Button) findViewById(R.id.btn_sewer_scan_product);
            btn_sewer_scan_product.setVisibility(View.VISIBLE);

            // No product yet: the product button is highlighted green as the next step and the
            // material controls stay hidden.
            if (!sewerPrf.contains("product")) {
                btn_sewer_scan_product.setBackgroundColor(this.getResources().getColor(R.color.colorButtonGreen));
                Button btn_sewer_scan_code_material = (Button) findViewById(R.id.btn_sewer_scan_code_material);
                btn_sewer_scan_code_material.setVisibility(View.INVISIBLE);
                ListView list_materials = (ListView) findViewById(R.id.list_materials);
                list_materials.setVisibility(View.INVISIBLE);
                Button btn_sewer_close_product = (Button) findViewById(R.id.btn_sewer_close_product);
                btn_sewer_close_product.setVisibility(View.INVISIBLE);
            } else {
                // The stored id came from the server's "id" via toString(), e.g. "57". parseInt
                // throws here if it is not numeric.
                int product_id = Integer.parseInt(sewerPrf.getString("product", null));
                btn_sewer_scan_product.setText("Изделие (бирка) №" + product_id + ", сменить изделие");
                btn_sewer_scan_product.setBackgroundColor(this.getResources().getColor(R.color.colorButton));
                Button btn_sewer_scan_code_material = (Button) findViewById(R.id.btn_sewer_scan_code_material);
                btn_sewer_scan_code_material.setVisibility(View.VISIBLE);
                btn_sewer_scan_code_material.setBackgroundColor(this.getResources().getColor(R.color.colorButtonGreen));
                ListView list_materials = (ListView) findViewById(R.id.list_materials);
                list_materials.setVisibility(View.VISIBLE);

                Button btn_sewer_close_product = (Button) findViewById(R.id.btn_sewer_close_product);
                btn_sewer_close_product.setVisibility(View.VISIBLE);

                // Loads the product's materials into list_materials each time the activity opens
                // with a product set.
                new getMaterialsServiceStubAsyncTask(this, product_id).execute();

            }

        } else {

            // No machine: the product, material and close controls are hidden, leaving machine
            // registration as the only step.
            Button btn_sewer_scan_product = (Button) findViewById(R.id.btn_sewer_scan_product);
            btn_sewer_scan_product.setVisibility(View.INVISIBLE);
            Button btn_sewer_scan_code_material = (Button) findViewById(R.id.btn_sewer_scan_code_material);
            btn_sewer_scan_code_material.setVisibility(View.INVISIBLE);
            ListView list_materials = (ListView) findViewById(R.id.list_materials);
            list_materials.setVisibility(View.INVISIBLE);
            Button btn_sewer_close_product = (Button) findViewById(R.id.btn_sewer_close_product);
            btn_sewer_close_product.setVisibility(View.INVISIBLE);
        }
    }

    //Функция установки Машингы на пошиве
    public void sewer_machine_scan_barcode(View v) {
        // Click handler. clear() drops both "machine" and "product", so changing the machine also
        // forgets the product and the workflow starts over from the first step.
        v.startAnimation(buttonAnimation);

        //очищаем данные по машинке
        if (sewerPrf.contains("machine")) {
            sewerPrf.edit().clear().apply();
        }

        // Restarting re-runs onCreate, which rebuilds the controls from the updated preferences
        // and attaches a fresh barcode watcher.
        Intent intent = new Intent(this, SewerMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //Функция установки Продукции на пошиве
    public void product_scan_barcode(View v) {
        // Unlike the machine handler, only "product" is removed, so the machine stays registered
        // and the next scan sets a new product.
        v.startAnimation(buttonAnimation);

        if (sewerPrf.contains("product")) {
            sewerPrf.edit().remove("product").apply();
        }

        Intent intent = new Intent(this, SewerMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //Завершения изготовления продукта
    public void set_product_finish(View v) {
        // Click handler for closing the product; it does nothing when no product is stored.
        v.startAnimation(buttonAnimation);

        if (sewerPrf.contains("product")) {

            // The stored product id is parsed to int for the task. On a status of 1 the task
            // removes "product" and restarts the activity.
            new setFinishProductServiceStubAsyncTask(this, Integer.parseInt(sewerPrf.getString("product", null))).execute();
        }
    }

    /**
     * Registers a machine: posts the scanned barcode to set-machine. On a reply whose
     * output.status is Integer 1, it stores output.id under "machine" and restarts the activity.
     */
    public class setSewerMachineServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog processDialog;
        private String apiPath = "https://erp.sewing.example/sewer/api/set-machine/";
        private JSONArray restulJsonArray;
        /**
         * 1 once the reply parsed as JSON, 0 otherwise. It is read on the UI thread in
         * onPostExecute, after doInBackground has finished.
         */
        private int success = 0;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;
        private String machineBarcode;

        /**
         * The Context passed in is the activity itself; it hosts the progress dialog and the
         * failure alert.
         */
        public setSewerMachineServiceStubAsyncTask(Context context, String machineBarcodes) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
            machineBarcode = machineBarcodes;
            System.out.println("консутрктор machineBarcode: " + machineBarcode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            // Non-cancelable dialog shown on the UI thread before the request; onPostExecute
            // dismisses it whatever the outcome.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Устанавливаю машинку. Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            System.out.println("doInBackground");
            postDataParams = new HashMap<>();

            // Runs on the background thread and reopens the preferences to read the bearer token.
            userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
            postDataParams.put("barcode", machineBarcode);
            System.out.println("BARCODE machineBarcode: " + machineBarcode);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // Null when no "Bearer" key is stored.
            String bearer = userPrf.getString("Bearer", null);
            response = httpConnectionService.sendRequest(apiPath, postDataParams, bearer);

            try {
                // Set before parsing so that only a JSONException resets it to 0. A reply that
                // parses but lacks the expected fields still counts as success at this point.
                success = 1;
                System.out.println("response = " + response);

                JSONObject resultJsonObject = new JSONObject(response);
                // The single reply object is wrapped in a one-element array, so onPostExecute
                // reads it back at index 0.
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
                    try {
                        JSONObject jsonObject = restulJsonArray.getJSONObject(0);
                        // Expected reply shape: {"output": {"status": ..., "id": ..., "message":
                        // ...}}.
                        JSONObject output = (JSONObject) jsonObject.get("output");

                        // org.json parses a JSON number 1 as Integer 1, so this matches "status":
                        // 1 but not the string "1". The else branch matches only the string "0",
                        // and any other status shows nothing.
                        if (output.get("status").equals(1)) {
                            // Stored as a string, e.g. id 12 becomes "12", which onCreate then
                            // puts into the button label.
                            sewerPrf.edit().putString("machine", output.get("id").toString()).apply();

                            Intent intent = new Intent(SewerMainActivity.this, SewerMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (output.get("status").equals("0")) {
                            BottomNavigationComponents.alertDialogMessage(SewerMainActivity.this, output.get("message").toString(), "Ошибка");
                        }

                    } catch (Exception ex) {
                        // Missing keys or a non-object output end here, with the message printed
                        // and no alert shown.
                        System.out.println(ex.getMessage());
                    }
                }

            } else {
                // Reached when the reply could not be parsed as JSON.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 222", "Ошибка");
            }
        }
    }

    /**
     * Registers a product tag the same way as the machine task, storing output.id under "product".
     * The restarted activity then shows the material controls and loads the materials.
     */
    public class setProductServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog processDialog;
        private String apiPath = "https://erp.sewing.example/sewer/api/set-product/";
        private JSONArray restulJsonArray;
        private int success = 0;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;
        private String barcode;

        public setProductServiceStubAsyncTask(Context context, String barcodes) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
            barcode = barcodes;
            System.out.println("конструктор product Barcode: " + barcode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Устанавливаю изделие (бирку). Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            System.out.println("doInBackground");
            postDataParams = new HashMap<>();

            userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
            postDataParams.put("barcode", barcode);
            System.out.println("BARCODE product Barcode: " + barcode);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String bearer = userPrf.getString("Bearer", null);
            response = httpConnectionService.sendRequest(apiPath, postDataParams, bearer);

            try {
                success = 1;
                System.out.println("product response = " + response);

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
                    try {
                        JSONObject jsonObject = restulJsonArray.getJSONObject(0);
                        JSONObject output = (JSONObject) jsonObject.get("output");

                        // Same status rules as the machine task: Integer 1 stores the id, and the
                        // string "0" shows the server message.
                        if (output.get("status").equals(1)) {
                            sewerPrf.edit().putString("product", output.get("id").toString()).apply();

                            Intent intent = new Intent(SewerMainActivity.this, SewerMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else if (output.get("status").equals("0")) {
                            BottomNavigationComponents.alertDialogMessage(SewerMainActivity.this, output.get("message").toString(), "Ошибка");
                        }


                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }

            } else {
                System.out.println("ошибка в бирке");
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка при отправке бирки на сервер", "Ошибка");
            }
        }
    }

    /**
     * Fetches the materials of the given product id and fills list_materials with their names;
     * onCreate starts it whenever a product is stored.
     */
    public class getMaterialsServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog processDialog;
        private String apiPath = "https://erp.sewing.example/sewer/api/get-materials";
        private int success = 0;
        private JSONArray restulJsonArray;
        HashMap<String, String> postDataParams;
        String response = "";
        private Context mContext;
        private int productId;

        public getMaterialsServiceStubAsyncTask(Context context, int id) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
            productId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            System.out.println("onPreExecute");
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите, загружаю материалы ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            System.out.println("doInBackground");
            postDataParams = new HashMap<>();

            // The id is sent as its decimal string, e.g. 57 becomes "57".
            postDataParams.put("product_id", String.valueOf(productId));
            userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            // Same request pattern as the other tasks: a new HttpConnectionService for each call,
            // given the stored bearer token.
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String bearer = userPrf.getString("Bearer", null);
            response = httpConnectionService.sendRequest(apiPath, postDataParams, bearer);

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
            if (processDialog.isShowing())
                processDialog.dismiss();

            if (success == 1) {
                if (restulJsonArray != null) {
                    String resultstr = "";
                    System.out.println("resultstr = " + resultstr);

                    // The array holds only the one wrapped reply, so the loop body runs once.
                    for (int i = 0; i < restulJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = restulJsonArray.getJSONObject(i);
                            // Here output is expected to be an array of material objects, each
                            // with a "name".
                            JSONArray output = jsonObject.getJSONArray("output");

                            final ArrayList<String> listMaterials = new ArrayList<String>();

                            // The adapter is backed by listMaterials itself, so names added below
                            // become its rows.
                            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                    SewerMainActivity.this, android.R.layout.simple_list_item_1, listMaterials);

                            ListView myMaterials = (ListView) findViewById(R.id.list_materials);
                            myMaterials.setAdapter(adapter);

                            // An empty array shows a notice and leaves the list empty. A missing
                            // "output" or "name" throws JSONException, which is only printed.
                            if (output.length() != 0) {
                                for (int j = 0; j < output.length(); j++) {
                                    JSONObject jsonObjectMaterial = output.getJSONObject(j);
                                    String material_name = jsonObjectMaterial.get("name").toString();
                                    listMaterials.add(material_name);
                                }
                            } else
                                BottomNavigationComponents.alertDialogMessage(mContext, "Материалов нет в изделии", "Уведомление");

                            // Accumulates the raw output only for the printed log.
                            resultstr += "output = " + jsonObject.get("output");
                            System.out.println("resultstr = " + resultstr);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    BottomNavigationComponents.alertDialogMessage(mContext, "Не загрузились данные материалов", "Ошибка");
                }
            } else {
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка при получении списка материалов", "Ошибка");
            }
        }
    }

    /**
     * Closes the current product: posts its id to set-finish-product. On status 1 it removes
     * "product", so the restarted activity asks for a new tag while keeping the machine.
     */
    public class setFinishProductServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private String apiPath = "https://erp.sewing.example/sewer/api/set-finish-product";
        private JSONArray resultJsonArray;
        private int success = 0;
        HashMap<String, String> postDataParams;
        private String response = "";
        private Context mContext;
        private int productId;

        public setFinishProductServiceStubAsyncTask(Context context, int id) {
            mContext = context;
            productId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Пожалуйста подождите, закрываю изделие...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            postDataParams = new HashMap<>();

            postDataParams.put("product_id", String.valueOf(productId));
            userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String bearer = userPrf.getString("Bearer", null);
            response = httpConnectionService.sendRequest(apiPath, postDataParams, bearer);

            try {
                success = 1;
                System.out.println("response = " + response);

                JSONObject resultJsonObject = new JSONObject(response);
                resultJsonArray = new JSONArray();
                resultJsonArray.put(resultJsonObject);

                System.out.println("restulJsonArray = " + resultJsonArray);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success == 1) {
                if (resultJsonArray != null) {
                    try {
                        JSONObject jsonObject = resultJsonArray.getJSONObject(0);
                        // getJSONObject throws JSONException when output is missing or not an
                        // object, which lands in the catch below.
                        JSONObject output = jsonObject.getJSONObject("output");

                        // getString turns a numeric status into text, so both 1 and "1" give 1
                        // here. Any other status leaves the screen as it is, with no alert.
                        if (Integer.parseInt(output.getString("status")) == 1) {
                            System.out.println("setFinishProductServiceStubAsyncTask status :" + output.get("status"));

                            sewerPrf.edit().remove("product").apply();

                            Intent intent = new Intent(mContext, SewerMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    BottomNavigationComponents.alertDialogMessage(mContext, "???", "???");
                }
            } else {
                BottomNavigationComponents.alertDialogMessage(mContext, "????", "????");
            }
        }
    }

    /**
     * Attaches a scanned material to the current product: posts the barcode with the stored
     * machine and product ids to set-material. It restarts on status 1 and otherwise shows the
     * server's message.
     */
    private class setMaterialServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;
        private String apiPath = "https://erp.sewing.example/sewer/api/set-material";
        private int success = 0;
        private HashMap<String, String> mPostParameters;
        private String mBarcode;
        private Context mContext;
        private String mResponse;
        private JSONObject mResultJsonObject;

        public setMaterialServiceStubAsyncTask(Context mycont, String barcodeReq) {
            mBarcode = barcodeReq;
            mContext = mycont;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Прикрпеляю материал к изделию (бирке). Подождите...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            mPostParameters = new HashMap<>();

            // Both ids are read from preferences at request time; the watcher only starts this
            // task when both keys exist.
            mPostParameters.put("machine_id", sewerPrf.getString("machine", null));
            mPostParameters.put("product_id", sewerPrf.getString("product", null));
            mPostParameters.put("barcode", mBarcode);

            userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);

            mPostParameters.put("HTTP_ACCEPT", "application/json");
            mPostParameters.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String bearer = userPrf.getString("Bearer", null);
            mResponse = httpConnectionService.sendRequest(apiPath, mPostParameters, bearer);

            try {
                success = 1;
                System.out.println("response = " + mResponse);

                mResultJsonObject = new JSONObject(mResponse);
                System.out.println("mResultJsonObject = " + mResultJsonObject);

            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success == 1) {
                try {
                    JSONObject output = mResultJsonObject.getJSONObject("output");

                    // Matches Integer 1 only, as in the other tasks. Every other status, including
                    // the string "1", shows output.message as the error.
                    if (output.get("status").equals(1)) {

                        // On success the activity is started again, replacing this one as the
                        // other steps do, which re-attaches the barcode watcher for the next
                        // material.
                        Intent intent = new Intent(mContext, SewerMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);

                    } else {
                        BottomNavigationComponents.alertDialogMessage(mContext, output.get("message").toString(), "Ошибка");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("e.getStackTrace()[0].getLineNumber(): " + e.getStackTrace()[0].getLineNumber());
                    // Reached when the reply lacks "output", or lacks "message" for a status other
                    // than 1.
                    BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 123. Обратитесь к админу", "Ошибка 123");
                }
            } else {
                // Reached when the reply could not be parsed as JSON.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка при работе с сервером. Обратитесь к администратору.", "Ошибка 124");
            }
        }
    }
}

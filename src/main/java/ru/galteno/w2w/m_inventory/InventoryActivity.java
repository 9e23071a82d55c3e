/*
 * Runs a barcode inventory screen in two stages, chosen by whether the inventory_details
 * preferences hold a warehouseId. Each change to the barcode field is read in onTextChanged and
 * then cleared in afterTextChanged. Without a warehouse, the value goes to
 * setWarehouseServiceStubAsyncTask, which stores the returned warehouse and relaunches the screen.
 * With a warehouse, it goes to addGoodsServiceStubAsyncTask, which prepends the returned item name
 * and speaks the server's phrase. The shared checkerAsyncTask flag blocks a second request while
 * one runs, and set_warehouse or a status 2 reply wipes the preferences back to the warehouse
 * stage.
 */
package ru.galteno.w2w.m_inventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.components.ATextToSpeech;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

public class InventoryActivity extends AppCompatActivity {

    /**
     * Holds this activity as the context the navigation lambda uses to start activities and show
     * dialogs.
     */
    private Context mycont;
    private EditText barcode;
    /**
     * Scanned item names with the newest at index 0; it backs goodsAdapter, so each change is
     * followed by notifyDataSetChanged on the main thread.
     */
    private ArrayList<String> goodsList = new ArrayList<>();
    private ArrayAdapter<String> goodsAdapter;

    /**
     * Fades the pressed view from full to 80% opacity; played by set_warehouse.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);
    /**
     * user_details supplies the Bearer token and cardId sent with every request, while
     * inventory_details holds the warehouse and inventory ids the requests need.
     */
    SharedPreferences userPrf;
    SharedPreferences inventoryPrf;

    /**
     * True from a task's onPreExecute until the end of its onPostExecute; onTextChanged refuses
     * new scans while it is set, so at most one request from this screen runs at a time.
     */
    private boolean checkerAsyncTask = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_main_activity);
        getSupportActionBar().hide();
        // ATextToSpeech.init runs here, before any task can reach ATextToSpeech.speech with a
        // reply.
        ATextToSpeech.init(this);

        mycont = this;
        // Both preference files are loaded before setInterface and setBarcodeListener, which read
        // inventoryPrf.
        userPrf = getSharedPreferences("user_details", MODE_PRIVATE);
        inventoryPrf = getSharedPreferences("inventory_details", MODE_PRIVATE);

        bottomNavigation();
        setInterface();
        setBarcodeListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DeviceComponents.logoutIsApplicationFromBackground(InventoryActivity.this);
    }

    private void bottomNavigation(){
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_inventory);
        Menu menu = bottomNavigationView.getMenu();

        menu.findItem(R.id.btn_one).setIcon(R.drawable.terminal_scaner).setTitle("Главная");
        menu.findItem(R.id.btn_two).setIcon(R.drawable.icon_inventory_pre_inventory).setTitle("История");
        menu.findItem(R.id.btn_three).setIcon(R.drawable.account).setTitle("Аккаунт");


        // Selected before the listener is attached, so this call does not fire the navigation
        // handler.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);

        // Each tab starts its activity only when DeviceComponents reports a connection, and
        // otherwise shows the internet error; Главная opens a new InventoryActivity on top of this
        // one. Returning true keeps the tapped item shown as selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(
            item -> {
                switch (item.getItemId()) {
                    case R.id.btn_one:
                        if(DeviceComponents.checkInternetConnection(mycont)){
                            Intent intent = new Intent(mycont, InventoryActivity.class);
                            mycont.startActivity(intent);
                        }else{
                            BottomNavigationComponents.alertErrorInternet(mycont);
                        }
                        break;
                    case R.id.btn_two:
                        if(DeviceComponents.checkInternetConnection(mycont)) {
                            Intent intent = new Intent(mycont, InventoryHistoryActivity.class);
                            mycont.startActivity(intent);
                        }else{
                            BottomNavigationComponents.alertErrorInternet(mycont);
                        }
                        break;
                    case R.id.btn_three:
                        if(DeviceComponents.checkInternetConnection(mycont)) {
                            Intent intent = new Intent(mycont, AccountActivity.class);
                            mycont.startActivity(intent);
                        }else{
                            BottomNavigationComponents.alertErrorInternet(mycont);
                        }
                        break;
                }
                return true;
            }
        );
    }

    /**
     * Shows one of two states from inventory_details. With a warehouseId, the warehouse button
     * shows the stored name in upper case with a change prompt on red, and the goods button and
     * list stay visible. Without one, both are hidden, so only warehouse scanning is offered.
     */
    private void setInterface(){
        barcode = findViewById(R.id.barcode);
        barcode.setEnabled(true);
        barcode.setFocusable(true);
        Button btn_inventory_scan_warehouse = findViewById(R.id.btn_inventory_scan_warehouse);
        Button btn_inventory_scan_goods = findViewById(R.id.btn_inventory_scan_goods);

        ListView listview_inventory_goods = findViewById(R.id.listview_inventory_goods);
        // The adapter is created here but attached to the list only when a goods reply succeeds.
        goodsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, goodsList);

        if (inventoryPrf.contains("warehouseId")) {
            // warehouseName is stored alongside warehouseId by the warehouse task, which this line
            // relies on to find a name whenever the id is present.
            btn_inventory_scan_warehouse.setText(inventoryPrf.getString("warehouseName", null).toUpperCase() + ", сменить склад");
            btn_inventory_scan_warehouse.setBackgroundColor(getResources().getColor(R.color.colorButtonRed));
        } else {
            btn_inventory_scan_goods.setVisibility(View.GONE);
            listview_inventory_goods.setVisibility(View.GONE);
        }
    }

    private void setBarcodeListener(){
        final Context activity = this;
        barcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A change that arrives while a request is running is dropped with a wait notice;
                // afterTextChanged still clears the field.
                if(checkerAsyncTask){
                    DialogMessages.alertDialogMessage(activity, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    // With no connection the value is dropped without a message and then cleared.
                    if(DeviceComponents.checkInternetConnection(InventoryActivity.this)) {
                        String barcodeValue = barcode.getText().toString();
                        // The stage is picked on every change: with no stored warehouseId the
                        // value is treated as a warehouse code, otherwise as a goods barcode.
                        // Empty text sends nothing.
                        if (!inventoryPrf.contains("warehouseId")) {
                            if (barcodeValue.length() > 0) {
                                new setWarehouseServiceStubAsyncTask(activity, barcodeValue).execute();
                            }
                        } else {
                            if (barcodeValue.length() > 0) {
                                new addGoodsServiceStubAsyncTask(activity, barcodeValue).execute();
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clear the field without re-triggering the listener
                barcode.removeTextChangedListener(this);
                barcode.setText("");
                barcode.addTextChangedListener(this);
            }
        });
    }

    /**
     * Sends one goods barcode for the current inventory and warehouse and shows the outcome.
     * doInBackground returns 1 only when the reply parses as JSON. Then output.status 1 prepends
     * output.name and speaks output.speech, while 2 speaks output.speech, wipes inventory_details
     * and relaunches into the warehouse stage. Any other status changes nothing. An unparsable
     * reply shows Inv#21, and a missing field shows Inv#22.
     */
    private class addGoodsServiceStubAsyncTask extends AsyncTask<Void, Void, Integer> {

        private HashMap<String, String> postDataParams;
        private ProgressDialog progressDialog;


        String apiPath = "https://erp.warehouse-app.example/api/inventory/add-goods";
        private String response;
        private JSONObject jsonObject;
        private Context mContext;
        private String mBarcodeValue;


        public addGoodsServiceStubAsyncTask(Context context, String barcodeValue){
            mContext = context;
            mBarcodeValue = barcodeValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkerAsyncTask = true;
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Отправляем найденный товар на сервер");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        protected Integer doInBackground(Void... voids) {

            int success = 0;
            postDataParams = new HashMap<>();
            // A missing preference key yields null, which is put into the map as it is.
            postDataParams.put("inventory", inventoryPrf.getString("inventoryId", null));
            postDataParams.put("warehouse", inventoryPrf.getString("warehouseId", null));
            System.out.println("barcode (549): " + mBarcodeValue);
            postDataParams.put("barcode", mBarcodeValue);
            postDataParams.put("nfc_card_id", userPrf.getString("cardId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // warehouse and barcode go in the query string too, in addition to the POST
            // parameters; the scanned code is encoded so its & or ? add no parameters.
            String apiRequest = apiPath + "?warehouse=" + inventoryPrf.getString("warehouseId", null) + "&barcode=" + Uri.encode(mBarcodeValue);
            // Runs on the background thread; the reply text is parsed below and kept in jsonObject
            // for onPostExecute.
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiRequest, postDataParams, userPrf.getString("Bearer", null), mContext);

            System.out.println("response: " + response);

            try {
                jsonObject = new JSONObject(response);
                // success becomes 1 only when the whole reply is a JSON object; an empty or
                // non-JSON reply leaves it 0.
                success = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(result == 1){
                try{
                    JSONObject jsonOutputObject = jsonObject.getJSONObject("output");
                    // org.json returns an Integer for a small whole number, so status must arrive
                    // as the number 1; the string "1" does not match.
                    if(jsonOutputObject.get("status").equals(1)){
                        ListView listview_inventory_goods = findViewById(R.id.listview_inventory_goods);
                        // Attaching the adapter here keeps the list empty until the first accepted
                        // item. Inserting at index 0 puts the newest name on top, e.g. scanning a
                        // then b shows b, a.
                        listview_inventory_goods.setAdapter(goodsAdapter);
                        goodsList.add(0, jsonOutputObject.get("name").toString());
                        goodsAdapter.notifyDataSetChanged();
                        ATextToSpeech.speech(jsonOutputObject.get("speech").toString());
                    }

                    if (jsonOutputObject.get("status").equals(2)){
                        ATextToSpeech.speech(jsonOutputObject.get("speech").toString());

                        // clear also drops warehouseName and inventoryId, so the relaunched screen
                        // opens in the warehouse stage.
                        inventoryPrf.edit().remove("warehouseId").apply();
                        inventoryPrf.edit().clear().apply();

                        Intent intent = new Intent(InventoryActivity.this, InventoryActivity.class);
                        // The relaunched instance runs onCreate again, so setInterface reads the
                        // changed preferences.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Ошибка Inv#22", "Ошибка");
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка Inv#21", "Ошибка");
            }

            // Reached after both the success and error branches, re-enabling scanning.
            checkerAsyncTask = false;
        }
    }

    /**
     * Resolves a scanned warehouse code. success starts at 1 and drops to 0 only if the reply does
     * not parse. With output.status 1, the returned id and name are stored and the screen
     * relaunches into the goods stage. A status whose text is "error" shows output.message. Inv#11
     * marks an unparsable reply, and Inv#12 a missing field.
     */
    private class setWarehouseServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonObject;
        private HashMap<String, String> postDataParams;
        private ProgressDialog progressDialog;

        private String apiPath = "https://erp.warehouse-app.example/api/inventory/set-warehouse/";
        private String response;
        private int success = 1;
        private Context mContext;
        private String mBarcodeValue;


        public setWarehouseServiceStubAsyncTask(Context context, String barcodeValue){
            mBarcodeValue = barcodeValue;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkerAsyncTask = true;
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Устанавливаю склад, подождите...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            postDataParams = new HashMap<>();
            postDataParams.put("barcode", mBarcodeValue);
            postDataParams.put("nfc_card_id", userPrf.getString("cardId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // Posts to the fixed path with no query string; the barcode travels only in the POST
            // parameters.
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, userPrf.getString("Bearer", null), mContext);

            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(success == 1){

                try {
                    JSONObject jsonOutputObject = jsonObject.getJSONObject("output");

                    // Both checks run on every reply: the first needs the number 1, while the
                    // second compares the text form, so a string status "error" is caught.
                    if(jsonOutputObject.get("status").equals(1)){
                        // apply updates the in-memory preferences at once, so the relaunched
                        // screen sees both values.
                        inventoryPrf.edit().putString("warehouseId", jsonOutputObject.get("id").toString()).apply();
                        inventoryPrf.edit().putString("warehouseName", jsonOutputObject.get("name").toString()).apply();

                        ATextToSpeech.speech(jsonOutputObject.get("speech").toString());

                        Intent intent = new Intent(InventoryActivity.this, InventoryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    if(jsonOutputObject.get("status").toString().equals("error")){
                        DialogMessages.alertDialogMessage(mContext, jsonOutputObject.get("message").toString(), "Ошибка 10");
                    }
                }catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Ошибка Inv#12", "Ошибка");
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка Inv#11", "Ошибка");
            }
            checkerAsyncTask = false;
        }
    }

    /**
     * Plays the press animation on the given view, then wipes all of inventory_details, including
     * inventoryId, and relaunches the screen so it opens in the warehouse stage.
     */
    public void set_warehouse(View view) {
        view.startAnimation(buttonAnimation);
        inventoryPrf.edit().remove("warehouseId").apply();
        inventoryPrf.edit().clear().apply();

        Intent intent = new Intent(this, InventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}

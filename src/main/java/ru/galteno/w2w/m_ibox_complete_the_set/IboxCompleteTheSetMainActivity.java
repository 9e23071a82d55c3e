/*
 * Runs a barcode-driven stocktaking screen: every change in the barcode field sends the scanned
 * text to one of three server endpoints, chosen by which keys the inventory_details preferences
 * hold, and then empties the field. Without an inventoryId the scan resolves an inventory, without
 * a warehouseId it resolves a warehouse, and with both it reports a scanned item. Each step runs
 * in an AsyncTask that shows a blocking progress dialog, posts through HttpConnectionService with
 * the saved bearer token, parses the JSON on the worker thread and acts on its output object on
 * the UI thread. Chosen ids live in preferences rather than fields, and the screen relaunches
 * itself so onCreate redraws for the new state.
 */
package ru.galteno.w2w.m_ibox_complete_the_set;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.ATextToSpeech;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.m_inventory.InventoryActivity;

/**
 * The three task classes are inner classes, so they read inventoryPrf, userPrf and goodsList of
 * the running instance and start activities from it.
 */
public class IboxCompleteTheSetMainActivity extends AppCompatActivity {

    /**
     * Built in onCreate over goodsList but attached to the list view only when an item is found;
     * each change to goodsList must be followed by notifyDataSetChanged.
     */
    private ArrayAdapter<String> goodsAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.ibox_completetheset__main);
            getSupportActionBar().hide();

            // Initialised before any task can finish, since their onPostExecute methods call
            // ATextToSpeech.speech.
            ATextToSpeech.init(IboxCompleteTheSetMainActivity.this);
            userPrf = getSharedPreferences("user_details", MODE_PRIVATE);
            inventoryPrf = getSharedPreferences("inventory_details", MODE_PRIVATE);
            // Written on every creation, so each later scan finds inventoryId present unless
            // something clears it after this point; set_warehouse and a status 2 reply clear it,
            // and the relaunch they start writes it again.
            inventoryPrf.edit().putString("inventoryId", "10").apply();

            //нижнее меню
            BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
            bottomNavigationComponents.bottomNavInventory(IboxCompleteTheSetMainActivity.this, R.id.action_menu_main, (BottomNavigationView) findViewById(R.id.bottom_navigation_inventory));

            // Final because the anonymous watcher below reads and clears it.
            final EditText barcode = (EditText)findViewById(R.id.barcode);
            barcode.setEnabled(true);
            barcode.setFocusable(true);

            Button btn_inventory_scan_warehouse = (Button) findViewById(R.id.btn_inventory_scan_warehouse);
            Button btn_inventory_scan_goods = (Button) findViewById(R.id.btn_inventory_scan_goods);

            ListView listview_inventory_goods = (ListView) findViewById(R.id.listview_inventory_goods);

            // The adapter is given the goodsList reference, so inserting into that list and
            // notifying is enough to refresh the rows.
            goodsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, goodsList);

            // The warehouse choice is read from preferences, so it also reflects a choice kept
            // from an earlier run: with one, the warehouse button turns red and offers a change;
            // without one, only warehouse scanning is shown.
            if (inventoryPrf.contains("warehouseId")) {
                //сменить склад
                btn_inventory_scan_warehouse.setText(inventoryPrf.getString("warehouseName", null).toUpperCase() + ", сменить склад");
                btn_inventory_scan_warehouse.setBackgroundColor(getResources().getColor(R.color.colorButtonRed));

            } else {
                //скрываем скан товаров
                btn_inventory_scan_goods.setVisibility(View.GONE);
                listview_inventory_goods.setVisibility(View.GONE);
            }

            // Captured by the watcher and given to each task as the context for its progress
            // dialog and alerts.
            Context activity = IboxCompleteTheSetMainActivity.this;

            barcode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Проверяем есть ли Интернет соединение
                    if (DeviceComponents.checkInternetConnection(IboxCompleteTheSetMainActivity.this)) {
                        // Reads the whole field; the length checks below skip the empty value,
                        // which is how the field stands once it has been cleared.
                        String barcodeValue = barcode.getText().toString();

                        // The order of these checks fixes the workflow: inventory first, then
                        // warehouse, then goods, each decided from preferences at the moment of
                        // the scan.
                        if (!inventoryPrf.contains("inventoryId")) {
                            //сканируем инвентарь
                            if (barcodeValue.length() > 0) {
                                new IboxCompleteTheSetMainActivity.setInventoryServiceStubAsyncTask(activity, barcodeValue).execute();
                            }
                            //сканируем склад
                        } else if (!inventoryPrf.contains("warehouseId")) {
                            if (barcodeValue.length() > 0) {
                                new IboxCompleteTheSetMainActivity.setWarehouseServiceStubAsyncTask(activity, barcodeValue).execute();
                            }
                            //сканируем товар
                        } else  {
                            //добавить товар
                            if (barcodeValue.length() > 0) {
                                new IboxCompleteTheSetMainActivity.addGoodsServiceStubAsyncTask(activity, barcodeValue).execute();
                            }
                        }
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                    //Очищаем поле отсканированного штрих кода
                    barcode.removeTextChangedListener(this);
                    barcode.setText("");
                    barcode.addTextChangedListener(this);

                }
            });
        }
    /**
     * Holds the Bearer token that every task passes to sendRequest.
     */
    SharedPreferences userPrf;
    /**
     * Holds inventoryId, warehouseId and warehouseName; this is the shared state that decides
     * which task a scan starts and what onCreate shows.
     */
    SharedPreferences inventoryPrf;
    /**
     * Names of found items, newest first because each is inserted at index 0; kept only in memory,
     * so a relaunched screen starts with an empty list.
     */
    private ArrayList<String> goodsList = new ArrayList<>();
    /**
     * Fades the tapped view from full to 80% opacity.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);

    /**
     * Animates the tapped view, resets the session and relaunches this screen; afterwards
     * warehouseId is absent, so goods scanning is hidden and the next scan goes to warehouse
     * selection.
     */
    public void set_warehouse(View view) {
        //Анимация перехода для кнопки "Сменить склад"
        view.startAnimation(buttonAnimation);

        //Сбрасываем значения настроек
        inventoryPrf.edit().remove("warehouseId").apply();
        // clear drops every key in inventory_details, warehouseName and inventoryId included;
        // onCreate of the relaunched screen writes inventoryId again.
        inventoryPrf.edit().clear().apply();

        //Перезагружаем страницу
        Intent intent = new Intent(IboxCompleteTheSetMainActivity.this, IboxCompleteTheSetMainActivity.class);
        // CLEAR_TOP finishes this screen and anything above it in the task, so the new instance
        // takes its place rather than stacking on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reports one scanned item for the current inventory and warehouse; doInBackground returns 1
     * when the reply parses as JSON and 0 otherwise, and onPostExecute branches on that value.
     */
    private class addGoodsServiceStubAsyncTask extends AsyncTask<Void, Void, Integer> {
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        String apiPath = "https://erp.inventory-app.example/inventory/api/add-goods";
        private ProgressDialog progressDialog;
        private String mBarcodeValue;
        private String response;
        private Context mContext;

        //constructor
        public addGoodsServiceStubAsyncTask(Context context, String barcodeValue) {
            this.mContext = context;
            this.mBarcodeValue = barcodeValue;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            System.out.println("--------------------------------------------------------------");
            System.out.println("--------------------------------------------------------------");
            System.out.println("--------------------------------------------------------------");
            System.out.println("--------------------------------------------------------------");


            //Открываем спешлоадер
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Отправляем найденный товар на сервер");
            // The dialog cannot be dismissed with back or an outside tap; only onPostExecute
            // closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            int success = 0;
            postDataParams = new HashMap<>();
            // Preferences are read here on the worker thread when the task runs, not when it was
            // created.
            postDataParams.put("inventory", inventoryPrf.getString("inventoryId", null));
            postDataParams.put("warehouse", inventoryPrf.getString("warehouseId", null));
            postDataParams.put("barcode", mBarcodeValue);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            //вызываем класс HttpConnectionService
            HttpConnectionService service = new HttpConnectionService();

            // The warehouse and barcode go both in the query string and in the parameter map;
            // the scanned code is encoded so its & or ? add no parameters.
            String requestPath = apiPath +
                    "?warehouse=" + inventoryPrf.getString("warehouseId", null) +
                            "&barcode=" + Uri.encode(mBarcodeValue);

            //получаем ответ от API sendRequest
            response = service.sendRequest(requestPath, postDataParams, userPrf.getString("Bearer", null));

            try {
                //обработка ответа
                jsonObject = new JSONObject(response);

                // This marks only that the reply is valid JSON; the server's own status is checked
                // in onPostExecute.
                success = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return (success);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // выключаем спешлоадер
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Result 0 means the reply did not parse and leads to the numbered error alert in the
            // else branch.
            if (result == 1) {
                try {
                    //получаем данные по товару
                    JSONObject output = jsonObject.getJSONObject("output");
                    System.out.println("status: " + output.get("status"));

                    //товар найден, отобразить его на экране.
                    if (output.get("status").equals(1)) {
                        System.out.println("goodsName: " + output.get("name"));
                        System.out.println("goodsId: " + output.get("id"));

                        ListView listview_inventory_goods = (ListView) findViewById(R.id.listview_inventory_goods);
                        // The adapter is attached again on each found item; until the first one
                        // the list has no adapter.
                        listview_inventory_goods.setAdapter(goodsAdapter);
                        // Inserting at index 0 keeps the latest scan at the top of the list.
                        goodsList.add(0, output.get("name").toString());
                        goodsAdapter.notifyDataSetChanged();

                        ATextToSpeech.speech(output.get("speech").toString());

                    }

                    //статус 2: завершаем работу со складом
                    if (output.get("status").equals(2)) {
                        ATextToSpeech.speech(output.get("speech").toString());

                        //сбрасываем текущий склад/инвентаризацию
                        inventoryPrf.edit().remove("warehouseId").apply();
                        // Drops the inventory as well as the warehouse before this screen is
                        // rebuilt, and its onCreate writes inventoryId again.
                        inventoryPrf.edit().clear().apply();

                        //Перезагружаем страницу
                        Intent intent = new Intent(IboxCompleteTheSetMainActivity.this, IboxCompleteTheSetMainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //Выводим сообщение об ошибке
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 125. Обратитесь к администрутору.", "Ошибка");
            }
        }
        }

    /**
     * Resolves a scanned warehouse barcode; unlike the goods task it keeps its outcome in the
     * success field instead of returning it, and posts only the barcode.
     */
    private class setWarehouseServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private String apiPath = "https://erp.inventory-app.example/inventory/api/set-warehouse/";
        private int success;
        private String mBarcodeValue;
        private ProgressDialog progressDialog;
        private String response;
        private Context mContext;

        //constuctor
        public setWarehouseServiceStubAsyncTask(Context context, String barcodeValue) {
            this.mBarcodeValue = barcodeValue;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Открываем спешлоадер
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Устанавливаю склад, подождите...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            postDataParams = new HashMap<>();
            postDataParams.put("barcode", mBarcodeValue);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            //вызываем класс HttpConnectionService
            HttpConnectionService service = new HttpConnectionService();

            //получаем ответ от API sendRequest
            response = service.sendRequest(apiPath, postDataParams,  userPrf.getString("Bearer", null));

            try {
                //обработка ответа
                jsonObject = new JSONObject(response);

                // onPostExecute runs after doInBackground returns, so it reads the value set here
                // or in the catch below.
                success = 1;
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // выключаем спешлоадер
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success == 1) {
                try {
                    //получаем данные склада
                    JSONObject output = jsonObject.getJSONObject("output");
                    System.out.println("status: " + output.get("status"));

                    //выбран правильный склад
                    if (output.get("status").equals(1)) {

                        //сохраняем активный склад для работы
                        inventoryPrf.edit().putString("warehouseId", output.get("id").toString()).apply();
                        // Both keys are written before the relaunch so the new onCreate finds
                        // warehouseId, shows the name on the button and reveals goods scanning.
                        inventoryPrf.edit().putString("warehouseName", output.get("name").toString()).apply();

                        System.out.println("warehouseName: " + output.get("name"));
                        System.out.println("warehouseId: " + output.get("id"));

                        //озвучиваем ответ сервера
                        ATextToSpeech.speech(output.get("speech").toString());

                        //Перезагружаем страницу: кнопка и список товаров для нового склада
                        Intent intent = new Intent(IboxCompleteTheSetMainActivity.this, IboxCompleteTheSetMainActivity.class);
                        // Relaunching rebuilds the screen from the preferences just written,
                        // replacing this instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }


                    //сервер вернул ошибку
                    if (output.get("status").toString().equals("error")) {
                        BottomNavigationComponents.alertDialogMessage(mContext, output.get("message").toString(), "Ошибка");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached only when the reply was not valid JSON.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 124. Обратитесь к администрутору.", "Ошибка");
            }
        }
    }

    /**
     * Resolves an inventory from its barcode; on success it stores inventoryId and moves on to
     * InventoryActivity instead of relaunching this screen.
     */
    private class setInventoryServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private String apiPath = "https://erp.inventory-app.example/inventory/api/set-inventory/";
        /**
         * Starts at 0 so a task whose parse never sets it counts as failed.
         */
        private int success = 0;
        private String barcodeValue;
        private Context mContext;
        private String response;
        private ProgressDialog progressDialog;

        //constuctor
        public setInventoryServiceStubAsyncTask(Context context, String barcodeValue) {
            this.mContext = context;
            this.barcodeValue = barcodeValue;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //создаем диалоговое окно ожидания ProgressDialog
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Получаю интаризацию");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            postDataParams = new HashMap<>();
            postDataParams.put("barcode", barcodeValue);
            postDataParams.put("HTTP_ACCEPT", "application/json");

            //вызываем класс HttpConnectionService
            HttpConnectionService service = new HttpConnectionService();

            //получаем ответ от API sendRequest
            response = service.sendRequest(apiPath, postDataParams,  userPrf.getString("Bearer", null));

            try {
                //обработка ответа
                jsonObject = new JSONObject(response);

                success = 1;
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // выключаем спешлоадер
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success == 1) {
                try {
                    //получаем данные инвентаризации
                    JSONObject output = jsonObject.getJSONObject("output");
                    System.out.println("status: " + output.get("status"));

                    //инвентаризация найдена
                    if (output.get("status").equals(1)) {

                        // The id is stored as a string, overwriting any inventoryId already kept.
                        inventoryPrf.edit().putString("inventoryId", output.get("id").toString()).apply();
                        System.out.println("id: " + output.get("id"));

                        //Переходим к инвентаризации
                        Intent intent = new Intent(IboxCompleteTheSetMainActivity.this, InventoryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Shown when the inventory reply did not parse as JSON.
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 123. Обратитесь к администрутору.", "Ошибка");
            }
        }
    }


}

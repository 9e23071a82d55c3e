/*
 * Lists what has been counted in the current inventory, grouped by warehouse. onCreate checks for
 * a connection, then an inventoryId, then a warehouseId in inventory_details, and shows a dialog
 * for the first that is missing. Otherwise GetInventoryHistoryAsyncTask posts both ids with the
 * user's Bearer token and fills the list from the reply. The bottom navigation routes the same way
 * as on the scanning screen.
 */
package ru.galteno.w2w.m_inventory;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.HttpConnectionService;

public class InventoryHistoryActivity extends AppCompatActivity {

    /**
     * Holds this activity as the context the navigation lambda uses.
     */
    private Context mycont;

    /**
     * Filled once from the reply by inserting at index 0; the resulting order is traced in
     * onPostExecute.
     */
    private ArrayList<String> goodsList = new ArrayList<>();
    private ArrayAdapter<String> goodsAdapter;

    SharedPreferences userPrf;
    SharedPreferences inventoryPrf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_history_activity);
        getSupportActionBar().hide();

        mycont = this;
        // Navigation is wired before the preferences are read, since it does not use them.
        bottomNavigation();

        userPrf = getSharedPreferences("user_details", MODE_PRIVATE);
        inventoryPrf = getSharedPreferences("inventory_details", MODE_PRIVATE);

        if(DeviceComponents.checkInternetConnection(this)) {
            if(inventoryPrf.contains("inventoryId")){
                if(inventoryPrf.contains("warehouseId")){
                    new GetInventoryHistoryAsyncTask(this).execute();
                } else {
                    BottomNavigationComponents.alertDialogMessage(this, "Сначала нужно выбрать склад", "Ошибка");
                }
            } else {
                BottomNavigationComponents.alertDialogMessage(this, "Выберите инвентаризацию", "Ошибка");
            }
        } else {
            BottomNavigationComponents.alertErrorInternet(this);
        }

    }

    /**
     * Fetches the history. doInBackground returns 1 only when the reply parses as a JSON object,
     * and onPostExecute then needs output.status to be the number 1 to build the list. Any other
     * status shows the server's output.message. An unparsable reply shows error 125. A missing
     * field only prints a stack trace, leaving the list empty.
     */
    private class GetInventoryHistoryAsyncTask extends AsyncTask<Void, Void, Integer> {

        private HashMap<String, String> postDataParams;
        private ProgressDialog progressDialog;

        private String apiPath = "https://erp.warehouse-app.example/inventory/api/inventory-history";
        private JSONObject jsonObject;
        private Context mContext;

        public GetInventoryHistoryAsyncTask(Context context){
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Получаю список товаров инвентаризации");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            int success = 0;

            postDataParams = new HashMap<>();
            postDataParams.put("inventory", inventoryPrf.getString("inventoryId", null));
            postDataParams.put("warehouse", inventoryPrf.getString("warehouseId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");

            String response;
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // Uses sendRequest, not the connection-checking variant the scanning screen uses; the
            // connection was already checked in onCreate.
            response = httpConnectionService.sendRequest(apiPath, postDataParams, userPrf.getString("Bearer", null));
            try {
                jsonObject = new JSONObject(response);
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
                try {
                    JSONObject jsonOutputObject = jsonObject.getJSONObject("output");

                    System.out.println("status: " + jsonOutputObject.get("status"));

                    if(jsonOutputObject.get("status").equals(1)){
                        JSONArray jsonArrayWarehouses = jsonOutputObject.getJSONArray("warehouses");

                        // Every entry is inserted at index 0, so each warehouse name lands above
                        // its own items, the items come out reversed, and the last warehouse comes
                        // first. Example: A with items a1, a2 and B with b1 give B, b1, A, a2, a1.
                        for(int i = 0; i < jsonArrayWarehouses.length(); i++){

                            JSONArray jsonArrayItems = jsonArrayWarehouses.getJSONObject(i).getJSONArray("items");

                            for(int j = 0; j < jsonArrayItems.length(); j++){
                                goodsList.add(0, jsonArrayItems.getJSONObject(j).get("name").toString());
                            }

                            goodsList.add(0, jsonArrayWarehouses.getJSONObject(i).get("name").toString());
                        }

                        // The adapter is built over the already filled list, so no
                        // notifyDataSetChanged call is needed.
                        goodsAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, goodsList);

                        ListView listview_inventory_goods = findViewById(R.id.listview_inventory_goods);
                        listview_inventory_goods.setAdapter(goodsAdapter);
                    } else {
                        BottomNavigationComponents.alertDialogMessage(mContext, jsonOutputObject.get("message").toString(), "Ответ сервера");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                BottomNavigationComponents.alertDialogMessage(mContext, "Ошибка 125. Обратитесь к администрутору.", "Ошибка");
            }
        }
    }

    private void bottomNavigation(){
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation__inventory_history);
        Menu menu = bottomNavigationView.getMenu();

        menu.findItem(R.id.btn_one).setIcon(R.drawable.terminal_scaner).setTitle("Главная");
        menu.findItem(R.id.btn_two).setIcon(R.drawable.icon_inventory_pre_inventory).setTitle("История");
        menu.findItem(R.id.btn_three).setIcon(R.drawable.account).setTitle("Аккаунт");


        // Главная is marked selected on this screen too; it is set before the listener is
        // attached, so it opens nothing.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);

        // Each tab opens its activity when connected, else shows the internet error; История
        // starts a fresh copy of this screen, which reloads the history.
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

}

/*
 * Shows the signed-in user's rolls as a list of titles fetched from a server. It also sets up a
 * bottom navigation bar that moves between this screen, another activity and the account screen.
 * On create, the code checks for a "Bearer" token in the "user_details" preferences and for a
 * connection. If both are present, the inner task sends a request carrying that token and wraps
 * the JSON reply in a one-element array. On the UI thread it then fills a ListView with the
 * "title" of each entry in the reply's "output" array. Without a token nothing is loaded, and when
 * offline an internet error alert is shown instead.
 */
package ru.galteno.w2w.m_rolls_at_my_pieceworks;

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
import ru.galteno.w2w.m_ibox.IboxMovetoActivity;

public class RollsatmypieceworksMainActivity extends AppCompatActivity {

    /**
     * Shared with the inner task, which reads the token from it again in doInBackground.
     */
    SharedPreferences prf;
    /**
     * Kept so the navigation listener lambda can start activities and show alerts with this
     * activity as context.
     */
    private Context mycont;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rollsatmypieceworks_main_activity);
        getSupportActionBar().hide();

        mycont = this;
        // получение токена с SharedPreferences
        prf = getSharedPreferences("user_details", MODE_PRIVATE);
        // проверка на существование токена
        if(prf.contains("Bearer")) {
            // заполнение RollsatmypieceworksActivity данными
            if (DeviceComponents.checkInternetConnection(this)) {
                // запуск потока на создание RollsatmypieceworksActivity
                new ServiceStubAsyncTask(this).execute();
            } else {
                 // Offline on start: only the alert is shown and the list stays empty.
                 BottomNavigationComponents.alertErrorInternet(this);

            }
        }

        bottomNavigation();
    }

    @Override
    protected void onResume(){
        super.onResume();

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__rolls_at_my_pieceworks);
        // Re-marks the first item on every resume, so coming back from another screen leaves the
        // highlight on this screen.
        bottomNavigationView.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Relabels the three menu items with this module's icons and titles and selects the first. It
     * then installs a listener that opens the matching activity only when the device is online.
     */
    private void bottomNavigation(){
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__rolls_at_my_pieceworks);

        Menu menu = bottomNavigationView.getMenu();

        menu.findItem(R.id.btn_one).setIcon(R.drawable.myroll);
        menu.findItem(R.id.btn_one).setTitle("Главная");
        menu.findItem(R.id.btn_two).setIcon(R.drawable.warehouse);
        menu.findItem(R.id.btn_two).setTitle("Мои рулоны");
        menu.findItem(R.id.btn_three).setIcon(R.drawable.account);
        menu.findItem(R.id.btn_three).setTitle("Аккаунт");

        // Selected before the listener is installed, so this call does not start a new copy of the
        // activity.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);

        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.btn_one:

                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        // "Главная" starts this same activity again, which repeats the token check
                        // and the fetch.
                        Intent intent_one = new Intent(mycont, RollsatmypieceworksMainActivity.class);
                        mycont.startActivity(intent_one);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.btn_two:

                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent intent_two = new Intent(mycont, IboxMovetoActivity.class);
                        mycont.startActivity(intent_two);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }

                    break;
                case R.id.btn_three:

                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent intent_three = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(intent_three);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
            }
            // Returning true marks the tapped item as selected even when offline and nothing was
            // opened.
            return true;
        });
    }

    /**
     * Created in onCreate with the activity as context. It shows a blocking progress dialog and
     * fetches in doInBackground. onPostExecute, on the UI thread, then reads success and
     * restulJsonArray to build the list.
     */
    public class ServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private ProgressDialog processDialog;
        private JSONArray restulJsonArray;
        private String apiPath = "https://erp.example/rolls/api/get-rolls-from-my-pieceworks/?user_id=";
        /**
         * Becomes 1 only when the reply parses as a JSON object and stays 0 otherwise;
         * onPostExecute builds the list only when it is 1.
         */
        private int success = 0;
        String response = "";

        HashMap<String, String> postDataParams;

        public ServiceStubAsyncTask(Context context) {
            System.out.println("ServiceStubAsyncTask");
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            System.out.println("onPreExecute");

            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            // The dialog cannot be dismissed by the user while the request runs; onPostExecute
            // closes it.
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            System.out.println("doInBackground");

            postDataParams = new HashMap<>();

            postDataParams.put("slovo", "lovo2");
            // получение текущих SharedPreferences
            prf = getSharedPreferences("user_details", MODE_PRIVATE);
            // добавление заголовков запроса
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            // создание экземпляра HttpConnectionService
            HttpConnectionService connectionInstance = new HttpConnectionService();
            // осуществление запроса на apiPath и получение response
            response = connectionInstance.sendRequest(apiPath, postDataParams, prf.getString("Bearer", null));

            try {
                // Set before parsing; the catch puts it back to 0, so it remains 1 only when
                // parsing completes.
                success = 1;

                System.out.println("response = " + response);
                // создание JSONObject на основе response
                JSONObject responseJsonObject = new JSONObject(response);

                // создание JSONArray
                restulJsonArray = new JSONArray();
                // добавление объекта JSONObject в массив JSONArray
                restulJsonArray.put(responseJsonObject);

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

            // Dismissed before the list is built so the alert for an empty result is not hidden
            // behind the dialog.
            if (processDialog.isShowing()) {
                processDialog.dismiss();
            }

            // проверка доступности restulJsonArray
            if (success == 1 && restulJsonArray != null) {

                // Used only for console output of the raw "output" value.
                String resultstr = "";
                System.out.println("resultstr = " + resultstr);
                for (int i = 0; i < restulJsonArray.length(); i++) {
                    try {
                        JSONObject restulJsonArray_obj = restulJsonArray.getJSONObject(i);

                        // A reply without an "output" key throws JSONException, caught below, and
                        // no adapter is set.
                        JSONArray output = (JSONArray) restulJsonArray_obj.get("output");

                        ArrayList<String> listRolls = new ArrayList<String>();

                        // listRolls is filled after setAdapter within this same UI-thread call,
                        // before the ListView's next layout, so the titles appear without
                        // notifying the adapter.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(RollsatmypieceworksMainActivity.this, android.R.layout.simple_list_item_1, listRolls);

                        ListView listView = (ListView) findViewById(R.id.dinamiclist);
                        listView.setAdapter(adapter);
                        // For example, output [{"title":"A"},{"title":"B"}] gives two rows, "A"
                        // then "B". An empty output shows the "У вас пусто" alert and leaves the
                        // list blank.
                        if (output.length()!=0) {
                            //Заполняем контейнер
                            for (int j = 0; j < output.length(); j++) {
                                JSONObject jsonobject = (JSONObject) output.get(j);
                                // toString turns a non-string title, such as a number, into its
                                // text.
                                String roll_name = jsonobject.get("title").toString();
                                listRolls.add(roll_name);
                            }
                        } else {
                            BottomNavigationComponents.alertDialogMessage(mContext,"У вас пусто", "Уведомление");
                        }

                        resultstr += "output = " + restulJsonArray_obj.get("output");
                        System.out.println("resultstr = " + resultstr);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

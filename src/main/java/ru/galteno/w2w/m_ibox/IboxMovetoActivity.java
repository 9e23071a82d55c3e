/*
 * Lets a worker pick a target storage by scanning its barcode and then move rolls into it, one
 * scanned barcode at a time. Text typed or scanned into the warehouse field starts a "warehouse"
 * request, whose reply fills warehouseId and the storage name. After that, each barcode in the
 * roll field starts a "move_ibox" request that sends warehouseId and the barcode, and each success
 * adds the moved object's name to the top of the on-screen list. Only one request runs at a time,
 * guarded by checkerAsyncTask. The clear button and the "Склад" tab reset the screen by starting a
 * fresh instance of this activity.
 */
package ru.galteno.w2w.m_ibox;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.AccountActivity;
import ru.galteno.w2w.R;
import ru.galteno.w2w.c_scanner.SimpleBarcodeScannerActivity;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.m_rolls_at_my_pieceworks.RollsatmypieceworksMainActivity;

public class IboxMovetoActivity extends AppCompatActivity {

    /**
     * Holds the "user_details" preferences; the request task reads the card id and the bearer
     * token from it and reloads it on each request.
     */
    SharedPreferences prf;

    /**
     * Признак выполнения запроса к серверу
     */
    private boolean checkerAsyncTask = false;

    /*
     * Текущий склад
     */
    private String warehouseId = "";

    /**
     * Request code for the camera permission prompt, matched again in onRequestPermissionsResult.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code for the in-app scanner, matched in onActivityResult before its barcode is used.
     */
    private static final int REQUEST_SIMPLE_SCANNER = 2;

    /*
     * Interface
     */
    private TextView warehouseName;
    /**
     * Field for the warehouse barcode; its watcher sends one lookup and then detaches itself.
     */
    private EditText enterCodeWarehouse;
    /**
     * Field for roll barcodes; its watcher sends one move per barcode and stays attached.
     */
    private EditText enterCodeRoll;
    private ListView iboxList;  //Список
    /**
     * Created in interfaceInit but attached to the ListView only after the first successful move.
     */
    private ArrayAdapter<String> adapter;   //адаптер для ListView
    /**
     * Backing list for the adapter; new names go in at index 0, so the newest move is shown first.
     */
    private ArrayList<String> adapterList = new ArrayList<String>();
    /**
     * Starts hidden and is shown once a warehouse barcode has been sent.
     */
    private Button clearWarehouseBtn;

    /**
     * Получение текущего контекста для BottomNavigation
     */
    private Context mycont;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ibox_activity_moveto);

        // Must run before any request task, because doInBackground reads the card id from prf
        // before reloading it.
        prf = getSharedPreferences("user_details", MODE_PRIVATE);

        DeviceComponents.registerScreenOnOffReceiver(IboxMovetoActivity.this);

        getSupportActionBar().hide();

        mycont = this;

        // interfaceInit must come first: the listener setup below dereferences the views it looks
        // up.
        interfaceInit();

        clearWarehouse();

        bottomNavigation();

        enterCodeWarehouseListener();
        enterCodeRollListener();
    }

    /**
     * Создание элементов интерфейса
     */
    private void interfaceInit(){
        clearWarehouseBtn = (Button)findViewById(R.id.clear_warehouse_button);
        // Until a warehouse is chosen, the screen offers only the warehouse field; the clear
        // button and the list start hidden.
        clearWarehouseBtn.setVisibility(View.GONE);

        iboxList = (ListView)findViewById(R.id.dinamiclist);
        iboxList.setVisibility(View.GONE);
        // кладем из массива значений на экран
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, adapterList);

        enterCodeRoll = (EditText) findViewById(R.id.enterCodeRoll);
        enterCodeWarehouse = (EditText) findViewById(R.id.enterCodeWarehouse);

        warehouseName = (TextView)findViewById(R.id.warehouse_name);
    }

    /**
     * BottomNavigation - навигационное меню внизу экрана
     */
    private void bottomNavigation(){
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__ibox_move_to_activity);

        Menu menu = bottomNavigationView.getMenu();

        //Добавление иконок
        menu.findItem(R.id.btn_one).setIcon(R.drawable.myroll);
        menu.findItem(R.id.btn_one).setTitle("Главная");
        menu.findItem(R.id.btn_two).setIcon(R.drawable.warehouse);
        menu.findItem(R.id.btn_two).setTitle("Склад");
        menu.findItem(R.id.btn_three).setIcon(R.drawable.account);
        menu.findItem(R.id.btn_three).setTitle("Аккаунт");

        //выбранная кнопка
        bottomNavigationView.setSelectedItemId(R.id.btn_one);
        // Selection is set before this listener is installed, so marking btn_one does not itself
        // launch an activity. Each tab checks connectivity first and shows an error alert instead
        // of navigating when offline.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.btn_one:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        Intent intent = new Intent(mycont, RollsatmypieceworksMainActivity.class);
                        mycont.startActivity(intent);
                    }else{
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.btn_two:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        // Starts a new instance of this same activity on top, which begins again
                        // with no warehouse chosen.
                        Intent intent = new Intent(mycont, IboxMovetoActivity.class);
                        mycont.startActivity(intent);
                    }else{
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.btn_three:
                    if(DeviceComponents.checkInternetConnection(mycont)){
                        Intent intent = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(intent);
                    }else{
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
            }
            return true;
        });
    }

    /**
     * BottomNavigation - навигационное меню внизу экрана
     */
    @Override
    protected void onResume() {
        super.onResume();

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation__ibox_move_to_activity);
        Menu menu = bottomNavigationView.getMenu();
        // Marks the second item as checked on every return to this screen, overriding the btn_one
        // selection made in bottomNavigation.
        MenuItem menuItem = menu.getItem(1);
        menuItem.setChecked(true);

        DeviceComponents.logoutIsApplicationFromBackground(IboxMovetoActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the screen on/off receiver that onCreate registered.
        DeviceComponents.cancelScreenOnOffReceiver(IboxMovetoActivity.this);
    }

    /**
     * Обработчик события сканирования штрихкода ROLL-кода
     */
    private void enterCodeRollListener(){
        enterCodeRoll.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // execute() runs onPreExecute synchronously, so the flag is already true for any
                // text change that arrives while a request is still in progress.
                if(checkerAsyncTask){
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                }else {
                    if (DeviceComponents.checkInternetConnection(IboxMovetoActivity.this)) {

                        String rollBarcode = enterCodeRoll.getText().toString();

                        // The empty text written by afterTextChanged never reaches here, because
                        // the watcher is detached during that write. For move_ibox the third
                        // argument is not read; the task takes the warehouse id straight from the
                        // warehouseId field.
                        if (rollBarcode.length() > 0) {

                            //Отправка на сервер
                            new ServiceStubAsyncTask(mycont, "move_ibox", warehouseId, rollBarcode).execute();

                        }

                    } else {

                        DialogMessages.alertErrorInternet(mycont);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without detaching, setText("") would call this watcher again from inside itself,
                // and onTextChanged would raise the "wait" dialog because the flag is already set.
                enterCodeRoll.removeTextChangedListener(this);   //остановим ожидание ввода кода (нужно только считать полностью один)
                enterCodeRoll.setText("");
                enterCodeRoll.addTextChangedListener(this);   //возобновим ожидание ввода кода для следующей операции
            }
        });
    }

    /**
     * Сканер внутри приложения
     */
    public void softwareScan(View view){
        // Without camera permission, the prompt is shown and the scanner is opened later from
        // onRequestPermissionsResult once access is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZBAR_CAMERA_PERMISSION);
        }else{
            Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case ZBAR_CAMERA_PERMISSION:
                // grantResults can be empty if the prompt was interrupted, so its length is
                // checked before the first entry is read.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
                }else{
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // All four checks must pass; a cancelled scan or another request code leaves both fields
        // untouched.
        if(resultCode == RESULT_OK && requestCode == REQUEST_SIMPLE_SCANNER && data != null && data.hasExtra("barcodeText")){
            String barcode = data.getStringExtra("barcodeText");

            // The roll field is made visible once a warehouse is sent, so the same scan button
            // fills the warehouse field first and the roll field afterwards. setText triggers that
            // field's watcher, which starts the request.
            if(enterCodeRoll.getVisibility() == View.VISIBLE){
                enterCodeRoll.setText(barcode);
            }else{
                enterCodeWarehouse.setText(barcode);
            }
        }
    }

    /**
     * Выбор текущего склада
     */
    private void enterCodeWarehouseListener(){
        enterCodeWarehouse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same guard as for rolls: a second barcode during a running request only shows a
                // notice and is dropped.
                if(checkerAsyncTask){
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                }else {
                    String warehouseBarcode = enterCodeWarehouse.getText().toString();

                    if (warehouseBarcode.length() > 0) {

                        if (DeviceComponents.checkInternetConnection(IboxMovetoActivity.this)) {

                            // The view switches to roll entry as soon as the request starts,
                            // without waiting for the reply; warehouseId is set only when the
                            // reply reports success.
                            new ServiceStubAsyncTask(mycont, "warehouse", warehouseBarcode, null).execute();

                            enterCodeRoll.setVisibility(View.VISIBLE);
                            enterCodeRoll.setFocusable(true);

                            //показать список
                            iboxList.setVisibility(View.VISIBLE);

                            clearWarehouseBtn.setVisibility(View.VISIBLE);

                            // INVISIBLE rather than GONE keeps the field's space in the layout.
                            // Together with the roll field now being visible, this routes later
                            // scanner results to rolls.
                            enterCodeWarehouse.setVisibility(View.INVISIBLE);

                        } else {

                            DialogMessages.alertErrorInternet(mycont);

                        }

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is removed for good and not added back, so this field accepts a
                // single warehouse per activity instance; choosing another one goes through the
                // clear button.
                enterCodeWarehouse.removeTextChangedListener(this);   //остановим ожидание ввода кода (нужно только считать полностью один)
                enterCodeWarehouse.setText("");
            }
        });
    }

    /**
     * Сброс текущего склада
     */
    private void clearWarehouse(){
        clearWarehouseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a fresh instance instead of resetting fields, so warehouseId, the list
                // and the one-shot warehouse watcher all begin from their initial state.
                Intent go = new Intent(IboxMovetoActivity.this, IboxMovetoActivity.class);
                startActivity(go);
            }
        });
    }

    /**
     * Сервис для работы с запросами на сервер (API) и вывод ошибок
     */
    public class ServiceStubAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Either "warehouse" or "move_ibox"; it selects the endpoint and parameters in
         * doInBackground and how onPostExecute reads the reply.
         */
        private String type;
        private String apiPath;
        private String warehouseBarcode;    //Штрихкод текущего склада

        private String ibox_barcode;

        /**
         * Wraps the single reply object at index 0; stays null if the reply could not be parsed.
         */
        private JSONArray resultJsonArray;      //Ответ от сервера о фиксации роли (коробки)
        /**
         * Starts at 1 and drops to 0 only when the reply is not a JSON object, which leads to
         * error IBMT#1.
         */
        private int success = 1;        //Ошибка
        HashMap<String, String> postDataParams;
        String response = "";
        private ProgressDialog processDialog;

        private Context mContext;

        /**
         * @param type - тип действия ("warehouse" или "move_ibox")
         */
        public ServiceStubAsyncTask(Context context, String type, String warehouseBarcode, String ibox_barcode){
            mContext = context;
            this.warehouseBarcode = warehouseBarcode;
            this.ibox_barcode = ibox_barcode;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set on the main thread before the background work begins and cleared at the end of
            // onPostExecute; the text watchers check it to reject overlapping requests.
            checkerAsyncTask = true;

            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);

            processDialog.setMessage("Пожалуйста подождите ...");
            // A non-cancellable dialog blocks input until onPostExecute dismisses it.
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The card id is read from prf as loaded before this reload; the bearer token below is
            // read after it.
            postDataParams = new HashMap<>();
            // добавим параметры
            postDataParams.put("nfc_card_id", prf.getString("cardId",null));

            //Обновить данные из SharedPreferences
            prf = getSharedPreferences("user_details", MODE_PRIVATE);

            if(type.equals("warehouse")) {
                apiPath = "https://erp.company.example/api/ibox-move-to/get-storage-name-by-barcode/";
                postDataParams.put("barcode", warehouseBarcode);
            }else if(type.equals("move_ibox")) {
                apiPath = "https://erp.company.example/api/ibox-move-to/move-object-to-storage-by-barcode/";
                // For a move, the target id comes from the activity field filled by a successful
                // warehouse lookup, not from the constructor's warehouseBarcode argument.
                postDataParams.put("to_ibox_id", warehouseId);
                postDataParams.put("this_barcode", ibox_barcode);
            }
            postDataParams.put("HTTP_ACCEPT", "application/json");

            HttpConnectionService service = new HttpConnectionService();
            // The response string is parsed as-is; any text that is not a JSON object ends in the
            // catch below.
            response = service.sendRequestCheckedInternetConnection(apiPath, postDataParams, prf.getString("Bearer", null), mContext);

            try {
                // Анализ полученных данных
                //Оборачиваем в массив
                JSONObject resultJsonObject = new JSONObject(response);

                // A one-element array is built so that onPostExecute can read the reply uniformly
                // with getJSONObject(0).
                resultJsonArray = new JSONArray();
                resultJsonArray.put(resultJsonObject);

            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before any error dialog, so the error dialog is not shown behind the
            // progress dialog.
            if(processDialog.isShowing()){
                processDialog.dismiss();
            }

            //Анализ полученных данных
            if(success == 1) {
                if (resultJsonArray != null) {
                    if(type.equals("warehouse")){
                        try {
                            //получение результата
                            JSONObject jsonObject = resultJsonArray.getJSONObject(0);
                            JSONObject output = (JSONObject) jsonObject.get("output");
                            // org.json returns a numeric 1 as an Integer, so equals(1) matches
                            // only a numeric status and not the string "1". Only the string "0"
                            // raises a server-message dialog; other statuses change nothing.
                            if(output.get("status").equals(1)){
                                //Получение идентификатора и названия склада
                                warehouseId = output.get("ibox_id").toString();
                                warehouseName.setText("Склад: " + output.get("ibox_name").toString());
                            }else if(output.get("status").equals("0")){
                                DialogMessages.alertDialogMessage(IboxMovetoActivity.this, output.get("message").toString(), "Ошибка");
                            }
                        }catch(Exception ex){
                            System.out.println(ex.getMessage());
                            DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#3", "Ошибка");
                        }
                    }else if(type.equals("move_ibox")){
                        try {
                            //получение результата
                            JSONObject jsonObject = resultJsonArray.getJSONObject(0);
                            JSONObject output = (JSONObject) jsonObject.get("output");
                            // Unlike the warehouse branch, any status other than numeric 1 shows
                            // the server's message.
                            if(output.get("status").equals(1)){
                                // The adapter is set again on each success; the first success is
                                // what makes the list show data.
                                ListView iboxList = (ListView)findViewById(R.id.dinamiclist);
                                iboxList.setAdapter(adapter);

                                // Example: moving A and then B gives adapterList [B, A], with B
                                // shown at the top.
                                String iboxName = output.get("ibox_name").toString();

                                //Добавление в список увиденного объекта
                                adapterList.add(0, iboxName);
                                adapter.notifyDataSetChanged();
                            }else{
                                DialogMessages.alertDialogMessage(IboxMovetoActivity.this, output.get("message").toString(), "Ошибка");
                            }
                        }catch(Exception e){
                            // IBMT#3 covers a missing or malformed "output" object or a missing
                            // field, here as for the warehouse reply.
                            DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#3", "Ошибка");
                        }
                    }
                } else {
                    DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#2", "Ошибка");
                }
            }else{
                // The reply was not a JSON object, so neither the warehouse nor the list is
                // updated.
                DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#1", "Ошибка");
            }

            // Cleared on every path, success or error, so the next scanned barcode is accepted.
            checkerAsyncTask = false;
        }
    }
}

/*
 * Runs a two-step barcode screen for filling an order. An order barcode in the first field loads
 * that order's server page into the WebView; when the page finishes, that field is hidden and a
 * second field takes item barcodes. Each item barcode is posted with the kept order barcode by a
 * background task, and a URL in the JSON reply is loaded into the same WebView. A shared busy flag
 * is raised while a page loads or the task runs, and both fields refuse input with a notice until
 * it drops. Camera scans are written into whichever field is visible, so they follow the same path
 * as typed or hardware-scanned codes.
 */
package ru.galteno.w2w.m_filling_order_async_task;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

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

public class FillingOrderAsyncTaskMainActivity extends AppCompatActivity {

    /**
     * Request codes that match the permission callback and the scanner result back to
     * softwareScan; they only need to differ from each other.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    private static final int REQUEST_SIMPLE_SCANNER = 2;

    private SharedPreferences userPrf;
    /**
     * Read once in onCreate and null when no "Bearer" entry exists; it is sent with every page
     * load and with every item post.
     */
    private String userBearer;
    /**
     * The activity itself, kept so listeners, the WebView client and the async task can build
     * dialogs and intents.
     */
    private Context mycont;

    private TextView textView;
    private WebView myWebView;
    private EditText enterCode;
    private EditText enterCode2;
    /**
     * Only touched on the main thread, since WebViewClient callbacks and
     * onPreExecute/onPostExecute run there, so a plain boolean is enough.
     */
    private boolean checkerExecution = false;//Переменная проверяет запущена ли асинхронная таска или какой инный процес и не является ли страница загружаемой
    /**
     * Not reset when the item stage begins, so every item post reuses whatever the first field
     * held at its last accepted change.
     */
    private String barcodeText = "";//Переменная содержит отсканированный код до добавдения ? и всех get параметров

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filling_order_async_task_activity_main);
        getSupportActionBar().hide();

        userPrf = getSharedPreferences("user_details", MODE_PRIVATE);
        userBearer = userPrf.getString("Bearer", null);

        mycont = this;
        // Views must be looked up before the navigation and watchers are set up, because both use
        // the fields assigned in interfaceInit.
        interfaceInit();
        bottomNavigation();
        enterCodeListener();
        enterCode2Listener();
    }

    private void interfaceInit(){
        textView = findViewById(R.id.textView);
        myWebView = (WebView) findViewById(R.id.webView);
        enterCode = findViewById(R.id.enterCode);
        enterCode.setFocusable(true);
        enterCode2 = findViewById(R.id.enterCode2);
        // The item field starts hidden; only the order page's onPageFinished reveals it, which is
        // what makes the screen two-stage.
        enterCode2.setVisibility(View.GONE);
        }

    private void bottomNavigation() {
        //Инициализация нижней навигационной панели
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation__filling_order);
        Menu menu = bottomNavigationView.getMenu();
        menu.findItem(R.id.btn_one).setIcon(R.drawable.terminal_scaner);
        menu.findItem(R.id.btn_one).setTitle("Терминал");
        menu.findItem(R.id.btn_two).setIcon(R.drawable.account);
        menu.findItem(R.id.btn_two).setTitle("Аккаунт");

        // Selecting the item before the listener is attached keeps this initial selection from
        // launching anything.
        bottomNavigationView.setSelectedItemId(R.id.btn_one);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                // The terminal item starts a fresh copy of this activity, back at the order-scan
                // stage; the current instance is not finished here.
                case R.id.btn_one:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent intent = new Intent(mycont, FillingOrderAsyncTaskMainActivity.class);
                        mycont.startActivity(intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                case R.id.btn_two:
                    if (DeviceComponents.checkInternetConnection(mycont)) {
                        Intent intent = new Intent(mycont, AccountActivity.class);
                        mycont.startActivity(intent);
                    } else {
                        BottomNavigationComponents.alertErrorInternet(mycont);
                    }
                    break;
                default:
                    break;
            }
            // Returning true lets the view mark the tapped item as selected, even when the
            // connection check failed and nothing was opened.
            return true;
        });
    }

    private void enterCodeListener() {
        enterCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Метод загрузки страницы (два этапа выполняеться сначала загрузка страницы методы изменения текста скрыты и не доступны после того  как страница загрузиться в методе перейдет фокус а этот метод станет доступным)
                if (checkerExecution) {
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    // Read here because onTextChanged runs before afterTextChanged clears the
                    // field for the same edit.
                    barcodeText = enterCode.getText().toString();
                    System.out.println("enterCodeListener = 1");
                    if (barcodeText.length() > 0) {
                        if (DeviceComponents.checkInternetConnection(FillingOrderAsyncTaskMainActivity.this)) {
                            WebView webView = findViewById(R.id.webView);
                            // A new client is installed on each order scan, replacing any client
                            // that loadWebView left on this WebView.
                            webView.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                    checkerExecution = true;
                                    System.out.println("onPageStarted checkerExecution");
                                }

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    checkerExecution = false;
                                    // The field switch happens only after the order page finishes,
                                    // so item scans are accepted once that page is shown and the
                                    // busy flag is down.
                                    enterCode2.setVisibility(View.VISIBLE);
                                    enterCode2.setFocusable(true);
                                    enterCode2.requestFocus();
                                    enterCode.setVisibility(View.GONE);
                                    textView.setText("Отсканируйте товар");
                                }

                            });
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setBuiltInZoomControls(true);

                            webView.requestFocusFromTouch();

                            webView.setWebChromeClient(new MyWebChromeClient());
                            HashMap<String, String> extraHeaders = new HashMap<String, String>();
                            extraHeaders.put("Authorization", "Bearer "+userBearer);
                            // Uri.encode keeps the code from breaking the query; for example "A
                            // B&C" is sent as "A%20B%26C". The token goes as an Authorization
                            // header.
                            webView.loadUrl("https://erp.warehouse.example/filling_order_ozon/default/choose-order/?barcode="+Uri.encode(barcodeText), extraHeaders);

                        } else {
                            DialogMessages.alertErrorInternet(FillingOrderAsyncTaskMainActivity.this);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Detaching before setText("") keeps the clear from re-entering this watcher. It is
                // attached again, so an order scan refused for no connection or a running
                // operation can be scanned again.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
                System.out.println("yyyy");
            }
        });
    }

    private void enterCode2Listener() {
        enterCode2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                System.out.println("xxxx");

                if (checkerExecution) {
                    DialogMessages.alertDialogMessage(mycont, "Дождитесь выполнения предыдущей операции", "Уведомление");
                } else {
                    // Each non-empty change starts a new task. execute() runs onPreExecute at
                    // once, which raises the busy flag, so any later change is refused until
                    // onPostExecute.
                    String barcode2Text = enterCode2.getText().toString();
                    if (barcode2Text.length() > 0) {
                        //Встановлюемо парметры для sendRequestCheckedInternetConnection
                        EnterCode2AsyncTask asyncTask = new EnterCode2AsyncTask(barcodeText, barcode2Text, mycont);
                        asyncTask.execute();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing with the watcher detached avoids a second onTextChanged with empty
                // text; focus is requested again so the next item scan lands in this field.
                enterCode2.removeTextChangedListener(this);
                enterCode2.setText("");
                enterCode2.addTextChangedListener(this);
                enterCode2.setFocusable(true);
                enterCode2.requestFocus();
            }
        });
    }

    // Sends the order and item barcodes to the server
    private class EnterCode2AsyncTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Fixed endpoint that every item post goes to.
         */
        private String apiPath;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the value written
         * on the worker thread visible on the main thread.
         */
        private JSONObject jsonObject;
        private final Context mContext;
        private ProgressDialog progressDialog;
        private String order_barcode;
        private String item_barcode;
        private HashMap<String, String> postDataParams;
        private String response;

        public EnterCode2AsyncTask(String order_barcode, String item_barcode, Context context) {
            mContext = context;
            this.apiPath = "https://erp.warehouse.example/filling_order_ozon/api/put-item";
            this.order_barcode = order_barcode;
            this.item_barcode = item_barcode;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            checkerExecution = true;
            // Not cancelable, so the user cannot dismiss it while the post runs; onPostExecute is
            // the only place that closes it.
            progressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Уведомление");
            progressDialog.setMessage("Отправлен запрос на сервер");
            progressDialog.show();
        }


        @Override
        protected Integer doInBackground(Void... voids) {
            postDataParams = new HashMap<String, String>();
            postDataParams.put("order_barcode", order_barcode);
            postDataParams.put("item_barcode", item_barcode);
            userPrf = getSharedPreferences("user_details", MODE_PRIVATE);
            // These two entries go in the same map as the two barcodes and are passed to
            // HttpConnectionService with them.
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            // Start Connection
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // Runs on the worker thread, so the blocking network call stays off the UI thread.
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, userBearer, mContext);

            // Result is 1 unless the reply fails to parse as a JSON object; an HTML error page,
            // for example, gives 0 and later the "Ошибка 569" dialog.
            int success = 1;
            try {
                jsonObject = new JSONObject(response);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();



            if (result == 1) {
                //transaction successful
                try {
                    // An "output" of "1" means success, and the optional "url" is shown in the
                    // WebView. Any other value, for example "0", shows the reply's own "message"
                    // under its "title". A missing key throws and leads to "Ошибка 561".
                    if (jsonObject.getString("output").equals("1")) {
                        if (jsonObject.has("url")) {
                            loadWebView(jsonObject.getString("url"));
                        }
                    } else {
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"), jsonObject.getString("title"));
                    }

                } catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Не распознан ответ от сервера", "Ошибка 561");
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка получения данных с сервера", "Ошибка 569");
            }
            // Lowered only after the reply is handled; if loadWebView started a page, its client
            // raises the flag again when that page starts.
            checkerExecution = false;
        }


        /**
         * Unlike the order-stage client, this client only tracks the busy flag, so the item field
         * stays visible and active after the returned page loads.
         */
        private void loadWebView(String postUrl){
            if (DeviceComponents.checkInternetConnection(mContext)) {

                myWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        checkerExecution = true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        checkerExecution = false;
                    }

                });
                WebSettings webSettings = myWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setBuiltInZoomControls(true);

                myWebView.requestFocusFromTouch();

                myWebView.setWebChromeClient(new MyWebChromeClient());
                HashMap<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Authorization", "Bearer "+userBearer);
                myWebView.loadUrl(postUrl, extraHeaders);

            } else {
                DialogMessages.alertErrorInternet(mycont);
            }
        }
    }




    /**
     * Takes the tapped view. The scanner opens at once if camera permission is held; otherwise it
     * opens only after onRequestPermissionsResult sees the permission granted.
     */
    public void softwareScan(View view) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);

            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty result array, as when the permission request is interrupted, is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SIMPLE_SCANNER && data != null && data.hasExtra("barcodeText")) {
                String barcodeText = data.getStringExtra("barcodeText");
                // Writing into the visible field fires its watcher, so a camera scan goes through
                // the same guards and requests as a typed code.
                if(enterCode.getVisibility() == View.VISIBLE){
                    enterCode.setText(barcodeText);
                }else{
                    enterCode2.setText(barcodeText);
                }
            }
        }
    }


    /**
     * Installed by both load paths, so confirm() calls from the order page and from returned pages
     * are handled the same way.
     */
    final class MyWebChromeClient extends WebChromeClient {
        // java-script
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The page's confirm() becomes a native dialog with OK mapped to confirm and Cancel to
            // cancel. Returning true tells the WebView the dialog is handled here, and the page
            // waits for one of the buttons.
            new AlertDialog.Builder(mycont).setTitle(null)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    }).create().show();
            return true;
        }
    }


}

/*
 * Runs a piecework screen: a barcode arrives in the code field, typed or inserted there or
 * returned by the camera scanner activity, and is looked up on the server. The reply fills a
 * title, an info list and a history list, and can reveal controls for marking the work done. Each
 * change to the code field starts PieceworkInfoAsyncTask with the full text, then the field is
 * cleared and the text kept in barcode. Marking done reads a quantity and asks for the same
 * barcode to be scanned again in a dialog, and only a match runs SendDoneAsyncTask. A successful
 * submit opens the activity again with the barcode as an extra, which repeats the lookup.
 */
package ru.galteno.w2w.m_piecework;

import android.Manifest;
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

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

public class PieceworkMainActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code for the scanner activity, matched in onActivityResult.
     */
    private static final int REQUEST_SIMPLE_SCANNER = 2;

    /**
     * Preferences file read for the cardId and Bearer values that both tasks send with their
     * requests.
     */
    SharedPreferences userPrf;

    private EditText enterCode,   quanityEditText;
    private TextView titleTextView;
    private ScrollView infoScrollView, historyScrollView;
    private ListView infoListView, historyListView;
    private TabLayout tabLayout;
    private RadioButton allRadioButton, partRadioButton;
    private LinearLayout doneLinearLayout;

    /**
     * Quantity parsed in submitSendProof and handed to SendDoneAsyncTask once the confirming scan
     * matches.
     */
    private double  quantity;

    /**
     * Last text seen in the code field, stored by the field's afterTextChanged before the field is
     * cleared; the confirmation scan must equal it and the done request sends it.
     */
    private String barcode;

    private static final String TAG = "PieceworkMainActivity.class";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.piecework_main_activity);

        userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);
        getSupportActionBar().hide();
        //Инициализация элементов страницы
        enterCodeListener();
        // Putting a non-empty openBarcode extra into the field fires the listener set just above
        // and so starts a lookup; SendDoneAsyncTask supplies this extra after a submit, and
        // enterCodeListener must run first or no lookup would happen.
        if ((getIntent().getExtras() != null) && (getIntent().getExtras().containsKey("openBarcode")) && ( !getIntent().getExtras().get("openBarcode").equals("") ))
        {
            enterCode.setText(getIntent().getExtras().get("openBarcode").toString());
        }

        //Инициализация нижнего меню навигации
        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_piecework);
        bottomNavigationComponents.bottomNavPiecework(this,R.id.action_piecework_main, bottomNavigationView);
        // Runs after the listener and hides the result views; a lookup started above only updates
        // them later in onPostExecute on the main thread, so they still end up visible if it
        // succeeds.
        interfaceInit();
    } //OnCreate

    /**
     * Finds the views and hides everything that depends on a lookup result; PieceworkInfoAsyncTask
     * makes them visible again on success.
     */
    private void interfaceInit(){
        enterCode = findViewById(R.id.enterCode);
        enterCode.requestFocus();
        infoScrollView  = findViewById(R.id.infoScrollView);
        infoScrollView.setVisibility(View.GONE);
        titleTextView  = findViewById(R.id.titleTextView);
        titleTextView.setVisibility(View.GONE);
        infoListView    = findViewById(R.id.infoListView);
        allRadioButton  = findViewById(R.id.allRadioButton);
        partRadioButton = findViewById(R.id.partRadioButton);
        quanityEditText = findViewById(R.id.quanityEditText);
        quanityEditText.setVisibility(View.GONE);
        historyScrollView = findViewById(R.id.historyScrollView);
        historyScrollView.setVisibility(View.GONE);
        historyListView = findViewById(R.id.historyListView);
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.GONE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the info list and any other tab the history list, so only one scroll
                // view is visible at a time.
                if (tab.getPosition() == 0){
                    historyScrollView.setVisibility(View.GONE);
                    infoScrollView.setVisibility(View.VISIBLE);
                }else{
                    infoScrollView.setVisibility(View.GONE);
                    historyScrollView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        doneLinearLayout = findViewById(R.id.doneLinearLayout);
        doneLinearLayout.setVisibility(View.GONE);
    } //interfaceInit

    public void submitSendProof(View v){
        // Empty or non-numeric text is refused with a message. With the whole-quantity option the
        // field is hidden but still holds max_quantity from the lookup, so that value is used.
        try {
            quantity = Double.valueOf(quanityEditText.getText().toString());
        } catch (NumberFormatException e) {
            DialogMessages.alertDialogMessage(PieceworkMainActivity.this, "Некорректное количество", "Ошибка");
            return;
        }
        Log.d(TAG, "submitSendProof quantity: " + quantity);
        // The title from the lookup tells the worker which item's barcode to scan again.
        alertDialogMessageSubmitByTerminal(PieceworkMainActivity.this,
                "Отсканируйте штрих-код " + titleTextView.getText().toString() + " для подтверждения операции",
                "Подтвердите");
    }

    //отображение диалогового окна scan - send
    private void alertDialogMessageSubmitByTerminal (final Context context, String message, String titleDialog){
        // The dialog cannot be dismissed by touching outside, so it ends only through the Cancel
        // button or by text arriving in the input.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // This input receives the confirming scan.
        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        //фокус на диалоге
        input.requestFocus();
        builder.setView(input);
        builder.setIcon(R.drawable.terminal_scaner);
        builder.setTitle(titleDialog)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();

        // The first change to the input decides the outcome: the dialog is closed and the whole
        // text compared with barcode, so the confirming code must arrive in a single change to
        // match.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without a connection the dialog is left open and the internet error is shown
                // instead.
                if(DeviceComponents.checkInternetConnection(PieceworkMainActivity.this)){
                    alert.dismiss();
                    // Empty text never matches; a match starts the done request with the quantity
                    // read in submitSendProof.
                    if( ! (input.getText().toString().isEmpty()) && (input.getText().toString().equals(barcode)) ){
                            new SendDoneAsyncTask(context,barcode,quantity).execute();
                    } else {
                        DialogMessages.alertDialogMessage(context, "Штрих-коды не совпадают", "Уведомление");
                    }
                }else{
                    DialogMessages.alertErrorInternet(PieceworkMainActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        alert.show();
    }

    /**
     * Shows the quantity field so a part quantity can be entered; its text still starts as
     * max_quantity from the lookup.
     */
    public void clickPartRadioButton(View v){
        quanityEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the field but keeps its text, so submitSendProof reads whatever it holds, normally
     * max_quantity.
     */
    public void clickAllRadioButton(View v){
        quanityEditText.setVisibility(View.GONE);
    }

    /**
     * Wires the code field so each change starts a lookup and then empties the field, leaving it
     * ready for the next scan.
     */
    private void enterCodeListener(){
        final Context activity = this;

        // Found here because onCreate calls this method before interfaceInit.
        enterCode = findViewById(R.id.enterCode);
        enterCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged sees the new text before afterTextChanged clears it, so the task
                // gets the full code.
                if(DeviceComponents.checkInternetConnection(PieceworkMainActivity.this)){
                    System.out.println("onTextChanged: onTextChanged");
                    if (! (enterCode.getText().equals(""))) {
                        // Because the field is cleared after every change, a code has to arrive in
                        // one insertion to be looked up whole; characters typed one at a time each
                        // start a lookup of their own.
                        new PieceworkInfoAsyncTask(activity, enterCode.getText().toString()).execute();
                    }

                }else{
                    DialogMessages.alertErrorInternet(PieceworkMainActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is removed around setText so that clearing the field does not fire
                // onTextChanged and start a lookup with empty text.
                enterCode.removeTextChangedListener(this);
                // Kept for the confirmation dialog and the done request.
                barcode = enterCode.getText().toString();
                System.out.println("barcode listener: " + barcode);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
    } //enterCodeListener

    //start scan
    public void softwareScan(View v) {
        // Opens the camera scanner straight away when the permission is held; otherwise asks first
        // and lets onRequestPermissionsResult open it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    ZBAR_CAMERA_PERMISSION);
        } else {
            Intent intent = new Intent(PieceworkMainActivity.this, SimpleBarcodeScannerActivity.class);
            startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ZBAR_CAMERA_PERMISSION:
                // An empty results array means the prompt was interrupted, and it is handled like
                // a refusal.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(PieceworkMainActivity.this, SimpleBarcodeScannerActivity.class);
                    startActivityForResult(intent, REQUEST_SIMPLE_SCANNER);
                } else {
                    Toast.makeText(PieceworkMainActivity.this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SIMPLE_SCANNER) {
                // A cancelled scan or a result without barcodeText leaves the field untouched.
                if (data != null && data.hasExtra("barcodeText")) {
                    String barcode = data.getStringExtra("barcodeText");
                    // Setting the field fires its listener, which runs the lookup and stores the
                    // barcode field; this local only shadows that field.
                    enterCode.setText(barcode);

                }
            }
        }
    } //end of scan

    //высота списка зависит от размера устройства пользователя
    public static void getTotalHeightofListView(ListView listView) {

        // Needs an adapter already set; both callers set one just before calling.
        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Each row view is built fresh and measured with no size limit to get its natural
            // height, so the list is made tall enough for every row and the surrounding ScrollView
            // does the scrolling.
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers between them, and no rows none. For example, three 48 px
        // rows with a 2 px divider give 144 + 4 = 148 px.
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);

        listView.requestLayout();

    } //end of getTotalHeightofListView


    /**
     * Fetches info for one barcode off the main thread and fills the screen from the reply; a
     * result of 1 means the reply parsed as a JSON object, and 0 means it did not.
     */
    private class PieceworkInfoAsyncTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private ProgressDialog progressDialog;
        private HashMap<String, String> postDataParams;
        private String mBarcode;
        private JSONObject jsonObject;

        private String apiPath = "https://erp.company.example/api/piecework/get-info";

        public PieceworkInfoAsyncTask(Context context, String barcode)
        {
            mContext = context;
            mBarcode = barcode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            super.onPreExecute();
            // Blocks the screen until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Получаю список упаковочных мест доступных на складе");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The whole map goes to the request together with the saved Bearer token; a missing
            // cardId or Bearer preference is passed as null.
            postDataParams = new HashMap<String, String>();
            postDataParams.put("barcode", mBarcode);
            postDataParams.put("nfc_card_id", userPrf.getString("cardId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String checkresult = httpConnectionService.sendRequestCheckedInternetConnection(apiPath,postDataParams,userPrf.getString("Bearer", null),mContext);

            try {
                // A reply that does not parse gives 0, which onPostExecute reports as the
                // operation info not being received.
                jsonObject = new JSONObject(checkresult);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }
        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            if(result==1){
                try {
                    // An output of "1" means success; any other value shows the server's own
                    // message and title.
                    String output = jsonObject.getString("output");
                    Log.d(TAG, "onPostExecute: jsonObject.getString: " + jsonObject.toString());
                    if (output.equals("1")) {
                        titleTextView.setText(jsonObject.getString("title"));
                        // Prefills the quantity field with the largest allowed quantity, which is
                        // the value sent when the whole-quantity option keeps the field hidden.
                        quanityEditText.setText(jsonObject.getString("max_quantity"));
                        JSONArray infoArray = jsonObject.getJSONArray("info");
                        ArrayAdapter<String> infoAdapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_list_item_1);
                        // Rows show only title. A missing key in any item, or a missing info,
                        // history or setdonebuttons_visible, drops into the catch and shows the
                        // unrecognised-reply error, while the title and quantity already set stay.
                        for (int i = 0; i < infoArray.length(); i++) {
                            JSONObject itemJsonObject = infoArray.getJSONObject(i);
                            infoAdapter.add(itemJsonObject.getString("title"));
                            // an item without "speech" counts as an unrecognised response
                            itemJsonObject.getString("speech");
                        }
                        infoListView.setAdapter(infoAdapter);
                        getTotalHeightofListView(infoListView);

                        JSONArray historyArray = jsonObject.getJSONArray("history");
                        ArrayAdapter<String> historyAdapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_list_item_1);
                        for (int i = 0; i < historyArray.length(); i++) {
                            JSONObject itemJsonObject = historyArray.getJSONObject(i);
                            historyAdapter.add(itemJsonObject.getString("title"));
                            itemJsonObject.getString("speech");
                        }
                        historyListView.setAdapter(historyAdapter);
                        getTotalHeightofListView(historyListView);

                        // The done controls are only made visible here; a false flag leaves their
                        // current visibility unchanged.
                        if(jsonObject.getBoolean("setdonebuttons_visible")){
                            doneLinearLayout.setVisibility(View.VISIBLE);
                        }
                        // On success the result views become visible together, starting with the
                        // info list.
                        titleTextView.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.VISIBLE);
                        infoScrollView.setVisibility(View.VISIBLE);

                    } else {
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"), jsonObject.getString("title"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogMessages.alertDialogMessage(mContext, "Клиент не распознал ответ сервера", "Ошибка");
                }
            }else{
                DialogMessages.alertDialogMessage(mContext, "Список информации об операции не получен", "Ошибка");

            }
        }
    } //end AsyncTask

    /**
     * Sends the confirmed quantity for the barcode and, on success, reopens this screen on that
     * barcode.
     */
    private class SendDoneAsyncTask extends AsyncTask<Void, Void, Integer> {
        private Context mContext;
        private ProgressDialog progressDialog;
        private HashMap<String, String> postDataParams;
        private String mBarcode;
        private double mQuantity;
        private JSONObject jsonObject;

        private String apiPath = "https://erp.company.example/api/piecework/set-done";

        public SendDoneAsyncTask(Context context, String barcode, double quanity)
        {
            mContext = context;
            mBarcode = barcode;
            mQuantity = quanity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Получаю список упаковочных мест доступных на складе");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            postDataParams = new HashMap<String, String>();
            // Reads the activity's barcode field as it stands when the background work runs.
            postDataParams.put("barcode", barcode);
            // String.valueOf writes the double in Java's form, so a parsed "2" is sent as "2.0".
            postDataParams.put("quantity", String.valueOf(mQuantity));
            postDataParams.put("nfc_card_id", userPrf.getString("cardId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            String checkresult = httpConnectionService.sendRequestCheckedInternetConnection(apiPath,postDataParams,userPrf.getString("Bearer", null),mContext);

            try {
                jsonObject = new JSONObject(checkresult);
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }
        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            if(result==1){
                Log.d(TAG, "onPostExecute jsonObject.toString: " + jsonObject.toString());
                try {
                    // As in the lookup, an output of "1" is success and anything else shows the
                    // server's message and title.
                    if (jsonObject.getString("output").equals("1")) {
                        // The new PieceworkMainActivity gets the barcode as openBarcode, and its
                        // onCreate puts that in the code field, repeating the lookup so the info
                        // and history are fresh; the intent is handed to the dialog helper along
                        // with the server message.
                        Intent intent = new Intent(mContext, PieceworkMainActivity.class);
                        intent.putExtra("openBarcode", barcode);
                        DialogMessages.alertDialogMessageWithPauseUntilPushOkAndGoToActivity(mContext, jsonObject.getString("message"),"Уведомление", intent);
                    } else {
                        DialogMessages.alertDialogMessage(mContext, jsonObject.getString("message"), jsonObject.getString("title"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without output, message or title ends here as unrecognised.
                    DialogMessages.alertDialogMessage(mContext, "Клиент не распознал ответ сервера", "Ошибка");
                }
            }else{
                DialogMessages.alertDialogMessage(mContext, "Список информации об операции не получен", "Ошибка");

            }
        }
    } //end AsyncTask
}

/*
 * Shows the account menu of modules. The buttons directly inside the modules list start hidden,
 * then a background request fetches the button id names the server enables for the stored card,
 * and only those buttons are revealed. The request reads the card id and Bearer token from the
 * user_details preferences, which logout clears before it returns the user to MainActivity in a
 * fresh task. Each open_activity handler plays a short fade on the tapped button and starts one
 * module screen. When the screen was opened automatically from the login screen and the server
 * returns a single module, that module opens without a tap.
 */
package ru.galteno.w2w;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.dial_move.DialMoveMainActivity;
import ru.galteno.w2w.m_caller.CallerMainActivity;
import ru.galteno.w2w.m_cutter.CutterMainActivity;
import ru.galteno.w2w.m_filling_order_async_task.FillingOrderAsyncTaskMainActivity;
import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_ibox_complete_the_set.IboxCompleteTheSetMainActivity;
import ru.galteno.w2w.m_ibox_info.IboxInfoMainActivity;
import ru.galteno.w2w.m_ibox_reprint_label.IboxReprintLabelByScanActivity;
import ru.galteno.w2w.m_inventory.InventoryActivity;
import ru.galteno.w2w.m_nfc_card.NfcCardReadCard;
import ru.galteno.w2w.m_packingbox.PackingBoxMainActivity;
import ru.galteno.w2w.m_piecework.PieceworkMainActivity;
import ru.galteno.w2w.m_print_label_by_foreign_barcode.PrintLabelByForeignBarcodeActivity;
import ru.galteno.w2w.m_production__create_new_product.CreateNewProductActivity;
import ru.galteno.w2w.m_roll_new.NewRollActivity;
import ru.galteno.w2w.m_roll_on_stock.RollOnStockMainActivity;
import ru.galteno.w2w.m_rollcut.RollCutMainActivity;
import ru.galteno.w2w.m_rollcut_many_pieces.RollCutManyPiecesMainActivity;
import ru.galteno.w2w.m_rolls_at_my_pieceworks.RollsatmypieceworksMainActivity;
import ru.galteno.w2w.m_sewer.SewerMainActivity;
import ru.galteno.w2w.m_shippingmanifest.ShippingManifestMainActivity;

public class AccountActivity extends AppCompatActivity {
    /**
     * Preferences file user_details, opened in onCreate before the task starts, so the task can
     * read the card id and token from it.
     */
    SharedPreferences prf;
    /**
     * Shared by the activity and its inner task: it is created in onPreExecute, dismissed in
     * onPostExecute, and cancelled in onDestroy if still showing.
     */
    protected ProgressDialog processDialog;

    /**
     * One animation object, fading from full opacity to 0.8, reused by every button handler here.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);
    /**
     * Stays false unless the launching intent carries the flag, and it is consulted only when the
     * server returns exactly one module.
     */
    private Boolean openFromMainActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        openFromMainActivity = getIntent().getBooleanExtra("openFromMainActivity", false);//логика такая что при автовходе происходит вызов аккаунт активитис это же поле - и получаем его начальный статус чтобы потом знать откуда был вызван
        setContentView(R.layout.account_activity);
        getSupportActionBar().hide();
        prf = getSharedPreferences("user_details", MODE_PRIVATE);

        // Hide first, then start the request: buttons are revealed only in onPostExecute, so none
        // shows before the answer arrives and any button absent from the answer stays hidden.
        hideModuleButtons((ViewGroup) findViewById(R.id.ModulesList));
        new ModuleBtnStubAsyncTask(this).execute();

        TextView text = (TextView)findViewById(R.id.username);
        // If no user name is stored, string concatenation prints the word null after the label.
        text.setText("Пользователь: " + prf.getString("user_name", null));

    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume " + AccountActivity.class.getName());
        // onResume also follows onCreate, so this call runs on the first display as well as on
        // each return from a module screen.
        DeviceComponents.logoutIsApplicationFromBackground(this);
    }

    @Override
    protected void onDestroy() {
        System.out.println("onDestroy " + AccountActivity.class.getName());
        // Cancels a dialog still showing when the screen goes away, for example if it closes
        // before the request finishes; the null check covers a dialog that was never created.
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.cancel();
        }
        super.onDestroy();
    }


    //скрываем все кнопки для дальнеёшего показа включенных модулей
    //ModulesLis это родитель, вообще у нас все компоненты организованы списком просто выставляем настройку вертикальный макет и все видно, то есть он должен содержать в себе только кнопки
    public void hideModuleButtons(ViewGroup Layout) {
        // Only direct children are checked and only Button instances are hidden; other views in
        // the list and buttons nested in sub-layouts keep their visibility.
        for (int i = 0; i < Layout.getChildCount(); i++) {

            View v = Layout.getChildAt(i);
            if (v instanceof Button) {
                v.setVisibility(View.GONE);
            }

        }

    }




    /**
     * Has the public void (View) shape Android requires for layout onClick handlers, as do the
     * open_activity methods below.
     */
    public void logout(View view ) {
        view.startAnimation(buttonAnimation);
        Intent gologin = new Intent(this, MainActivity.class);
        prf = getSharedPreferences("user_details", MODE_PRIVATE);

        SharedPreferences.Editor editor = prf.edit();

        // clear removes every key in user_details, including the card id, token and user name this
        // screen reads; apply changes memory at once and writes to disk in the background.
        editor.clear();
        editor.apply();

        //Очищаем предыдущие активити и все прочее
        gologin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // CLEAR_TASK with NEW_TASK drops the whole current task, so Back on the login screen
        // cannot return to this menu or to a module; finish ends this instance as well.
        startActivity(gologin);
        finish();
    }

    public void open_activity_RollsOnStock_MainActivity(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, RollOnStockMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_IboxInfo_MainActivity(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, IboxInfoMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_IboxReprintLable(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, IboxReprintLabelByScanActivity.class);
        startActivity(intent);
    }

    public void open_activity_IboxCompleteTheSet(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, IboxCompleteTheSetMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_RollsAtMyPieceworks_MainActivity(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, RollsatmypieceworksMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_DialMoveMain(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, DialMoveMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_ibox_my(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent_ibox_my = new Intent(this, RollsatmypieceworksMainActivity.class);
        startActivity(intent_ibox_my);
    }

    public void open_activity_ibox_moveto(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent_ibox_moveto = new Intent(this, IboxMovetoActivity.class);
        startActivity(intent_ibox_moveto);
    }

    public void open_activity_cutter_main_for_cutter(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent_cutter_main = new Intent(this, CutterMainActivity.class);
        // One cutter screen serves two jobs, and the type_job extra (cutter_cut here, sales_cut in
        // the next handler) is what tells them apart.
        intent_cutter_main.putExtra("type_job", "cutter_cut");
        startActivity(intent_cutter_main);
    }

    public void open_activity_cutter_main_for_sales_cut(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent_cutter_main = new Intent(this, CutterMainActivity.class);
        intent_cutter_main.putExtra("type_job", "sales_cut");
        startActivity(intent_cutter_main);
    }

    public void open_activity_print_label_by_foreign_barcode(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, PrintLabelByForeignBarcodeActivity.class);
        startActivity(intent);
    }

    public void open_activity_NfcCardReadCard(View view) {
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, NfcCardReadCard.class);
        startActivity(intent);
    }

    public void open_activity_sewer_main(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, SewerMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_InventoryMain(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, InventoryActivity.class);
        startActivity(intent);
    }

    public void open_activity_PackingBox(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, PackingBoxMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_Piecework(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, PieceworkMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_FillingOrder(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, FillingOrderAsyncTaskMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_Caller(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, CallerMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_Shippingmanifest(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, ShippingManifestMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_ProductionCreateNewProduct(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, CreateNewProductActivity.class);
        startActivity(intent);
    }

    public void open_activity_RollCutMain(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, RollCutMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_RollCutManyPiecesMain(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, RollCutManyPiecesMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_NewRoll(View view){
        view.startAnimation(buttonAnimation);
        Intent intent = new Intent(this, NewRollActivity.class);
        startActivity(intent);
    }

    public void open_activity_FillingOrderAsyncTask(View view) {
        view.startAnimation(buttonAnimation);

        Intent intent = new Intent(this, FillingOrderAsyncTaskMainActivity.class);
        startActivity(intent);
    }

    //----Хранилище всех кнопок на этой активити с возможностью управлять ими а именно включать и выключать и переключать
    public class ModuleBtnStubAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Non-static inner class: it reads prf, processDialog, openFromMainActivity and
         * findViewById of the enclosing activity, and passes results from doInBackground to
         * onPostExecute through these fields.
         */
        String response = "";
        HashMap<String, String> postDataParams;
        private JSONObject resultJsonObject;
        private JSONArray allModulesArray;
        private String apiPath = "https://erp.example/api/account-button-list/get-list";
        /**
         * Starts at 1 and drops to 0 when the response is not a JSON object or has no output key;
         * onPostExecute then shows the server error dialog instead of reading allModulesArray.
         */
        private int success = 1;
        /**
         * The activity passes itself; it is used for the dialog, the resources and the request.
         */
        private Context mContext;


        public ModuleBtnStubAsyncTask(Context context) {
            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the request starts; setCancelable(false) keeps it up
            // until onPostExecute or onDestroy removes it.
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. The card id and token come from preferences, so if either
            // was never stored, null goes into the map or the call.
            postDataParams = new HashMap<>();
            postDataParams.put("slovo", "lovo2");
            postDataParams.put("nfc_card_id", prf.getString("cardId", null));
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // The map, the token and the context go to the service in one call, and its returned
            // text is parsed below as a JSON object.
            response = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams, prf.getString("Bearer", null), mContext);


            System.out.println("modules resposnse: " + response.toString());

            try {
                // Expected shape is an object whose output key holds an array of view id names,
                // for example {"output":["btnA","btnB"]}, which would reveal those two buttons.
                resultJsonObject = new JSONObject(response);
                allModulesArray = (JSONArray) resultJsonObject.get("output");
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A screen closed or turned before the answer came has no window left for dialogs.
            if (isDestroyed()) return;

            if (processDialog.isShowing()) {
                processDialog.dismiss();

            }
            // Worked cases: two names show both buttons; one name with openFromMainActivity true
            // shows and clicks it; one name without the flag falls to the next branch and is only
            // shown; an empty array shows the no-modules notice.
            if (success == 1) {

                // With exactly one module and an automatic entry from the login screen, this
                // performs that button's click directly, so the user lands in the module. The
                // button is shown too, for the return to this screen.
                if (allModulesArray.length() == 1 && openFromMainActivity) {
                    try {
                        String btnIdStr = (String) allModulesArray.get(0);
                        // getIdentifier looks the name up as an id resource of this package and
                        // returns 0 when none exists; the null check below skips names that match
                        // no view on this screen.
                        int btnId = mContext.getResources().getIdentifier(btnIdStr, "id", getPackageName());
                        Button btn = findViewById(btnId);
                        if (btn != null) {
                            btn.setVisibility(View.VISIBLE);
                            // performClick runs whatever click handler the button has, as a tap
                            // would.
                            btn.performClick();
                        }
                    } catch (JSONException e) {
                        DialogMessages.alertDialogMessage(mContext, "Ошибка на устройстве. AccAct#2", "Ошибка");
                        e.printStackTrace();
                    }

                } else if (allModulesArray.length() > 0) {
                    // Each name is resolved on its own: a failed read of one entry shows the error
                    // dialog and the loop goes on with the next.
                    for (int j = 0; j < allModulesArray.length(); j++) {
                        try {

                            String btnIdStr = (String) allModulesArray.get(j);

                            int btnId = mContext.getResources().getIdentifier(btnIdStr, "id", getPackageName());


                            Button btn = findViewById(btnId);

                            if (btn != null) {
                                btn.setVisibility(View.VISIBLE);
                                //включить модуль из списка
                            }


                        } catch (JSONException e) {
                            DialogMessages.alertDialogMessage(mContext, "Ошибка на устройстве. AccAct#3", "Ошибка");
                            e.printStackTrace();
                        }
                    }
                } else {

                    DialogMessages.alertDialogMessage(mContext, "Вам недоступны модули", "Уведомление");
                }


            } else {

                DialogMessages.alertDialogMessage(mContext, "Ошибка на сервере AccAct#1", "Ошибка");
            }


        }
    }
}

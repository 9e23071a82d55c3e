/*
 * Login terminal screen: text that lands in enterCode is posted as a card id by LoginAsyncTask. An
 * accepted answer stores the user's token and names in the "user_details" preferences, then opens
 * AccountActivity. onCreate also starts a daemon timer running TimerTaskSendPics, which onDestroy
 * cancels, and keeps one periodic MyWorker job scheduled. The text watcher and the task share
 * checkerAsyncTask: it is raised in onPreExecute and dropped at the end of onPostExecute, so a
 * read during a running request only shows a notice. The three open_activity methods start
 * UserinoutActivity, DockerMainActivity and UpdateActivity.
 */
package ru.galteno.w2w;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.m_docker.DockerMainActivity;
import ru.galteno.w2w.m_userinout.TimerTaskSendPics;
import ru.galteno.w2w.m_userinout.UserinoutActivity;

/**
 * Экран входа общего терминала: номер карты из считывателя отправляется на сервер, при успехе
 * открывается AccountActivity. Отсюда же открываются приход / уход, документы и обновление.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Holds the logged-in user's session: LoginAsyncTask fills it, and the logout in
     * DeviceComponents clears the same "user_details" file.
     */
    private SharedPreferences mPrfUserDetails;

    private EditText enterCode;
    /**
     * True from onPreExecute to the end of onPostExecute of a login; while set, new input shows a
     * wait notice instead of starting a second request.
     */
    private boolean checkerAsyncTask = false;
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        getSupportActionBar().hide();

        mPrfUserDetails = getSharedPreferences("user_details", MODE_PRIVATE);

        SettingsDirectories.execute(this);

        // отправка фото прихода / ухода раз в минуту
        mTimer = new Timer(true);
        // The first run comes 60 000 ms after creation, then every 60 000 ms; the timer was
        // created as a daemon (true), so its thread does not keep the process alive.
        mTimer.schedule(new TimerTaskSendPics(this), 60000, 60000);

        // MyWorker поднимает ServiceBroadcastCaller, если он не запущен
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(MyWorker.class, 15, TimeUnit.MINUTES).build();
        // KEEP with the unique name "MyWorker" leaves an already scheduled job untouched, so each
        // new MainActivity (for example after logout restarts it) neither resets nor duplicates
        // the 15-minute schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("MyWorker", ExistingPeriodicWorkPolicy.KEEP, workRequest);

        // The logout in DeviceComponents restarts this screen with this extra set to true, so the
        // screen saver follows every logout; a plain launch lacks the extra and gets false.
        if (getIntent().getBooleanExtra("screenSaver_switch_on", false)) {
            new ScreenSaver(this);
        }

        enterCode = (EditText) findViewById(R.id.enterCode);
        setTextChangeListener();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the photo task from running on after this activity is gone.
        mTimer.cancel();
        super.onDestroy();
    }

    // нажатие на часы возвращает экран входа
    public void hideScreenSaver(View view) {
        findViewById(R.id.screenSaver).setVisibility(View.GONE);
        findViewById(R.id.loginConstraintLayout).setVisibility(View.VISIBLE);
    }

    // TextChangeListener при считывании карты
    private void setTextChangeListener() {
        final Context activity = this;
        enterCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change counts as one read: the watcher fires on every change, and
                // afterTextChanged then empties the field, so the next change starts from an empty
                // field.
                if (checkerAsyncTask) {
                    DialogMessages.alertDialogMessage(activity,
                            "Дождитесь выполнения предыдущей операции",
                            "Уведомление");
                } else {
                    if (DeviceComponents.checkInternetConnection(MainActivity.this)) {
                        // The whole current text, not just the inserted part, is sent as the card
                        // id; changes that leave the field empty start no request.
                        if (!enterCode.getText().toString().equals("")) new LoginAsyncTask(activity, enterCode.getText().toString()).execute();
                    } else {
                        DialogMessages.alertErrorInternet(MainActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The listener is removed around setText("") so that clearing the field does not
                // re-enter this watcher.
                enterCode.removeTextChangedListener(this);
                enterCode.setText("");
                enterCode.addTextChangedListener(this);
            }
        });
    }

    public void open_activity_Userinout(View view) {
        Intent intent = new Intent(this, UserinoutActivity.class);
        startActivity(intent);
    }

    public void open_activity_Docker(View view) {
        Intent intent = new Intent(this, DockerMainActivity.class);
        startActivity(intent);
    }

    public void open_activity_Update(View view) {
        Intent intent = new Intent(this, UpdateActivity.class);
        startActivity(intent);
    }

    // Вход по карте
    private class LoginAsyncTask extends AsyncTask<Void, Void, Void> {

        String response = "";
        HashMap<String, String> postDataParams;
        private String apiPath = "https://erp.example/api/account/login";
        private String mCardId;
        /**
         * Stays 1 unless the reply fails to parse as JSON; onPostExecute uses it to choose between
         * reading the server's answer and showing "MainAct#1".
         */
        private int success = 1;

        private ProgressDialog processDialog;
        private Context mContext;
        private JSONObject resultJsonObject;

        public LoginAsyncTask(Context context, String cardId) {
            this.mContext = context;
            this.mCardId = cardId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Raised before the request starts, so reads that arrive while it runs are refused by
            // the watcher.
            checkerAsyncTask = true;
            processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
            processDialog.setMessage("Пожалуйста подождите ...");
            // Not cancelable, so the wait dialog stays until onPostExecute dismisses it.
            processDialog.setCancelable(false);
            processDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // HttpConnectionService form-encodes every entry of this map into the request body,
            // the HTTP_ACCEPT and Content-Type entries included; card 12345 gives a body
            // containing nfc_card_id=12345.
            postDataParams = new HashMap<String, String>();
            postDataParams.put("nfc_card_id", mCardId);
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService httpConnectionService = new HttpConnectionService();
            // токена ещё нет
            response = httpConnectionService.sendRequestCheckedInternetConnection(this.apiPath, this.postDataParams, null, this.mContext);

            try {
                // Network and offline failures come back from HttpConnectionService as plain text,
                // which fails to parse here and sets success to 0.
                resultJsonObject = new JSONObject(response);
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
            // There are three outcomes. Output "1" stores the session and opens AccountActivity.
            // Any other output shows the server's own message and title. A reply missing any key
            // read here throws JSONException and shows "MainAct#2".
            if (success == 1) {
                try {
                    if (resultJsonObject.get("output").toString().equals("1")) {
                        SharedPreferences.Editor editor = mPrfUserDetails.edit();
                        editor.putString("cardId", mCardId);
                        editor.putString("Bearer", resultJsonObject.getString("Bearer"));
                        editor.putString("user_name", resultJsonObject.getString("user_name"));
                        editor.putString("lastnameWithInitials", resultJsonObject.getString("lastnameWithInitials"));
                        // apply writes to disk in the background, but the in-memory preferences
                        // already hold these values when the next screen reads them.
                        editor.apply();

                        Intent intent = new Intent(mContext, AccountActivity.class);
                        // Marks this start of AccountActivity as coming from a login on this
                        // screen.
                        intent.putExtra("openFromMainActivity", true);
                        startActivity(intent);
                    } else {
                        DialogMessages.alertDialogMessage(mContext,
                                resultJsonObject.get("message").toString(),
                                resultJsonObject.get("title").toString());
                    }
                } catch (JSONException e) {
                    DialogMessages.alertDialogMessage(mContext, "Ошибка на сервере MainAct#2", "Ошибка");
                    e.printStackTrace();
                }
            } else {
                DialogMessages.alertDialogMessage(mContext, "Ошибка на сервере MainAct#1", "Ошибка");
            }
            // Dropped last, after any dialog or activity start, so the next card read is accepted.
            checkerAsyncTask = false;
        }
    }
}

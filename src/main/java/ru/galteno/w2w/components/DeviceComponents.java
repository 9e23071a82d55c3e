package ru.galteno.w2w.components;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.EditText;

import java.util.HashMap;

import ru.galteno.w2w.MainActivity;

/**
 * Проверка соединения с Интернетом и выход пользователя при выключении экрана или после возврата
 * приложения из фона.
 */
public class DeviceComponents {

    // приемники выключения экрана, по одному на экран, который их зарегистрировал
    private static HashMap<Activity, BroadcastReceiver> screenOffReceivers = new HashMap<>();

    // приложение, на котором зарегистрирован счетчик запущенных экранов
    private static Application registeredApplication;
    private static int startedActivities = 0;
    private static boolean wentToBackground = false;

    public static boolean checkInternetConnection(Context context) {
        return checkInternetConnection(context, false);
    }

    /**
     * showAlert true: без соединения показывается диалог об ошибке.
     */
    public static boolean checkInternetConnection(Context context, boolean showAlert) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();
        if (!connected && showAlert) {
            BottomNavigationComponents.alertErrorInternet(context);
        }
        return connected;
    }

    /**
     * Enter (or the keyboard's action key) puts the typed code back into the emptied field in one
     * change, as a scan does, so the field's watcher takes it whole.
     */
    public static void handOverTypedCodeOnEnter(EditText field) {
        field.setOnEditorActionListener((v, actionId, event) -> {
            String typed = field.getText().toString();
            field.setText("");
            field.setText(typed);
            return true;
        });
    }

    /**
     * Пока приемник зарегистрирован, выключение экрана завершает сеанс пользователя.
     */
    public static void registerScreenOnOffReceiver(Activity activity) {
        if (screenOffReceivers.containsKey(activity)) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    logout(activity);
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        screenOffReceivers.put(activity, receiver);
    }

    public static void cancelScreenOnOffReceiver(Activity activity) {
        BroadcastReceiver receiver = screenOffReceivers.remove(activity);
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
        }
    }

    /**
     * Вызывается из onResume. Если приложение вернулось из фона, пользователь выходит.
     */
    public static void logoutIsApplicationFromBackground(Activity activity) {
        if (registeredApplication != activity.getApplication()) {
            // первый вызов: вызывающий экран уже запущен (onStart прошел до onResume)
            registeredApplication = activity.getApplication();
            startedActivities = 1;
            wentToBackground = false;
            registeredApplication.registerActivityLifecycleCallbacks(new BackgroundCallbacks());
            return;
        }
        if (wentToBackground) {
            wentToBackground = false;
            logout(activity);
        }
    }

    // очистка данных пользователя и переход на экран входа
    private static void logout(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("user_details", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("screenSaver_switch_on", true);
        activity.startActivity(intent);
    }

    /**
     * Считает запущенные экраны: когда их 0, приложение ушло в фон, если экран не пересоздается
     * (поворот устройства). Флаг снимается на следующей паузе экрана, чтобы возврат на экран без
     * проверки не приводил к выходу позже.
     */
    private static class BackgroundCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            if (startedActivities <= 0) {
                startedActivities = 0;
                wentToBackground = !activity.isChangingConfigurations();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            wentToBackground = false;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

/*
 * Static helpers for the app's alert dialogs. The two simple alerts hand over to
 * BottomNavigationComponents, and the wait notice is a fixed-text alert. The pause-until-OK
 * variants build their own non-cancelable dialog that runs a callback when OK is pressed.
 */
package ru.galteno.w2w.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Диалоги приложения. Все они закрываются только кнопкой OK.
 */
public class DialogMessages {

    public static void alertDialogMessage(Context context, String m, String title) {
        BottomNavigationComponents.alertDialogMessage(context, m, title);
    }

    public static void alertErrorInternet(Context context) {
        BottomNavigationComponents.alertErrorInternet(context);
    }

    /**
     * Предыдущая операция еще выполняется.
     */
    public static void alertDialogMessageAsyncTask(Context context) {
        alertDialogMessage(context, "Дождитесь выполнения предыдущей операции", "Уведомление");
    }

    /**
     * После нажатия OK выполняется command.
     */
    public static void alertDialogMessageWithPauseUntilPushOk(Context context, String m, String title, AlertCommand command) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) blocks back presses and outside taps, so OK is the only way to
        // close the dialog and reach command.
        builder.setTitle(title).setMessage(m).setCancelable(false).setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        command.run();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * После нажатия OK открывается intent.
     */
    public static void alertDialogMessageWithPauseUntilPushOkAndGoToActivity(Context context, String m, String title, Intent intent) {
        // The intent is started from the context the dialog was shown in, and only after OK.
        alertDialogMessageWithPauseUntilPushOk(context, m, title, () -> context.startActivity(intent));
    }
}

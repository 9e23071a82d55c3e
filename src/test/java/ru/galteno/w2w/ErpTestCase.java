package ru.galteno.w2w;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import erp.ErpStub;
import ru.galteno.w2w.components.HttpConnectionService;

/**
 * Base of the app's tests: starts the ERP stand-in (stubs/erp) on this machine, points the app at
 * it with the w2w.server setting, and runs each AsyncTask's background part in line, so that
 * idling the main looper delivers its onPostExecute.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ErpTestCase {
    protected Context app;

    @Before
    public void startErp() throws Exception {
        int port = ErpStub.start(0, null);
        System.setProperty("w2w.server", "http://127.0.0.1:" + port);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        try {
            // the manifest's initializer does not run under Robolectric
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialized) {
            // kept from an earlier test in this JVM
        }
    }

    @After
    public void stopErp() {
        ErpStub.stop();
        System.clearProperty("w2w.server");
    }

    /** Logs the card in at the stand-in and keeps its answer in user_details, as MainActivity does. */
    protected void login(String cardId) throws Exception {
        JSONObject answer = new JSONObject(erp("/api/account/login", "nfc_card_id", cardId));
        app.getSharedPreferences("user_details", Context.MODE_PRIVATE).edit()
                .putString("cardId", cardId)
                .putString("Bearer", answer.getString("Bearer"))
                .putString("user_name", answer.getString("user_name"))
                .putString("lastnameWithInitials", answer.getString("lastnameWithInitials"))
                .commit();
    }

    /** Asks the stand-in directly, with the logged-in worker's token, to see what it now holds. */
    protected String erp(String path, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        String bearer = app.getSharedPreferences("user_details", Context.MODE_PRIVATE).getString("Bearer", null);
        return new HttpConnectionService().sendRequest("https://erp.example" + path, params, bearer);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (a few seconds at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        Assert.assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The message of the newest dialog that is not a progress dialog, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog instanceof ProgressDialog) return null;
        return shadowOf(dialog).getMessage().toString();
    }
}

package ru.galteno.w2w;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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

    /** The account screen, once its module list loaded, with this module's button pressed. */
    protected static AccountActivity pressModule(int button) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        idle();
        account.findViewById(button).performClick();
        return account;
    }

    /** Presses this module's button on the account screen and starts the screen it opens, which must be this one. */
    protected static <T extends Activity> T openModule(int button, Class<T> screen) throws Exception {
        return next(pressModule(button), screen);
    }

    /** Starts the screen the given one started last, which must be this one. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(next);
    }

    /** Starts the screen the intent names, as Android would, and lets it load. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Types the whole code into the field in one change, as a scanner does, and lets the screen answer. */
    protected static void type(Activity screen, int field, String code) {
        ((EditText) screen.findViewById(field)).setText(code);
        idle();
    }

    /** Taps the visible view showing this text. */
    protected static void tap(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Returns this code from the camera scanner the screen started for a result. */
    protected static void scanned(Activity screen, String code) {
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("barcodeText", code));
        idle();
    }

    /** Types into the field of the open dialog and presses its positive button. */
    protected static void answer(int field, String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text the view shows. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows the list shows, as text; none while it has no adapter. */
    protected static List<String> rows(Activity screen, int list) {
        ListAdapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    /** The values of this key in the stand-in answer's output array. */
    protected static List<String> values(String answer, String key) throws Exception {
        JSONArray output = new JSONObject(answer).getJSONArray("output");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) values.add(output.getJSONObject(i).getString(key));
        return values;
    }
}

/*
 * Tests the card login screen. Typing a card id logs in and starts the account screen, whose
 * visible module buttons must match, by resource entry name, the list the server gives for that
 * card. A second test holds back AsyncTask background work until the login screen is destroyed,
 * and checks that no dialog appears when the answer then arrives.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainActivityTest extends ErpTestCase {

    @Test
    public void cardLoginOpensTheAccountWithTheModulesTheServerLists() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.enterCode, "1001");

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        idle();

        Set<String> listed = new HashSet<>();
        // The server's list is read directly; both sides are sets, so order is ignored.
        JSONArray output = new JSONObject(erp("/api/account-button-list/get-list", "nfc_card_id", "1001"))
                .getJSONArray("output");
        for (int i = 0; i < output.length(); i++) listed.add(output.getString(i));
        Set<String> shown = new HashSet<>();
        ViewGroup modules = account.findViewById(R.id.ModulesList);
        for (int i = 0; i < modules.getChildCount(); i++) {
            View button = modules.getChildAt(i);
            // Only visible children count, compared by the entry name of their id.
            if (button.getVisibility() == View.VISIBLE) shown.add(account.getResources().getResourceEntryName(button.getId()));
        }
        // Needs more than one module, so the match is not trivial.
        assertTrue(listed.size() > 1);
        assertEquals(listed, shown);
    }

    @Test
    public void aLoginScreenClosedBeforeTheAnswerShowsNoDialog() {
        List<Runnable> pending = new ArrayList<>();
        // Replaces the inline executor set in startErp, so the login request's background part
        // waits in the list.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        type(controller.get(), R.id.enterCode, "9999"); // no such card: the answer tells so in a dialog
        // The screen is destroyed before the queued request runs; idle() then delivers its answer.
        controller.pause().stop().destroy();
        pending.forEach(Runnable::run);
        idle();
        // The unknown card would otherwise get a dialog.
        assertNull(dialogMessage());
    }
}

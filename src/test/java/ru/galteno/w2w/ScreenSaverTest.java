/*
 * Covers the clock screen saver and the logouts around it. Opening the main screen with
 * screenSaver_switch_on shows a clock instead of the login until it is tapped. The clock's own
 * thread, found by its stack frames, must end once the screen is destroyed. Turning the screen off
 * on either of two module screens clears the saved login and restarts the main screen with the
 * clock on. Recreating a screen, as turning the device does, keeps the worker logged in.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.galteno.w2w.m_ibox.IboxMovetoActivity;
import ru.galteno.w2w.m_rollcut_many_pieces.RollCutManyPiecesMainActivity;

public class ScreenSaverTest extends ErpTestCase {

    @Test
    public void clockShowsAfterLogoutUntilTapped() throws Exception {
        // the intent every logout that asks for the screen saver builds
        Intent afterLogout = new Intent(app, MainActivity.class).putExtra("screenSaver_switch_on", true);
        // Threads already running are noted so that only the thread started by this screen is
        // counted.
        List<Thread> earlier = clockThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, afterLogout).setup();
        MainActivity main = controller.get();
        TextView clock = main.findViewById(R.id.screenSaver);
        View login = main.findViewById(R.id.loginConstraintLayout);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(View.GONE, login.getVisibility());
        // The text is set from the clock's thread, so the test waits for three two-digit lines,
        // such as 09, 41 and 07.
        waitFor(() -> clock.getText().toString().matches("\\d\\d\n\\d\\d\n\\d\\d"));

        clock.performClick();
        assertEquals(View.GONE, clock.getVisibility());
        assertEquals(View.VISIBLE, login.getVisibility());

        // the clock's thread ends with its screen
        List<Thread> clocks = clockThreads();
        clocks.removeAll(earlier);
        assertEquals(1, clocks.size());
        // Destroying the screen must end the thread; join waits up to 3 seconds for it.
        controller.pause().stop().destroy();
        clocks.get(0).join(3000);
        assertFalse(clocks.get(0).isAlive());
    }

    private static List<Thread> clockThreads() {
        List<Thread> clocks = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            // startsWith also matches the nested classes of ScreenSaver, whose names add a $
            // suffix.
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(ScreenSaver.class.getName()))) clocks.add(thread);
        });
        return clocks;
    }

    @Test
    public void screenOffLogsTheWorkerOutToTheLogin() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(IboxMovetoActivity.class, RollCutManyPiecesMainActivity.class)) {
            login("1001");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            idle();
            // Cleared so that the next started activity is the one caused by the screen going off.
            shadowOf((Application) app).clearNextStartedActivities();

            // the screen goes off: the system stops the screen and broadcasts it, then it comes back
            controller.pause().stop();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle();
            controller.start().resume();
            idle();

            // The saved login details must be emptied; the screen's name labels a failure.
            assertTrue(screen.getSimpleName(), app.getSharedPreferences("user_details", 0).getAll().isEmpty());
            Intent next = shadowOf((Application) app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("screenSaver_switch_on", false));
        }
    }

    @Test
    public void turningTheDeviceKeepsTheWorkerLoggedIn() throws Exception {
        login("1001");
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        idle();
        shadowOf((Application) app).clearNextStartedActivities();

        controller.recreate(); // the stop of a recreated screen is no return from the background
        idle();

        // The token saved for worker 1001 is still there, and no screen is started.
        assertEquals("t-1001", app.getSharedPreferences("user_details", 0).getString("Bearer", null));
        assertNull(shadowOf((Application) app).getNextStartedActivity());
    }
}

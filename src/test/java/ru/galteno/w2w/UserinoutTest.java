package ru.galteno.w2w;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import erp.ErpStub;
import ru.galteno.w2w.m_userinout.MTimerTaskUserClick;
import ru.galteno.w2w.m_userinout.TimerTaskSendPics;
import ru.galteno.w2w.m_userinout.UserinoutActivity;

public class UserinoutTest extends ErpTestCase {

    /** Opens the check-in screen from the login screen's button, on a terminal without a camera. */
    private ActivityController<UserinoutActivity> openUserinout() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.userinoutButton).performClick();
        ActivityController<UserinoutActivity> screen = Robolectric.buildActivity(UserinoutActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf((Application) app).clearNextStartedActivities(); // the camera permission request
        return screen;
    }

    private void assertLoggedOutToTheLogin(Activity screen) {
        assertTrue(app.getSharedPreferences("user_details", 0).getAll().isEmpty());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("screenSaver_switch_on", false));
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void inAndOutLeaveTheirFilePlayTheirSoundLogOutAndAreUploaded() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Object[][] directions = {{"IN", R.id.button3, R.raw.welcome}, {"OUT", R.id.button4, R.raw.bye}};
        File dir = null;
        for (Object[] direction : directions) {
            login("1001");
            ActivityController<UserinoutActivity> controller = openUserinout();
            dir = new File(SettingsDirectories.appPath, "UserInOut");
            controller.get().findViewById((Integer) direction[1]).performClick();

            String[] left = dir.list((d, name) -> name.endsWith("_a1b2c3d4e5f60718_1001_" + direction[0] + ".jpg"));
            assertEquals(1, left.length);
            assertTrue(left[0].matches("\\d{8}_\\d{6}_.*"));
            assertEquals(0, new File(dir, left[0]).length());
            ShadowMediaPlayer sound = players.get(players.size() - 1);
            assertEquals(direction[2], sound.getSourceResId());
            assertEquals(ShadowMediaPlayer.State.STARTED, sound.getState());
            assertLoggedOutToTheLogin(controller.get());
            controller.pause().stop().destroy(); // the login screen replaces it
        }

        // a file whose rename failed is not sent
        File unnamed = new File(dir, "20240105_090000_a1b2c3d4e5f60718_1001_{DIRECTION}.jpg");
        assertTrue(unnamed.createNewFile());
        new TimerTaskSendPics(app).run();
        idle();
        String[] sent = new File(dir, "sended").list();
        Arrays.sort(sent);
        assertEquals(2, sent.length);
        assertTrue(sent[0].endsWith("_IN.jpg") && sent[1].endsWith("_OUT.jpg"));
        String[] uploaded = ErpStub.uploadDir().list();
        Arrays.sort(uploaded);
        assertArrayEquals(sent, uploaded);
        assertArrayEquals(new String[] {unnamed.getName()}, dir.list((d, name) -> name.endsWith(".jpg")));
    }

    @Test
    public void withoutACardOrATapTheScreenReturnsToTheLogin() throws Exception {
        // no card stored
        UserinoutActivity screen = openUserinout().get();
        assertEquals("Карта не определена", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("screenSaver_switch_on", false));
        assertTrue(screen.isFinishing());

        // a card, but no tap: the countdown the Timer started logs out by itself (here after 0.1 s, not 15 s)
        login("1001");
        ActivityController<UserinoutActivity> controller = openUserinout();
        TextView seconds = controller.get().findViewById(R.id.textViewTimer);
        waitFor(() -> seconds.getText().toString().equals("14"));
        MTimerTaskUserClick countdown = (MTimerTaskUserClick) field(controller.get(), "mTimerTask").get(controller.get());
        countdown.stop();
        field(countdown, "delay").setLong(countdown, 100);
        List<Thread> writers = new CopyOnWriteArrayList<>();
        seconds.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { writers.add(Thread.currentThread()); }
        });
        Thread timer = new Thread(countdown); // the Timer's own thread runs it
        timer.start();
        timer.join();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertLoggedOutToTheLogin(controller.get());
        assertFalse(writers.isEmpty());
        for (Thread writer : writers) assertEquals(Looper.getMainLooper().getThread(), writer); // views change on the UI thread only
        controller.pause().stop().destroy();
    }

    @Test
    public void aTerminalWithOneCameraChecksInAndLeaves() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("1001");
        ActivityController<UserinoutActivity> controller = openUserinout();
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640); // the preview's surface is ready
        controller.get().findViewById(R.id.button3).performClick();
        assertLoggedOutToTheLogin(controller.get());
        controller.pause().stop().destroy();
    }
}

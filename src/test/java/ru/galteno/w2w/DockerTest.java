/*
 * Drives the document-upload screen end to end against the ErpStub server. Files written into
 * DockerSettings.ftpPath are found by the screen's scan task and listed. Sending moves them to the
 * outbox under a name built from the file's modification time, the logged-in card and the device's
 * ANDROID_ID. The second timer task then uploads them and moves them to sendedPath. Both timer
 * tasks are taken from DockerMainActivity's static fields by reflection so the test runs them by
 * hand, each run followed by idle() to apply the main-looper work. A second test checks that an
 * outbox file stays put and an error line is written when the server's reply is not JSON.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import erp.ErpStub;
import ru.galteno.w2w.m_docker.DockerMainActivity;
import ru.galteno.w2w.m_docker.DockerSettings;
import ru.galteno.w2w.m_docker.DockerTimerTaskSendFile;

public class DockerTest extends ErpTestCase {

    /** The screen's timer task (timerTask = scan, timerTask1 = upload), taken off the Timer: the test runs it. */
    private static TimerTask task(String name) throws Exception {
        // The field is read with get(null), so it must be static on DockerMainActivity.
        Field field = DockerMainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        TimerTask task = (TimerTask) field.get(null);
        // cancel() stops the Timer's own scheduled runs, but a direct run() call still executes
        // the body, so the task runs only when the test asks.
        task.cancel();
        return task;
    }

    /** Opens the documents screen from the login screen's button. */
    private DockerMainActivity openDocuments() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dockerButton).performClick();
        // Robolectric records the intent instead of launching the screen, so the screen is built
        // from that same intent next.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DockerMainActivity.class, next).setup().get();
    }

    private static File arrive(String name, String text) throws Exception {
        // Writing straight into the scan folder is how a file "arrives"; Files.write replaces a
        // file of the same name.
        File file = new File(DockerSettings.ftpPath, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void arrivingFilesAreListedSentToTheOutboxAndUploaded() throws Exception {
        login("1001");
        // Set before the screen opens; the expected outbox names below contain this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        DockerMainActivity docker = openDocuments();
        File invoice = arrive("invoice.pdf", "накладная 17");
        File bill = arrive("bill.xlsx", "счёт 42");
        // The scan runs off the Timer here; idle() then applies the list update it posted to the
        // main looper.
        task("timerTask").run();
        idle();

        ListAdapter listed = ((ListView) docker.findViewById(R.id.listView)).getAdapter();
        assertEquals(2, listed.getCount());
        // Listed alphabetically: bill.xlsx comes first although it was written second.
        assertEquals("bill.xlsx", listed.getItem(0));
        assertEquals("invoice.pdf", listed.getItem(1));
        Button send = docker.findViewById(R.id.sendBtn);
        // The send button's label carries the count of listed files.
        assertEquals("Отправить 2 файла(ов)", send.getText().toString());

        // Both names are built before the click, because lastModified() is read from the files in
        // ftpPath, which the send empties.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Expected outbox name: modification time as yyyyMMdd_HHmmss, then card 1001, the
        // ANDROID_ID set above, a fixed per-file token and the original extension.
        String invoiceName = format.format(new Date(invoice.lastModified())) + "_1001_a1b2c3d4e5f60718_b889590be6802dc1fdc6f47f2df33436.pdf";
        String billName = format.format(new Date(bill.lastModified())) + "_1001_a1b2c3d4e5f60718_6a346902f73be736e51e3e8863c0c7f1.xlsx";
        send.performClick();
        // The scan folder is empty afterwards, so the files were moved, not copied.
        assertArrayEquals(new String[0], new File(DockerSettings.ftpPath).list());
        assertTrue(new File(DockerSettings.outboxPath, invoiceName).isFile());
        assertTrue(new File(DockerSettings.outboxPath, billName).isFile());
        Intent login = shadowOf(docker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // Sending returns to the login screen with screenSaver_switch_on set.
        assertTrue(login.getBooleanExtra("screenSaver_switch_on", false));

        // the upload task: the stand-in keeps both files, they move on to sended
        task("timerTask1").run();
        idle();
        for (String name : new String[] {invoiceName, billName}) {
            assertTrue(name, new File(DockerSettings.sendedPath, name).isFile());
            assertFalse(name, new File(DockerSettings.outboxPath, name).exists());
        }
        // Reading the uploaded copy back as UTF-8 checks the Cyrillic contents reached the server
        // unchanged.
        assertEquals("накладная 17", new String(Files.readAllBytes(new File(ErpStub.uploadDir(), invoiceName).toPath()), StandardCharsets.UTF_8));
        assertEquals("счёт 42", new String(Files.readAllBytes(new File(ErpStub.uploadDir(), billName).toPath()), StandardCharsets.UTF_8));

        // the worker opens the documents again: the new screen lists what arrives next
        DockerMainActivity again = openDocuments();
        arrive("act.pdf", "акт 5");
        task("timerTask").run();
        idle();
        ListAdapter listedAgain = ((ListView) again.findViewById(R.id.listView)).getAdapter();
        // Only act.pdf is counted, since the earlier files already left the scan folder.
        assertEquals(1, listedAgain.getCount());
        assertEquals("act.pdf", listedAgain.getItem(0));
    }

    @Test
    public void aReplyThatIsNotJsonIsLoggedAndTheFileStays() throws Exception {
        // The login screen is set up only for its startup work; its instance is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        File waiting = new File(DockerSettings.outboxPath, "20240105_101500_1001_a1b2c3d4e5f60718_da8a912a1f6f6d015268384108454cf4.pdf");
        Files.write(waiting.toPath(), "акт 5".getBytes(StandardCharsets.UTF_8));
        ErpStub.stop(); // the server does not answer: the reply is not JSON

        // The upload task is constructed directly rather than taken from a screen.
        new DockerTimerTaskSendFile().run();
        idle();

        // A failed upload leaves the file in the outbox for a later run.
        assertTrue(waiting.isFile());
        String errors = new String(Files.readAllBytes(DockerSettings.errorFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(errors, errors.contains(waiting.getName() + " c сервера пришли некорректные данные"));
        // Removed so the file is not left in the outbox for the tests that follow.
        waiting.delete();
    }
}

/*
 * Shows the files waiting in the FTP folder, and when the user presses send, renames each one into
 * the outbox and returns to the main screen with the screen saver switched on. onCreate reads the
 * user preferences, then builds the list and adapter, then starts the timers. The scanner task
 * refills the shared list every three seconds on the main thread. The upload task is scheduled
 * once per process through a static field, pushes the outbox every minute, and keeps running after
 * any one screen closes.
 */
package ru.galteno.w2w.m_docker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

import ru.galteno.w2w.MainActivity;
import ru.galteno.w2w.R;

public class DockerMainActivity extends AppCompatActivity {

    private final String TAG = "DockerMainActivity";

    // Таймер
    private static TimerTask timerTask = null;
    /**
     * Static, so the upload task is scheduled only once, whichever screen starts first.
     */
    private static TimerTask timerTask1 = null;
    /**
     * One timer thread serves both tasks on every screen and is never cancelled here, so later
     * screens reuse it.
     */
    private static Timer timer = null;
    /**
     * Created during onCreate on the main thread, so the scanner's posted work runs where the
     * adapter and button may be touched.
     */
    private static android.os.Handler mHandler = null;

    private SharedPreferences prfUser;
    private TextView usernameTextView;
    private ListView listView;
    ArrayAdapter<String> arrayAdapterListView;
    /**
     * Static, so the scanner can set its label; it holds the button of the most recently created
     * screen.
     */
    public static Button btnSend;


    /**
     * The adapter's backing list. The scanner clears and refills it in place, so it must stay the
     * same object.
     */
    ArrayList<String> arrayList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docker_activity_main);

        Objects.requireNonNull(getSupportActionBar()).hide();

        prfUser = getSharedPreferences("user_details", Context.MODE_PRIVATE);

        interfaceInit();

        // Must follow interfaceInit, because the scanner is handed the adapter built there; in the
        // other order it would get null.
        registerTimer();
    }

    @Override
    protected void onDestroy() {
        // This screen's scan ends with it and lets it go; the upload goes on.
        if (timerTask != null && ((DockerTimerTaskScanner) timerTask).mContext == this) {
            timerTask.cancel();
            timerTask = null;
        }
        super.onDestroy();
    }

    private void registerTimer() {

        if (timer == null) timer = new Timer();
        if (mHandler == null) mHandler = new android.os.Handler();
        // Each screen gets its own scanner, so the scan of an earlier screen stops here.
        if (timerTask != null) timerTask.cancel();
        timerTask = new DockerTimerTaskScanner(DockerMainActivity.this, arrayList, arrayAdapterListView, mHandler);
        // The first scan runs after 3 s, then one runs every 3 s.
        timer.schedule(timerTask, 3000, 3000);
        if (timerTask1 == null) {
            timerTask1 = new DockerTimerTaskSendFile();
            // The first upload runs 5 s after the first screen opens, then one runs every 60 s.
            timer.schedule(timerTask1, 5000, 60000);
        }
    }

    private void interfaceInit() {
        usernameTextView = (TextView) findViewById(R.id.usernameTextView);
        usernameTextView.setText(prfUser.getString("lastnameWithInitials", null));

        listView = (ListView) findViewById(R.id.listView);

        arrayAdapterListView = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arrayList);

        listView.setAdapter(arrayAdapterListView);

        btnSend = (Button) findViewById(R.id.sendBtn);


        Log.d(TAG, "lastnameWithInitials: " + prfUser.getString("lastnameWithInitials", null));


    }


    /**
     * Bound to the send button by its View parameter. Each regular file is renamed as
     * time_card_androidId_md5.ext, where the time is its modification time in yyyyMMdd_HHmmss (15
     * characters), the card id comes from preferences and the md5 is taken over its bytes.
     */
    public void send(View view) {


        File ftpFolder = new File(DockerSettings.ftpPath);
        for (File f : ftpFolder.listFiles()) {
            if (f.isFile()) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                String datetimeYmd_His = simpleDateFormat.format(new Date(f.lastModified()));

                String nfcCardId = prfUser.getString("cardId", null);
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Stays empty if the file can't be read, so the name then has nothing between the
                // last underscore and the dot.
                String md5 = "";
                try (
                        InputStream is = Files.newInputStream(Paths.get(f.getAbsolutePath()))
                ) {
                    md5 = DigestUtils.md5Hex(is);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                String newName = "{DATETIME}_{NFC_CARD}_{ANDROIDID}_{MD5}.{EXTENSION}".replace("{DATETIME}", datetimeYmd_His)
                        .replace("{NFC_CARD}", nfcCardId)
                        .replace("{ANDROIDID}", androidId)
                        .replace("{MD5}", md5);


                // The extension is the text after the last dot of the old name, so photo.jpg keeps
                // .jpg.
                newName = newName.replace("{EXTENSION}", FilenameUtils.getExtension(f.getName()));

                String newPath = DockerSettings.outboxPath + "/" + newName;

                File newFile = new File(newPath);

                // A failed move is only logged; the file stays in the FTP folder, and the scanner
                // keeps listing it.
                boolean isSuccessfulMoved = f.renameTo(newFile);
                if (!isSuccessfulMoved) Log.d(TAG, "Ошибка в перемещении файла " + newFile.getAbsolutePath() + "/" + newFile.getName());
            }
            Log.d(TAG, "file.getName(): " + f.getName());
        }


        Intent intent = new Intent(DockerMainActivity.this, MainActivity.class);
        // Clearing the task closes this screen, so its onDestroy cancels its scan while the upload
        // goes on.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("screenSaver_switch_on", true);
        startActivity(intent);
    }


}

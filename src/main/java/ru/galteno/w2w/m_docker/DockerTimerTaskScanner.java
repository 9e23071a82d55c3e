/*
 * Refreshes the on-screen list of files waiting in the FTP folder on each timer tick. The timer
 * thread only posts the work to the handler, so the folder read, the list refill, the button label
 * and the adapter notice all run on the UI thread. The list it receives is the adapter's own
 * backing list, so clearing and refilling it and then notifying the adapter is what redraws the
 * view.
 */
package ru.galteno.w2w.m_docker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimerTask;

/**
 * Периодически сканирует папку FTP и обновляет список файлов и надпись на кнопке отправки.
 */

public class DockerTimerTaskScanner extends TimerTask {
    private static final String TAG = "DockerTimerTaskScanner";

    /**
     * The activity's onDestroy compares this with itself to tell whether the task belongs to the
     * closing screen.
     */
    Context mContext;

    ArrayList<String> mArrayList;
    ArrayAdapter<String> mArrayAdapter;
    Handler mHandler;
    private String filePath;

    DockerTimerTaskScanner(Context context, ArrayList<String> arrayList, ArrayAdapter<String> arrayAdapter, Handler handler) {
        this.mContext = context;
        this.mArrayList = arrayList;
        this.mArrayAdapter = arrayAdapter;
        this.mHandler = handler;
    }

    @Override
    public void run() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                filePath = DockerSettings.ftpPath; // внешний каталог docker/ftp

                Log.d(TAG, "filePath: " + filePath);

                File folder = new File(filePath);
                if (!folder.exists()) folder.mkdirs();

                mArrayList.clear();
                int fileCount = 0;
                for (File f : folder.listFiles()) {
                    if (f.isFile()) {
                        mArrayList.add(f.getName());
                        fileCount++;
                    }
                    Log.d(TAG, "file.getName(): " + f.getName());
                }
                // fileCount counts only regular files; subfolders are logged but not counted.
                DockerMainActivity.btnSend.setText("Отправить " + fileCount + " файла(ов)");

                // Sorted by name before notifying, so the order on screen stays stable from tick
                // to tick.
                Collections.sort(mArrayList);
                mArrayAdapter.notifyDataSetChanged();

            }
        });


    }
}

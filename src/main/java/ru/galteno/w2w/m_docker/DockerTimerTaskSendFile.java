/*
 * On each timer tick, uploads every regular file in the outbox, each in its own AsyncTask. A
 * shared set of files in flight keeps a file from being sent again while its earlier upload has
 * not answered. The tick adds to the set, and onPostExecute removes from it. A file moves to the
 * sent folder only when the JSON reply has output equal to 1; otherwise it stays in the outbox for
 * a later tick.
 */
package ru.galteno.w2w.m_docker;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.components.ErrorController;
import ru.galteno.w2w.components.HttpConnectionService;

public class DockerTimerTaskSendFile extends TimerTask {
    private static final String TAG = "DockerTimerTaskSendFile";
    // files whose upload has not answered yet
    private final Set<File> sending = Collections.synchronizedSet(new HashSet<>());


    @Override
    public void run() {


        String filePath = DockerSettings.outboxPath;

        File folder = new File(filePath);

        Log.d(TAG, "Отправка файлов активировалась по таймеру");


        for (File f : folder.listFiles()) {
            // add returns false for a file whose upload is still pending, so that file is skipped;
            // File equality compares paths.
            if (f.isFile() && sending.add(f)) {
                // A file leaves the outbox only after the server confirms it, so a file not yet
                // confirmed is sent again on a later tick, once its upload has answered.
                new SenderDocAsyncTask(f).execute();
            }
        }
    }

    private class SenderDocAsyncTask extends AsyncTask<Void, Void, Integer> {

        private String apiPath = "https://erp.example/api/docker/get-file/";

        private File mFile;

        private String response;
        private JSONObject jsonObject;

        public SenderDocAsyncTask(File mFile) {
            this.mFile = mFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Set to 1 only if the reply parses as JSON; the output value is checked later on the
            // main thread.
            int result = 0; // 1: OK, Не OK 0.

            HttpConnectionService httpConnectionService = new HttpConnectionService();

            System.out.println("mFile.getName(): " + mFile.getName());
            response = httpConnectionService.sendFile(apiPath, "file", mFile, "");

            try {
                System.out.println("response: " + response);
                jsonObject = new JSONObject(response);
                result = 1; // Сервер ответил в json-формате
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            System.out.println("onPostExecute do integer: " + response);
            // Removed before any check, so the file becomes eligible on the next tick whether or
            // not this attempt succeeded.
            sending.remove(mFile);
            if( integer == 1 ) { // Сервер ответил в json-формате

                System.out.println("onPostExecute do output: " + response);

                try {
                    // Compared as text, so a numeric 1 and the string "1" both count; a missing
                    // output key throws, is only printed, and leaves the file in the outbox.
                    if( jsonObject.get("output").toString().equals("1") ) {

                        System.out.println("onPostExecute output: " + response);

                    mFile.renameTo(new File(DockerSettings.sendedPath + "/" + mFile.getName()));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else { ErrorController.append(DockerSettings.errorFile, "\n\n" + new Date() + mFile.getName() + " c сервера пришли некорректные данные"); }

        }

    }

}

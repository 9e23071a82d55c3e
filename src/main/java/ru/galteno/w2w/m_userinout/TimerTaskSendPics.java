/*
 * Uploads finished check-in photos from the UserInOut folder whenever a Timer runs this task.
 * run() makes sure the folder and errors.txt exist. sendPics then starts one SenderPicAsyncTask
 * for each .jpg whose name no longer holds the {DIRECTION} placeholder, but only while a
 * connection check passes. Each task posts the file, parses the reply as JSON, and on output "1"
 * moves the file into the sended subfolder so later runs skip it. A reply that is not JSON adds a
 * line to the error file, and the photo stays in place to be retried.
 */
package ru.galteno.w2w.m_userinout;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.SettingsDirectories;
import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.ErrorController;
import ru.galteno.w2w.components.HttpConnectionService;

public class TimerTaskSendPics extends TimerTask {

    private static String TAG = "TimerTaskSendPics";
    private String modulePath = SettingsDirectories.appPath + "/UserInOut";
    /**
     * Set by createErrorFile in run(). The upload tasks read it in onPostExecute, so it must be
     * assigned before any of them starts.
     */
    private File errorFile;

    /**
     * When null, run() still prepares the folder and error file but sends nothing.
     */
    public Context mContext;

    public TimerTaskSendPics(Context context) {
        mContext = context;
    }
    @Override
    public void run() {
        File einokWorkPath = new File(modulePath);
        Log.d(TAG, "modulePath: " + modulePath);
        if (!einokWorkPath.exists()) {
            einokWorkPath.mkdirs();
        }
        // The error file must exist before any upload task appends to it, in the folder made above.
        createErrorFile();
        Log.d(TAG, modulePath + " exist: " + einokWorkPath.exists());
        if (mContext != null) {
            sendPics(mContext);
        }
    }


    private void sendPics(Context context) {
        if (DeviceComponents.checkInternetConnection(context, false)) {
            File path = new File(modulePath);
            // Names are lowercased before the check, so "A.JPG" matches. Only the top folder is
            // listed; the "sended" subfolder's name has no .jpg ending, so it is excluded.
            File[] files = path.listFiles(new FilenameFilter() {
                @Override public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".jpg");
                }
            });
            // listFiles returns null when the path is not a readable directory; then nothing is
            // sent.
            if (files != null) {
                for (File file : files) {
                    // The connection is checked again for each file, so if it drops partway
                    // through the loop, no further uploads start.
                    if (DeviceComponents.checkInternetConnection(context, false)) {
                        // Names still holding the placeholder have not yet been renamed to IN or
                        // OUT by the check-in screen, so they are left for a later run.
                        if (!file.getName().contains("{DIRECTION}")) {
                            // Each file gets its own task instance, because an AsyncTask can be
                            // executed only once.
                            new SenderPicAsyncTask(file).execute();
                        }
                    }
                }
            }
        }

    }

    private class SenderPicAsyncTask extends AsyncTask<Void, Void, Integer> {
        private String apiPath = "https://erp.company.example/api/userinout/user-in/";
        private File mFile;
        /**
         * response and jsonObject are filled on the background thread and read afterwards in
         * onPostExecute.
         */
        private String response;
        private JSONObject jsonObject;

        public SenderPicAsyncTask(File file) {
            mFile = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 1 only means the reply parsed as JSON; whether the server accepted the photo is
            // checked in onPostExecute.
            Integer responceResult = 0;
            HttpConnectionService httpConnectionService = new HttpConnectionService();
            System.out.println("mFile.getName(): " + mFile.getName());
            // The file is posted under the field name "pic", with an empty string as the last
            // argument.
            response = httpConnectionService.sendFile(apiPath, "pic", mFile, "");
            try {
                System.out.println("response: " + response);
                jsonObject = new JSONObject(response);
                responceResult = 1;
            } catch (JSONException e) {
                e.printStackTrace();
                responceResult = 0;
            }
            return responceResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            System.out.println("onPostExecute do integer: " + response);
            if (result == 1) {
                System.out.println("onPostExecute do output: " + response);
                try {
                    // The value is compared as text, so a numeric 1 and the string "1" both count
                    // as accepted. A reply without "output" throws JSONException, which is caught,
                    // and the file stays for the next run.
                    if (jsonObject.get("output").toString().equals("1")) {
                        System.out.println("onPostExecute output: " + response);
                        // The sended folder is created by the activity's mkDirUserInOut, not here.
                        // The rename result is ignored, so if the move fails the file is uploaded
                        // again on the next run.
                        mFile.renameTo(new File(modulePath + "/sended/" + mFile.getName()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The file is not moved, so the next run tries it again.
                ErrorController.append(errorFile, "\n\n" + new Date() + mFile.getName() + " c \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043f\u0440\u0438\u0448\u043b\u0438 \u043d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435");
            }
        }

    }

    /**
     * If creation fails, this only prints the exception; errorFile is still assigned, and later
     * appends go to that path.
     */
    private void createErrorFile() {
        errorFile = new File(modulePath + "/errors.txt");
        if (!errorFile.exists()) {
            try {
                errorFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!errorFile.canWrite()) {
            errorFile.setWritable(true);
        }
    }
}

/*
 * Downloads a release APK into the public Downloads folder through the system DownloadManager and
 * hands it to the package installer once the download finishes. updateApkDowndload takes a View,
 * as a click handler does. It deletes any earlier copy, enqueues the download and registers a
 * receiver that waits for that download's id. If there is no connection, or an exception is
 * thrown, an error dialog is shown instead.
 */
package ru.galteno.w2w;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import ru.galteno.w2w.components.DeviceComponents;
import ru.galteno.w2w.components.DialogMessages;

public class UpdateActivity extends AppCompatActivity {

    private SharedPreferences prfApp;
    private ProgressBar updateProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The "app_details" preferences supply "currentVersion" for the download description,
        // which reads "undefined" when the key is absent.
        prfApp = getSharedPreferences("app_details", Context.MODE_PRIVATE);

        setSettingProgressBar();

    }

    private void setSettingProgressBar() {
        updateProgressBar = (ProgressBar) findViewById(R.id.updateProgressBar);
        // setMin exists only from API 26, so older devices keep the default minimum of 0; the
        // maximum of 100 matches the value set when the download completes.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            updateProgressBar.setMin(0);
        }
        updateProgressBar.setMax(100);
    }

    public void updateApkDowndload(View v){
        try {
            // Same folder and name as the download destination below, so this File later points at
            // the downloaded APK that gets installed.
            final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AOneApp-app-release.apk");
            // Removing the old copy first makes DownloadManager write the new file under this
            // exact name instead of choosing a different one, which the install step relies on.
            if(file.exists()){
                file.delete();
            }

            if(DeviceComponents.checkInternetConnection(this)){

                DownloadManager dm = (DownloadManager) getSystemService(this.DOWNLOAD_SERVICE);
                String url = "https://updates.example/maoneapp/app-release.apk";
                Uri downloadUri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)

                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "AOneApp-app-release.apk")
                        .setTitle("AOneApp")
                        .setDescription("Версия "+prfApp.getString("currentVersion","undefined"))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                final long downloadID = dm.enqueue(request);

                BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        // Defaults to -1 when the extra is missing, which matches no enqueued id.
                        // Completion broadcasts for other downloads fall through and are ignored.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if(downloadID == id){
                            // Unregisters on the first matching broadcast, so installation starts
                            // once per download.
                            unregisterReceiver(this);
                            updateProgressBar.setProgress(100);
                            updateInstallAPK(file);
                        }
                    }
                };
                registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());

            }else {
                DialogMessages.alertErrorInternet(this);
            }

        }catch (IllegalStateException ex) {
            DialogMessages.alertDialogMessage(this, "Ошибка при обновлении 001","Ошибка 1");
            ex.printStackTrace();
        }
        catch (Exception ex) {
            DialogMessages.alertDialogMessage(this, "Ошибка при обновлении 002","Ошибка 2");
            ex.printStackTrace();
        }
    }

    private void updateInstallAPK(File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This MIME type sends the intent to the system package installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}

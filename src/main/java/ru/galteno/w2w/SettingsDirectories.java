/*
 * Stores the app's external files directory in the shared static appPath and creates that
 * directory when it is missing. It then runs Settings.execute and DockerSettings.execute, in that
 * order, after appPath is set. The Activity and Context overloads do the same work.
 */
package ru.galteno.w2w;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Objects;

import ru.galteno.w2w.m_caller.Settings;
import ru.galteno.w2w.m_docker.DockerSettings;

public class SettingsDirectories {
    private static String TAG = "Settings.java";

    public static String appPath;
    private static SharedPreferences prfApp;

    public static void execute(Activity activity){
        // getExternalFilesDir returns null when external storage is unavailable, and
        // requireNonNull then throws NullPointerException before appPath is assigned.
        appPath = Objects.requireNonNull(activity.getExternalFilesDir("")).getAbsolutePath();
        Log.d(TAG, "appPath: "+ appPath);
        File app_dir = new File(appPath);
        if (!app_dir.exists()) {
            app_dir.mkdirs();
        }
        Settings.execute();
        DockerSettings.execute();
    }

    public static void execute(Context context){
        appPath = Objects.requireNonNull(context.getExternalFilesDir("")).getAbsolutePath();
        Log.d(TAG, "appPath: "+ appPath);
        File app_dir = new File(appPath);
        if (!app_dir.exists()) {
            app_dir.mkdirs();
        }
        Settings.execute();
        DockerSettings.execute();
    }
}

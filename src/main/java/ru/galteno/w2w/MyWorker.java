/*
 * Background job that starts ServiceBroadcastCaller as a foreground service when that service's
 * static isServiceRunning flag reads false, and otherwise only logs. It reports success in both
 * cases, so the job is never retried as failed.
 */
package ru.galteno.w2w;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private String TAG = "MyWorker";

    private final Context context;

    public MyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "doWork called for: " + getId());
        Log.d(TAG, "Service Running: " + ServiceBroadcastCaller.isServiceRunning);
        if (!ServiceBroadcastCaller.isServiceRunning) {
            Log.d(TAG, "29 starting service from doWork");
            Intent serviceIntent = new Intent(context, ServiceBroadcastCaller.class);
            // ContextCompat picks startForegroundService on newer platforms and plain startService
            // on older ones.
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            Log.d(TAG, "33 starting service already running");
        }
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped called for: " + getId());
        super.onStopped();
    }
}

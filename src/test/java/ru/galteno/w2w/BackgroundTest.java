/*
 * Checks the background start-up pieces: the boot receiver and the worker. The first test shows
 * that BootUpReceiver schedules alarms only for ACTION_BOOT_COMPLETED. It schedules two of them,
 * repeating each minute, one starting ServiceBroadcastCaller and one
 * ServiceFirebaseMessagingService. The second test calls MyWorker.doWork before and while
 * ServiceBroadcastCaller runs and expects a start request only the first time.
 */
package ru.galteno.w2w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundTest extends ErpTestCase {

    @Test
    public void bootSetsTheTwoRepeatingAlarmsAndNoOtherActionDoes() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A direct onReceive with another action must schedule nothing.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Sent as a broadcast rather than a direct call, so the receiver is reached through its
        // registration for this action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        Set<String> started = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // 60 * 1000 ms is one minute for each alarm.
            assertEquals(60 * 1000, alarm.getIntervalMs());
            started.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertEquals(Set.of(ServiceBroadcastCaller.class.getName(), ServiceFirebaseMessagingService.class.getName()), started);
    }

    @Test
    public void theWorkerStartsTheServiceOnlyWhenItIsNotRunning() {
        // Minimal parameters with an inline executor; doWork is called directly, not through
        // WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        MyWorker worker = new MyWorker(app, params);

        assertTrue(worker.doWork() instanceof ListenableWorker.Result.Success);
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(ServiceBroadcastCaller.class.getName(), started.getComponent().getClassName());

        // create and startCommand bring the service into its running state before the second
        // doWork.
        ServiceController<ServiceBroadcastCaller> service = Robolectric.buildService(ServiceBroadcastCaller.class, started).create().startCommand(0, 1);
        try {
            worker.doWork();
            assertNull(shadowOf((Application) app).getNextStartedService());
        } finally {
            // Destroyed in finally so a failed assertion still leaves no running service behind
            // for later tests.
            service.destroy();
        }
    }
}

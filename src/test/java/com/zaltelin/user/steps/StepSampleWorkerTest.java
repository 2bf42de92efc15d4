/*
 * Checks under Robolectric that launching the app enqueues one periodic StepSampleWorker under its
 * unique name. It also checks that the worker's first run stores the simulated sensor total as the
 * baseline in the bodoc_steps preferences.
 */
package com.zaltelin.user.steps;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zaltelin.user.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepSampleWorkerTest {

    @Test
    public void pluginSchedulesTheWorkerWhoseRunRecordsTheSensor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission comes before launch, because readOnce answers -1 without it and no baseline
        // would be stored.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The worker waits for the sensor; nothing else reads it here, as the service is only
        // asked for, not run.
        Thread walker = AppHost.walk(777);
        try {
            List<WorkInfo> work = WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork(StepSampleWorker.UNIQUE_NAME).get();
            assertEquals(1, work.size());
            // Fifteen minutes: 15 × 60 × 1000 = 900,000 ms.
            assertEquals(15 * 60 * 1000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

            // WorkManager runs the due work at once; its run sets the store's baseline.
            StepStore store = new StepStore(app);
            SharedPreferences file = app.getSharedPreferences("bodoc_steps", Context.MODE_PRIVATE);
            // Polls every 50 ms, at most 200 times (about ten seconds); the -1 default means
            // last_total is still unwritten.
            for (int i = 0; i < 200 && file.getLong("last_total", -1) < 0; i++) Thread.sleep(50);
            store.record(800);
            // The walker reported 777, so 800 − 777 = 23 steps land in today's bucket.
            assertEquals(23, store.getSteps(StepStore.today()));
        } finally {
            // Runs in finally, so the walker thread is signalled even when an assertion fails.
            walker.interrupt();
        }
    }
}

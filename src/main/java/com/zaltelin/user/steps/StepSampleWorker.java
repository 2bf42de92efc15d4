/*
 * Runs a periodic background job that takes one step-counter sample and records it in a StepStore.
 * schedule() enqueues the job under a unique name, so repeated calls keep the existing schedule.
 */
package com.zaltelin.user.steps;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * 걸음수 주기 적립. 15분마다 절전 걸음센서(TYPE_STEP_COUNTER)를 읽어 StepStore에
 * 누적 저장한다.
 */
public final class StepSampleWorker extends Worker {

    public static final String UNIQUE_NAME = "bodoc-step-sample";

    public StepSampleWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Any failure is swallowed and success is still returned, so WorkManager never retries
        // early.
        try {
            StepSensorReader.sampleInto(getApplicationContext(), new StepStore(getApplicationContext()));
        } catch (Exception e) {
            // 권한 철회/미지원 등 — 조용히 종료
        }
        return Result.success();
    }

    /** 15분 유니크 주기 예약(이미 예약돼 있으면 유지). */
    public static void schedule(Context ctx) {
        PeriodicWorkRequest req =
                new PeriodicWorkRequest.Builder(StepSampleWorker.class, 15, TimeUnit.MINUTES)
                        .build();
        // KEEP leaves an existing job with this name untouched, so calling schedule on every
        // launch does not reset its timing.
        WorkManager.getInstance(ctx.getApplicationContext()).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }
}

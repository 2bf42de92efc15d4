package com.zaltelin.user.steps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 절전 걸음센서(TYPE_STEP_COUNTER) 원샷 리더.
 * 짧은 측정 윈도 안에서 받은 이벤트 값 중 최댓값을 누적 걸음으로 쓴다.
 */
public final class StepSensorReader {

    /** 첫 이벤트를 기다리는 최대 시간. */
    private static final long TIMEOUT_MS = 5000;
    /** 첫 이벤트 도착 후 뒤이은 이벤트를 더 받는 시간. */
    private static final long SETTLE_MS = 1500;

    private StepSensorReader() {}

    public static boolean isAvailable(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /** API29 미만은 ACTIVITY_RECOGNITION이 설치 시 허용 → 런타임 권한이 없으므로 true. */
    public static boolean hasPermission(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 센서 누적 걸음 값을 1회 읽는다. 첫 이벤트를 최대 TIMEOUT_MS 기다리고,
     * 오면 SETTLE_MS 더 받아 그 사이 최댓값을 쓴다.
     * 블로킹이므로 메인 스레드에서 호출하지 말 것.
     * @return 최댓값, 읽지 못하면 -1.
     */
    public static long readOnce(Context ctx) {
        // -1 means no reading; sampleInto then records nothing.
        if (!isAvailable(ctx) || !hasPermission(ctx)) return -1;
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return -1;
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) return -1;

        // An array lets the listener on the handler thread write the result; the lock guards it
        // against the reading thread.
        final long[] result = {-1};
        final CountDownLatch first = new CountDownLatch(1);

        // A dedicated looper delivers events while the calling thread waits on the latch.
        HandlerThread thread = new HandlerThread("bodoc-step-read");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent e) {
                if (e.values != null && e.values.length > 0) {
                    long value = (long) e.values[0];
                    synchronized (result) {
                        // The counter is cumulative, so the largest value seen is the latest.
                        if (value > result[0]) result[0] = value;
                    }
                }
                // Counts down even for an empty event, so any event ends the first wait.
                first.countDown();
            }

            @Override
            public void onAccuracyChanged(Sensor s, int a) {
                // 미사용
            }
        };

        boolean registered = false;
        try {
            // 배치 지연 없이(0) 전용 스레드로 이벤트 수신
            registered = sm.registerListener(
                    listener, sensor, SensorManager.SENSOR_DELAY_NORMAL, 0, handler);
            if (registered) {
                try {
                    sm.flush(listener); // 쌓인 이벤트 즉시 전달 요청
                } catch (Exception ignored) {
                }
                // Waits at most 5000 ms for a first event, then 1500 ms more; with no event, it
                // returns -1.
                if (first.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    Thread.sleep(SETTLE_MS); // 뒤이은 이벤트 수신 대기
                }
            }
        } catch (SecurityException | InterruptedException e) {
            // 권한 오류/중단 → 그때까지 읽은 값(없으면 -1); 중단이면 호출 스레드에 다시 알린다.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } finally {
            if (registered) {
                try {
                    sm.unregisterListener(listener);
                } catch (Exception ignored) {
                }
            }
            // Always stops the thread, whether or not the listener was registered.
            thread.quitSafely();
        }

        synchronized (result) {
            return result[0];
        }
    }

    /** readOnce 값을 store에 기록. 성공 시 true. */
    public static boolean sampleInto(Context ctx, StepStore store) {
        long total = readOnce(ctx);
        if (total < 0) return false;
        store.record(total);
        return true;
    }
}

/*
 * Keeps an ongoing, silent notification that shows today's steps and a stamp or claim button,
 * while listening to the step-counter sensor. The static helpers let other code start, refresh or
 * stop the service; each one reads the notification flag from a fresh StepStore. Each start
 * command redraws the notification from stored steps and re-subscribes to the sensor. Each sensor
 * event records the cumulative value in the store and redraws only when today's total changes. The
 * button's text, color and tap target depend on the stored stamp settings and today's claimed
 * count.
 */
package com.zaltelin.user.steps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zaltelin.user.MainActivity;
import com.zaltelin.user.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 알림바에 오늘 걸음 수와 스탬프를 상주 표시하는 포그라운드 서비스.
 * 알림 설정이 켜져 있고 센서/권한이 있을 때만 시작한다.
 * TYPE_STEP_COUNTER를 구독해 오늘 걸음 수가 바뀔 때마다 알림을 갱신한다.
 */
public final class StepForegroundService extends Service implements SensorEventListener {

    public static final String CHANNEL_ID = "bodoc_steps";
    /**
     * startForeground and notify use the same id, so each update replaces the one notification
     * instead of adding another.
     */
    public static final int NOTIF_ID = 5901;

    public static final String ACTION_START = "com.zaltelin.user.steps.START";
    public static final String ACTION_STOP = "com.zaltelin.user.steps.STOP";
    /**
     * Only STOP is checked in onStartCommand; START, REFRESH and a null sticky-restart intent all
     * rebuild and resubscribe.
     */
    public static final String ACTION_REFRESH = "com.zaltelin.user.steps.REFRESH";

    /** 알림 탭 딥링크 extra — MainActivity가 intent로 받는다. */
    public static final String EXTRA_OPEN = "bodoc_open";
    /**
     * Possible values of EXTRA_OPEN: OPEN_STEPS for the plain open target, OPEN_CLAIM for the
     * claim target.
     */
    public static final String OPEN_STEPS = "steps";
    public static final String OPEN_CLAIM = "claim";

    // 센서 이벤트 최대 배치 지연
    private static final int MAX_REPORT_LATENCY_US = 60_000_000; // 1분

    private SensorManager sensorManager;
    private StepStore store;
    /** 알림에 마지막으로 표시한 오늘 걸음 수 — 변할 때만 재빌드. */
    private long lastShownSteps = -1L;

    /**
     * Starts only if the flag is on and the sensor and permission are present; any failure to
     * start is swallowed.
     */
    public static void startIfEnabled(Context ctx) {
        try {
            StepStore store = new StepStore(ctx);
            if (!store.isNotificationEnabled()) return;
            if (!StepSensorReader.isAvailable(ctx) || !StepSensorReader.hasPermission(ctx)) return;
            Intent intent = new Intent(ctx, StepForegroundService.class).setAction(ACTION_START);
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception e) {
            // 기동 실패는 조용히 무시
        }
    }

    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, StepForegroundService.class));
        } catch (Exception ignored) {
        }
    }

    /** 접수(클레임) 후 호출 — 알림 버튼을 남은 할일 기준으로 즉시 재렌더. */
    public static void refresh(Context ctx) {
        // Only the flag is checked here; a started service without the sensor stops itself in
        // subscribe.
        try {
            StepStore store = new StepStore(ctx);
            if (!store.isNotificationEnabled()) return; // 표시 OFF면 만들지 않음
            Intent intent = new Intent(ctx, StepForegroundService.class).setAction(ACTION_REFRESH);
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new StepStore(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The channel must exist before the first startForeground call posts to it.
        ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // 저장된 오늘 걸음 수로 먼저 알림 표시
        long today = store.getSteps(StepStore.today());
        try {
            // API 34 and later require a foreground service type when startForeground is called;
            // the health type is passed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_ID, buildNotification(today),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                startForeground(NOTIF_ID, buildNotification(today));
            }
        } catch (Exception e) {
            // 백그라운드 기동 정책 위반 등 → 조용히 중단
            stopSelf();
            return START_NOT_STICKY;
        }
        // Recorded before subscribing, so the first sensor event redraws only if the total differs
        // from what is already shown.
        lastShownSteps = today;
        subscribe();
        // START_STICKY lets the system restart the service with a null intent, which takes this
        // same path.
        return START_STICKY;
    }

    private void subscribe() {
        // Without a step-counter sensor the service has nothing to show and stops itself.
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) {
            stopSelf();
            return;
        }
        try {
            // Removing any earlier registration first stops repeat start commands from registering
            // the listener twice.
            sensorManager.unregisterListener(this);
            // 일반 주기 + 최대 1분 배치 지연으로 구독
            sensorManager.registerListener(
                    this, sensor, SensorManager.SENSOR_DELAY_NORMAL, MAX_REPORT_LATENCY_US);
        } catch (SecurityException e) {
            // A SecurityException, for example when the permission is missing, ends the service
            // instead of leaving it idle.
            stopSelf();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (e.values == null || e.values.length == 0) return;
        // The sensor reports a cumulative total; the store turns it into today's count.
        store.record((long) e.values[0]); // 센서 누적값 기록
        long today = store.getSteps(StepStore.today());
        // Sensor events can arrive with no change to today's total, so the notification is rebuilt
        // only on a real change.
        if (today != lastShownSteps) {
            lastShownSteps = today;
            updateNotification(today);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 미사용
    }

    private void updateNotification(long steps) {
        try {
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Failures are ignored; the previously shown notification simply stays.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification(steps));
        } catch (Exception ignored) {
        }
    }

    private Notification buildNotification(long steps) {
        NumberFormat nf = NumberFormat.getInstance(Locale.KOREA);
        int stamps = store.stampsFor(steps);
        int max = store.getMaxStamps();
        int claimed = store.getClaimedToday();
        // The result is clamped at 0, so a claimed count above the earned stamps never gives a
        // negative number of points.
        int unclaimed = Math.max(0, stamps - claimed);
        int pps = store.getPointsPerStamp();
        long per = store.getStepsPerStamp();

        String btnText;
        int btnBg;
        String fallbackText;
        boolean claimable;
        // The success branch is checked first, so reaching max claims shows success whatever the
        // step count is.
        if (claimed >= max) {
            // 미션 성공 — 버튼도 성공 표시(탭하면 steps로 열림).
            claimable = false;
            btnText = "미션 성공";
            btnBg = R.drawable.bg_pill_navy;
            // The long cast keeps pps × max from overflowing int before it is formatted.
            fallbackText = "미션 성공! 오늘 " + nf.format((long) pps * max) + "P 모두 받았어요";
        } else if (unclaimed > 0) {
            // 접수 가능 — 미접수분 기준. 탭 = claim 딥링크.
            claimable = true;
            btnText = nf.format((long) pps * unclaimed) + "P 받기";
            btnBg = R.drawable.bg_pill_orange;
            fallbackText = "스탬프 " + stamps + "/" + max
                    + " · 받을 포인트 " + nf.format((long) pps * unclaimed) + "P";
        } else {
            // 받을 스탬프 없음 — 다음 스탬프까지 남은 걸음 안내.
            claimable = false;
            // With stamps=2, per=1000 and steps=2500, toNext is (2+1)×1000−2500 = 500; Math.max
            // keeps it at 0 or above.
            long toNext = Math.max(0, (stamps + 1) * per - steps);
            btnText = nf.format(toNext) + "걸음 남음";
            btnBg = R.drawable.bg_pill_gray;
            fallbackText = "스탬프 " + stamps + "/" + max
                    + " · 다음 스탬프까지 " + nf.format(toNext) + "걸음";
        }

        // Distinct request codes keep the two PendingIntents separate, because intents that differ
        // only in extras would otherwise match and overwrite each other.
        PendingIntent open = openIntent(OPEN_STEPS, 5902);
        PendingIntent claim = openIntent(OPEN_CLAIM, 5903);

        // The collapsed and expanded layouts share the same step, button and tap setup; only the
        // expanded layout also gets the two text lines.
        RemoteViews row = fillRow(new RemoteViews(getPackageName(), R.layout.notif_steps),
                nf, steps, btnText, btnBg, claimable ? claim : open);
        RemoteViews big = fillRow(new RemoteViews(getPackageName(), R.layout.notif_steps_big),
                nf, steps, btnText, btnBg, claimable ? claim : open);
        big.setTextViewText(R.id.notif_line1, "오늘 총 " + nf.format(steps) + " 걸음");
        big.setTextViewText(R.id.notif_line2, "스탬프 달성 " + stamps + "개");

        // The title and text are what shows when the custom views are not used; the claim details
        // appear only when unclaimed > 0.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_bosang)
                .setColor(ContextCompat.getColor(this, R.color.brand_navy))
                .setContentTitle("오늘 총 " + nf.format(steps) + " 걸음")
                .setContentText("스탬프 달성 " + stamps + "개"
                        + (claimed >= max ? " · 미션 성공" : unclaimed > 0 ? " · " + fallbackText : ""))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(row)
                .setCustomBigContentView(big)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true) // 갱신마다 울리지 않음
                .setSilent(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(
                        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    private RemoteViews fillRow(RemoteViews views, NumberFormat nf, long steps,
            String btnText, int btnBg, PendingIntent onBtn) {
        views.setTextViewText(R.id.notif_steps, nf.format(steps));
        views.setTextViewText(R.id.notif_btn, btnText);
        views.setInt(R.id.notif_btn, "setBackgroundResource", btnBg);
        // 회색 버튼만 어두운 글씨, 나머지는 흰 글씨
        views.setTextColor(R.id.notif_btn, btnBg == R.drawable.bg_pill_gray ? 0xFF4E5968 : Color.WHITE);
        // A tap on the button opens the claim target only when claimable; otherwise it opens the
        // same target as tapping the notification body.
        views.setOnClickPendingIntent(R.id.notif_btn, onBtn);
        return views;
    }

    private PendingIntent openIntent(String what, int reqCode) {
        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(EXTRA_OPEN, what)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent; IMMUTABLE
        // stops the receiver from changing the intent.
        return PendingIntent.getActivity(this, reqCode, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An existing channel is left untouched, so its settings are not overwritten; creation is
     * skipped before API 26.
     */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "걸음 수 표시", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("알림바에 오늘 걸음 수와 스탬프를 표시합니다(무음).");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // The listener is removed before the service is torn down, so no sensor events arrive
            // afterwards.
            if (sensorManager != null) sensorManager.unregisterListener(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}

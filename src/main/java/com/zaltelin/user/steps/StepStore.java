package com.zaltelin.user.steps;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 걸음 수 저장소.
 * - 센서 누적값의 증가분을 일별 버킷에 더해 최근 {@link #KEEP_DAYS}일을 보관한다.
 * - 영속화는 SharedPreferences(JSON) 사용.
 *
 * SharedPreferences 키:
 *   last_total           — 직전 센서 누적값(감소 감지용, 기기 단위)
 *   buckets              — {"yyyy-MM-dd": steps, ...} JSON(KST 기준 날짜)
 *   notif_enabled        — 걸음 스탬프 알림 수신 허용(기기 단위, 기본 ON)
 *   steps_per_stamp      — 스탬프 1개 당 걸음 수
 *   max_stamps           — 1일 최대 스탬프
 *   points_per_stamp     — 스탬프 1개 당 지급 포인트
 *   claimed_day/_stamps  — 오늘 적립한 스탬프(중복 지급 방지)
 */
public final class StepStore {

    private static final String PREF = "bodoc_steps";
    private static final String KEY_LAST_TOTAL = "last_total";
    private static final String KEY_BUCKETS = "buckets";
    /** 기기별 알림 수신 허용 여부(기본 ON). */
    private static final String KEY_NOTIF_ENABLED = "notif_enabled";

    private static final String KEY_STEPS_PER_STAMP = "steps_per_stamp";
    private static final String KEY_MAX_STAMPS = "max_stamps";
    private static final String KEY_POINTS_PER_STAMP = "points_per_stamp";
    private static final String KEY_CLAIMED_DAY = "claimed_day";
    private static final String KEY_CLAIMED_STAMPS = "claimed_stamps";

    /** 저장된 값이 없을 때 쓰는 기본값: 스탬프 1개 당 걸음 수·1일 최대 스탬프·스탬프 1개 당 포인트. */
    public static final long DEFAULT_STEPS_PER_STAMP = 2000L;
    public static final int DEFAULT_MAX_STAMPS = 5;
    public static final int DEFAULT_POINTS_PER_STAMP = 10;

    /** 보관 기간(일). 오래된 날짜는 저장 시 자동 가지치기. */
    private static final int KEEP_DAYS = 30;
    /** 한 번의 샘플에서 허용할 최대 증가분. 넘으면 기준만 갱신하고 합산하지 않는다. */
    private static final long MAX_DELTA_PER_SAMPLE = 100_000L;

    private static final TimeZone KST = TimeZone.getTimeZone("Asia/Seoul");

    /** 한 날의 걸음 수 스냅샷. */
    public static final class DaySteps {
        public final String day;   // "yyyy-MM-dd" (KST)
        public final long steps;
        DaySteps(String day, long steps) { this.day = day; this.steps = steps; }
    }

    /** 오늘 걸음 수가 바뀔 때 호출되는 콜백(record를 호출한 스레드에서 불린다). */
    public interface Listener {
        void onTodayChanged(String dayKey, long todaySteps);
    }

    /** 전역 리스너(프로세스에 하나). 인스턴스가 아니라 static에 둔다. */
    private static volatile Listener listener;

    public static void setListener(Listener l) { listener = l; }

    private final SharedPreferences prefs;

    public StepStore(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ── 날짜(KST 고정) ──────────────────────────────────────────────

    public static String today() { return dayString(Calendar.getInstance(KST)); }

    private static String dayString(Calendar c) {
        // A new formatter per call because SimpleDateFormat is not thread-safe and the static
        // helpers run outside the lock. Locale.US keeps ASCII digits so keys compare as strings.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(KST);
        return f.format(c.getTime());
    }

    // ── 쓰기 ────────────────────────────────────────────────────────

    /**
     * 센서 누적값을 받아 델타를 오늘 버킷에 더한다.
     * - 첫 샘플(last=-1): 기준만 잡고 증가 없음.
     * - 값이 감소하면: 현재값을 새 기준으로 두고 증가 없음.
     * - 델타가 0이거나 MAX_DELTA_PER_SAMPLE을 넘으면: 기준만 갱신.
     */
    public synchronized void record(long sensorTotal) {
        long last = prefs.getLong(KEY_LAST_TOTAL, -1);
        // A negative baseline means no sample since creation or resetBaseline. A total below the
        // baseline means the sensor counter restarted. Either way the current total becomes the
        // new baseline and nothing is counted, so steps between the last sample and the restart
        // are not added.
        if (last < 0 || sensorTotal < last) {
            prefs.edit().putLong(KEY_LAST_TOTAL, sensorTotal).apply();
            return;
        }
        long delta = sensorTotal - last;
        // Decreases were handled above, so only an equal total reaches delta <= 0. A jump over
        // MAX_DELTA_PER_SAMPLE, e.g. 150,000, is dropped entirely rather than clipped.
        if (delta <= 0 || delta > MAX_DELTA_PER_SAMPLE) {
            prefs.edit().putLong(KEY_LAST_TOTAL, sensorTotal).apply();
            return;
        }

        JSONObject buckets = loadBuckets();
        String today = today();
        // The whole delta goes to the day on which it is recorded, so steps taken before midnight
        // but first sampled after it count toward the new day.
        long cur = buckets.optLong(today, 0);
        try { buckets.put(today, cur + delta); } catch (JSONException ignored) { }
        prune(buckets);
        // Baseline and buckets are written in one edit so they are stored together.
        prefs.edit()
                .putLong(KEY_LAST_TOTAL, sensorTotal)
                .putString(KEY_BUCKETS, buckets.toString())
                .apply();

        // Read the volatile field once so the null check and the call use the same listener.
        Listener ls = listener;
        if (ls != null) {
            // The listener runs after the save, and its exceptions are swallowed so they cannot
            // escape record.
            try { ls.onTodayChanged(today, cur + delta); } catch (Exception ignored) { }
        }
    }

    /** 다음 샘플에서 '첫 기록'처럼 기준을 새로 잡게 한다. */
    public synchronized void resetBaseline() {
        prefs.edit().putLong(KEY_LAST_TOTAL, -1).apply();
    }

    // ── 읽기 ────────────────────────────────────────────────────────

    /** 특정 날짜의 걸음 수(기록 없으면 0). */
    public synchronized long getSteps(String dayKey) {
        return loadBuckets().optLong(dayKey, 0);
    }

    /** 오늘을 포함한 최근 n일치(1..KEEP_DAYS), 오래된 날부터 순서대로이며 마지막이 오늘. 빈 날도 0으로 채움. */
    public synchronized List<DaySteps> getDays(int n) {
        if (n < 1) n = 1;
        if (n > KEEP_DAYS) n = KEEP_DAYS;
        JSONObject buckets = loadBuckets();

        List<DaySteps> out = new ArrayList<>(n);
        Calendar c = Calendar.getInstance(KST);
        // 가장 과거 날짜에서 시작해 오름차순으로 쌓는다.
        c.add(Calendar.DAY_OF_YEAR, -(n - 1));
        for (int i = 0; i < n; i++) {
            String key = dayString(c);
            out.add(new DaySteps(key, buckets.optLong(key, 0)));
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    // ── JSON 헬퍼 ───────────────────────────────────────────────────

    private JSONObject loadBuckets() {
        try {
            // Unparseable JSON reads as empty, and the next record then overwrites the stored
            // history with that empty base.
            return new JSONObject(prefs.getString(KEY_BUCKETS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** 오늘을 포함한 최근 KEEP_DAYS일보다 오래된 버킷을 제거한다. */
    private void prune(JSONObject buckets) {
        Calendar c = Calendar.getInstance(KST);
        // Keeps KEEP_DAYS days including today: with 30, the cutoff is 29 days before today.
        c.add(Calendar.DAY_OF_YEAR, -(KEEP_DAYS - 1));
        String earliest = dayString(c);
        // YYYY-MM-DD는 사전순 = 시간순이라 문자열 비교로 판별 가능.
        List<String> drop = new ArrayList<>();
        // Keys are collected first and removed afterwards, so the object is not changed while its
        // keys are iterated.
        Iterator<String> keys = buckets.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.compareTo(earliest) < 0) drop.add(k);
        }
        for (String k : drop) buckets.remove(k);
    }

    // ── 걸음 스탬프 알림 ────────────────────────────────────────────

    /** 알림 수신 허용 여부(기본 ON). */
    public boolean isNotificationEnabled() {
        return prefs.getBoolean(KEY_NOTIF_ENABLED, true);
    }

    public void setNotificationEnabled(boolean on) {
        prefs.edit().putBoolean(KEY_NOTIF_ENABLED, on).apply();
    }

    // ── 걸음 스탬프 적립 ────────────────────────────────────────────
    // 정책값은 setStampConfig/setPointsPerStamp로 덮어쓸 수 있다. 미설정 시 기본값 사용.

    /** 스탬프 1개를 얻는 기준 걸음 수. */
    public long getStepsPerStamp() {
        // Never below 1, so the division in stampsFor cannot be by zero.
        return Math.max(1, prefs.getLong(KEY_STEPS_PER_STAMP, DEFAULT_STEPS_PER_STAMP));
    }

    /** 1일 최대 스탬프 수. */
    public int getMaxStamps() {
        return Math.max(1, prefs.getInt(KEY_MAX_STAMPS, DEFAULT_MAX_STAMPS));
    }

    /** 스탬프 기준/최대개수를 갱신한다(각각 최소 1). */
    public void setStampConfig(long stepsPerStamp, int maxStamps) {
        prefs.edit()
                .putLong(KEY_STEPS_PER_STAMP, Math.max(1, stepsPerStamp))
                .putInt(KEY_MAX_STAMPS, Math.max(1, maxStamps))
                .apply();
    }

    /** 걸음 수로부터 오늘 누적 스탬프 수(최대 getMaxStamps() 캡). */
    public int stampsFor(long steps) {
        // E.g. 9,500 steps / 2,000 = 4 stamps; 12,000 steps gives 6, capped to 5.
        return (int) Math.min(getMaxStamps(), steps / getStepsPerStamp());
    }

    /** 스탬프 1개 당 지급 포인트. */
    public int getPointsPerStamp() {
        return Math.max(1, prefs.getInt(KEY_POINTS_PER_STAMP, DEFAULT_POINTS_PER_STAMP));
    }

    public void setPointsPerStamp(int p) {
        prefs.edit().putInt(KEY_POINTS_PER_STAMP, Math.max(1, p)).apply();
    }

    /** 오늘 이미 적립한 스탬프 수. 날짜가 바뀌면 0. */
    public int getClaimedToday() {
        if (!today().equals(prefs.getString(KEY_CLAIMED_DAY, ""))) return 0;
        return Math.max(0, prefs.getInt(KEY_CLAIMED_STAMPS, 0));
    }

    /** 오늘 적립한 스탬프 수를 claimed로 기록한다. day가 오늘이 아니면 아무것도 하지 않는다. */
    public void setClaimed(String day, int claimed) {
        // A claim for a day that is no longer today is ignored rather than stored for the new day.
        if (!today().equals(day)) return;
        prefs.edit()
                .putString(KEY_CLAIMED_DAY, day)
                .putInt(KEY_CLAIMED_STAMPS, Math.max(0, claimed))
                .apply();
    }

    /** 현재 누적 스탬프에서 오늘 이미 적립한 만큼을 뺀 '새로 얻은' 스탬프(최소 0). */
    public int unclaimedFor(long steps) { return Math.max(0, stampsFor(steps) - getClaimedToday()); }

}

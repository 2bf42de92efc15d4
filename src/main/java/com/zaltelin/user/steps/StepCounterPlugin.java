/*
 * Exposes the step-counter sensor and its background accumulation controls to the JavaScript side.
 * load() creates the StepStore, schedules the periodic sampling worker, registers a static store
 * listener that pushes stepsChanged events, and starts the notification-bar service when it is
 * enabled. Status and daily queries first take a fresh sensor sample on the bridge's background
 * thread through sampleAsync, then resolve from the store. Settings calls write to the same
 * StepStore that StepForegroundService reads, then start, stop or refresh that service so the
 * notification matches the stored state.
 */
package com.zaltelin.user.steps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 절전 걸음수 센서(TYPE_STEP_COUNTER) 읽기 + 백그라운드 적립 제어를 WebView(JS)에 노출.
 *
 * JS 이벤트:
 *   stepsChanged: 새 걸음이 적재됐을 때
 *                 { day, steps, stamps }
 *
 * 메서드:
 *   requestPermission()            ACTIVITY_RECOGNITION 런타임 권한 요청(API 29+)
 *   getStatus()                    { available, granted, todaySteps, deviceId, ... }
 *   getDays({ n })                 최근 n일 일별 걸음수
 *   setNotificationEnabled({enabled?, stepsPerStamp?, maxStamps?, pointsPerStamp?})  알림바 상주 on/off
 *   setClaimedStamps({day?, claimed})  오늘(또는 일자) 적용한 스탬프 수 동기화 → 알림 버튼 반영
 *   openBatterySettings()          앱 설정(배터리) 화면 열기
 *   getSmsAppHash()                SMS Retriever용 앱 해시
 */
@CapacitorPlugin(
        name = "StepCounter",
        permissions = {
                @Permission(
                        strings = { Manifest.permission.ACTIVITY_RECOGNITION },
                        alias = StepCounterPlugin.ALIAS
                )
        }
)
public class StepCounterPlugin extends Plugin {

    // The same alias links the @Permission declaration to getPermissionState and
    // requestPermissionForAlias, so changing it in one place breaks the other two.
    static final String ALIAS = "activity";

    // Assigned in load() and used by every plugin method and by the stepsChanged listener.
    private StepStore store;

    @Override
    public void load() {
        // The store has to exist before the listener below is registered, because the listener
        // lambda reads store on every event.
        store = new StepStore(getContext());
        // 주기 샘플링 예약(실패는 무시)
        try { StepSampleWorker.schedule(getContext()); } catch (Exception ignored) {}
        // 걸음이 적재되면 JS로 실시간 푸시
        StepStore.setListener((day, steps) -> {
            // The store passes day and steps; the stamp count is derived here from the plugin's
            // own store, so JS gets all three values in one event.
            JSObject ev = new JSObject();
            ev.put("day", day);
            ev.put("steps", steps);
            ev.put("stamps", store.stampsFor(steps));
            notifyListeners("stepsChanged", ev);
        });
        // 알림 설정 켜져 있으면 알림바 서비스 기동
        StepForegroundService.startIfEnabled(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // The listener is static, so clearing it here stops the store from sending events to a
        // plugin whose bridge is gone.
        StepStore.setListener(null);
    }

    private boolean granted() {
        // Below API 29 the permission is granted at install time and has no runtime state, so the
        // alias is not queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true; // 29 미만은 설치 시 허용
        return getPermissionState(ALIAS) == PermissionState.GRANTED;
    }

    // ---------- 권한 ----------
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // If the permission is already granted, the call resolves at once and no system dialog
        // appears.
        if (granted()) {
            resolveGranted(call, true);
            return;
        }
        requestPermissionForAlias(ALIAS, call, "onPermissionResult");
    }

    @PermissionCallback
    private void onPermissionResult(PluginCall call) {
        // The state is read again after the dialog closes, so the result reflects the user's
        // actual choice.
        boolean ok = granted();
        if (ok) {
            // 권한 막 부여됨 → 백그라운드 적재 + 알림 서비스 즉시 기동
            try { StepSampleWorker.schedule(getContext()); } catch (Exception ignored) {}
            // A null callback only fills the store; the permission call resolves without waiting
            // for the sample.
            sampleAsync(null);
            StepForegroundService.startIfEnabled(getContext());
        }
        resolveGranted(call, ok);
    }

    private void resolveGranted(PluginCall call, boolean ok) {
        JSObject r = new JSObject();
        r.put("granted", ok);
        call.resolve(r);
    }

    // ---------- 상태 ----------
    @PluginMethod
    public void getStatus(PluginCall call) {
        boolean available = StepSensorReader.isAvailable(getContext());
        boolean ok = available && granted();
        // If the sensor is missing or permission is denied, the call resolves at once with
        // todaySteps and stamps set to 0, and no sample is attempted.
        if (!ok) {
            call.resolve(status(available, false));
            return;
        }
        // 센서를 새로 읽어 저장한 뒤 응답
        sampleAsync(() -> call.resolve(status(true, true)));
    }

    private JSObject status(boolean available, boolean granted) {
        JSObject r = new JSObject();
        r.put("available", available);
        r.put("granted", granted);
        // Step-derived fields are zeroed when not granted, but the stamp and notification settings
        // are still reported.
        long today = granted ? store.getSteps(StepStore.today()) : 0;
        r.put("todaySteps", today);
        r.put("deviceId", deviceId());
        r.put("notificationEnabled", store.isNotificationEnabled());
        r.put("stepsPerStamp", store.getStepsPerStamp());
        r.put("maxStamps", store.getMaxStamps());
        r.put("stamps", granted ? store.stampsFor(today) : 0);
        r.put("pointsPerStamp", store.getPointsPerStamp());
        r.put("claimedStamps", store.getClaimedToday());
        return r;
    }

    /**
     * JS가 당일(또는 지정 일자) 스탬프 적립을 '접수 완료'한 뒤 호출.
     * 알림 버튼이 미수령분만큼 줄어들고, 전부 접수되면 "미션 성공"으로 전환된다.
     */
    @PluginMethod
    public void setClaimedStamps(PluginCall call) {
        // If day is omitted, it defaults to today; claimed is required and the call is rejected
        // without it.
        String day = call.getString("day", StepStore.today());
        Integer claimed = call.getInt("claimed");
        if (claimed == null) {
            call.reject("claimed 필요");
            return;
        }
        store.setClaimed(day, claimed);
        StepForegroundService.refresh(getContext()); // 알림 켜져 있으면 즉시 재렌더
        JSObject r = new JSObject();
        // The response reads getClaimedToday, so it reports today's count even when day names
        // another date.
        r.put("claimed", store.getClaimedToday());
        call.resolve(r);
    }

    /** 알림바 상주 표시 on/off 및 스탬프 설정 갱신. */
    @PluginMethod
    public void setNotificationEnabled(PluginCall call) {
        // Every option is nullable, and only the options that are present change anything.
        Boolean enabled = call.getBoolean("enabled");
        Integer perStamp = call.getInt("stepsPerStamp");
        Integer maxStamps = call.getInt("maxStamps");
        Integer pps = call.getInt("pointsPerStamp");
        // A partial config is merged with the stored values; for example, passing only
        // stepsPerStamp=2000 keeps the current maxStamps.
        if (perStamp != null || maxStamps != null) {
            store.setStampConfig(
                    perStamp != null ? perStamp : store.getStepsPerStamp(),
                    maxStamps != null ? maxStamps : store.getMaxStamps()
            );
        }
        if (pps != null) store.setPointsPerStamp(pps);
        if (enabled != null) store.setNotificationEnabled(enabled);

        // The decision uses the stored flag after any update, so a call without enabled just
        // reapplies the current on or off state.
        if (store.isNotificationEnabled()) {
            StepForegroundService.startIfEnabled(getContext());
        } else {
            StepForegroundService.stop(getContext());
        }
        JSObject r = new JSObject();
        r.put("notificationEnabled", store.isNotificationEnabled());
        call.resolve(r);
    }

    /**
     * 앱 상세 설정 화면(배터리 항목)을 연다. 실패하면 배터리 최적화 설정 화면으로 대체.
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            // 배터리 항목으로 바로 이동하도록 힌트(미지원 시 무시됨)
            intent.putExtra(":settings:fragment_args_key", "battery");
            // NEW_TASK is required when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                // This runs only if the app details screen could not be opened; the call is
                // rejected only when both attempts throw.
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                call.resolve();
            } catch (Exception ex) {
                call.reject("설정 화면을 열 수 없습니다.");
            }
        }
    }

    /**
     * SMS Retriever용 11자 앱 서명 해시. 실패 시 빈 문자열.
     */
    @PluginMethod
    public void getSmsAppHash(PluginCall call) {
        JSObject r = new JSObject();
        r.put("hash", smsAppHash());
        call.resolve(r);
    }

    // The result is an SHA-256 digest of the package name, a space and the first signing
    // certificate's character form. Any exception returns an empty string.
    private String smsAppHash() {
        try {
            String pkg = getContext().getPackageName();
            PackageManager pm = getContext().getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                // With multiple signers the current APK signers are used; otherwise the
                // certificate history is used, and sigs[0] is taken from that array.
                if (pi.signingInfo.hasMultipleSigners()) {
                    sigs = pi.signingInfo.getApkContentsSigners();
                } else {
                    sigs = pi.signingInfo.getSigningCertificateHistory();
                }
            } else {
                //noinspection deprecation
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                //noinspection deprecation
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length == 0) return "";
            String appInfo = pkg + " " + sigs[0].toCharsString();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = md.digest();
            // Nine bytes are 72 bits, which encode to exactly 12 Base64 characters with no
            // padding; the first 11 are kept.
            byte[] trunc = new byte[9]; // 9 bytes = 72 bits → base64 12자
            System.arraycopy(hashSignature, 0, trunc, 0, 9);
            String s = Base64.encodeToString(trunc, Base64.NO_WRAP | Base64.NO_PADDING);
            return s.substring(0, 11); // 앞 11자
        } catch (Exception e) {
            return "";
        }
    }

    // Returns the platform's ANDROID_ID, or an empty string when it is null or the lookup throws.
    private String deviceId() {
        try {
            String id = Settings.Secure.getString(
                    getContext().getContentResolver(), Settings.Secure.ANDROID_ID
            );
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    // ---------- 일별 ----------
    @PluginMethod
    public void getDays(PluginCall call) {
        // n defaults to 7 and is clamped to the range 1 to 30; for example, 0 becomes 1 and 50
        // becomes 30.
        int n = Math.max(1, Math.min(30, call.getInt("n", 7)));
        // Availability and grant are re-evaluated inside respond, so they are read after any
        // sample has finished.
        Runnable respond = () -> {
            JSArray arr = new JSArray();
            for (StepStore.DaySteps d : store.getDays(n)) {
                JSObject o = new JSObject();
                o.put("day", d.day);
                o.put("steps", d.steps);
                arr.put(o);
            }
            JSObject r = new JSObject();
            r.put("days", arr);
            r.put("available", StepSensorReader.isAvailable(getContext()));
            r.put("granted", granted());
            call.resolve(r);
        };
        // A fresh sample is taken only when it can succeed; otherwise stored days are returned at
        // once.
        if (StepSensorReader.isAvailable(getContext()) && granted()) sampleAsync(respond);
        else respond.run();
    }

    /** 브리지 백그라운드 스레드에서 센서를 한 번 읽어 저장한 뒤 then 실행. */
    private void sampleAsync(Runnable then) {
        // sampleInto blocks while it waits for sensor events, up to about 6.5 s, so it runs off
        // the main thread. Its exceptions are swallowed so that then always runs and the JS call
        // always resolves.
        getBridge().execute(() -> {
            try {
                StepSensorReader.sampleInto(getContext(), store);
            } catch (Exception ignored) {
            }
            if (then != null) then.run();
        });
    }
}

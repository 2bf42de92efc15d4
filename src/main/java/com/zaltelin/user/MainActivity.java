package com.zaltelin.user;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;

import com.zaltelin.user.steps.StepCounterPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    // 테스트 알림 수신용 FCM 토픽.
    private static final String TEST_TOPIC = "test";

    // SMS Retriever API 가 OTP SMS 를 잡았을 때 보내는 broadcast 액션.
    private static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    // OS 가 보낸 OTP SMS 를 잡아 코드를 뽑아 WebView 입력칸에 자동 주입.
    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            com.google.android.gms.common.api.Status status =
                (com.google.android.gms.common.api.Status)
                    extras.get(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS);
            if (status == null) return;
            if (status.getStatusCode() == com.google.android.gms.common.api.CommonStatusCodes.SUCCESS) {
                try {
                    String msg = extras.getString(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE);
                    String code = extractCode(msg);
                    if (code != null) injectOtp(code);
                } catch (Exception ignored) {}
            }
            // 다음 SMS 대기를 위해 재시작
            startSmsRetriever();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 만보기 네이티브 플러그인 등록 (super.onCreate 전에 해야 함)
        registerPlugin(StepCounterPlugin.class);
        super.onCreate(savedInstanceState);
        setupBackHandler();
        showPermissionDialog();
        subscribeTestTopic();
        // The receiver is registered before the retriever starts so that the first broadcast has a
        // listener.
        registerSmsReceiver();
        startSmsRetriever();
        registerOfflineSplashRelease();
        scheduleSplashSafetyRelease();
        // 알림에서 들어온 경우(extra) 해당 화면으로 이동
        handleOpenExtra(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleOpenExtra(intent);
    }

    // 알림 탭으로 들어온 경우: bodoc_open 값에 따라 웹 화면으로 이동.
    //  · claim→/user/steps?claim=1
    //  · steps→/user/steps (이미 해당 경로면 이동하지 않음)
    private void handleOpenExtra(Intent intent) {
        if (intent == null) return;
        String open = intent.getStringExtra("bodoc_open");
        if (open == null) return;
        // The extra is removed so that a recreated activity, which gets the same intent back from
        // getIntent(), does not navigate a second time.
        intent.removeExtra("bodoc_open");

        String target;
        if ("claim".equals(open)) {
            target = "/user/steps?claim=1";
        } else if ("steps".equals(open)) {
            target = "/user/steps";
        } else {
            return;
        }
        // WebView 로딩과 겹치지 않도록 약간 지연 후 실행.
        final String js = "claim".equals(open)
            ? "(function(){try{location.href='" + target + "';return 1}catch(e){return 0}})()"
            : "(function(){try{if(location.pathname==='/user/steps')return 1;location.href='" + target + "';return 1}catch(e){return 0}})()";
        try {
            final WebView view =
                getBridge() != null ? getBridge().getWebView() : null;
            if (view == null) return;
            // The 600 ms delay lets the initial WebView load start before location is changed.
            view.postDelayed(() -> {
                try { view.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }, 600L);
        } catch (Exception ignored) {}
    }

    // 스플래시 무한표시 방지 안전망 — 리스너 경로와 무관하게 고정 시간 뒤 무조건 hide.
    private static final long SPLASH_MAX_MS = 6000L;

    private void scheduleSplashSafetyRelease() {
        try {
            // This fires 6000 ms after start whether or not an error path already hid the splash.
            // hideSplashNative may run twice, and errors are swallowed.
            getBridge().getWebView().postDelayed(this::hideSplashNative, SPLASH_MAX_MS);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        // 복귀할 때마다 SMS Retriever 를 다시 시작.
        startSmsRetriever();
    }

    // SMS Retriever 시작. OS 가 OTP SMS 를 잡으면 smsReceiver 로 broadcast 가 옴.
    private void startSmsRetriever() {
        try {
            com.google.android.gms.auth.api.phone.SmsRetriever
                .getClient(this).startSmsRetriever();
        } catch (Exception e) {
            // 실패 시 무시 — 수동 입력으로 진행
        }
    }

    // SMS 본문에서 OTP 코드 추출: 6자리 숫자 우선, 없으면 4~8자리 숫자.
    private String extractCode(String body) {
        if (body == null) return null;
        // The six-digit pattern is tried first and takes the first six digits of any longer run,
        // so "12345678" yields "123456". Only when no run of six or more digits exists does the
        // 4–8 digit fallback apply, for example "4821".
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{6})").matcher(body);
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(\\d{4,8})").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    // 추출한 OTP 코드를 웹 페이지 입력칸에 자동 주입.
    // 입력칸 셀렉터 우선순위: autocomplete="one-time-code" → inputmode=numeric + maxlength=6.
    // 'input'/'change' 이벤트를 보내 웹 프레임워크가 값 변경을 인식하게 함.
    private void injectOtp(String code) {
        WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
        if (wv == null) return;
        final String js =
            "(function(c){try{" +
            "var el=document.querySelector('input[autocomplete=one-time-code]')||" +
            "document.querySelector('input[inputmode=numeric][maxlength=\"6\"]');" +
            "if(!el)return;" +
            "var s=Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;" +
            "s.call(el,c);" +
            "el.dispatchEvent(new Event('input',{bubbles:true}));" +
            "el.dispatchEvent(new Event('change',{bubbles:true}));" +
            "}catch(e){}})('" + code + "');";
        // evaluateJavascript must run on the WebView's thread, so the call is queued there.
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    // 뒤로가기: 먼저 웹의 window.__appBack() 에 위임.
    // 웹이 처리했으면(1) 끝, 아니면 WebView 히스토리 back, 더 없으면 종료 확인 다이얼로그.
    private void setupBackHandler() {
        // The callback is enabled from the start, so system back never closes the activity
        // directly. It always goes through the web handler, history, or the exit dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = (getBridge() != null) ? getBridge().getWebView() : null;
                if (wv == null) {
                    showExitDialog();
                    return;
                }
                wv.evaluateJavascript(
                    "(function(){try{return (typeof window.__appBack==='function' && window.__appBack())?1:0}catch(e){return 0}})()",
                    value -> {
                        // evaluateJavascript returns the result as a JSON string, so a handled
                        // back arrives as "1". A missing __appBack or a thrown error yields "0".
                        if ("1".equals(value)) return;               // 웹이 처리함
                        if (wv.canGoBack()) wv.goBack();             // 히스토리 back
                        else showExitDialog();                       // 종료 confirm
                    }
                );
            }
        });
    }

    private void showExitDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_exit);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The dialog is 86% of the screen width, so a 1080 px screen gives 928 px.
            window.setLayout((int)(dm.widthPixels * 0.86), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        Button cancel = dialog.findViewById(R.id.exit_cancel);
        Button ok = dialog.findViewById(R.id.exit_ok);
        cancel.setOnClickListener(v -> dialog.dismiss());
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    // 미부여 권한만 모아 안내 다이얼로그를 띄우고, 버튼을 누르면 한 번에 요청.
    // 요청 결과는 따로 처리하지 않는다.
    private void showPermissionDialog() {
        List<String> perms = collectPendingPermissions();
        if (perms.isEmpty()) return;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_permissions);
        // The dialog cannot be cancelled, so the button, which always issues the request, is the
        // only way to close it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The dialog is 92% × 60% of the screen, so a 1080 × 2340 screen gives 993 × 1404 px.
            window.setLayout(
                (int)(dm.widthPixels * 0.92),
                (int)(dm.heightPixels * 0.6)
            );
        }
        Button btn = dialog.findViewById(R.id.perm_button);
        btn.setOnClickListener(v -> {
            dialog.dismiss();
            ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), REQ_ALL_PERMS);
        });
        dialog.show();
    }

    // 부여 안 된 권한만 모아서 요청 (모두 켜져 있으면 빈 리스트 → 다이얼로그 생략).
    private List<String> collectPendingPermissions() {
        List<String> perms = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that it is not
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.CAMERA);
        }
        return perms;
    }

    /**
     * This is only a tag for the permission request, since results are not read.
     */
    private static final int REQ_ALL_PERMS = 2001;

    // 페이지 로딩 에러 시 스플래시가 계속 떠 있지 않도록 짧은 지연 후 hide.
    private void registerOfflineSplashRelease() {
        try {
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onReceivedError(WebView webView) {
                    scheduleSplashRelease();
                }

                @Override
                public void onReceivedHttpError(WebView webView) {
                    scheduleSplashRelease();
                }
            });
        } catch (Exception ignored) {}
    }

    private void scheduleSplashRelease() {
        try {
            // This runs 800 ms after a load or HTTP error, well before the 6000 ms fallback.
            getBridge().getWebView().postDelayed(this::hideSplashNative, 800L);
        } catch (Exception ignored) {}
    }

    private void hideSplashNative() {
        try {
            PluginHandle splash = getBridge().getPlugin("SplashScreen");
            if (splash == null) return;
            splash.invoke("hide", new PluginCall(null, "SplashScreen", "offlineSplashRelease", "hide", new JSObject()));
        } catch (Exception ignored) {}
    }

    private void registerSmsReceiver() {
        IntentFilter filter = new IntentFilter(SMS_RETRIEVED_ACTION);
        // Play Services 가 보내는 broadcast 라 exported 로 등록하고, SEND 권한으로 발신자를 제한.
        androidx.core.content.ContextCompat.registerReceiver(
            this, smsReceiver, filter,
            com.google.android.gms.auth.api.phone.SmsRetriever.SEND_PERMISSION,
            null,
            androidx.core.content.ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void subscribeTestTopic() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(TEST_TOPIC);
        } catch (Exception ignored) {
            // 실패해도 앱 기동에는 영향 없음
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, so that case is ignored.
        try { unregisterReceiver(smsReceiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}

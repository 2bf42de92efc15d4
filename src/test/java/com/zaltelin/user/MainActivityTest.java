/*
 * Drives MainActivity through AppHost.launch under Robolectric and checks what a user meets at
 * start: the web app loaded in the bridge's WebView, the permission dialog, navigation from a
 * notification extra, SMS codes handed to the page, the back key and the splash screen. Most tests
 * read the page's side from ShadowWebView's last evaluated JavaScript. They answer in the page's
 * place by invoking the callback of that script. Timed behaviour is stepped with the main looper's
 * idleFor, so the millisecond counts here are the delays the activity is expected to keep. Dialogs
 * are found through ShadowDialog.getLatestDialog.
 */
package com.zaltelin.user;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: README's start command runs this test and reads what it prints. */
    @Test
    public void startShowsTheWebAppAndThePermissionDialog() throws Exception {
        // setup() takes the activity through create, start and resume, so the bridge, its plugins
        // and the dialog already exist when get() returns.
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        Bridge bridge = activity.getBridge();
        // getLastLoadedUrl is the URL the bridge asked the WebView to load; the shadow loads no
        // page, so the check compares URLs, not content.
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("WebView URL: " + url);
        // An absent or hidden dialog prints none; otherwise every TextView text in the dialog's
        // view tree is printed, each followed by a separator, through texts.
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "none"));
        for (String plugin : new String[] {"StepCounter", "SplashScreen"}) {
            System.out.println("Plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "held" : "missing"));
        }
        assertEquals(bridge.getAppUrl(), url);
        assertNotNull(bridge.getPlugin("StepCounter"));
        assertNotNull(bridge.getPlugin("SplashScreen"));
        // The dialog is expected here because AppHost grants neither notifications nor camera
        // before the start.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void permissionDialogRequestsNotificationsAndCameraAtOnce() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog cannot be dismissed by back or by a touch outside it; perm_button is how it
        // closes.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.findViewById(R.id.perm_button).performClick();

        assertFalse(dialog.isShowing());
        // One tap closes the dialog and makes a single request for both permissions, notifications
        // first and camera second; the array order is part of the check.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA},
                request.requestedPermissions);
    }

    @Test
    public void permissionDialogStaysClosedWhenBothAreGranted() throws Exception {
        // With both granted before launch there is nothing left to ask, so no dialog is created at
        // all, not even a hidden one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void notificationExtraNavigatesTheWebView() throws Exception {
        // bodoc_open is the extra a notification tap puts on the launch intent; claim is expected
        // to send the page to the steps path with claim=1.
        Intent claim = new Intent(Intent.ACTION_MAIN).putExtra("bodoc_open", "claim");
        ActivityController<MainActivity> controller = AppHost.launch(claim);
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The main looper is advanced 600 ms so any delayed navigation has run before the
        // evaluated script is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(webView.getLastEvaluatedJavascript().contains("location.href='/user/steps?claim=1'"));
        // The extra is expected to be removed from the activity's intent once it has been handled.
        assertFalse(activity.getIntent().hasExtra("bodoc_open"));

        // newIntent delivers to the running activity, as a tap does while the app is open; steps
        // navigates only when the page is not already on /user/steps, the script returning 1 in
        // that case.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("bodoc_open", "steps"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        String steps = webView.getLastEvaluatedJavascript();
        assertTrue(steps.contains("if(location.pathname==='/user/steps')return 1;location.href='/user/steps'"));

        // An unknown value evaluates no new script, so the last script is still the steps one.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("bodoc_open", "other"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(steps, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void smsCodeIsTypedIntoThePage() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        Application app = RuntimeEnvironment.getApplication();
        // Play services holds the permission that the receiver asks of its sender.
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);

        // A six-digit and then a four-digit code are each expected to reach the page as a quoted
        // string argument at the end of the evaluated script.
        sms(app, CommonStatusCodes.SUCCESS, "[인증번호] 482913 입니다");
        assertTrue(webView.getLastEvaluatedJavascript().endsWith("('482913');"));
        sms(app, CommonStatusCodes.SUCCESS, "code 4821");
        assertTrue(webView.getLastEvaluatedJavascript().endsWith("('4821');"));

        String last = webView.getLastEvaluatedJavascript();
        // A message with no digits, and a TIMEOUT status even with a code in its text, must both
        // leave the last evaluated script as it was.
        sms(app, CommonStatusCodes.SUCCESS, "no code here");
        sms(app, CommonStatusCodes.TIMEOUT, "[인증번호] 123456");
        assertEquals(last, webView.getLastEvaluatedJavascript());
    }

    /**
     * Builds the extras an SMS Retriever broadcast carries, a Status and the message text, and
     * sends it with SEND_PERMISSION. idleMainLooper then runs the receiver, so its effect is
     * visible when this returns.
     */
    private static void sms(Application app, int status, String message) {
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(status));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras),
                SmsRetriever.SEND_PERMISSION);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backAsksThePageThenHistoryThenTheExitDialog() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView view = activity.getBridge().getWebView();
        ShadowWebView webView = shadowOf(view);

        // Back first asks the page by evaluating window.__appBack(); the reply 1 means the page
        // handled it, so the WebView must not go back.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.__appBack()"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals(0, webView.getGoBackInvocations());

        // With history and a reply of 0, back falls through to the WebView's goBack, counted once.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, webView.getGoBackInvocations());

        // With neither the page nor history taking it, back opens the exit dialog; cancel keeps
        // the activity and ok finishes it.
        webView.setCanGoBack(false);
        Dialog exit = back(activity, webView);
        exit.findViewById(R.id.exit_cancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        exit = back(activity, webView);
        exit.findViewById(R.id.exit_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * One back press answered with 0, returning the dialog it must show. The exit_ok lookup makes
     * sure the latest dialog is the exit dialog and not the permission dialog shown at start.
     */
    private static Dialog back(MainActivity activity, ShadowWebView webView) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.exit_ok));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void splashIsReleasedAfterALoadErrorAnHttpErrorOrSixSeconds() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView view = activity.getBridge().getWebView();
        // A host-lookup error on the main frame is expected to release the splash 800 ms later.
        activity.getBridge().getWebViewClient().onReceivedError(view, mainFrame(), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertSplashReleasedAfter(activity, 800);

        // Each case needs a fresh activity, since the first one's splash is already released; an
        // HTTP 500 on the main frame has the same 800 ms delay.
        activity = Robolectric.setupActivity(MainActivity.class);
        view = activity.getBridge().getWebView();
        activity.getBridge().getWebViewClient().onReceivedHttpError(view, mainFrame(),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        assertSplashReleasedAfter(activity, 800);

        // With no error at all, the splash is expected to hold until 6000 ms.
        assertSplashReleasedAfter(Robolectric.setupActivity(MainActivity.class), 6000);
    }

    /** The splash holds back drawing of the content until it is hidden. */
    private static void assertSplashReleasedAfter(MainActivity activity, long millis) {
        // dispatchOnPreDraw returns true while a pre-draw listener cancels the draw. For 800,
        // idling 799 ms must still cancel and the 800th millisecond must let drawing through, so
        // the delay is pinned to the millisecond.
        ViewTreeObserver content = activity.findViewById(android.R.id.content).getViewTreeObserver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertTrue(content.dispatchOnPreDraw());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(content.dispatchOnPreDraw());
    }

    /**
     * A main-frame GET, so the errors above are reported for the page itself rather than for one
     * of its resources.
     */
    private static WebResourceRequest mainFrame() {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Walks the view tree depth first: a TextView gives its text and a separator, a group the
     * joined texts of its children, and any other view nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}

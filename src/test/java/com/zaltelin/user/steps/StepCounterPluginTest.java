/*
 * Exercises the StepCounter plugin through the route the web page uses: a JSON message posted to
 * the androidBridge JavaScript interface, with the answer read back from the script the bridge
 * evaluates in the WebView. Each test launches MainActivity through AppHost, with or without
 * ACTIVITY_RECOGNITION granted first. A test may also run a walker thread that feeds step totals
 * to the sensor listeners. The plugin answers and asks for permissions off the main thread, so the
 * helpers poll with short sleeps while idling the main looper. Stored state is read back through
 * the bodoc_steps preferences and StepStore, and the services and activities the plugin starts
 * through the shadow application.
 */
package com.zaltelin.user.steps;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.zaltelin.user.AppHost;
import com.zaltelin.user.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web page's calls to the StepCounter plugin, made as the page makes them: through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class StepCounterPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; every helper that reaches the bridge goes through it, so start must run first
     * in each test.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The fake step sensor thread, if a test started one; a test replacing it interrupts the old
     * one first.
     */
    private Thread walker;
    /**
     * Counts posted calls, so ids run 1, 2, 3 within a test and each answer can be matched to its
     * call.
     */
    private int lastCallbackId;

    @After
    public void stopWalking() {
        // Interrupting ends the walker's loop, so it stops delivering step events once the test is
        // over.
        if (walker != null) walker.interrupt();
    }

    private void start(boolean granted) throws Exception {
        // Whether ACTIVITY_RECOGNITION is held before launch, which the plugin sees when it loads.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
    }

    private ShadowWebView webView() {
        return shadowOf(controller.get().getBridge().getWebView());
    }

    /** Posts the page's message to the bridge; returns its callback id. */
    private String post(String method, String options) {
        // The message has the shape the page's Capacitor runtime posts; options must already be
        // JSON object text, such as {} or {"n":3}.
        String id = String.valueOf(++lastCallbackId);
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"StepCounter\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + "}");
        return id;
    }

    private JSObject call(String method, String options) throws Exception {
        // A call is a post followed by its answer; tests that must act in between, such as
        // answering a permission request, use the two apart.
        return answer(post(method, options));
    }

    /** Waits for what the bridge hands the page for this callback: window.Capacitor.fromNative(…). */
    private JSObject answer(String callbackId) throws Exception {
        // Up to 500 tries with 20 ms sleeps, about 10 seconds. Only the last evaluated script is
        // read, so the answer is found when it is the latest one. The JSON is cut from between the
        // first opening and last closing parenthesis of the fromNative(…) call.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView().getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to call " + callbackId);
    }

    private static JSObject data(JSObject answer) throws Exception {
        // Fails with the whole answer as its message when success is false; a missing data object
        // reads as empty.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSObject("data", new JSObject());
    }

    /** The permission request that the plugin sends the phone from its thread. */
    private ShadowActivity.PermissionsRequest awaitPermissionRequest() throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        // Up to 250 tries at 20 ms, idling the main looper so work posted there runs; null comes
        // back if no request was made in that time.
        for (int i = 0; i < 250 && activity.getLastRequestedPermission() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.getLastRequestedPermission();
    }

    private SharedPreferences storeFile() {
        // The plugin's store: tests write buckets into it directly and read last_total from it.
        return app.getSharedPreferences("bodoc_steps", Context.MODE_PRIVATE);
    }

    @Test
    public void requestPermissionGrantedByTheHostStartsSamplingAndTheNotification() throws Exception {
        start(false);
        // The walker sends a total of 1000 every 50 ms, so a sample is available as soon as the
        // plugin listens.
        walker = AppHost.walk(1000);
        String id = post("requestPermission", "{}");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        // The call asks for ACTIVITY_RECOGNITION alone.
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION), Arrays.asList(request.requestedPermissions));

        // The permission is also granted in the shadow, so a later permission check by the app
        // sees it held, not just the result passed in.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        assertTrue(data(answer(id)).getBoolean("granted"));
        Intent service = shadowOf(app).getNextStartedService();
        // A grant is expected to start StepForegroundService at once.
        assertEquals(StepForegroundService.class.getName(), service.getComponent().getClassName());
        // The one sample sets the store's baseline.
        for (int i = 0; i < 200 && storeFile().getLong("last_total", -1) < 0; i++) Thread.sleep(50);
        assertEquals(1000, storeFile().getLong("last_total", -1));
    }

    @Test
    public void requestPermissionAnswersFalseWhenDeniedAndTrueAtOnceWhenGranted() throws Exception {
        start(false);
        String id = post("requestPermission", "{}");
        ShadowActivity.PermissionsRequest request = awaitPermissionRequest();
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denied: the waiting call answers granted false.
        assertFalse(data(answer(id)).getBoolean("granted"));

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // Once the permission is held, a second call answers true without a new request: the last
        // request is still the same object.
        assertTrue(data(call("requestPermission", "{}")).getBoolean("granted"));
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void getStatusSamplesAndAnswersTodayFromTheStore() throws Exception {
        start(true);
        walker = AppHost.walk(1000);
        // The first sample of 1000 only sets the baseline, so today is 0.
        assertEquals(0, data(call("getStatus", "{}")).getLong("todaySteps"));
        walker.interrupt();
        // The new walker sends 5300: 5300 - 1000 = 4300 steps today, and at the default 2000 steps
        // a stamp that makes 2 stamps, with 5 stamps a day and 10 points a stamp.
        walker = AppHost.walk(5300);
        JSObject status = data(call("getStatus", "{}"));

        assertTrue(status.getBoolean("available"));
        assertTrue(status.getBoolean("granted"));
        assertEquals(4300, status.getLong("todaySteps"));
        assertEquals(2, (int) status.getInteger("stamps"));
        assertEquals(2000, status.getLong("stepsPerStamp"));
        assertEquals(5, (int) status.getInteger("maxStamps"));
        assertEquals(10, (int) status.getInteger("pointsPerStamp"));
        assertEquals(0, (int) status.getInteger("claimedStamps"));
        assertTrue(status.getBoolean("notificationEnabled"));
        assertEquals("", status.getString("deviceId"));
    }

    @Test
    public void getStatusWithoutPermissionOrSensorAnswersNoSteps() throws Exception {
        // 1000 is the baseline and 3000 adds 2000 steps, yet without the permission getStatus is
        // expected to report 0 steps and 0 stamps.
        StepStore store = new StepStore(app);
        store.record(1000);
        store.record(3000);
        start(false);
        JSObject status = data(call("getStatus", "{}"));
        assertTrue(status.getBoolean("available"));
        assertFalse(status.getBoolean("granted"));
        assertEquals(0, status.getLong("todaySteps"));
        assertEquals(0, (int) status.getInteger("stamps"));

        // The permission is now held but the step sensor is gone; available and granted are then
        // both expected false, still with no steps.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER));
        status = data(call("getStatus", "{}"));
        assertFalse(status.getBoolean("available"));
        assertFalse(status.getBoolean("granted"));
        assertEquals(0, status.getLong("todaySteps"));
    }

    @Test
    public void getDaysAnswersOldestFirstEndingToday() throws Exception {
        // Today is taken in Asia/Seoul so the day keys written below match the days the plugin
        // answers with.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Seoul"));
        // buckets is a JSON object from day to steps; commit writes it before the app starts, and
        // yesterday has no entry.
        storeFile().edit().putString("buckets",
                "{\"" + today.minusDays(2) + "\":300,\"" + today + "\":500}").commit();
        start(false);

        // With n 3 the answer runs oldest first and ends today, the missing day filled in as 0.
        JSONArray days = data(call("getDays", "{\"n\":3}")).getJSONArray("days");
        List<String> expected = List.of(
                today.minusDays(2) + "=300", today.minusDays(1) + "=0", today + "=500");
        assertEquals(3, days.length());
        for (int i = 0; i < 3; i++) {
            JSONObject day = days.getJSONObject(i);
            assertEquals(expected.get(i), day.getString("day") + "=" + day.getLong("steps"));
        }
        // n 0 is expected to give 1 day, n 100 to give 30, and a missing n to give 7.
        assertEquals(1, data(call("getDays", "{\"n\":0}")).getJSONArray("days").length());
        assertEquals(30, data(call("getDays", "{\"n\":100}")).getJSONArray("days").length());
        assertEquals(7, data(call("getDays", "{}")).getJSONArray("days").length());
    }

    @Test
    public void setNotificationEnabledStoresSettingsAndStartsOrStopsTheService() throws Exception {
        start(true);
        // getNextStartedService removes what it returns, so this drains the start made at load;
        // the next started service seen comes from the calls below.
        while (shadowOf(app).getNextStartedService() != null) {
            // The service that the plugin started at load.
        }
        // enabled false stops the service and stores maxStamps 3.
        assertFalse(data(call("setNotificationEnabled", "{\"enabled\":false,\"maxStamps\":3}"))
                .getBoolean("notificationEnabled"));
        assertEquals(StepForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Enabling sends ACTION_START. The store then holds maxStamps 3 from the earlier call, the
        // default 2000 steps a stamp, and pointsPerStamp 20, so each call changes only the
        // settings it names.
        assertTrue(data(call("setNotificationEnabled", "{\"enabled\":true,\"pointsPerStamp\":20}"))
                .getBoolean("notificationEnabled"));
        assertEquals(StepForegroundService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        StepStore store = new StepStore(app);
        assertEquals(3, store.getMaxStamps());
        assertEquals(2000, store.getStepsPerStamp());
        assertEquals(20, store.getPointsPerStamp());
    }

    @Test
    public void setClaimedStampsStoresTodayAndRerendersTheNotification() throws Exception {
        start(false);
        // Claiming for today answers the new count and sends ACTION_REFRESH so the notification is
        // drawn again.
        assertEquals(2, (int) data(call("setClaimedStamps", "{\"claimed\":2}")).getInteger("claimed"));
        assertEquals(StepForegroundService.ACTION_REFRESH, shadowOf(app).getNextStartedService().getAction());

        // A day other than today is expected to leave today's count at 2, which the answer
        // reports; options without claimed are rejected, and today's count still reads 2.
        assertEquals(2, (int) data(call("setClaimedStamps", "{\"day\":\"2000-01-01\",\"claimed\":4}"))
                .getInteger("claimed"));
        JSObject rejected = call("setClaimedStamps", "{}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals(2, new StepStore(app).getClaimedToday());
    }

    @Test
    public void openBatterySettingsOpensTheAppsSettingsScreen() throws Exception {
        start(false);
        // By default the app's details screen opens as a new task, with this app's package URI.
        assertTrue(call("openBatterySettings", "{}").getBoolean("success"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zaltelin.user", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openBatterySettingsFallsBackToBatteryOptimisationOrRejects() throws Exception {
        start(false);
        // A phone without a settings screen for the app: starting it fails.
        shadowOf(app).checkActivities(true);
        // checkActivities makes starting an activity that nothing resolves fail, and with neither
        // screen resolvable the call is rejected.
        assertFalse(call("openBatterySettings", "{}").getBoolean("success"));

        // Once the battery optimisation screen resolves, the plugin is expected to fall back to it
        // after the details screen fails.
        ResolveInfo battery = new ResolveInfo();
        battery.activityInfo = new ActivityInfo();
        battery.activityInfo.packageName = "com.android.settings";
        battery.activityInfo.name = "com.android.settings.BatteryOptimization";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), battery);
        assertTrue(call("openBatterySettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void getSmsAppHashHashesThePackageAndItsSignature() throws Exception {
        Signature signature = new Signature("308201a030820109a003020102");
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signature});
        // The package's signing info is replaced before launch so the plugin reads this signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        start(false);

        // The expected hash is SHA-256 over the package name, a space and the signature as a chars
        // string; the first 9 bytes encode to 12 Base64 characters, of which 11 are kept.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha256.digest(("com.zaltelin.user " + signature.toCharsString())
                .getBytes(StandardCharsets.UTF_8));
        String expected = Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
        assertEquals(expected, data(call("getSmsAppHash", "{}")).getString("hash"));

        // Without signing info the hash is expected to be empty rather than the call failing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        assertEquals("", data(call("getSmsAppHash", "{}")).getString("hash"));
    }

    @Test
    public void stepsChangedReachesThePageUntilThePluginIsDestroyed() throws Exception {
        start(false);
        // The addListener callback id is kept: each stepsChanged event is answered under it.
        String listener = post("addListener", "{\"eventName\":\"stepsChanged\"}");
        // Waiting on a later call's answer gives the bridge time to handle addListener before the
        // store changes.
        call("getDays", "{}");

        StepStore store = new StepStore(app);
        // 1000 is the baseline and 5300 gives 4300 steps today, 2 stamps at 2000 a stamp, for
        // today's day.
        store.record(1000);
        store.record(5300);
        JSObject event = data(answer(listener));
        assertEquals(StepStore.today(), event.getString("day"));
        assertEquals(4300, event.getLong("steps"));
        assertEquals(2, (int) event.getInteger("stamps"));

        // After destroy a further record must evaluate no script, so the plugin no longer passes
        // store changes to the page.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String last = webView().getLastEvaluatedJavascript();
        store.record(6000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, webView().getLastEvaluatedJavascript());
    }
}

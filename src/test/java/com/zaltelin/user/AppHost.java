package com.zaltelin.user;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric, which plays the phone: it has a WebView package
 * and a step counter sensor, runs the app in its default process, and creates the ContentProviders
 * of the merged manifest before the app runs. Then MainActivity is launched as the launcher does.
 */
public final class AppHost {

    private AppHost() {}

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        preparePhone();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static void preparePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app runs in its default process, where WorkManager runs due work at once.
        app.getApplicationInfo().processName = app.getPackageName();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);

        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));

        PackageInfo self = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : self.providers) {
            Robolectric.setupContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }

    /**
     * The phone's step counter while its owner walks: delivers these totals in turn from another
     * thread, as the sensor does while a reader waits, until the thread is interrupted.
     */
    public static Thread walk(long... totals) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        Thread thread = new Thread(() -> {
            for (int i = 0; ; i++) {
                SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(new float[] {totals[i % totals.length]}).build();
                try {
                    shadowOf(manager).sendSensorEventToListeners(event);
                } catch (RuntimeException listenersChanging) {
                    // A reader registered meanwhile; it gets the next event.
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}

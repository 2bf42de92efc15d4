/*
 * Checks the foreground service's notification as the shade would draw it: the custom content view
 * of the posted notification, with today's steps and a button whose label, colour and target
 * follow the steps and the stamps claimed. The app is launched with ACTIVITY_RECOGNITION held,
 * which starts the service. Robolectric only records started services, so runStartedService runs
 * each recorded intent through one ServiceController. Steps reach the store through
 * StepStore.record or through sensor events sent to the registered listeners.
 */
package com.zaltelin.user.steps;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltelin.user.AppHost;
import com.zaltelin.user.MainActivity;
import com.zaltelin.user.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepForegroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StepStore store = new StepStore(app);
    private ServiceController<StepForegroundService> service;

    /** The app starts with today's steps stored and the permission held; it starts the service. */
    private void startWithTodaysSteps(long steps) throws Exception {
        // The first record is the baseline, so the second adds exactly steps for today.
        store.record(1000);
        store.record(1000 + steps);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        AppHost.launch(new Intent(Intent.ACTION_MAIN));
        runStartedService();
    }

    /** The phone runs the service for each intent the app starts it with. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(StepForegroundService.class.getName(), intent.getComponent().getClassName());
        // The service is created once; later intents such as a refresh go to the same instance,
        // with flags 0 and start id 1.
        if (service == null) service = Robolectric.buildService(StepForegroundService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The notification as the shade shows it: its custom content view, applied. */
    private View shown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(StepForegroundService.NOTIF_ID);
        assertEquals(StepForegroundService.CHANNEL_ID, notification.getChannelId());
        assertEquals("steps", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("bodoc_open"));
        // The content view is a RemoteViews; applying it into a FrameLayout parent inflates the
        // layout the shade would show.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Asserts the button's text and colour, taps it and answers the page it opens. */
    private String tapButton(View shown, String text, int background) {
        TextView button = shown.findViewById(R.id.notif_btn);
        assertEquals(text, button.getText().toString());
        // The button's background must carry the same colour as the given pill drawable.
        assertEquals(((GradientDrawable) app.getDrawable(background)).getColor(),
                ((GradientDrawable) button.getBackground()).getColor());
        button.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("bodoc_open");
    }

    @Test
    public void notificationShowsTodayAndFollowsTheSensor() throws Exception {
        startWithTodaysSteps(5000);
        // 5000 steps shown with a thousands separator.
        assertEquals("5,000", ((TextView) shown().findViewById(R.id.notif_steps)).getText().toString());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The store's last total is 6000, so a reading of 6500 adds 500: 5000 + 500 shows as
        // 5,500.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                .setValues(new float[] {6500}).build());
        assertEquals("5,500", ((TextView) shown().findViewById(R.id.notif_steps)).getText().toString());
    }

    @Test
    public void buttonClaimsUnclaimedStampsThenCountsDownThenShowsSuccess() throws Exception {
        startWithTodaysSteps(5500);
        // 5500 steps at the default 2000 a stamp make 2 stamps at 10 points each, so the button
        // offers 20 points and opens the claim page.
        assertEquals("claim", tapButton(shown(), "20P 받기", R.drawable.bg_pill_orange));

        // With both claimed, the third stamp needs 6000 steps, 500 more; refresh sends a start
        // intent that runStartedService runs.
        store.setClaimed(StepStore.today(), 2);
        StepForegroundService.refresh(app);
        runStartedService();
        assertEquals("steps", tapButton(shown(), "500걸음 남음", R.drawable.bg_pill_gray));

        // 5 claimed reaches the default 5 stamps a day, so the button shows success.
        store.setClaimed(StepStore.today(), 5);
        StepForegroundService.refresh(app);
        runStartedService();
        assertEquals("steps", tapButton(shown(), "미션 성공", R.drawable.bg_pill_navy));
    }
}

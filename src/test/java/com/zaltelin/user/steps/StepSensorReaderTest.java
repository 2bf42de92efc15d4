/*
 * Tests StepSensorReader.readOnce on a simulated phone: it answers -1 when the sensor, the
 * permission or an event is missing, returns the largest of several readings, and leaves a pending
 * interrupt set for its caller.
 */
package com.zaltelin.user.steps;

import android.Manifest;
import android.app.Application;

import com.zaltelin.user.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StepSensorReaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readOnceAnswersMinusOneWithoutSensorPermissionOrEvent() throws Exception {
        // Before preparePhone the test application has no step sensor.
        assertEquals("no sensor", -1, StepSensorReader.readOnce(app));
        AppHost.preparePhone();
        assertEquals("no permission", -1, StepSensorReader.readOnce(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // Sensor and permission are present but nothing walks, so no event arrives before readOnce
        // gives up.
        assertEquals("no event", -1, StepSensorReader.readOnce(app));
    }

    @Test
    public void readOnceAnswersTheLargestValueSeen() throws Exception {
        AppHost.preparePhone();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Thread walker = AppHost.walk(1200, 1500, 1300);
        try {
            // 1500 is expected though 1300 came last, so the reader keeps the maximum, not the
            // latest value.
            assertEquals(1500, StepSensorReader.readOnce(app));
        } finally {
            walker.interrupt();
        }
    }

    @Test
    public void readOnceKeepsTheCallersInterrupt() throws Exception {
        AppHost.preparePhone();
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Thread.currentThread().interrupt(); // as when the calling worker is cancelled
        assertEquals(-1, StepSensorReader.readOnce(app));
        // Thread.interrupted also clears the flag, so the test thread is not left interrupted.
        assertTrue("interrupt kept", Thread.interrupted());
    }
}

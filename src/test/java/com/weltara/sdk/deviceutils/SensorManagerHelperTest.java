/*
 * Tests SensorManagerHelper's shake detection using a shadow accelerometer that the test feeds by
 * hand. Small swings must not count, large swings fire onShake once, and stop() ends the
 * callbacks. InstallEasyShowLog makes a shake show the given log file's text in an AlertDialog on
 * UnityPlayer.currentActivity.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorManagerHelperTest {
    private Activity activity;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without a registered accelerometer the helper would have no sensor to listen to.
        shadowOf(sensorManager).addSensor(accelerometer);
    }

    /** Sends readings that swing between 0 and swing on each axis, 60 ms apart. */
    private void move(float swing, int readings) throws InterruptedException {
        for (int i = 0; i < readings; i++) {
            // Even readings give swing on all three axes and odd readings give 0, so each reading
            // moves by the full swing.
            float value = i % 2 == 0 ? swing : 0;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {value, value, value}).build());
            // Real time passes between readings, because the detector runs on actual timing
            // between events.
            Thread.sleep(60);
        }
    }

    @Test
    public void shakeDetectorCallsBackUntilStopped() throws InterruptedException {
        final int[] shakes = {0};
        SensorManagerHelper helper = new SensorManagerHelper(activity);
        helper.setOnShakeListener(new SensorManagerHelper.OnShakeListener() {
            @Override
            public void onShake() {
                shakes[0]++;
            }
        });

        move(0.5f, 8);
        // A swing of 0.5 stays under the threshold; a swing of 400 over eight readings yields
        // exactly one shake.
        assertEquals(0, shakes[0]);
        move(400f, 8);
        assertEquals(1, shakes[0]);

        helper.stop();
        // Gives stop() time to take effect before more readings arrive.
        Thread.sleep(500);
        move(400f, 8);
        assertEquals(1, shakes[0]);
    }

    @Test
    public void shakingShowsTheLogFile() throws Exception {
        File log = File.createTempFile("game", ".log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("level 3 loaded\n".getBytes("UTF-8"));
        }
        // The dialog is shown on this activity.
        UnityPlayer.currentActivity = activity;
        SensorManagerHelper.getInstance().InstallEasyShowLog(log.getPath());

        move(0.5f, 8);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        move(400f, 8);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the whole file, trailing newline included.
        assertEquals("level 3 loaded\n", shadowOf(dialog).getMessage().toString());
    }
}

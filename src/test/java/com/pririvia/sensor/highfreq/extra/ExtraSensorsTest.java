package com.pririvia.sensor.highfreq.extra;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pririvia.app.AppController;
import com.pririvia.app.Host;
import com.pririvia.co.common.FilesZipper;
import com.pririvia.io.storage.AppPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The extra high-rate recording of a stop during a trip, with the application started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraSensorsTest {

    @Rule
    public Host host = new Host();

    Application app;
    AppPreferences storage;
    SensorManager sensorManager;
    Sensor accelerometer;
    ServiceController<ExtaHighSensorService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = AppController.getInstance().getStore().getStorage();
        Host.mountStorage();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        Host.idle();
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void stopIsRecordedAndZippedForUpload() throws Exception {
        String file = recordStop();
        ExtaHighSensorService.stopRecording(app, 1000L, 2000L, false, false);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        String text = new String(Files.readAllBytes(Host.file(file).toPath()), "UTF-8");
        assertTrue(text, text.startsWith("trip_start:1000,") && text.contains("\na,") && text.contains("stop:2000,"));
        assertFalse("a stop ends the recording, not the service", shadowOf(controller.get()).isStoppedBySelf());

        FilesZipper.scheduleZip(30000, "scan_zip_send", new String[]{"_rawextra"}, app);
        Intent zip = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildIntentService(FilesZipper.class, zip).create().handleIntent();
        assertTrue(Host.file(file.replace("_rawextra.txt", "_extr.zip")).exists());
        assertFalse(Host.file(file).exists());
    }

    @Test
    public void noTripDiscardsTheRecording() throws Exception {
        String file = recordStop();
        ExtaHighSensorService.stopRecording(app, 1000L, 0, true, true);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertFalse(Host.file(file).exists());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /**
     * The car stands still: the extra sensors record, and a full buffer goes to the file.
     */
    String recordStop() {
        ExtaHighSensorService.startRecording(app, 1000L);
        controller = Robolectric.buildService(ExtaHighSensorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 3000; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0.1f, 9.8f, 0.2f}).setTimestamp(i * 1000000L).build());
        }
        String[] files = storage.listFiles(new String[]{"_rawextra"});
        assertEquals(1, files.length);
        return files[0];
    }
}

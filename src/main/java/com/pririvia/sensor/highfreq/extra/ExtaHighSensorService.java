package com.pririvia.sensor.highfreq.extra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.pririvia.app.AppController;

import java.util.ArrayList;
import java.util.List;

/**
 * Records accelerometer and gyroscope at the highest rate while the car stands still during a
 * trip, one "<start>_rawextra.txt" file per stop. FilesZipper zips and uploads the kept files.
 */
public class ExtaHighSensorService extends Service implements SensorEventListener {
    public static final String TAG = ExtaHighSensorService.class.getCanonicalName();

    public static void startRecording(Context context, long tripStartMs) {
        Intent i = new Intent(context, ExtaHighSensorService.class);
        i.setAction("ex_start");
        i.putExtra("exrta_start_ts", tripStartMs);
        context.startService(i);
    }

    /**
     * Ends the current recording; its file is kept unless discard is set, which deletes every
     * file of the trip. finalStop also ends the service.
     */
    public static void stopRecording(Context context, long tripStartMs, long stopTs, boolean finalStop, boolean discard) {
        Intent i = new Intent(context, ExtaHighSensorService.class);
        i.setAction("ex_stop");
        i.putExtra("exrta_start_ts", tripStartMs);
        i.putExtra("ex_stop_ts", stopTs);
        i.putExtra("ex_final", finalStop);
        i.putExtra("ex_discard", discard);
        context.startService(i);
    }

    private boolean recording;
    private String fileName;
    private StringBuilder buffer = new StringBuilder();
    private List<String> tripFiles = new ArrayList<>();
    private HandlerThread thread;
    private Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction().equals("ex_start")) {
            if (!recording) {
                startSensors(intent.getLongExtra("exrta_start_ts", 0));
            }
        } else if (intent.getAction().equals("ex_stop")) {
            if (recording) {
                stopSensors(intent.getLongExtra("ex_stop_ts", 0));
            }
            if (intent.getBooleanExtra("ex_discard", false)) {
                for (String name : tripFiles) {
                    AppController.getInstance().getStore().getStorage().deleteFile(name);
                }
                tripFiles.clear();
            }
            if (intent.getBooleanExtra("ex_final", false)) {
                tripFiles.clear();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private void startSensors(long tripStartMs) {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        recording = true;
        long now = System.currentTimeMillis();
        fileName = now + "_rawextra.txt";
        tripFiles.add(fileName);
        synchronized (this) {
            buffer.setLength(0);
            buffer.append("trip_start:").append(tripStartMs).append(",start:").append(now).append("\n");
        }
        thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (accel != null) sm.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST, handler);
        if (gyro != null) sm.registerListener(this, gyro, SensorManager.SENSOR_DELAY_FASTEST, handler);
    }

    private void stopSensors(long stopTs) {
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(this);
        if (thread != null) thread.quit();
        recording = false;
        synchronized (this) {
            buffer.append("stop:").append(stopTs).append(",end:").append(System.currentTimeMillis()).append("\n");
            flush();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (this) {
            buffer.append(event.sensor.getType() == Sensor.TYPE_GYROSCOPE ? "g," : "a,")
                    .append(event.timestamp).append(",")
                    .append(event.values[0]).append(",")
                    .append(event.values[1]).append(",")
                    .append(event.values[2]).append("\n");
            if (buffer.length() > 64 * 1024) {
                flush();
            }
        }
    }

    private void flush() {
        AppController.getInstance().getStore().getStorage().saveSecureString(fileName, buffer.toString(), true);
        buffer.setLength(0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (recording) {
            stopSensors(0);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

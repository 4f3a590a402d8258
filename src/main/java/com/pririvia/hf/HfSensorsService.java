/*
 * Background service that records high-frequency motion data. A start intent creates a
 * RawDataWriter, and for each sensor whose configured rate is above zero, a SampleStream feeding
 * that writer plus a channel feeding the stream. A stop intent either stops the channels, which
 * makes each stream request a closing flush, or releases them and has the writer delete its file.
 * The running flag keeps a second start from opening a new writer while one is active.
 */
package com.pririvia.hf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.pririvia.app.AppController;

public class HfSensorsService extends Service {
    public static final String TAG = HfSensorsService.class.getCanonicalName();

    /**
     * Extra key written by stop and read in onStartCommand; both must use this same constant.
     */
    private static String FLUSH_EXTRA_KEY = "sh_sa_b";

    public static void start(Context context, long startTS) {
        Intent i = new Intent(context, HfSensorsService.class);
        i.setAction("hf_start");
        i.putExtra("exrta_start_ts", startTS);
        context.startService(i);
    }

    public static void stop(Context context, boolean saveToDisk) {
        Intent i = new Intent(context, HfSensorsService.class);
        i.putExtra(HfSensorsService.FLUSH_EXTRA_KEY, saveToDisk);
        i.setAction("hf_stop");
        context.startService(i);
    }

    private boolean running;
    private RawDataWriter writer;

    private SensorSource gyroChannel;
    private SensorSource accelChannel;
    private SensorSource magnetChannel;

    public HfSensorsService() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no action to act on, and with START_NOT_STICKY the service simply
        // stops.
        if( intent == null ) {
            this.stopSelf();
        } else {
            String action = intent.getAction();
            if (action.equals("hf_start") && !this.running) {
                this.running = true;
                startRecording(intent.getLongExtra("exrta_start_ts", -1));
            } else if (action.equals("hf_stop")) {
                boolean flush = intent.getBooleanExtra(FLUSH_EXTRA_KEY, false);
                // With true, the channels are released without their onStop flush and the file is
                // then deleted via finishFile. With false, they are stopped, so each stream asks
                // the writer for a final write that closes the JSON array.
                if (flush) {
                    stopAndFlush();
                } else {
                    stopSensors();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void startRecording(long startTS) {
        writer = new RawDataWriter(startTS);
        startSensors();
    }

    private void startSensors() {
        // Both clocks are read once, so every channel gets the same wall-clock offset and uptime
        // base and their timestamps stay comparable.
        long upTime = SystemClock.uptimeMillis();
        long realTime = System.currentTimeMillis();

        boolean result = false;

        // Channels from an earlier run are stopped first; their streams still point at the
        // previous writer.
        if( gyroChannel != null ) {
            gyroChannel.stop();
        }
        if( accelChannel != null ) {
            accelChannel.stop();
        }
        if (magnetChannel != null) {
            magnetChannel.stop();
        }

        int accelHz = AppController.getInstance().getStore().getConfig().getSensorAccFreq();
        if( accelHz > 0 ) {
            // Fifteen minutes of buffering; at 50 Hz that is 60 * 15 * 50 = 45000 slots.
            SampleStream accelSamples = new SampleStream("accelBuffer", "accelInG", writer, accelHz, 15);
            accelChannel = new AccelerometerChannel(getApplicationContext(), realTime, upTime, accelHz, accelSamples);
            result = true;
        }

        int gyroHz = AppController.getInstance().getStore().getConfig().getSensorGyroFreq();
        if( gyroHz > 0) {
            SampleStream gyroSamples = new SampleStream("gyroBuffer", "rotationRate", writer, gyroHz, 15);
            gyroChannel = new GyroscopeChannel(getApplicationContext(), realTime, upTime, gyroHz, gyroSamples);

            result = true;
        }

        int magnetHz = AppController.getInstance().getStore().getConfig().getSensorMagnetFreq();
        if (magnetHz >0 ) {
            SampleStream magnetSamples = new SampleStream("magnetBuffer", "magnitude", writer, magnetHz, 15);
            magnetChannel = new MagnetometerChannel(getApplicationContext(), realTime, upTime, magnetHz, magnetSamples);

            result = true;
        }

        // With all three rates at zero nothing records, so the service shuts itself down.
        if( !result ) {
            stopSensors();
        }
    }

    private void stopAndFlush() {
        if( gyroChannel != null ) {
            gyroChannel.release();
        }
        if( accelChannel != null ) {
            accelChannel.release();
        }
        if (magnetChannel != null) {
            magnetChannel.release();
        }
        if( writer != null ) {
            writer.finishFile();
        }

        this.running = false;
        stopSelf();
    }

    private void stopSensors() {
        if( gyroChannel != null ) {
            gyroChannel.stop();
        }
        if( accelChannel != null ) {
            accelChannel.stop();
        }
        if (magnetChannel != null) {
            magnetChannel.stop();
        }
        this.running = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

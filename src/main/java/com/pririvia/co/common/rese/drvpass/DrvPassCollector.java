package com.pririvia.co.common.rese.drvpass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pririvia.app.AppController;

/**
 * Collects, during a trip, when the phone is used (screen on, unlocked, off) into
 * "<tripStart>_rawdrv_pass.txt", the data that tells a driver from a passenger. FilesZipper zips
 * and uploads the kept file.
 */
public class DrvPassCollector extends BroadcastReceiver {

    private static DrvPassCollector collector;

    private final String fileName;

    private DrvPassCollector(long tripStartMs) {
        fileName = tripStartMs + "_rawdrv_pass.txt";
    }

    public static synchronized void start(Context context, long tripStartMs) {
        if (collector != null) {
            stop(context, true);
        }
        collector = new DrvPassCollector(tripStartMs);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.getApplicationContext().registerReceiver(collector, filter);
        collector.write("start", tripStartMs);
    }

    /**
     * With keep false (no trip) the file is deleted.
     */
    public static synchronized void stop(Context context, boolean keep) {
        if (collector == null) {
            return;
        }
        context.getApplicationContext().unregisterReceiver(collector);
        if (keep) {
            collector.write("stop", System.currentTimeMillis());
        } else {
            AppController.getInstance().getStore().getStorage().deleteFile(collector.fileName);
        }
        collector = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        write(intent.getAction(), System.currentTimeMillis());
    }

    private void write(String event, long ts) {
        AppController.getInstance().getStore().getStorage().saveSecureString(fileName, ts + "," + event + "\n", true);
    }
}

package com.pririvia.co.common;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * discovers the BT devices present at that time (classic discovery, then LE scan) and broadcasts them
 */
public class BtEnvironmentScan extends Service {
    /**
     * Instances run once per start: a scan covers classic discovery for at most 15 s, then an LE
     * scan for 10 s, and ends with one local broadcast followed by stopSelf.
     */
    public static final String canonicalName = BtEnvironmentScan.class.getCanonicalName();
    BluetoothAdapter adapter;
    private BroadcastReceiver scanReceiver = new ScanReceiver(this);
    private HashSet<BluetoothDevice> foundDevices;
    /**
     * Created with the service on the main thread, so the timeout and LE stop tasks run on the
     * main looper. ScanReceiver clears every callback on this handler.
     */
    Handler handler = new Handler();
    /**
     * Set for the whole scan and cleared only in onDestroy, so start commands that arrive mid-scan
     * do not begin a second scan.
     */
    private AtomicBoolean running = new AtomicBoolean(false);


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running.get()) {
            running.set(true);
            // A fresh set per run keeps devices from an earlier run out of this run's results.
            foundDevices = new HashSet<>();
            startScan();
        }
        return START_NOT_STICKY;
    }


    /**
     * Devices with no address are dropped. BluetoothDevice equality is by address, so a device
     * seen by both classic and LE scans is kept once.
     */
    final void addDevice(BluetoothDevice device) {
        if (device != null && device.getAddress() != null)
            foundDevices.add(device);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void startScan() {
        boolean scanStarted = false;
        if (ensureAdapter() && adapter.isEnabled()) {
            // Ends any discovery already running so that startDiscovery begins a new one.
            adapter.cancelDiscovery();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            // Registered before discovery starts so that no early ACTION_FOUND is missed.
            registerReceiver(scanReceiver, filter);
            scanStarted = adapter.startDiscovery();
        }

        if (!scanStarted) { //discovery failed to start, jump directly to LE scan stage
            startLeScanStage();
        } else {
            // Caps classic discovery at 15 s. Cancelling discovery fires
            // ACTION_DISCOVERY_FINISHED, which moves to the LE stage through ScanReceiver.
            handler.postDelayed(new ScanTimeoutTask(this), 15 * 1000);
        }
    }


    /**
     * this should be called after the classic discovery has ended/timed out or could not be started
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    final void startLeScanStage() {
        startLeScan();
    }


    /**
     * LE scan stage; sends the results right away if the LE scan can't be started
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startLeScan() {
        boolean scanStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LeScanCallbackImpl leCallback = new LeScanCallbackImpl(this);
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (ensureAdapter() && adapter.isEnabled()) {
                    // Posted before the scan starts. After 10 s it stops the LE scan and
                    // broadcasts the results.
                    handler.postDelayed(new LeScanStopTask(this, leCallback), 10 * 1000);
                    scanStarted = adapter.startLeScan(leCallback);
                }
            }
        }
        if (!scanStarted) {
            // With no LE scan, the devices from classic discovery alone are broadcast.
            sendResultsAndStop();
        }
    }


    final void sendResultsAndStop() {
        // The set is copied because putParcelableArrayListExtra takes an ArrayList.
        ArrayList<BluetoothDevice> foundDevices = new ArrayList<>(this.foundDevices.size());
        for (BluetoothDevice d : this.foundDevices)
            foundDevices.add(d);

        Intent resultIntent = new Intent("action_bt_sc_res");
        resultIntent.putParcelableArrayListExtra("extra_bt_sc_res_arr", foundDevices);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        // Leads to onDestroy, which clears running so that the next start command scans again.
        stopSelf();
    }


    /**
     * The adapter is looked up once. A false return means the device has no Bluetooth.
     */
    private boolean ensureAdapter() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) //device does not have bluetooth support
                return false;
        }
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        running.set(false);
    }
}

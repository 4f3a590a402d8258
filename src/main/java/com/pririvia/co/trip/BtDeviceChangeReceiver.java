/*
 * Handles one custom broadcast action. It reads the stored Bluetooth connection record and writes
 * a device_change event into the service's trip data sink, using the record's own time. When
 * btStatistics exists, it also passes the device's address, name and headphone flag to it.
 */
package com.pririvia.co.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvia.app.AppController;
import com.pririvia.io.storage.BTDeviceData;
import com.pririvia.io.storage.BasicBtDeviceInfo;

class BtDeviceChangeReceiver extends BroadcastReceiver {

    final TripRecorderService service;

    BtDeviceChangeReceiver(TripRecorderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checking for null first makes broadcasts with no action fall through with nothing done.
        if (action != null && action.equals("com.pririvia.co.b_t_s_c_n")) {
            BTDeviceData bTDeviceData = AppController.getInstance().getStore().getStorage().getBtDeviceConnection();
            service.tripDataSink.record(BtEvents.Type.device_change, bTDeviceData, bTDeviceData.getTime());

            if (service.btStatistics != null) {
                BasicBtDeviceInfo deviceInfo = new BasicBtDeviceInfo(bTDeviceData.getAddress(), bTDeviceData.getName(), bTDeviceData.isHeadphones());
                // A device with a null or empty address still reaches the sink, but never reaches
                // the statistics.
                if (deviceInfo.getAddress() != null && deviceInfo.getAddress().length() != 0) {
                    service.btStatistics.updateDevice(deviceInfo);
                }
            }
        }
    }
}

/*
 * Collects per-device sighting counts and a trip count over a period that begins at startDate.
 * updateDevice() merges each device by address and stores the whole collector through the
 * application storage on every call. getMostRelevant() sorts the list in place and then keeps only
 * the devices seen often enough.
 */
package com.pririvia.io.storage;

import com.pririvia.app.AppController;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

public class BtStatisticCollector {

    @SerializedName("startDate")
    private long startDate = System.currentTimeMillis();

    @SerializedName("tripsCount")
    private int tripsCount = 0;

    @SerializedName("devices")
    private ArrayList<BasicBtDeviceInfo> devices = new ArrayList<>();

    /**
     * When an entry with the same address already exists, that entry's count grows and the passed
     * object is dropped. Otherwise the passed object is counted once (0 becomes 1) and added.
     */
    public void updateDevice(BasicBtDeviceInfo device){
        for (BasicBtDeviceInfo btd : devices) {
            if(btd.equals(device)){
                btd.increment();
                AppController.getInstance().getStore().getStorage().setBtStatistics(this);
                return;
            }
        }
        device.increment();
        devices.add(device);
        AppController.getInstance().getStore().getStorage().setBtStatistics(this);
    }

    /**
     * Unlike updateDevice(), this change does not write to storage.
     */
    public void incrementTrips() {
        tripsCount += 1;
    }

    public boolean isExpired(int keepTimeInDays){
        // The 24L makes the product long, so large day counts don't overflow int. For example, 7
        // days is 604,800,000 ms.
        long expiryDate = System.currentTimeMillis() - (keepTimeInDays * 24L * 3600 * 1000);
        return expiryDate > startDate;
    }

    // Devices seen in more than a tenth of all trips, most frequent first.
    public ArrayList<BasicBtDeviceInfo> getMostRelevant() {
        sort();
        ArrayList<BasicBtDeviceInfo> list = new ArrayList<>(devices.size());
        // Integer division sets the threshold: 25 trips gives 2, so a device needs a count of at
        // least 3.
        int border = tripsCount/10;
        for(BasicBtDeviceInfo info : devices) {
            // Because of the break, the result holds every qualifying device only if sort() puts
            // counts in descending order.
            if(info.getCount() > border)
                list.add(info);
            else
                break;
        }
        return list;
    }

    private void sort() {
        Collections.sort(devices, new CountComparator(this));
    }

    // Fills the collector with generated test devices.
    public void fillWithFake(int count) {
        tripsCount = 100;
        for (int i = 0; i < count; i++) {
            BasicBtDeviceInfo info = new BasicBtDeviceInfo("xxx", "Device_" + i, true);
            // Device i gets count i*5. With 100 trips the border is 10, so devices from index 3
            // (count 15) on pass, while index 2 (count 10) doesn't. All share address "xxx", so
            // equals() sees them as one device.
            for (int j = 0; j < i*5; j++) {
                info.increment();
            }
            devices.add(info);
        }
    }
}

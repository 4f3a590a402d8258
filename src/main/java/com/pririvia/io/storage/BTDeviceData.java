/*
 * Records one Bluetooth connection event as a snapshot that Gson can serialize. The constructor
 * copies the address, the name and a headphones flag from the device, or builds an empty
 * disconnected record when the device is null. It stamps the time both as epoch milliseconds and
 * as text, and the getters only read what it set.
 */
package com.pririvia.io.storage;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BTDeviceData {

    @SerializedName("address")
    private String address = "";

    @SerializedName("time")
    private long time;

    @SerializedName("formattedTime")
    private String formattedTime = "";

    @SerializedName("name")
    private String name = "";

    @SerializedName("isHeadphones")
    private boolean isHeadphones;

    @SerializedName("isConnected")
    private boolean isConnected;

    /**
     * Gson can create instances through this no-argument constructor, so the field defaults apply
     * before stored values are filled in.
     */
    private BTDeviceData() {
    }

    public BTDeviceData(BluetoothDevice dev, long time) {
        if (dev == null) {
            this.address = "";
            this.name = "";
            isHeadphones = false;
            isConnected = false;
        } else {
            isConnected = true;
            address = dev.getAddress();
            name = dev.getName();
            // Only the exact headphones device class counts, and the null check avoids
            // dereferencing a device with no class.
            isHeadphones =
                    (dev.getBluetoothClass() != null) && (dev.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        }
        this.time = time;
        // The pattern gives month-day-year and 24-hour time joined by a comma, in the default time
        // zone, so one millisecond value can read differently on different devices.
        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy,HH:mm:ss");
        this.formattedTime = format.format(new Date(time));
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getAddress() {
        return address;
    }

    public long getTime() {
        return time;
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    public String getName() {
        return name;
    }

    public boolean isHeadphones() {
        return isHeadphones;
    }
}

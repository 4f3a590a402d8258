package com.pririvia.co.trip;

/**
 * The moments at which the trip records the connected Bluetooth device.
 */
public class BtEvents {

    public enum Type {
        before_trip, start_trip, device_change, end_trip
    }
}

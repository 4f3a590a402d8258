package com.pririvia.co.trip;

import com.pririvia.io.storage.BTDeviceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the connected Bluetooth device at the start, on each change and at the end of the
 * trip. The list goes into the trip report as "bluetooth_events".
 */
public class TripDataSink {

    private final List<Map<String, Object>> events = new ArrayList<>();

    public synchronized void record(BtEvents.Type type, BTDeviceData device, long ts) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type.name());
        event.put("ts", ts);
        event.put("address", device.getAddress());
        event.put("name", device.getName());
        event.put("headphones", device.isHeadphones());
        event.put("connected", device.isConnected());
        events.add(event);
    }

    public synchronized boolean hasEvents() {
        return !events.isEmpty();
    }

    public synchronized List<Map<String, Object>> getEvents() {
        return new ArrayList<>(events);
    }
}

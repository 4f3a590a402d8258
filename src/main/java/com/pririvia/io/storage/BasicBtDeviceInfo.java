/*
 * Holds one Bluetooth device's identity together with a count of how often it was seen, and Gson
 * serializes it under the given keys. Two records are treated as the same device when their
 * addresses match ignoring case, whatever their names, flags or counts.
 */
package com.pririvia.io.storage;

import com.google.gson.annotations.SerializedName;

public class BasicBtDeviceInfo {

    @SerializedName("address")
    protected String address = "";

    @SerializedName("name")
    protected String name = "";

    @SerializedName("isHeadphones")
    protected boolean isHeadphones;

    /**
     * The constructor starts this at zero, and after that only increment() changes it; no setter
     * touches it, and toString() leaves it out.
     */
    @SerializedName("count")
    private int count;

    public BasicBtDeviceInfo(String address, String name, boolean isHeadphones) {
        this.address = address;
        this.name = name;
        this.isHeadphones = isHeadphones;
        this.count = 0;
    }

    public void increment() {
        count += 1;
    }

    public int getCount() {
        return count;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHeadphones() {
        return isHeadphones;
    }

    public void setHeadphones(boolean headphones) {
        this.isHeadphones = headphones;
    }

    @Override
    public boolean equals(Object obj) {
        // A match needs only the address, so "AA:BB" equals "aa:bb" even when the names differ.
        if (obj instanceof BasicBtDeviceInfo) {
            return ((BasicBtDeviceInfo) obj).address.equalsIgnoreCase(this.address);
        }
        return false;
    }

    /**
     * The placeholder has an empty address, so it equals only other records whose address is also
     * empty.
     */
    public static BasicBtDeviceInfo getEmpty() {
        return new BasicBtDeviceInfo("" ,"", false);
    }

    @Override
    public String toString() {
        return "BasicBtDeviceInfo{" +
                "address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", isHeadphones=" + isHeadphones +
                '}';
    }
}

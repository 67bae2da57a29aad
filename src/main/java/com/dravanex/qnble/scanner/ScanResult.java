/*
 * Holds one advertisement: the device, its parsed record and its RSSI. Across a Parcel it carries
 * the raw record bytes, not the parsed form, and the receiving side parses them again. A null
 * record is written as a null array, and reading it back gives null from parseFromBytes.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen from a device, as BleScanService hands it on in its broadcasts.
 */
public class ScanResult implements Parcelable {
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** null when the advertisement bytes could not be parsed. */
    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        // The raw bytes are written, so the receiver rebuilds the same parse; a null record stays
        // null.
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
        dest.writeInt(rssi);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            // Java evaluates arguments left to right, so the bytes are read before the RSSI,
            // matching the write order: device, bytes, RSSI.
            return new ScanResult(device, ScanRecord.parseFromBytes(in.createByteArray()), in.readInt());
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}

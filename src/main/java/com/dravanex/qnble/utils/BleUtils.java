/*
 * Answers the SDK's readiness questions from Android services: whether an adapter exists and is
 * on, whether BLE is supported, whether the app holds a permission, and whether location is
 * switched on. Each check reads the current system state on every call and keeps nothing.
 */
package com.dravanex.qnble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/**
 * Reads the phone's Bluetooth adapter, the app's permissions and the location switch.
 */
public class BleUtils {

    /** null when the phone has no Bluetooth. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // getSystemService may return null, which is passed on as no adapter.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isSupportBLE(Context context) {
        // Both the LE feature flag and an adapter are required.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter(context) != null;
    }

    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasPermission(Context context, String name) {
        // Checks this process's own pid and uid.
        return context.checkPermission(name, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough.
        return hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    public static boolean isLocationOpen(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // From API 28, the single location switch decides. Before that, location counts as on when
        // either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}

/*
 * Runs at most one phone advertisement at a time through a process-wide instance. advertise stops
 * any earlier advertisement, packs the scale's identity and unit into nine bytes of manufacturer
 * data, and starts a non-connectable, low-latency advertisement. It reports start or failure to
 * the status callback held when it began. stop ends the advertisement and clears its callback, so
 * a second stop does nothing.
 */
package com.dravanex.scale.measure.broadcast;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * The phone's own advertisement (enhanced broadcast) telling broadcast scales the unit to show:
 * manufacturer data of company 0xFFFF, [mac 6 bytes][model u16][unit (UnitTransform)].
 */
public class QNAdvertiseManager {
    private static QNAdvertiseManager instance;
    private AdvertiseStatusCallback statusCallback;
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;

    /** The callback given last hears how the next advertise went. */
    public static QNAdvertiseManager getInstance(AdvertiseStatusCallback callback) {
        if (instance == null) {
            instance = new QNAdvertiseManager();
        }
        // Replaces the status callback even on an existing instance.
        instance.statusCallback = callback;
        return instance;
    }

    /** Replaces any advertisement running; mac "AA:BB:..", modelId 4 hex digits. */
    public void advertise(Context context, String mac, String modelId, int unit) {
        stop(context);
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        // Captured now, so the result goes to this call's callback even if getInstance swaps the
        // callback before the system answers.
        final AdvertiseStatusCallback status = statusCallback;
        if (advertiser == null) {
            status.onStartFailure();// Bluetooth off or no advertising support
            return;
        }
        byte[] payload = new byte[9];
        for (int i = 0; i < 6; i++) {
            // Each pair starts three characters after the last: "AA:BB:CC:DD:EE:FF" gives 0xAA,
            // 0xBB through 0xFF.
            payload[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        // Model "0A1B" becomes 0x0A1B, stored big-endian as 0x0A then 0x1B.
        int model = Integer.parseInt(modelId, 16);
        payload[6] = (byte) (model >> 8);
        payload[7] = (byte) model;
        payload[8] = (byte) unit;
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                status.onStartSuccess();
            }

            @Override
            public void onStartFailure(int errorCode) {
                status.onStartFailure();
            }
        };
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(false)
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).build(),
                new AdvertiseData.Builder().addManufacturerData(ScaleBleUtils.COMPANY_ID, payload).build(), advertiseCallback);
    }

    public void stop(Context context) {
        // The callback is only set after a non-null advertiser was found, so advertiser is set
        // whenever this branch runs.
        if (advertiseCallback != null) {
            advertiser.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }
    }
}

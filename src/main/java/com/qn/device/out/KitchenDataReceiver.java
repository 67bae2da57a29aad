/*
 * Forwards kitchen scale broadcasts to the app's QNBleKitchenDataListener, but only those whose
 * device address matches the device last passed to setDevice. A food scale data broadcast always
 * reports a weight, and also reports a state change when the scale has just entered the peeled
 * state. Connection state and error broadcasts are passed on with their codes. The peeled flag is
 * shared between calls, so the state report depends on the broadcasts that came before.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleKitchenDataListener;

/**
 * Hands the current kitchen scale's weights, states and errors to the app's listener.
 */
public class KitchenDataReceiver extends BroadcastReceiver {
    private final QNBleKitchenDataListener listener;
    private QNBleKitchenDevice device;
    /**
     * Peeled state of the previous data broadcast; it is compared with the new one so that a long
     * tare gives one state report, not one per frame.
     */
    private boolean peeled;

    public KitchenDataReceiver(QNBleKitchenDataListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleKitchenDevice device) {
        this.device = device;
        // Cleared so the first peeled frame from a newly set device is reported.
        peeled = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Until setDevice gets a device, every broadcast is dropped; a broadcast with no address
        // never matches.
        if (device == null || !device.getMac().equals(intent.getStringExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS))) {
            return;
        }
        String action = intent.getAction();
        if (ScaleFoodietManager.ACTION_FOOD_SCALE_DATA.equals(action)) {
            // Only the step into the peeled (tare) state is reported: state 0 would read as disconnected.
            boolean nowPeeled = intent.getIntExtra(ScaleFoodietManager.EXTRA_KITCHEN_STATE, 0) == QNScaleStatus.STATE_BLE_KITCHEN_PEELED;
            if (nowPeeled && !peeled) {
                listener.onBleKitchenStateChange(device, QNScaleStatus.STATE_BLE_KITCHEN_PEELED);
            }
            // Example: states peeled, peeled, other, peeled report PEELED on the first and fourth
            // broadcast only.
            peeled = nowPeeled;
            // A weight goes out on every data broadcast, steady or not; missing extras read as 0
            // and UNIT_G.
            listener.onGetBleKitchenWeight(device, intent.getDoubleExtra(VAMeasurePresenter.EXTRA_WEIGHT, 0),
                    intent.getIntExtra(ScaleFoodietManager.EXTRA_UNIT, QNUnit.UNIT_G));
        } else if (BleProfileServiceManager.ACTION_CONNECTION_STATE.equals(action)) {
            // A broadcast without a state reads as disconnected.
            listener.onBleKitchenStateChange(device, intent.getIntExtra(BleProfileServiceManager.EXTRA_CONNECTION_STATE, QNScaleStatus.STATE_DISCONNECTED));
        } else if (BleProfileServiceManager.ACTION_ERROR.equals(action)) {
            // Error code 0 when the broadcast carries none.
            listener.onBleKitchenError(device, intent.getIntExtra(BleProfileServiceManager.EXTRA_ERROR_CODE, 0));
        }
    }
}

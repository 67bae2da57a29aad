/*
 * Runs the link to a kitchen scale as a lazily created singleton. startConnect opens the link by
 * MAC, and onDeviceReady writes the unit, beep and precision from KitchenConfigManager. Each valid
 * weight frame is turned into grams, a sign and a tared state, then broadcast. stopConnect tears
 * the link down and drops the instance, so the next getInstance builds a fresh one.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.out.KitchenConfigManager;
import com.qn.device.out.QNBleKitchenConfig;

/**
 * Connection service for BLE kitchen scales: writes the kitchen settings once the link is ready and
 * broadcasts every weight frame.
 */
public class ScaleFoodietManager extends BleProfileServiceManager {
    public static final String ACTION_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    public static final String EXTRA_UNIT = "extra_unit";
    public static final String EXTRA_KITCHEN_STATE = "extra_kitchen_state";
    private static final String TAG = "ScaleFoodietManager";
    private static final int CMD_KITCHEN = 0x15, CMD_CONFIG = 0x22;

    private static ScaleFoodietManager instance;

    public static ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context);
        }
        return instance;
    }

    private ScaleFoodietManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        // Reuses the link manager if the base class already holds one.
        return mBleManager != null ? mBleManager : new BleManager(mContext);
    }

    public void startConnect(BleScale scale) {
        QNLogUtils.logAndWrite(TAG, "startConnect " + scale.getMac());
        onStart(scale.getMac());
    }

    public void stopConnect() {
        onDestroy();
        // Dropping the instance after onDestroy keeps a later getInstance from returning the
        // destroyed service.
        instance = null;
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        QNBleKitchenConfig config = KitchenConfigManager.getInstance().getConfig();
        // Settings frame [0x22][6][unit][beep 1/0][precision][sum]. It is sent only once the link
        // is ready to take writes.
        mBleManager.writeToScale(FrameUtils.build(CMD_CONFIG, config.getUnit(), config.isBeep() ? 1 : 0, config.getPrecision()));
    }

    /**
     * 0x15 [flags: bit1 peeled, bit2 negative][weight u16, 0.1 g][unit].
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] f = characteristic.getValue();
        if (!FrameUtils.isValid(f) || f.length < 7 || f[0] != CMD_KITCHEN) {
            return;
        }
        // Bytes 3-4 hold tenths of a gram, and flag mask 4 sets the sign: flags 0x04 with 0x04
        // 0xD2 gives -123.4.
        double grams = FrameUtils.u16(f, 3) / 10.0 * ((f[2] & 4) != 0 ? -1 : 1);
        // Flag mask 2 marks a tared reading; otherwise state 0 is sent.
        int state = (f[2] & 2) != 0 ? QNScaleStatus.STATE_BLE_KITCHEN_PEELED : 0;
        broadcast(new Intent(ACTION_FOOD_SCALE_DATA).putExtra(VAMeasurePresenter.EXTRA_WEIGHT, grams)
                .putExtra(EXTRA_UNIT, f[5] & 0xFF).putExtra(EXTRA_KITCHEN_STATE, state));
    }
}

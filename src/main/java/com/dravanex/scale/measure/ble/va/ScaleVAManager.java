package com.dravanex.scale.measure.ble.va;

import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;

/**
 * GATT link to a VA scale: writes go to the scale's write characteristic.
 */
public class ScaleVAManager extends BleManager {

    /**
     * The callbacks a VA scale's service gets from the link.
     */
    public interface ScaleVAManagerCallback extends BleManager.BleManagerCallbacks {
    }

    public ScaleVAManager(Context context) {
        super(context);
    }

    public void writeBleData(byte[] data) {
        writeToScale(data);
    }
}

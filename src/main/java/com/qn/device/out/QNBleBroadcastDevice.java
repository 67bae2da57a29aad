package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNUnit;

import sdk.core.internal.config.QNConfigManager;

/**
 * A broadcast scale (type 120/121) with the weight its advertisement carries; connectDevice takes
 * it as any QNBleDevice.
 */
public class QNBleBroadcastDevice extends QNBleDevice {
    private double weight;
    private boolean steady;
    private int unit;

    /** Leaves the device empty when the scan is not a usable scale advertisement. */
    public void buildData(Context context, ScanResult result) {
        if (!fill(result)) {
            return;
        }
        byte[] payload = ScaleBleUtils.payload(result);
        steady = payload[4] == 1;
        weight = FrameUtils.u16(payload, 5) / 100.0;
        QNConfig config = QNConfigManager.getInstance().getConfig();
        unit = config == null ? QNUnit.UNIT_KG : config.getUnit();
    }

    /** kg */
    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
    }

    /** The QNUnit the app shows weights in. */
    public int getUnit() {
        return unit;
    }
}

package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * A kitchen scale (101 connects over BLE, 123 only advertises) with its advertised weight.
 */
public class QNBleKitchenDevice extends QNBleDevice {
    private boolean bluetooth;
    private double weight;
    private boolean steady;
    private boolean peeled;

    /** The payload's state byte holds kitchen flags: bit0 steady, bit1 peeled, bit2 negative. */
    public void buildData(ScanResult result, boolean isBluetooth) {
        bluetooth = isBluetooth;
        if (!fill(result)) {
            return;
        }
        byte[] payload = ScaleBleUtils.payload(result);
        steady = (payload[4] & 1) != 0;
        peeled = (payload[4] & 2) != 0;
        weight = FrameUtils.u16(payload, 5) / 10.0 * ((payload[4] & 4) != 0 ? -1 : 1);
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    /** grams */
    public double getWeight() {
        return weight;
    }

    public boolean isSteady() {
        return steady;
    }

    public boolean isPeeled() {
        return peeled;
    }
}

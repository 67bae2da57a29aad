package com.qn.device.out;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.utils.ScaleBleUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.internal.util.ScanResultFilter;

/**
 * A scale as its advertisement describes it: address, name, signal, model id, type and features.
 */
public class QNBleDevice {
    private String mac, name, modeId;
    private int rssi, deviceType, flags;// flags: bit0 wifi, bit1 eight electrodes, bit2 bow, bit3 read device info, bit4 lefu
    private boolean broadcastVariant;

    /** null when scanData is not a whole advertisement of a known scale. */
    public QNBleDevice buildFromScan(BluetoothDevice device, int rssi, byte[] scanData) {
        return fill(new ScanResult(device, ScanRecord.parseFromBytes(scanData), rssi)) ? this : null;
    }

    /**
     * deviceData is JSON {"mac", "name", "rssi", "data": the manufacturer payload in hex}; data that
     * can't be read leaves a plain type 100 device with only the model id. null for an empty modeId.
     */
    public QNBleDevice buildFromModeId(String modeId, String deviceData) {
        if (TextUtils.isEmpty(modeId)) {
            return null;
        }
        deviceType = 100;
        try {
            JSONObject json = new JSONObject(deviceData);
            byte[] payload = hexToBytes(json.optString("data"));
            if (payload.length >= ScaleBleUtils.PAYLOAD_LENGTH) {
                applyPayload(payload);
            }
            mac = json.optString("mac", null);
            name = json.optString("name", null);
            rssi = json.optInt("rssi");
        } catch (JSONException | RuntimeException e) {
            QNLogUtils.log("QNBleDevice", "buildFromModeId: deviceData not read, " + e.getMessage());
        }
        this.modeId = modeId;
        return this;
    }

    /** Takes what a scan result carries; false when it is not a usable scale advertisement. */
    boolean fill(ScanResult result) {
        if (!ScaleBleUtils.isQNScale(result) || !ScanResultFilter.isMatch(result)) {
            return false;
        }
        mac = result.getDevice().getAddress();
        name = result.getScanRecord().getDeviceName();
        rssi = result.getRssi();
        applyPayload(ScaleBleUtils.payload(result));
        return true;
    }

    private void applyPayload(byte[] payload) {
        int type = payload[0] & 0xFF;
        broadcastVariant = type == 121;
        deviceType = broadcastVariant ? 120 : type;
        flags = payload[1] & 0xFF;
        modeId = String.format("%04X", FrameUtils.u16(payload, 2));
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getModeId() {
        return modeId;
    }

    /** The advertised type; 121 is reported as 120 with isBroadcastVariant. */
    public int getDeviceType() {
        return deviceType;
    }

    /** Algorithm used when the user's shape and goal leave the choice to the device. */
    public int getDefaultAlgorithm() {
        return isSupportEightElectrodes() ? 7 : 1;
    }

    public boolean isSupportWifi() {
        return (flags & 1) == 1;
    }

    public boolean isBleBroadcastScale() {
        return deviceType == 124;
    }

    public boolean isBroadcastVariant() {
        return broadcastVariant;
    }

    public boolean isBleEightElectro() {
        return isSupportEightElectrodes();
    }

    public boolean isSupportEightElectrodes() {
        return (flags >> 1 & 1) == 1;
    }

    public boolean isLefuScale() {
        return (flags >> 4 & 1) == 1;
    }

    public boolean isSupportBow() {
        return (flags >> 2 & 1) == 1;
    }

    public boolean isSupportReadDeviceInfo() {
        return (flags >> 3 & 1) == 1;
    }
}

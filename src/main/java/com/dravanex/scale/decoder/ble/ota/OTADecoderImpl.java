package com.dravanex.scale.decoder.ble.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.model.BleScale;
import com.qn.device.constant.QNBleConst;
import com.qn.device.constant.QNScaleStatus;

import java.util.UUID;

/**
 * Streams a firmware image: start command, MTU-sized packets each sent once the last write is
 * confirmed, end command with the checksum, then the scale's answer.
 */
public class OTADecoderImpl implements OTADecoder {
    private static final String TAG = "OTADecoderImpl";
    private static final UUID OTA_WRITER = UUID.fromString(QNBleConst.UUID_IBT_BLE_WRITER);
    private static final int CMD_START = 0x50, CMD_PACKET = 0x51, CMD_END = 0x52, CMD_ANSWER = 0x53;
    // ATT header (3) plus the packet frame's cmd, len, seq u16 and sum (5).
    private static final int OVERHEAD = 8;
    // The frame's len byte caps a packet at 255 bytes.
    private static final int MAX_CHUNK = 250;

    private final byte[] mFirmware;
    private final OTADecoderCallback mCallback;
    private int mChunk = 23 - OVERHEAD;
    // -1 while no transfer runs (before the start command, after the end command or an answer).
    private int mOffset = -1;
    private int mSeq;

    public OTADecoderImpl(BleScale scale, byte[] firmware, OTADecoderCallback callback) {
        mFirmware = firmware;
        mCallback = callback;
        QNLogUtils.logAndWrite(TAG, "OTA " + scale.getMac(), "size=" + (firmware == null ? -1 : firmware.length));
    }

    @Override
    public void onMtuChanged(int mtu) {
        mChunk = Math.max(1, Math.min(mtu - OVERHEAD, MAX_CHUNK));
    }

    @Override
    public void postCommandStart() {
        if (mFirmware == null || mFirmware.length == 0) {
            QNLogUtils.error(TAG, "postCommandStart--没有固件数据");
            return;
        }
        int n = mFirmware.length;
        mOffset = 0;
        mSeq = 0;
        write(FrameUtils.build(CMD_START, (n >>> 24) & 0xFF, (n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF));
        mCallback.onStartOTA();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (mOffset < 0 || !OTA_WRITER.equals(characteristic.getUuid())) {
            return;
        }
        mCallback.onProgressOTA(mOffset * 100 / mFirmware.length);
        if (mOffset == mFirmware.length) {
            int sum = 0;
            for (byte b : mFirmware) {
                sum += b & 0xFF;
            }
            mOffset = -1;
            write(FrameUtils.build(CMD_END, sum & 0xFF));
            mCallback.onUpgradingOTA();
            return;
        }
        int len = Math.min(mChunk, mFirmware.length - mOffset);
        int[] payload = new int[len + 2];
        payload[0] = (mSeq >> 8) & 0xFF;
        payload[1] = mSeq & 0xFF;
        for (int i = 0; i < len; i++) {
            payload[i + 2] = mFirmware[mOffset + i];
        }
        mOffset += len;
        mSeq++;
        write(FrameUtils.build(CMD_PACKET, payload));
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (!FrameUtils.isValid(data) || data.length < 4 || (data[0] & 0xFF) != CMD_ANSWER) {
            return;
        }
        // An answer ends the transfer; a failure can come before all packets are sent.
        mOffset = -1;
        if (data[2] == 0) {
            mCallback.onEndOTA();
        } else {
            mCallback.onError("decode--秤升级失败", data[2]);
        }
        // After its answer the scale leaves update mode and restarts.
        mCallback.onMeasureStateChange(QNScaleStatus.STATE_DISCONNECTING);
    }

    private void write(byte[] frame) {
        mCallback.onWriteOTAData(OTA_WRITER, frame);
    }
}

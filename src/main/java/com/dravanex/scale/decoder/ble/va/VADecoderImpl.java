/*
 * Decodes one frame at a time from a body scale and answers it. A hello frame reports the battery
 * and triggers the user frame, which is built from the held user and the configured unit. A weight
 * frame is either a live reading or a finished, acknowledged measurement. A stored-record frame
 * becomes a one-item list and is acknowledged. Each frame's checksum and length are checked first,
 * and replies go to the write characteristic paired with the service that notified.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.QNBleConst;
import com.qn.device.constant.QNScaleStatus;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Decodes a BLE scale's hello (0x12), weight (0x10) and stored-record (0x11) frames and answers
 * them with the user frame (0x20) and acks (0x21).
 */
public class VADecoderImpl implements VADecoder {
    private static final String TAG = "VADecoderImpl";

    private final BleUser mUser;
    private final VADecoderCallback mCallback;

    /**
     * The scale's settings don't change this protocol; only the user and the unit do.
     */
    public VADecoderImpl(BleScale bleScale, BleUser bleUser, VADecoderCallback callback) {
        mUser = bleUser;
        mCallback = callback;
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        // Validity is tested first, so data[0] is only read on a non-null frame of at least three
        // bytes. Frames too short for their command are dropped the same way.
        if (!FrameUtils.isValid(data) || data.length < minLength(data[0])) {
            QNLogUtils.logAndWrite(TAG, "无效数据 " + QNLogUtils.byte2hex(data));
            return;
        }
        // Answers go to the write characteristic of the service the frame came from.
        UUID write = UUID.fromString(UUID.fromString(QNBleConst.UUID_IBT_READ_1).equals(uuid)
                ? QNBleConst.UUID_IBT_WRITE_1 : QNBleConst.UUID_IBT_WRITE);
        switch (data[0]) {
            case 0x12:
                // A 4-byte hello [0x12][4][battery][sum] carries the battery; a bare 3-byte hello
                // does not.
                if (data.length > 3) {
                    mCallback.onGetElectric(data[2] & 0xFF);
                }
                int unit = ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit();
                // Each user value takes one payload byte, so the reply is a 10-byte frame.
                mCallback.onWriteBleData(write, FrameUtils.build(0x20, unit, mUser.getHeight(), mUser.getGender(),
                        mUser.calcAge(), mUser.getAthleteType(), mUser.isMeasureBodyFat() ? 1 : 0, mUser.isShowIndicator() ? 1 : 0));
                break;
            case 0x10:
                // Bytes 3-4 hold hundredths of a kilogram: 0x1C 0x84 = 7300 gives 73.00. A zero
                // flag in byte 2 marks a live reading, which is not acknowledged.
                double weight = FrameUtils.u16(data, 3) / 100.0;
                if (data[2] == 0) {
                    mCallback.onGetRealTimeWeight(weight, 0);
                    mCallback.onMeasureStateChange(QNScaleStatus.STATE_REAL_TIME);
                    break;
                }
                mCallback.onGetData(measured(weight, FrameUtils.u16(data, 5), FrameUtils.u16(data, 7), data[9] & 0xFF, new Date()));
                mCallback.onMeasureStateChange(QNScaleStatus.STATE_MEASURE_COMPLETED);
                mCallback.onWriteBleData(write, FrameUtils.build(0x21, 0x10));
                break;
            case 0x11:
                // Layout is [0x11][len][weight u16][r50 u16][r500 u16][seconds u32][sum]. The
                // seconds become epoch millis, and heart rate is 0.
                mCallback.onGetStoreData(Collections.singletonList(measured(FrameUtils.u16(data, 2) / 100.0,
                        FrameUtils.u16(data, 4), FrameUtils.u16(data, 6), 0, new Date(FrameUtils.u32(data, 8) * 1000))));
                mCallback.onWriteBleData(write, FrameUtils.build(0x21, 0x11));
                break;
            default:
                QNLogUtils.logAndWrite(TAG, "未知指令 " + QNLogUtils.byte2hex(data));
        }
    }

    /**
     * Shortest valid frame per command: 11 bytes for weight, 13 for a stored record, otherwise the
     * bare 3-byte frame.
     */
    private static int minLength(int cmd) {
        return cmd == 0x10 ? 11 : cmd == 0x11 ? 13 : 3;
    }

    private ScaleMeasuredBean measured(double weight, int r50, int r500, int heartRate, Date time) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(r50);
        data.setResistance500(r500);
        data.setHeartRate(heartRate);
        data.setMeasureTime(time);
        data.initWithAthlete(1, mUser.getHeight(), mUser.calcAge(), mUser.getGender(), mUser.getAthleteType());
        return new ScaleMeasuredBean(data, mUser);
    }
}

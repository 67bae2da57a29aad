/*
 * Wraps VADecoderImpl for dual-mode scales. Answer frames 0x40-0x47 become callback results or
 * local broadcasts through the presenter, and every other frame goes to the inner decoder. On a
 * hello (0x12), the inner decoder first sends the 0x20 user frame. sendCommands then writes, each
 * only when its data is present: the register or visit command, queued deletions, WiFi fields, OTA
 * data, an SN request and the bow location.
 */
package com.dravanex.scale.decoder.ble.wsp;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.out.OtaReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * WSP dual-mode scale protocol: on the scale's hello sends the user, delete, WiFi, OTA, SN and bow
 * commands, decodes their answers (0x40-0x47) and leaves measurement frames to VADecoderImpl.
 */
public class WSPDecoderImpl implements VADecoder {
    private static final String TAG = "WSPDecoderImpl";

    private final BleScale mScale;
    private final BleUser mUser;
    private final VADecoderCallback mCallback;
    private final VAMeasurePresenter mPresenter;
    private final VADecoderImpl mVADecoder;

    public WSPDecoderImpl(BleScale bleScale, BleUser bleUser, VADecoderCallback callback, VAMeasurePresenter presenter) {
        mScale = bleScale;
        mUser = bleUser;
        mCallback = callback;
        mPresenter = presenter;
        mVADecoder = new VADecoderImpl(bleScale, bleUser, callback);
    }

    @Override
    public void decode(UUID uuid, byte[] data) {
        if (!FrameUtils.isValid(data)) {
            mVADecoder.decode(uuid, data); // logs and drops it
            return;
        }
        // Byte 2 is the result only when the frame has a payload; a bare 3-byte frame reads as 0.
        int value = data.length > 3 ? data[2] & 0xFF : 0;
        switch (data[0]) {
            case 0x40:
                mCallback.onUserRegisterResult(new UserRegisterResult(value, value != 0));
                break;
            case 0x41:
                // Byte 3, when present, counts as true only when it is 1.
                mCallback.onUserVisitResult(new UserVisitResult(value, data.length > 4 && data[3] == 1));
                break;
            case 0x42:
                mCallback.onDeleteUserResult(String.valueOf(value));
                break;
            case 0x43:
                mPresenter.send(VAMeasurePresenter.ACTION_SYNC_USER_COMPLETE, null, null);
                break;
            case 0x44:
                // Results 0 to 2 map onto three consecutive states starting at
                // STATE_WIFI_BLE_START_NETWORK; higher values are ignored.
                if (value <= 2) {
                    mCallback.onMeasureStateChange(QNScaleStatus.STATE_WIFI_BLE_START_NETWORK + value);
                }
                break;
            case 0x45:
                // The SN is every byte between the length byte and the checksum.
                mPresenter.send(VAMeasurePresenter.ACTION_WSP_BOW_SN, VAMeasurePresenter.EXTRA_DATA,
                        new String(data, 2, data.length - 3, StandardCharsets.US_ASCII));
                break;
            case 0x46:
                mPresenter.send(VAMeasurePresenter.ACTION_WSP_BOW_LOCATION, VAMeasurePresenter.EXTRA_DATA, value == 1);
                break;
            case 0x47:
                mPresenter.send(OtaReceiver.ACTION_OTA_PROGRESS, OtaReceiver.EXTRA_PROGRESS, value);
                break;
            default:
                mVADecoder.decode(uuid, data);
                // Checked after the inner decode, so the 0x20 user frame is written before these
                // commands.
                if (data[0] == 0x12) {
                    sendCommands();
                }
        }
    }

    private void sendCommands() {
        BleUser u = mUser;
        int[] body = {u.getHeight(), u.getGender(), u.calcAge(), u.getAthleteType()};
        int[] key = FrameUtils.u16Bytes(u.getUserKey());
        // Visitors are measured with the 0x20 user frame VADecoderImpl already sent.
        if (!u.isVisitorMode() && u.getUserIndex() == -1 && u.getUserKey() > 0) {
            write(0x30, join(key, body), null);
        } else if (!u.isVisitorMode() && u.getUserIndex() > 0) {
            // Visit (0x31) an existing index, sending the key and whether the scale should update
            // its stored user info.
            write(0x31, join(new int[]{u.getUserIndex(), key[0], key[1], u.isNeedSyncUserInfo() ? 1 : 0}, body), null);
        }
        for (VisitUser visitUser : WspUserDeleteConfig.getInstance().getDeleteUser()) {
            write(0x32, new int[]{visitUser.getUserIndex()}, null);
        }
        // Sent once: a later user on a freed index must not be deleted again.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<VisitUser>());
        WSPWiFIInfo wifi = mScale.getWspWiFIInfo();
        if (wifi != null) {
            // Field numbers 1-5 follow this order, and null fields are skipped: a name and
            // password alone give two frames, tagged 1 and 2.
            String[] fields = {wifi.getWifiName(), wifi.getWifiPassword(), wifi.getServerUrl(), wifi.getFotaUrl(), wifi.getEncryptionKey()};
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] != null) {
                    write(0x33, new int[]{i + 1}, fields[i]);
                }
            }
        }
        WspOTAInfo ota = mScale.getWspOTAInfo();
        if (ota != null && !TextUtils.isEmpty(ota.getOTAData())) {
            write(0x34, new int[]{ota.getOTAVer()}, ota.getOTAData());
        }
        if (mScale.isReadSN()) {
            // An empty payload gives the bare frame [0x35][3][sum].
            write(0x35, new int[0], null);
        }
        if (mScale.isSupportBow() && !TextUtils.isEmpty(mScale.getLongitude()) && !TextUtils.isEmpty(mScale.getLatitude())) {
            write(0x36, new int[0], mScale.getLongitude() + "," + mScale.getLatitude());
        }
    }

    /**
     * One frame: cmd, the head bytes, then the text's ASCII bytes.
     */
    private void write(int cmd, int[] head, String text) {
        byte[] ascii = text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
        int[] payload = new int[ascii.length];
        for (int i = 0; i < ascii.length; i++) {
            payload[i] = ascii[i];
        }
        byte[] frame = FrameUtils.build(cmd, join(head, payload));
        QNLogUtils.logAndWrite(TAG, "发送 " + QNLogUtils.byte2hex(frame));
        // The UUID is null here, whereas VADecoderImpl picks the write characteristic by the
        // notifying service.
        mCallback.onWriteBleData(null, frame);
    }

    private static int[] join(int[] a, int[] b) {
        int[] all = new int[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}

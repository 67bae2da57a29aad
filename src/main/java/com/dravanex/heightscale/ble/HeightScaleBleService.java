/*
 * Handles one height-and-weight scale through one shared static instance. start binds the user and
 * a presenter for the scale's MAC, then connects through the base class. onReceiveData decodes
 * each notified frame and sends either a real-time weight or a finished record with weight and
 * height to the presenter. stop tears the link down and drops the instance.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.ScaleVAManager;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.QNScaleStatus;

import java.util.Date;

/**
 * Connection to a height-and-weight scale (type 160): reads its 0x14 frames and sends weight and
 * height through a VAMeasurePresenter.
 */
public class HeightScaleBleService extends BleProfileServiceManager {
    private static final String TAG = "HeightScaleBleService";
    /**
     * Shared by start and stop; a second start reuses it, rebinding user and presenter to the new
     * scale before reconnecting.
     */
    private static HeightScaleBleService instance;

    private VAMeasurePresenter mPresenter;
    private BleUser mUser;

    private HeightScaleBleService(Context context) {
        super(context);
    }

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        if (instance == null) {
            instance = new HeightScaleBleService(context);
        }
        // Both fields are set before onStart connects, because onReceiveData reads them as soon as
        // frames arrive.
        instance.mUser = bleUser;
        instance.mPresenter = new VAMeasurePresenter(bleScale.getMac(), context);
        instance.onStart(bleScale.getMac());
    }

    public static void stop(Context context) {
        if (instance != null) {
            // onDestroy disconnects and closes the link before the reference is dropped; the next
            // start builds a fresh instance.
            instance.onDestroy();
            instance = null;
        }
    }

    @Override
    protected BleManager initializeManager() {
        // A restart reuses the link, whose connect closes the previous connection.
        return mBleManager != null ? mBleManager : new ScaleVAManager(mContext);
    }

    /**
     * 0x14 [state][weight u16 0.01 kg][height u16 0.1 cm]; state 0 is a real-time weight.
     */
    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] f = characteristic.getValue();
        // Checks the first byte and a minimum of 8 bytes, so the 16-bit reads at offsets 3 and 5
        // stay inside the frame; a rejected frame is logged in hex.
        if (!FrameUtils.isValid(f) || f[0] != 0x14 || f.length < 8) {
            QNLogUtils.logAndWrite(TAG, "无效数据 " + QNLogUtils.byte2hex(f));
            return;
        }
        // Weight is in 0.01 kg steps: a raw value of 7050 gives 70.5.
        double weight = FrameUtils.u16(f, 3) / 100.0;
        // State byte 0 reports only a live weight and returns without building a record.
        if (f[2] == 0) {
            mPresenter.onGetRealTimeWeight(weight, 0);
            mPresenter.onMeasureStateChange(QNScaleStatus.STATE_REAL_TIME);
            return;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        // Height is in 0.1 cm steps: a raw value of 1755 gives 175.5.
        data.setHeight(FrameUtils.u16(f, 5) / 10.0);
        data.setMeasureTime(new Date());
        // The record is completed from the measured height and the bound user's age, gender and
        // athlete type, so this needs the user that start set.
        data.initWithAthlete(1, data.getHeight(), mUser.calcAge(), mUser.getGender(), mUser.getAthleteType());
        mPresenter.onGetData(new ScaleMeasuredBean(data, mUser));
        mPresenter.onMeasureStateChange(QNScaleStatus.STATE_MEASURE_COMPLETED);
    }
}

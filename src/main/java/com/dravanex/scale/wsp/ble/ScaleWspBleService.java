package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.wsp.WSPDecoderImpl;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

/**
 * Connection to a WSP dual-mode scale (type 140): the link, a WSPDecoderImpl and the VA
 * presenter's broadcasts.
 */
public class ScaleWspBleService extends BleProfileServiceManager implements VADecoderCallback {
    private static final String TAG = "ScaleWspBleService";

    private static ScaleWspBleService instance;

    private final BleScale mScale;
    private final BleUser mUser;
    private final VAMeasurePresenter mPresenter;
    private VADecoder mDecoder;

    private ScaleWspBleService(Context context, BleScale bleScale, BleUser bleUser) {
        super(context);
        mScale = bleScale;
        mUser = bleUser;
        mPresenter = new VAMeasurePresenter(bleScale.getMac(), mContext);
    }

    /**
     * A new connection replaces the one before.
     */
    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        stop(context);
        QNLogUtils.logAndWrite(TAG, "wsp秤连接的信息 bleScale=" + bleScale + ", bleUser=" + bleUser);
        instance = new ScaleWspBleService(context, bleScale, bleUser);
        instance.onStart(bleScale.getMac());
    }

    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
            instance = null;
        }
    }

    /**
     * Asks the connected scale to restore its factory settings.
     */
    public static void reset(Context context) {
        if (instance != null && instance.mConnected) {
            instance.onWriteBleData(null, FrameUtils.build(0x37));
        } else {
            QNLogUtils.logAndWrite(TAG, "reset--没有连接wsp秤");
        }
    }

    @Override
    protected BleManager initializeManager() {
        return new BleManager(mContext);
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        mDecoder = new WSPDecoderImpl(mScale, mUser, this, mPresenter);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (mDecoder != null) {
            QNLogUtils.logAndWrite(TAG, "收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
            mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
        }
    }

    @Override
    public void onMeasureStateChange(int newState) {
        if (mConnected) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        mPresenter.onGetStoreData(storeBeanList);
    }

    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        mBleManager.writeToScale(data);
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        mPresenter.onUserRegisterResult(userRegisterResult);
    }

    @Override
    public void onUserVisitResult(UserVisitResult userVisitResult) {
        mPresenter.onUserVisitResult(userVisitResult);
    }

    @Override
    public void onDeleteUserResult(String userIndex) {
        mPresenter.onDeleteUserResult(userIndex);
    }
}

/*
 * Runs one BLE connection to a scale and turns its traffic into measurement events. startConnect
 * stores the scale and user and starts the inherited profile connection. On connect a decoder is
 * built, and every received characteristic value is passed to it. The decoder calls back here to
 * write bytes through the BLE manager and to report weights, battery, results and user replies,
 * which are forwarded to a presenter. One shared instance is kept and cleared on destroy, so the
 * next getInstance builds a fresh service.
 */
package com.dravanex.scale.measure.ble.va;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.decoder.ble.wsp.WSPDecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

public class ScaleVAManagerService extends BleProfileServiceManager implements
        ScaleVAManager.ScaleVAManagerCallback,
        VADecoderCallback {
    private static final String TAG = "ScaleBleVAManagerService";

    private ScaleVAManager mVAManager;
    private VAMeasurePresenter mPresenter;
    private BleUser mUser;
    private BleScale mScale;
    private VADecoder mDecoder;

    /**
     * Set to null by onDestroy and stopConnect, so a later getInstance creates a new service with
     * no stored scale, user, presenter or decoder.
     */
    private static ScaleVAManagerService instance = null;

    public static ScaleVAManagerService getInstance(Context context) {
        if (null == instance) {
            instance = new ScaleVAManagerService(context);
        }
        return instance;
    }

    private ScaleVAManagerService(Context context) {
        super(context);
    }

    /**
     * Creates the ScaleVAManager once and returns that same object on later calls; onWriteBleData
     * writes through it.
     */
    @Override
    protected BleManager initializeManager() {
        if (mVAManager == null) {
            mVAManager = new ScaleVAManager(mContext);
        }
        return mVAManager;
    }

    public void startConnect(Context context, BleScale bleScale, BleUser bleUser) {
        // With a missing scale or user nothing is stored: an existing manager is disconnected,
        // otherwise the service is destroyed, which also clears the shared instance.
        if (bleUser == null || bleScale == null) {
            if (mVAManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                mVAManager.disconnect();
            }
            QNLogUtils.logAndWrite(TAG, "bleUser=" + bleUser + ",bleScale=" +
                    bleScale);
            return;
        }
        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleUser=" + bleUser);
        QNLogUtils.logAndWrite(TAG, "VA秤连接的信息 bleScale=" + bleScale);
        mUser = bleUser;
        mScale = bleScale;
        mDeviceAddress = bleScale.getMac();
        // The presenter is created once and only pointed at the new MAC on later calls, so it
        // outlives connections to different scales.
        if (mPresenter == null) {
            mPresenter = new VAMeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // mScale and mUser must be set before this, since onDeviceConnected reads them to build
        // the decoder.
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        onDestroy();
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The decoder is rebuilt on every connection from the scale and user stored by the last
        // startConnect.
        // WSP dual-mode scales (category 131) speak the WSP protocol on the same link.
        mDecoder = mScale.getScaleCategory() == 131 ? new WSPDecoderImpl(mScale, mUser, this, mPresenter) : new VADecoderImpl(mScale, mUser, this);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        // Values that arrive before onDeviceConnected has built a decoder are logged and dropped.
        if (mDecoder == null) {
            QNLogUtils.logAndWrite("mDecoder为null 无法解析数据");
            return;
        }

        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // State changes are passed on only while the link is marked connected, so reports after a
        // disconnect do not reach the presenter.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        if (mPresenter != null) {
            mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
        }
    }

    @Override
    public void onGetElectric(int electric) {
        if (mPresenter != null) {
            mPresenter.onGetBattery(electric);
        }
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        if (mPresenter != null) {
            mPresenter.onGetData(bean);
        }
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        if (mPresenter != null) {
            mPresenter.onGetStoreData(storeBeanList);
        }
    }

    /**
     * The uuid argument is not used; the bytes go out through the manager's own write path.
     */
    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        QNLogUtils.logAndWrite("发送 " + QNLogUtils.byte2hex(data));
        mVAManager.writeBleData(data);
    }

    /**
     * These user replies are forwarded without a null check, so they rely on startConnect having
     * created the presenter.
     */
    @Override
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        mPresenter.onUserRegisterResult(userRegisterResult);
    }

    @Override
    public void onUserVisitResult(UserVisitResult userVisitResult) {
        mPresenter.onUserVisitResult(userVisitResult);
    }

    @Override
    public void onDeleteUserResult(String userId) {
        mPresenter.onDeleteUserResult(userId);
    }
}

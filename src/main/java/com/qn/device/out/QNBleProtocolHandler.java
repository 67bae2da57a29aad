/*
 * Lets an app that owns the BLE link drive the scale decoder. Received bytes enter through
 * onGetBleData and go to the VADecoder built in the constructor, which calls back into this class.
 * Writes the decoder asks for go to the delegate, which sends them over the link. Every other
 * callback goes to a VAMeasurePresenter keyed by the device address, which delivers the results as
 * a normal connection would. The handler itself keeps no state besides these three collaborators.
 */
package com.qn.device.out;

import android.content.Context;

import com.dravanex.scale.decoder.ble.va.VADecoder;
import com.dravanex.scale.decoder.ble.va.VADecoderCallback;
import com.dravanex.scale.decoder.ble.va.VADecoderImpl;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.constant.QNBleConst;
import com.qn.device.listener.QNBleProtocolDelegate;

import java.util.List;
import java.util.UUID;

/**
 * For an app that runs the BLE link itself: it passes each notification in through onGetBleData,
 * the scale decoder reads it, results go out as with connectDevice and answers go to the delegate.
 */
public class QNBleProtocolHandler implements VADecoderCallback {
    private final VADecoder mDecoder;
    private final VAMeasurePresenter mPresenter;
    private final QNBleProtocolDelegate mDelegate;

    /**
     * The decoder gets this as its callback, so decoded results come back through the overrides
     * below; a null device throws here when its address is read.
     */
    public QNBleProtocolHandler(BleScale bleScale, BleUser bleUser, QNBleDevice device, QNBleProtocolDelegate delegate, Context context) {
        mDecoder = new VADecoderImpl(bleScale, bleUser, this);
        mPresenter = new VAMeasurePresenter(device.getMac(), context);
        mDelegate = delegate;
    }

    /**
     * Bytes the app received from the scale's notify characteristic.
     */
    public void onGetBleData(String serviceUUID, String characteristicUUID, byte[] data) {
        // serviceUUID is not used: the characteristic alone selects the decoding, and a malformed
        // UUID string makes UUID.fromString throw IllegalArgumentException.
        mDecoder.decode(UUID.fromString(characteristicUUID), data);
    }

    @Override
    public void onWriteBleData(UUID uuid, byte[] data) {
        // The write characteristic UUID_IBT_WRITE_1 belongs to UUID_IBT_SERVICES_1, and any other
        // characteristic is sent under UUID_IBT_SERVICES. UUID.toString gives lowercase hex, so
        // the comparison is an exact match on that form.
        String service = uuid.toString().equals(QNBleConst.UUID_IBT_WRITE_1) ? QNBleConst.UUID_IBT_SERVICES_1 : QNBleConst.UUID_IBT_SERVICES;
        mDelegate.writeCharacteristicValue(service, uuid.toString(), data);
    }

    @Override
    public void onMeasureStateChange(int newState) {
        // Measurement states from the decoder go straight to the presenter.
        mPresenter.onMeasureStateChange(newState);
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        mPresenter.onGetRealTimeWeight(allWeight, leftWeight);
    }

    @Override
    public void onGetElectric(int electric) {
        // The decoder's electric level is reported as the battery level.
        mPresenter.onGetBattery(electric);
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
        // Single measurements and stored batches take separate presenter paths.
        mPresenter.onGetData(bean);
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        mPresenter.onGetStoreData(storeBeanList);
    }

    @Override
    public void onUserRegisterResult(UserRegisterResult userRegisterResult) {
        // User registration, visit and delete answers from the scale are passed on unchanged.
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

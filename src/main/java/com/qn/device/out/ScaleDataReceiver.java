/*
 * Forwards measurement broadcasts to a QNScaleDataListener. onReceive first drops intents that
 * name a device address other than the held device's mac, then switches on the action to report a
 * connection state, an unsteady weight, a converted live measurement, a batch of stored records or
 * a battery level. The device and user are mutable fields, so setDevice and setUser can retarget
 * the receiver between broadcasts, and each callback gets the device held when the broadcast
 * arrives. The listener is fixed at construction.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the measurement broadcasts of the current device into calls on the app's data listener.
 */
public class ScaleDataReceiver extends BroadcastReceiver {
    private QNBleDevice mDevice;
    private QNUser mUser;
    private final QNScaleDataListener mListener;

    public ScaleDataReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        mDevice = device;
        mUser = user;
        mListener = listener;
    }

    public void setDevice(QNBleDevice device) {
        mDevice = device;
    }

    public void setUser(QNUser user) {
        mUser = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS);
        // The filter applies only when both a held device and an address extra exist. With no
        // device set, or with a broadcast that carries no address, every broadcast passes through.
        if (mDevice != null && address != null && !address.equals(mDevice.getMac())) {
            return;
        }
        // Actions without a case fall out of the switch, and the listener hears nothing.
        switch (intent.getAction()) {
            case BleProfileServiceManager.ACTION_CONNECTION_STATE:
                // The state code is passed on unconverted, and it is 0 when the extra is missing.
                mListener.onScaleStateChange(mDevice, intent.getIntExtra(BleProfileServiceManager.EXTRA_CONNECTION_STATE, 0));
                break;
            case VAMeasurePresenter.ACTION_REAL_TIME_WEIGHT:
                mListener.onGetUnsteadyWeight(mDevice, intent.getDoubleExtra(VAMeasurePresenter.EXTRA_WEIGHT, 0));
                break;
            case VAMeasurePresenter.ACTION_REAL_TIME_DATA:
                ScaleMeasuredBean bean = (ScaleMeasuredBean) intent.getSerializableExtra(VAMeasurePresenter.EXTRA_DATA);
                // Each live measurement becomes a new QNScaleData built by
                // convertDataWithPhysiqueCalculation. The current user is attached before the
                // listener gets it.
                QNScaleData scaleData = new QNScaleData().convertDataWithPhysiqueCalculation(bean.getData());
                scaleData.setUser(mUser);
                mListener.onGetScaleData(mDevice, scaleData);
                break;
            case VAMeasurePresenter.ACTION_STORE_DATA:
                // Stored records are copied field by field into QNScaleStoreData. Only weight,
                // measure time, the two resistances and heart rate are carried, with the current
                // user and device attached, and the list keeps the broadcast's order. An empty
                // payload list still reaches the listener, as an empty list.
                List<QNScaleStoreData> stored = new ArrayList<>();
                for (Object o : (List<?>) intent.getSerializableExtra(VAMeasurePresenter.EXTRA_DATA)) {
                    BleScaleData data = ((ScaleMeasuredBean) o).getData();
                    QNScaleStoreData storeData = new QNScaleStoreData();
                    storeData.setUser(mUser);
                    storeData.setDevice(mDevice);
                    storeData.setWeight(data.getWeight());
                    storeData.setMeasureTime(data.getMeasureTime());
                    storeData.setResistance50(data.getResistance50());
                    storeData.setResistance500(data.getResistance500());
                    storeData.setHeartRate(data.getHeartRate());
                    stored.add(storeData);
                }
                mListener.onGetStoredScale(mDevice, stored);
                break;
            case VAMeasurePresenter.ACTION_BATTERY_DATA:
                // The battery level is 0 when the extra is missing.
                mListener.onGetElectric(mDevice, intent.getIntExtra(VAMeasurePresenter.EXTRA_BATTERY, 0));
                break;
        }
    }
}

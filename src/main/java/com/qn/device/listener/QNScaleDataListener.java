/*
 * Callbacks for one connected scale, each naming the QNBleDevice: live and final measurements,
 * stored records delivered as one list, and results of user and device commands. User results
 * differ in shape: register returns a QNUser, visit a success flag with an index, and delete only
 * the index.
 */
package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNScaleData;
import com.qn.device.out.QNScaleStoreData;
import com.qn.device.out.QNUser;

import java.util.List;

/**
 * Measurements, states and user events of a connected scale.
 */
public interface QNScaleDataListener {
    void onGetUnsteadyWeight(QNBleDevice device, double weight);

    void onGetScaleData(QNBleDevice device, QNScaleData data);

    void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList);

    void onGetElectric(QNBleDevice device, int electric);

    void onScaleStateChange(QNBleDevice device, int status);

    void onRegisterUserResult(QNBleDevice device, QNUser user);

    void onVisitUserResult(QNBleDevice device, boolean success, int index);

    void onDeleteUserResult(QNBleDevice device, int index);

    void onSyncUserInfoComplete(QNBleDevice device);

    void onGetBowLocationResult(QNBleDevice device, boolean success);

    void onGetSN(QNBleDevice device, String sn);
}

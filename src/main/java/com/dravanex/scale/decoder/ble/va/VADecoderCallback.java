/*
 * Carries a scale decoder's results to its owner: states, live weights, battery, finished and
 * stored measurements, user-command results and each frame to be written.
 */
package com.dravanex.scale.decoder.ble.va;

import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.util.List;
import java.util.UUID;

/**
 * What a scale decoder reports: states, weights, measurements, user results and bytes to write.
 */
public interface VADecoderCallback {
    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double allWeight, double leftWeight);

    void onGetElectric(int electric);

    void onGetData(ScaleMeasuredBean bean);

    void onGetStoreData(List<ScaleMeasuredBean> storeBeanList);

    /**
     * VADecoderImpl passes the write characteristic paired with the notifying service, while
     * WSPDecoderImpl passes null.
     */
    void onWriteBleData(UUID uuid, byte[] data);

    void onUserRegisterResult(UserRegisterResult userRegisterResult);

    void onUserVisitResult(UserVisitResult userVisitResult);

    void onDeleteUserResult(String userId);
}

package com.dravanex.scale.decoder.ble.ota;

import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.List;
import java.util.UUID;

/**
 * What the firmware update decoder asks its owner to write and tells it about.
 */
public interface OTADecoderCallback {
    void onWriteOTAData(UUID uuid, byte[] data);

    void onStartOTA();

    void onProgressOTA(int progress);

    void onEndOTA();

    void onUpgradingOTA();

    void onError(String message, int errorCode);

    void onMeasureStateChange(int newState);

    void onGetRealTimeWeight(double allWeight, double leftWeight);

    void onGetData(ScaleMeasuredBean bean);

    void onGetStoreData(List<ScaleMeasuredBean> storeBeanList);
}

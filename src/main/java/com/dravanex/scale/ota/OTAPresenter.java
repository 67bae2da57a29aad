package com.dravanex.scale.ota;

import android.content.Context;

import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;

/**
 * Sends the firmware update's connection states and OTA events as the broadcasts the app's receivers read.
 */
public class OTAPresenter extends VAMeasurePresenter {

    public OTAPresenter(String deviceAddress, Context context) {
        super(deviceAddress, context);
    }
}

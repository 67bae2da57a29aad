package com.dravanex.scale.decoder;

/**
 * Whether the phone's own advertisement (enhanced broadcast) started.
 */
public interface AdvertiseStatusCallback {
    void onStartSuccess();

    void onStartFailure();
}

package com.dravanex.scale.measure.ble;

import android.content.Context;

import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Starts and stops the connection to a BLE body scale (type 100, 130, eight-electrode) through
 * ScaleVAManagerService.
 */
public class ScaleBleService {

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
    }

    public static void stop(Context context) {
        ScaleVAManagerService.getInstance(context).stopConnect();
    }
}

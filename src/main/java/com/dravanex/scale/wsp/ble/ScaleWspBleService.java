package com.dravanex.scale.wsp.ble;

import android.content.Context;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.ScaleVAManagerService;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Connection to a WSP dual-mode scale (type 140) through ScaleVAManagerService, which speaks the
 * WSP protocol to category 131 scales.
 */
public class ScaleWspBleService {
    private static final String TAG = "ScaleWspBleService";

    public static void start(Context context, BleScale bleScale, BleUser bleUser) {
        ScaleVAManagerService.getInstance(context).startConnect(context, bleScale, bleUser);
    }

    public static void stop(Context context) {
        ScaleVAManagerService.getInstance(context).stopConnect();
    }

    /**
     * Asks the connected scale to restore its factory settings.
     */
    public static void reset(Context context) {
        ScaleVAManagerService service = ScaleVAManagerService.getInstance(context);
        if (service.isConnected()) {
            service.onWriteBleData(null, FrameUtils.build(0x37));
        } else {
            QNLogUtils.logAndWrite(TAG, "reset--没有连接wsp秤");
        }
    }
}

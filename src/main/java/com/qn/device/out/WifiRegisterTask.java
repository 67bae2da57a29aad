/*
 * Registers a WiFi scale's mac with the cloud through BaseAsyncTask. loadFileInBackground posts
 * appId, mac and modelId off the main thread and yields the mac only when the answer's code is
 * "20000". clearInitCallback then runs on the main thread, adds the mac to the caller's
 * registeredMacs list and reports the status. Success, failure and cancellation all set
 * QNBleApi.lastStatus before the callback hears the result.
 */
package com.qn.device.out;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONObject;

import java.util.List;

import sdk.core.internal.util.BaseAsyncTask;
import sdk.core.internal.util.RequestUtils;

/**
 * Registers a WiFi scale with the cloud (args appId, mac, modelId) and answers on the main thread.
 */
public class WifiRegisterTask extends BaseAsyncTask<QNBleApi, String, String> {
    private static final String TAG = "WifiRegisterTask";
    private final QNResultCallback callback;
    private final List<String> registeredMacs;

    public WifiRegisterTask(QNBleApi sdkApi, QNResultCallback callback, List<String> registeredMacs) {
        super(sdkApi);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    /**
     * Returns the mac when the cloud accepted it, else null.
     */
    @Override
    protected String loadFileInBackground(QNBleApi sdkApi, String[] args) {
        try {
            String answer = RequestUtils.registerDevice(args[0], args[1], args[2]);
            // Any other code, a non-JSON answer or a request exception ends in null, which
            // clearInitCallback maps to ERROR_REGISTER_DEVICE.
            if ("20000".equals(new JSONObject(answer).optString("code"))) {
                return args[1];
            }
            QNLogUtils.logAndWrite(TAG, "注册被拒绝：" + answer);
        } catch (Exception e) {
            QNLogUtils.logAndWrite(TAG, "注册请求异常：" + e);
        }
        return null;
    }

    @Override
    protected void clearInitCallback(QNBleApi sdkApi, String mac) {
        // The contains check keeps a mac from appearing twice in the list when it is registered
        // again.
        if (mac != null && !registeredMacs.contains(mac)) {
            registeredMacs.add(mac);
        }
        answer(mac != null ? CheckStatus.OK : CheckStatus.ERROR_REGISTER_DEVICE);
    }

    @Override
    protected void handleCancelled(QNBleApi sdkApi) {
        // BaseAsyncTask calls this when the QNBleApi owner is gone. The callback still hears a
        // registration failure.
        answer(CheckStatus.ERROR_REGISTER_DEVICE);
    }

    private void answer(CheckStatus status) {
        // lastStatus is written before the callback, so code that the callback triggers already
        // sees the new status.
        QNBleApi.lastStatus = status;
        callback.onResult(status.getCode(), status.getMsg());
    }
}

/*
 * Forwards connection-service broadcasts for one device to a QNBleConnectionChangeListener. It
 * also holds a QNWiFiConfig that one caller sets and another reads back. onReceive stays silent
 * until a listener is set, and also when the broadcast names another mac. Otherwise it maps
 * connection states, service discovery, readiness, errors and timeouts to listener callbacks,
 * passing the device held at that moment.
 */
package sdk.core.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNWiFiConfig;

/**
 * Turns the connection services' broadcasts into calls on the app's connection listener, and
 * keeps the WiFi settings connectDeviceSetWiFi hands to connectDevice.
 */
public class ConnectionReceiver extends BroadcastReceiver {
    private QNBleDevice mDevice;
    private QNBleConnectionChangeListener mListener;
    private QNWiFiConfig mWiFiConfig;

    public void setDevice(QNBleDevice device) {
        mDevice = device;
    }

    public void setListener(QNBleConnectionChangeListener listener) {
        mListener = listener;
    }

    public QNWiFiConfig getWiFiConfig() {
        return mWiFiConfig;
    }

    public void setWiFiConfig(QNWiFiConfig wiFiConfig) {
        mWiFiConfig = wiFiConfig;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS);
        // && binds tighter than ||. So the receiver returns when no listener is set, and otherwise
        // skips only broadcasts whose address is present and differs from the held device's mac.
        if (mListener == null || mDevice != null && address != null && !address.equals(mDevice.getMac())) {
            return;
        }
        switch (intent.getAction()) {
            case BleProfileServiceManager.ACTION_CONNECTION_STATE:
                // A missing state extra counts as disconnected, so the listener then hears
                // onDisconnected.
                int state = intent.getIntExtra(BleProfileServiceManager.EXTRA_CONNECTION_STATE, QNScaleStatus.STATE_DISCONNECTED);
                if (state == QNScaleStatus.STATE_CONNECTING) {
                    mListener.onConnecting(mDevice);
                } else if (state == QNScaleStatus.STATE_CONNECTED) {
                    mListener.onConnected(mDevice);
                } else if (state == QNScaleStatus.STATE_DISCONNECTED || state == QNScaleStatus.STATE_LINK_LOSS) {
                    mListener.onDisconnected(mDevice);
                }
                break;
            case BleProfileServiceManager.ACTION_SERVICES_DISCOVERED:
                mListener.onServiceSearchComplete(mDevice);
                break;
            case BleProfileServiceManager.ACTION_DEVICE_READY:
                mListener.onStartInteracting(mDevice);
                break;
            case BleProfileServiceManager.ACTION_ERROR:
                // The error code is 0 when the extra is missing.
                mListener.onConnectError(mDevice, intent.getIntExtra(BleProfileServiceManager.EXTRA_ERROR_CODE, 0));
                break;
            case BleProfileServiceManager.ACTION_CONNECT_OUTTIME:
                // A connect timeout carries no code of its own, so it reaches onConnectError as
                // -1. This keeps it apart from codes read off ACTION_ERROR.
                mListener.onConnectError(mDevice, -1);
                break;
        }
    }
}

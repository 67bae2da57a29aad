/*
 * Base class for a scale connection. onStart gets a link from the subclass through
 * initializeManager, registers itself as that link's callbacks, arms a 15 s timer and connects.
 * Each link event becomes a local broadcast carrying the device address. A successful connection
 * cancels the timer; if the timer fires first, it broadcasts the timeout and tears the link down.
 * Subclasses supply the link and handle onReceiveData.
 */
package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNScaleStatus;

/**
 * In-process connection service for one scale: owns the BleManager and sends its connection
 * events as local broadcasts that QNBleApi's receivers read.
 */
public abstract class BleProfileServiceManager implements BleManager.BleManagerCallbacks {
    public static final String ACTION_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String ACTION_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String ACTION_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String ACTION_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String ACTION_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";
    public static final String EXTRA_DEVICE_ADDRESS = "extra_device_address";
    public static final String EXTRA_CONNECTION_STATE = "extra_connection_state";
    public static final String EXTRA_ERROR_CODE = "extra_error_code";
    /**
     * Milliseconds from onStart to onDeviceConnected: 15 s.
     */
    private static final long CONNECT_TIMEOUT = 15000;
    private static final String TAG = "BleProfileServiceManager";

    protected Context mContext;
    protected String mDeviceAddress;
    protected boolean mConnected;
    protected BleManager mBleManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main Looper. It broadcasts ACTION_CONNECT_OUTTIME and then disconnects and
     * closes through onDestroy.
     */
    private final Runnable mConnectTimeout = () -> {
        QNLogUtils.logAndWrite(TAG, "连接超时 " + mDeviceAddress);
        broadcast(new Intent(ACTION_CONNECT_OUTTIME));
        onDestroy();
    };

    public BleProfileServiceManager(Context context) {
        mContext = context.getApplicationContext();
    }

    protected abstract BleManager initializeManager();

    public void onStart(String address) {
        mDeviceAddress = address;
        // The callbacks are registered before connect, because connect reports onDeviceConnecting
        // or onError straight through them.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        mBleManager.connect(address);
    }

    public void onDestroy() {
        // The timer is cancelled first, so it cannot fire after teardown; the link is then
        // disconnected and closed.
        mHandler.removeCallbacks(mConnectTimeout);
        if (mBleManager != null) {
            mBleManager.disconnect();
            mBleManager.close();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    protected void broadcast(Intent intent) {
        // Every broadcast carries mDeviceAddress, so receivers can tell which scale it concerns.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendState(int state) {
        broadcast(new Intent(ACTION_CONNECTION_STATE).putExtra(EXTRA_CONNECTION_STATE, state));
    }

    @Override
    public void onDeviceConnecting() {
        sendState(QNScaleStatus.STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        mConnected = true;
        // The timer covers connection only; service discovery and notification setup are not
        // timed.
        mHandler.removeCallbacks(mConnectTimeout);
        sendState(QNScaleStatus.STATE_CONNECTED);
    }

    @Override
    public void onServicesDiscovered() {
        broadcast(new Intent(ACTION_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        broadcast(new Intent(ACTION_DEVICE_READY));
    }

    @Override
    public void onDeviceDisconnected() {
        mConnected = false;
        sendState(QNScaleStatus.STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur() {
        mConnected = false;
        sendState(QNScaleStatus.STATE_LINK_LOSS);
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.error(TAG, message, "code=" + errorCode);
        // The code goes in EXTRA_ERROR_CODE; mConnected is left as it was.
        broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_CODE, errorCode));
    }
}

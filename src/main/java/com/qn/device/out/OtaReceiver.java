/*
 * Maps firmware update broadcasts to QNBleOTAListener calls through a switch on the action string.
 * The upgrading flag is set by the start, upgrading and progress actions and cleared by the
 * completed and failed actions. A generic link error therefore becomes onOTAFailed only while an
 * update is under way. Broadcasts for a different address are dropped. Broadcasts with no address,
 * or any that arrive before setDevice is called, pass through, and in the second case the listener
 * can get a null device.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.qn.device.listener.QNBleOTAListener;

/**
 * Turns firmware update broadcasts into QNBleOTAListener calls for the current device.
 */
public class OtaReceiver extends BroadcastReceiver {
    public static final String ACTION_OTA_START = "action_ota_start";
    public static final String ACTION_OTA_UPGRADING = "action_ota_upgrading";
    public static final String ACTION_OTA_COMPLETED = "action_ota_completed";
    public static final String ACTION_OTA_FAILED = "action_ota_failed";
    public static final String ACTION_OTA_PROGRESS = "action_ota_progress";
    /**
     * int percent of action_ota_progress; action_ota_failed carries BleProfileServiceManager.EXTRA_ERROR_CODE.
     */
    public static final String EXTRA_PROGRESS = "extra_progress";

    private final QNBleOTAListener listener;
    private QNBleDevice device;
    private boolean upgrading;

    public OtaReceiver(QNBleOTAListener listener) {
        this.listener = listener;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mac = intent.getStringExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS);
        // Filters only when both addresses are known: device AA and broadcast BB is dropped, but
        // no device or no address lets the broadcast through.
        if (device != null && mac != null && !mac.equals(device.getMac())) {
            return;
        }
        // Read once for both failure paths; -1 when the broadcast carries no code.
        int code = intent.getIntExtra(BleProfileServiceManager.EXTRA_ERROR_CODE, -1);
        // String.valueOf maps a null action to "null", which matches no case, whereas switching on
        // a null String would throw.
        switch (String.valueOf(intent.getAction())) {
            case ACTION_OTA_START:
                upgrading = true;
                listener.onOTAStart(device);
                break;
            case ACTION_OTA_UPGRADING:
                upgrading = true;
                listener.onOTAUpgrading(device);
                break;
            case ACTION_OTA_PROGRESS:
                upgrading = true;
                listener.onOTAProgress(device, intent.getIntExtra(EXTRA_PROGRESS, 0));
                break;
            case ACTION_OTA_COMPLETED:
                // Cleared so a later link error is not reported as a second failure.
                upgrading = false;
                listener.onOTACompleted(device);
                break;
            case ACTION_OTA_FAILED:
                upgrading = false;
                listener.onOTAFailed(device, code);
                break;
            case BleProfileServiceManager.ACTION_ERROR:
                // A link error only fails an update that is under way.
                if (upgrading) {
                    // Cleared so a repeated link error reports the failure once.
                    upgrading = false;
                    listener.onOTAFailed(device, code);
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Forwards user-management and bow-scale broadcasts to a QNScaleDataListener, after dropping those
 * addressed to another device's mac. The EXTRA_DATA payload is read once and cast as each action
 * needs. A registration result first updates the held user's index, while visit results, deletion
 * codes, sync completion, bow location and serial number are passed on directly. setDevice and
 * setUser retarget the receiver, and the listener is fixed at construction.
 */
package com.qn.device.out;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.qn.device.listener.QNScaleDataListener;

/**
 * Turns a WSP scale's user, SN and bow broadcasts into calls on the app's data listener.
 * Connection states are ScaleDataReceiver's to report.
 */
public class ScaleEventReceiver extends BroadcastReceiver {
    private QNBleDevice mDevice;
    private QNUser mUser;
    private final QNScaleDataListener mListener;

    public ScaleEventReceiver(QNBleDevice device, QNUser user, QNScaleDataListener listener) {
        mDevice = device;
        mUser = user;
        mListener = listener;
    }

    public void setDevice(QNBleDevice device) {
        mDevice = device;
    }

    public void setUser(QNUser user) {
        mUser = user;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String address = intent.getStringExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS);
        if (mDevice != null && address != null && !address.equals(mDevice.getMac())) {
            return;
        }
        Object data = intent.getSerializableExtra(VAMeasurePresenter.EXTRA_DATA);
        // String.valueOf turns a missing action into the text "null". That text matches no case
        // and lands in the default branch.
        switch (String.valueOf(intent.getAction())) {
            case VAMeasurePresenter.ACTION_USER_REGISTER:
                // The user gets the index the scale gave it (0 when the scale refused).
                if (mUser != null) {
                    mUser.setIndex(((UserRegisterResult) data).getUserIndex());
                }
                // The listener is called even when no user is held, and then it receives null.
                mListener.onRegisterUserResult(mDevice, mUser);
                break;
            case VAMeasurePresenter.ACTION_USER_VISIT:
                UserVisitResult visit = (UserVisitResult) data;
                mListener.onVisitUserResult(mDevice, visit.isSuccess(), visit.getUserIndex());
                break;
            case VAMeasurePresenter.ACTION_USER_DELETE:
            case VAMeasurePresenter.ACTION_USER_DEFINED_DELETE:
                // The payload is read through its text, so an Integer and a numeric String both
                // work. For example, a payload of 3 becomes "3" and is parsed back to 3.
                mListener.onDeleteUserResult(mDevice, Integer.parseInt(String.valueOf(data)));
                break;
            case VAMeasurePresenter.ACTION_SYNC_USER_COMPLETE:
                mListener.onSyncUserInfoComplete(mDevice);
                break;
            case VAMeasurePresenter.ACTION_WSP_BOW_LOCATION:
                // Boolean.TRUE.equals gives false for a missing or non-Boolean payload instead of
                // throwing.
                mListener.onGetBowLocationResult(mDevice, Boolean.TRUE.equals(data));
                break;
            case VAMeasurePresenter.ACTION_WSP_BOW_SN:
                mListener.onGetSN(mDevice, (String) data);
                break;
            default:
                break;
        }
    }
}

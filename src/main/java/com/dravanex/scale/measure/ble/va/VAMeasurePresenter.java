/*
 * Turns decoder results into broadcasts within this process. Each send tags the intent with the
 * current device address and adds at most one extra. The on... methods pick the action and extra
 * key for each kind of result, and WSPDecoderImpl also calls send directly for its own actions.
 * Broadcasts go through LocalBroadcastManager, so only receivers registered with it get them.
 */
package com.dravanex.scale.measure.ble.va;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a scale's measurement and user events as the local broadcasts QNBleApi's receivers read.
 */
public class VAMeasurePresenter {
    private static final String PREFIX = "com.dravanex.scale.constant.";
    public static final String ACTION_REAL_TIME_WEIGHT = PREFIX + "BROADCAST_GET_REAL_TIME_WEIGHT";
    public static final String ACTION_REAL_TIME_DATA = PREFIX + "BROADCAST_GET_REAL_TIME_DATA";
    public static final String ACTION_STORE_DATA = PREFIX + "BROADCAST_GET_STORE_DATA";
    public static final String ACTION_BATTERY_DATA = PREFIX + "BROADCAST_GET_BATTERY_DATA";
    public static final String ACTION_USER_REGISTER = PREFIX + "BROADCAST_GET_USER_REGISTER_DATA";
    public static final String ACTION_USER_DELETE = PREFIX + "BROADCAST_GET_USER_DELETE_DATA";
    public static final String ACTION_USER_DEFINED_DELETE = PREFIX + "BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    public static final String ACTION_USER_VISIT = PREFIX + "BROADCAST_GET_USER_VISIT_DATA";
    public static final String ACTION_SYNC_USER_COMPLETE = PREFIX + "BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    public static final String ACTION_WSP_BOW_LOCATION = PREFIX + "BROADCAST_GET_WSP_BOW_LOCATION";
    public static final String ACTION_WSP_BOW_SN = PREFIX + "BROADCAST_GET_WSP_BOW_SN";
    /**
     * EXTRA_DATA holds whatever the action carries: a bean, a list, a result object, a string or a
     * boolean.
     */
    public static final String EXTRA_WEIGHT = "extra_weight";
    public static final String EXTRA_DATA = "extra_data";
    public static final String EXTRA_BATTERY = "extra_battery";

    private final Context mContext;
    private String mDeviceAddress;

    public VAMeasurePresenter(String deviceAddress, Context context) {
        mDeviceAddress = deviceAddress;
        // The application context keeps this long-lived presenter from holding on to an Activity
        // or Service.
        mContext = context.getApplicationContext();
    }

    /**
     * Later broadcasts carry the new address; broadcasts already sent keep the old one.
     */
    public void setDeviceAddress(String deviceAddress) {
        mDeviceAddress = deviceAddress;
    }

    /**
     * A null extraKey sends only the address, as for ACTION_SYNC_USER_COMPLETE, and value is then
     * ignored.
     */
    public void send(String action, String extraKey, Serializable value) {
        Intent intent = new Intent(action).putExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS, mDeviceAddress);
        if (extraKey != null) {
            intent.putExtra(extraKey, value);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void onMeasureStateChange(int newState) {
        // Connection and measurement states share the base service's connection-state action, for
        // example STATE_REAL_TIME or STATE_MEASURE_COMPLETED.
        send(BleProfileServiceManager.ACTION_CONNECTION_STATE, BleProfileServiceManager.EXTRA_CONNECTION_STATE, newState);
    }

    /**
     * leftWeight is the left-side weight of scales that report it; only the total is sent.
     */
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {
        send(ACTION_REAL_TIME_WEIGHT, EXTRA_WEIGHT, allWeight);
    }

    public void onGetData(ScaleMeasuredBean bean) {
        send(ACTION_REAL_TIME_DATA, EXTRA_DATA, bean);
    }

    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {
        // Copied into an ArrayList because send takes a Serializable and the List type is not
        // declared as one.
        send(ACTION_STORE_DATA, EXTRA_DATA, new ArrayList<>(storeBeanList));
    }

    public void onGetBattery(int percent) {
        send(ACTION_BATTERY_DATA, EXTRA_BATTERY, percent);
    }

    public void onUserRegisterResult(UserRegisterResult result) {
        send(ACTION_USER_REGISTER, EXTRA_DATA, result);
    }

    public void onUserVisitResult(UserVisitResult result) {
        send(ACTION_USER_VISIT, EXTRA_DATA, result);
    }

    public void onDeleteUserResult(String userIndex) {
        // Goes out under ACTION_USER_DEFINED_DELETE, with the index as text.
        send(ACTION_USER_DEFINED_DELETE, EXTRA_DATA, userIndex);
    }
}

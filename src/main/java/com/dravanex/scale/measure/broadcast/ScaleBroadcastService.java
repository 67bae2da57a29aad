/*
 * Turns a broadcast scale's advertisements into live and steady weights without a GATT link. start
 * ends any earlier session, registers one receiver for the scan's appear, stop and fail
 * broadcasts, reports connected and starts a scan. stop undoes these steps and reports
 * disconnected. onReceive keeps only results from the scale's MAC, and decode drops repeated
 * advertisements.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.QNScaleStatus;

import java.util.Date;

/**
 * Serves a broadcast scale (120, 121, 124): no GATT link; weights come from its advertisements
 * through the shared scan and go out through VAMeasurePresenter. It counts as connected while the
 * scan runs.
 */
public class ScaleBroadcastService extends BroadcastReceiver {
    private static final String SCAN_ID = "qn-broadcast-scale";
    /**
     * The one live session: start replaces it and stop clears it, so only one broadcast scale is
     * served at a time.
     */
    private static ScaleBroadcastService instance;

    private final Context context;
    private final String mac;
    private final BleUser user;
    private final VAMeasurePresenter presenter;
    /**
     * -1 matches no sequence byte, which reads as 0 to 255, so the first frame always passes
     * decode's checks.
     */
    private int lastSeq = -1, lastWeight = -1, lastSteadySeq = -1;

    private ScaleBroadcastService(Context context, BleScale scale, BleUser user) {
        this.context = context;
        this.mac = scale.getMac();
        this.user = user;
        presenter = new VAMeasurePresenter(mac, context);
    }

    public static void start(Context context, BleScale scale, BleUser user, boolean notCheckGPS) {
        // Stopping first unregisters any earlier receiver and ends its scan before instance is
        // overwritten, so an old session cannot keep delivering data.
        stop(context);
        instance = new ScaleBroadcastService(context.getApplicationContext(), scale, user);
        IntentFilter filter = new IntentFilter(BleScanService.ACTION_DEVICE_APPEAR);
        filter.addAction(BleScanService.ACTION_STOP_SCAN);
        filter.addAction(BleScanService.ACTION_SCAN_FAIL);
        LocalBroadcastManager.getInstance(context).registerReceiver(instance, filter);
        instance.presenter.onMeasureStateChange(QNScaleStatus.STATE_CONNECTED);
        BleScanService.startScan(context, SCAN_ID, notCheckGPS);
    }

    public static void stop(Context context) {
        ScaleBroadcastService service = instance;
        if (service != null) {
            instance = null;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(service);
            BleScanService.stopScan(context, SCAN_ID);
            service.presenter.onMeasureStateChange(QNScaleStatus.STATE_DISCONNECTED);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!BleScanService.ACTION_DEVICE_APPEAR.equals(intent.getAction())) {
            stop(context);// the scan ended or failed: no more data can come
            return;
        }
        ScanResult result = intent.getParcelableExtra(BleScanService.EXTRA_SCAN_RESULT);
        // Results from other devices in the shared scan are dropped, and the MAC comparison
        // ignores case.
        if (result != null && mac.equalsIgnoreCase(result.getDevice().getAddress())) {
            decode(ScaleBleUtils.payload(result));
        }
    }

    /**
     * A scale repeats each advertisement many times: an unsteady weight is sent when it changes, a
     * steady one once per measurement number (seq).
     */
    private void decode(byte[] payload) {
        // Byte 9 is the measurement number; masking gives 0 to 255 instead of a negative byte.
        int seq = payload[9] & 0xFF;
        // The weight is in hundredths: a raw 6543 becomes 65.43 below.
        int weight = FrameUtils.u16(payload, 5);
        // After a steady reading for this seq has gone out, every later frame with that seq is
        // dropped, steady or not. For example, after steady seq 7, frames of 7 are ignored until 8
        // arrives.
        if (seq == lastSteadySeq) {
            return;
        }
        // State byte 1 marks a steady weight.
        if (payload[4] == 1) {
            lastSteadySeq = seq;
            BleScaleData data = new BleScaleData();
            data.setWeight(weight / 100.0);
            data.setResistance50(FrameUtils.u16(payload, 7));
            data.setMeasureTime(new Date());
            // deviceId 1 is not DEVICE_ASIA, so the BMI-based fat formula gets no +3 shift; that
            // formula is used when resistance is 0.
            data.initWithAthlete(1, user.getHeight(), user.calcAge(), user.getGender(), user.getAthleteType());
            presenter.onGetData(new ScaleMeasuredBean(data, user));
        } else if (seq != lastSeq || weight != lastWeight) {
            lastSeq = seq;
            lastWeight = weight;
            presenter.onGetRealTimeWeight(weight / 100.0, 0);
        }
    }
}

/*
 * Keeps one system BLE scan shared by requester ids. startScan records the id, starts the system
 * scan only when none is running, and restarts the duration timer. stopScan removes an id and
 * stops the scan once no id is left, while the timer stops it for everyone. Results are filtered
 * to QN scales that pass ScanResultFilter and are broadcast. Kitchen scales that broadcast their
 * weight also get a data broadcast. The start, stop and failure of the scan go out as local
 * broadcasts too. A running scan is marked by a non-null callback, compared by identity.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.measure.ble.va.VAMeasurePresenter;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNScaleStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.out.QNBleKitchenDevice;
import com.qn.device.out.QNConfig;

import java.util.HashSet;
import java.util.Set;

import sdk.core.internal.config.QNConfigManager;
import sdk.core.internal.util.ScanResultFilter;

/**
 * The SDK's one BLE scan, shared by requester ids; found scales and the scan's start, stop and
 * failure go out as local broadcasts.
 */
public class BleScanService {
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_RESULT = "extra_scan_result";
    public static final String EXTRA_FAIL_CODE = "extra_fail_code";

    /**
     * A set, so repeated starts with one id collapse and a single stopScan with that id removes
     * it.
     */
    private static final Set<String> ids = new HashSet<>();
    /**
     * Replaced on every startScan; send always uses the latest one.
     */
    private static Context context;
    private static BluetoothLeScanner scanner;
    private static ScanCallback callback;
    private static Handler handler;
    /**
     * Stops the scan for every requester, whatever ids remain.
     */
    private static final Runnable timeout = BleScanService::stopAll;

    public static void startScan(Context ctx, String id) {
        startScan(ctx, id, false);
    }

    /** Starts or joins the scan; each call restarts the QNConfig.getDuration limit (ms, 0 = none). */
    public static void startScan(Context ctx, String id, boolean notCheckGPS) {
        context = ctx.getApplicationContext();
        // Passing notCheckGPS true skips this check; either fine or coarse location passes. A
        // failure broadcasts ACTION_SCAN_FAIL and does not record the id.
        if (!notCheckGPS && !BleUtils.hasLocationPermission(context)) {
            fail(CheckStatus.ERROR_LOCATION_PERMISSION.getCode());
            return;
        }
        // Only the first requester starts the system scan; later ones only join it.
        if (callback == null) {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner gives null while Bluetooth is off, which is reported as
            // ERROR_BLUETOOTH_CLOSED.
            if (scanner == null) {
                fail(CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode());
                return;
            }
            callback = new Callback();
            handler = new Handler(Looper.getMainLooper());
            send(new Intent(ACTION_START_SCAN));
            // No filters are passed, so every advertisement comes back and the callback does the
            // filtering.
            scanner.startScan(null, ScanConfigManager.getInstance().getConfig().toSettings(), callback);
        }
        ids.add(id);
        // Each call restarts the timer. With a duration of 10000 and starts at 0 s and 4 s, the
        // scan stops at 14 s. A duration of 0 or no config arms no timer, and the scan runs until
        // stopScan.
        handler.removeCallbacks(timeout);
        QNConfig config = QNConfigManager.getInstance().getConfig();
        if (config != null && config.getDuration() > 0) {
            handler.postDelayed(timeout, config.getDuration());
        }
    }

    /** The scan stops once no requester is left. */
    public static void stopScan(Context ctx, String id) {
        // Removing an unknown id does nothing, but the scan still stops if the set is empty.
        ids.remove(id);
        if (ids.isEmpty()) {
            stopAll();
        }
    }

    private static void stopAll() {
        ids.clear();
        // When no scan is running it returns without broadcasting ACTION_STOP_SCAN.
        if (callback == null) {
            return;
        }
        handler.removeCallbacks(timeout);
        try {
            scanner.stopScan(callback);
        } catch (IllegalStateException e) {
            QNLogUtils.error("BleScanService", "stopScan: " + e.getMessage());// adapter already off
        }
        // Nulling the callback makes results that arrive late from this scan fail the identity
        // check.
        callback = null;
        send(new Intent(ACTION_STOP_SCAN));
    }

    private static void fail(int code) {
        QNLogUtils.logAndWrite("BleScanService", "scan failed: " + code);
        send(new Intent(ACTION_SCAN_FAIL).putExtra(EXTRA_FAIL_CODE, code));
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static class Callback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult raw) {
            if (this != callback || raw.getScanRecord() == null) {
                return;// a late result of a stopped scan
            }
            // The SDK's own parser rebuilds the record from the raw bytes; malformed bytes give a
            // null record here.
            ScanResult result = new ScanResult(raw.getDevice(), ScanRecord.parseFromBytes(raw.getScanRecord().getBytes()), raw.getRssi());
            // Both checks must pass before anything is broadcast.
            if (!ScaleBleUtils.isQNScale(result) || !ScanResultFilter.isMatch(result)) {
                return;
            }
            send(new Intent(ACTION_DEVICE_APPEAR).putExtra(EXTRA_SCAN_RESULT, result));
            if (ScaleBleUtils.checkScaleType(result) == 123) {
                // a broadcast kitchen scale has no link: its weight goes straight to the kitchen listener
                QNBleKitchenDevice kitchen = new QNBleKitchenDevice();
                kitchen.buildData(result, false);
                // The weight goes out in grams. The state is STATE_BLE_KITCHEN_PEELED when the
                // scale reports peeled, else 0.
                send(new Intent(ScaleFoodietManager.ACTION_FOOD_SCALE_DATA)
                        .putExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS, kitchen.getMac())
                        .putExtra(VAMeasurePresenter.EXTRA_WEIGHT, kitchen.getWeight())
                        .putExtra(ScaleFoodietManager.EXTRA_UNIT, QNUnit.UNIT_G)
                        .putExtra(ScaleFoodietManager.EXTRA_KITCHEN_STATE, kitchen.isPeeled() ? QNScaleStatus.STATE_BLE_KITCHEN_PEELED : 0));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the current scan's failure counts. It resets the state like stopAll, but makes
            // no stopScan call and sends ACTION_SCAN_FAIL instead of ACTION_STOP_SCAN.
            if (this == callback) {
                callback = null;
                ids.clear();
                handler.removeCallbacks(timeout);
                fail(errorCode);
            }
        }
    }
}

/*
 * Forwards BleScanService's scan broadcasts to a QNBleDeviceDiscoveryListener. Start, stop and
 * failure pass straight through. Each appearing device is classified by
 * ScaleBleUtils.checkScaleType and built as a broadcast, kitchen or regular device before the
 * matching discover callback runs. stopScan asks the scan service to stop the scan registered
 * under QNBleApi.SCAN_ID.
 */
package sdk.core.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNBleBroadcastDevice;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNBleKitchenDevice;

/**
 * Turns BleScanService's broadcasts into discovery listener calls with the device the type fits.
 */
public class DiscoveryReceiver extends BroadcastReceiver {
    private final QNBleDeviceDiscoveryListener listener;
    private final Context context;

    /** Local broadcasts already arrive on the main thread, so the handler is not needed here. */
    public DiscoveryReceiver(QNBleDeviceDiscoveryListener listener, Handler handler, Context context) {
        this.listener = listener;
        // The application context is kept rather than the caller's, and both buildData and
        // stopScan use it. The handler argument is not stored.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (BleScanService.ACTION_START_SCAN.equals(action)) {
            listener.onStartScan();
        } else if (BleScanService.ACTION_STOP_SCAN.equals(action)) {
            listener.onStopScan();
        } else if (BleScanService.ACTION_SCAN_FAIL.equals(action)) {
            // The failure code is 0 when the extra is missing.
            listener.onScanFail(intent.getIntExtra(BleScanService.EXTRA_FAIL_CODE, 0));
        } else if (BleScanService.ACTION_DEVICE_APPEAR.equals(action)) {
            onDeviceAppear((ScanResult) intent.getParcelableExtra(BleScanService.EXTRA_SCAN_RESULT));
        }
    }

    private void onDeviceAppear(ScanResult result) {
        int type = ScaleBleUtils.checkScaleType(result);
        // Types 120 and 121 go to onBroadcastDeviceDiscover. Types 101 and 123 go to
        // onKitchenDeviceDiscover, with buildData told whether the type was 101. Every other type
        // is tried as a regular device.
        if (type == 120 || type == 121) {
            QNBleBroadcastDevice device = new QNBleBroadcastDevice();
            device.buildData(context, result);
            listener.onBroadcastDeviceDiscover(device);
        } else if (type == 101 || type == 123) {
            QNBleKitchenDevice device = new QNBleKitchenDevice();
            device.buildData(result, type == 101);
            listener.onKitchenDeviceDiscover(device);
        } else {
            QNBleDevice device = new QNBleDevice().buildFromScan(result.getDevice(), result.getRssi(),
                    result.getScanRecord().getBytes());
            // buildFromScan can give null, and then the listener hears nothing for that result.
            if (device != null) {
                listener.onDeviceDiscover(device);
            }
        }
    }

    public void stopScan() {
        BleScanService.stopScan(context, QNBleApi.SCAN_ID);
    }
}

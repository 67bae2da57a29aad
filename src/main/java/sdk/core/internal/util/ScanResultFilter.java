package sdk.core.internal.util;

import android.bluetooth.BluetoothAdapter;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * Lets through only scan results a device can be built from: a valid address and a whole payload.
 */
public class ScanResultFilter {
    public static boolean isMatch(ScanResult result) {
        byte[] payload = ScaleBleUtils.payload(result);
        return payload != null && payload.length >= ScaleBleUtils.PAYLOAD_LENGTH && result.getDevice() != null
                && BluetoothAdapter.checkBluetoothAddress(result.getDevice().getAddress());
    }
}

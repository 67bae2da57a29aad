/*
 * Drives QNBleApi from a Robolectric test the way an app would, on a simulated phone with
 * Bluetooth LE switched on. It calls initSdk twice with input that is not a licence, then lets
 * queued main-thread work run, then makes the other calls in order. Each result is printed to
 * standard output through a print callback or a println; nothing is asserted, so the printed lines
 * are the whole outcome.
 */
package com.qn.device.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.qn.device.constant.QNUnit;
import com.qn.device.out.QNBleApi;
import com.qn.device.out.QNConfig;
import com.qn.device.listener.QNResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;

/**
 * An app's use of QNBleApi, run under Robolectric. It has no licence file, so initSdk refuses
 * and the gated calls stay closed; the calls the check does not gate work.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Tags each asynchronous result with the call it answers, so lines such as "buildUser -> code
     * msg" can be matched to their calls in the output.
     */
    private static QNResultCallback print(String call) {
        return (code, msg) -> System.out.println(call + " -> " + code + " " + msg);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The simulated phone has Bluetooth LE, switched on, and the app holds its permissions.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH");
        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        QNBleApi api = QNBleApi.getInstance(context);
        api.setLogListener(log -> { });

        // The test never creates this file, so the path form of initSdk is given a path with
        // nothing behind it.
        File noFile = new File(context.getFilesDir(), "qn-licence.qn");
        api.initSdk("my-app-id", noFile.getAbsolutePath(), print("initSdk(path)"));
        // The form that takes text with false is given a string that is not licence content.
        api.initSdk("my-app-id", "not a licence file", false, print("initSdk(text)"));
        // Fifty rounds of a 20 ms sleep and an idle of the main Looper, about one second in all,
        // give initSdk's background work time to post its results and then run what it posted
        // before the later calls.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // new Date(0) is the epoch, used here as the birthday.
        api.buildUser("user-1", 175, "male", new Date(0), print("buildUser"));
        api.startBleDeviceDiscovery(print("startBleDeviceDiscovery"));

        QNConfig config = api.getConfig();
        config.setUnit(QNUnit.UNIT_LB);
        // Reads the unit back through a fresh getConfig call, so the line shows whether setUnit on
        // the earlier reference reached the config the API holds.
        System.out.println("getConfig().getUnit() -> " + api.getConfig().getUnit());
        System.out.println("convertWeightWithTargetUnit(70.5, lb) -> " + api.convertWeightWithTargetUnit(70.5, QNUnit.UNIT_LB));
        System.out.println("convertWeightWithTargetUnit(70.5, st:lb) -> " + api.convertWeightWithTargetUnit(70.5, QNUnit.UNIT_ST_LB));
        System.out.println("getCurSystemBleState() -> " + api.getCurSystemBleState());
    }
}

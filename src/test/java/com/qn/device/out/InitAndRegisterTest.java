/*
 * Runs initSdk's three overloads (file path, file URI, file content) on missing, unreadable and
 * wrong-appId data, then registers WiFi scales with FakeCloud, whose address reaches the SDK
 * through a system property. Codes come back from background work, so every callback pushes into a
 * blocking queue that result() polls while idling the main Looper. The static sdkInitialized flag
 * is cleared in setUp and forced on by register, so no test relies on another's leftovers.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.app.Application;
import android.os.Looper;

import com.kitnew.ble.utils.EncryptUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.stub.FakeCloud;
import com.qn.device.stub.FakeScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sdk.core.internal.util.RequestUtils;

/** initSdk's licence check refusing bad inputs, and WiFi scale registration. */
@RunWith(RobolectricTestRunner.class)
public class InitAndRegisterTest {
    /**
     * A thread-safe queue, as the callbacks may run off the test thread.
     */
    private final LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
    private final FakeCloud cloud = new FakeCloud();
    private Application ctx;
    private QNBleApi api;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Points the SDK's requests at the fake server started for this test.
        System.setProperty(RequestUtils.SERVER_PROPERTY, cloud.start());
        api = UserConfigTest.freshApi(ctx);
        QNBleApi.sdkInitialized = false;
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The first result the callback gets, waiting for the background task and the main Looper. */
    private int result() throws Exception {
        // 250 rounds of a 20 ms poll give the work about five seconds before the test fails.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Integer code = results.poll(20, TimeUnit.MILLISECONDS);
            if (code != null) {
                // let the task's hand-back (which clears the init callback) run before the next call
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                return code;
            }
        }
        throw new AssertionError("no result");
    }

    /** Runs one initSdk overload on content (null: no file at all) and returns its code. */
    private int init(int overload, String appId, String content) throws Exception {
        // Deleting first means a null content leaves no file at all, whatever an earlier call
        // wrote.
        File file = new File(ctx.getCacheDir(), "qn_data.txt");
        file.delete();
        if (content != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
        results.clear();
        if (overload == 0) {
            api.initSdk(appId, file.getAbsolutePath(), (code, msg) -> results.add(code));
        } else if (overload == 1) {
            api.initSdk(appId, file.toURI(), (code, msg) -> results.add(code));
        } else {
            api.initSdk(appId, content == null ? "" : content, false, (code, msg) -> results.add(code));
        }
        return result();
    }

    @Test
    public void initSdkRefusesEachInputInEveryOverload() throws Exception {
        // A well-formed file, but issued for another appId than the one the app passes.
        String otherAppFile = EncryptUtils.encrypt("{\"appId\":\"another-app\",\"serverType\":1}");
        for (int overload = 0; overload < 3; overload++) {
            // With no data the content overload reports an illegal argument, while the path and
            // URI overloads report the first-data-file code.
            int missing = overload == 2 ? CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode() : CheckStatus.ERROR_FIRST_DATA_FILE_URI.getCode();
            assertEquals(missing, init(overload, "my-app", null));
            assertEquals(CheckStatus.ERROR_INIT_FILE.getCode(), init(overload, "my-app", "not an encrypted file"));
            assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), init(overload, "my-app", otherAppFile));
            // A null appId gets the same code as a mismatched one.
            assertEquals(CheckStatus.ERROR_INVALIDATE_APP_ID.getCode(), init(overload, null, otherAppFile));
            // No refusal may leave the SDK marked initialized.
            assertFalse(QNBleApi.sdkInitialized);
        }
    }

    private int register(String mac) throws Exception {
        // Forced on because no initSdk call in this class is accepted.
        QNBleApi.sdkInitialized = true;
        // Second advert field 1 marks WiFi support, and 0x0123 is the value the cloud later
        // receives as "0123".
        byte[] scan = FakeScale.scanRecord("wifi-scale", FakeScale.advert(100, 1, 0x0123, 0, 0, 0, 0));
        QNBleDevice device = api.buildDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), -60, scan, (c, m) -> { });
        results.clear();
        api.registerWiFiBleDevice(device, (code, msg) -> results.add(code));
        return result();
    }

    @Test
    public void wifiScalesRegisterOncePerMac() throws Exception {
        // initSdk keeps the appId it was given even when it refuses the file; registration is not gated on it.
        init(2, "my-app", "not an encrypted file");
        assertEquals(CheckStatus.OK.getCode(), register("AA:BB:CC:DD:EE:01"));
        assertEquals(CheckStatus.OK.getCode(), register("AA:BB:CC:DD:EE:02"));
        // A repeated MAC still returns OK but is not sent again: three calls, two registrations.
        assertEquals(CheckStatus.OK.getCode(), register("AA:BB:CC:DD:EE:01"));
        assertEquals(2, cloud.registrations().size());
        // Each registration record holds the MAC at index 1 and that advertised value, as four hex
        // digits, at index 2.
        assertEquals("AA:BB:CC:DD:EE:02", cloud.registrations().get(1)[1]);
        assertEquals("0123", cloud.registrations().get(1)[2]);

        // The cloud refuses a registration without an appId.
        init(2, "", "not an encrypted file");
        assertEquals(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), register("AA:BB:CC:DD:EE:03"));
        // The refused request adds no record.
        assertEquals(2, cloud.registrations().size());
    }
}

/*
 * Connects a kitchen scale through QNBleApi to a FakeScale and checks both directions: state,
 * weight and error callbacks to the app, and the kitchen config written to the scale. It also
 * checks that disconnecting by MAC acts only on the MAC that is currently connected, and that a
 * missing kitchen listener is refused. tearDown stops the kitchen manager and clears the config so
 * the next test starts without one.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleKitchenDataListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.stub.FakeScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BLE kitchen scale connected through QNBleApi. */
@RunWith(RobolectricTestRunner.class)
public class KitchenScaleTest {
    Application app;
    QNBleApi api;
    FakeScale scale;
    QNBleKitchenDevice device;
    List<String> events = new ArrayList<>();
    /**
     * -100 marks that no callback has run.
     */
    int code = -100;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = UserConfigTest.freshApi(app);
        scale = new FakeScale(app, "AA:BB:CC:DD:EE:0A");
        device = api.buildKitchenDevice(scale.getDevice(), -50,
                FakeScale.scanRecord("kitchen", FakeScale.advert(101, 0, 1, 0, 0, 0, 1)), (c, m) -> { });
    }

    @After
    public void tearDown() {
        ScaleFoodietManager.getInstance(app).stopConnect();
        api.setBleKitchenDeviceConfig(null);
    }

    @Test
    public void appGetsWeightsAndTareAndScaleGetsConfig() {
        QNBleKitchenConfig config = new QNBleKitchenConfig();
        config.setUnit(QNUnit.UNIT_OZ);
        config.setBeep(false);
        // The scale's first write must be an 0x22 frame of this unit, 0 for beep off, and
        // precision 2.
        config.setPrecision(2);
        api.setBleKitchenDeviceConfig(config);
        api.setKitchenDataListener(new QNBleKitchenDataListener() {
            public void onGetBleKitchenWeight(QNBleKitchenDevice d, double weight, int unit) {
                events.add(weight + "/" + unit);
            }

            public void onBleKitchenStateChange(QNBleKitchenDevice d, int state) {
                events.add("s" + state);
            }

            public void onBleKitchenError(QNBleKitchenDevice d, int c) {
                events.add("e" + c);
            }
        });
        api.connectBleKitchenDevice(device, (c, m) -> code = c);
        shadowOf(Looper.getMainLooper()).idle();
        // The second field goes 1, 3, 7 over three frames; the weight bytes hold tenths, so 1234
        // is reported as 123.4.
        scale.notify(FrameUtils.build(0x15, 1, 1234 >> 8, 1234 & 0xFF, QNUnit.UNIT_OZ));
        scale.notify(FrameUtils.build(0x15, 3, 0, 0, QNUnit.UNIT_OZ));
        scale.notify(FrameUtils.build(0x15, 7, 0, 50, QNUnit.UNIT_OZ));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CheckStatus.OK.getCode(), code);
        // s2 and s1 are connection states before any weight; the state 13 callback precedes the
        // zero weight, the last weight comes out negative, and the number after each slash is the
        // unit argument.
        assertEquals(Arrays.asList("s2", "s1", "123.4/7", "s13", "0.0/7", "-5.0/7"), events);
        assertTrue(Arrays.equals(FrameUtils.build(0x22, QNUnit.UNIT_OZ, 0, 2), scale.written().get(0)));
    }

    @Test
    public void afterKitchenDisconnectABodyScaleIsDisconnectedByItsOwnMac() {
        // A listener that ignores every call is enough to pass the listener check.
        api.setKitchenDataListener((QNBleKitchenDataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{QNBleKitchenDataListener.class}, (p, m, a) -> null));
        api.connectBleKitchenDevice(device, (c, m) -> code = c);
        api.disconnectDevice(device.getMac(), (c, m) -> code = c);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        api.setDataListener((QNScaleDataListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{QNScaleDataListener.class}, (p, m, a) -> null));
        FakeScale body = new FakeScale(app, "AA:BB:CC:DD:EE:0B");
        // A body scale with its own MAC and a null user.
        api.connectDevice(api.buildDevice(body.getDevice(), -50, FakeScale.scanRecord("S", FakeScale.advert(100, 0, 1, 0, 0, 0, 0)), (c, m) -> { }), null, (c, m) -> { });
        // The kitchen MAC no longer names a connection, so the call is refused instead of closing
        // the body scale.
        api.disconnectDevice(device.getMac(), (c, m) -> code = c);
        assertEquals(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), code);
        api.disconnectDevice(body.getDevice().getAddress(), (c, m) -> code = c);
        // 300 ms of Looper time lets the disconnection finish before the code and the closed GATT
        // are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(code == 0 && body.isClosed());
    }

    @Test
    public void missingKitchenListenerIsReported() {
        api.setKitchenDataListener(null);
        api.connectBleKitchenDevice(device, (c, m) -> code = c);
        // Refused at once: the code is asserted without idling the Looper.
        assertEquals(CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(), code);
    }
}

/*
 * Drives connections through QNBleApi against FakeScale, which records frames written to it and
 * delivers frames the test notifies, while the Robolectric main Looper is idled by hand. A
 * proxy-based recorder implements any listener interface: each call is logged by name in events, a
 * QNScaleData last argument goes to results and a List last argument replaces stored. The tests
 * cover a full BLE body-scale session, a height scale, the protocol handler that writes through an
 * app delegate, and rejected arguments.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.ERROR_ILLEGAL_ARGUMENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.BleScaleData;
import com.qn.device.constant.QNBleConst;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleConnectionChangeListener;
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

/** BLE scales, height scales and the app-driven protocol, through QNBleApi. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {
    static final String MAC = "AA:BB:CC:DD:EE:06";
    Application app;
    QNBleApi api;
    FakeScale scale;
    QNUser user;
    /**
     * -99 means no callback has run yet; tests reset it before a second call so an earlier code
     * cannot satisfy the next assertion.
     */
    int code = -99;
    final List<String> events = new ArrayList<>();
    final List<QNScaleData> results = new ArrayList<>();
    List<?> stored;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = UserConfigTest.freshApi(app);
        api.initSdk("app", "/no/such/file", (c, m) -> { });   // refused, but it registers the connection receivers
        api.setBleConnectionChangeListener(recorder(QNBleConnectionChangeListener.class));
        api.setDataListener(recorder(QNScaleDataListener.class));
        // Pounds end up as the first field of userFrame, so changing the unit here changes the
        // expected write.
        api.getConfig().setUnit(QNUnit.UNIT_LB);
        scale = new FakeScale(app, MAC);
        user = api.buildUser("u", 175, "male", UserConfigTest.PAST, (c, m) -> { });
    }

    @After
    public void tearDown() {
        ScaleBleService.stop(app);
        HeightScaleBleService.stop(app);
    }

    <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            if (a[a.length - 1] instanceof QNScaleData) {
                results.add((QNScaleData) a[a.length - 1]);
            } else if (a[a.length - 1] instanceof List) {
                stored = (List<?>) a[a.length - 1];
            }
            // Only the second argument is logged, e.g. "onGetUnsteadyWeight 70.0"; one-argument
            // calls log just the method name.
            events.add(m.getName() + (a.length > 1 ? " " + a[1] : ""));
            return null;
        }));
    }

    QNBleDevice device(int type) {
        // The first advert field is the device type; this file uses 100 for a BLE scale and 160
        // for a height scale.
        return api.buildDevice(scale.getDevice(), -60, FakeScale.scanRecord("Scale", FakeScale.advert(type, 0, 1, 0, 0, 0, 0)), (c, m) -> { });
    }

    List<String> only(String prefix) {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith(prefix)) out.add(e);
        }
        return out;
    }

    static byte[] weight(int state, double kg, int r50, int heartRate) {
        // Weight travels as hundredths in two bytes, high byte first: 70.0 kg is 7000, split into
        // 0x1B and 0x58; r50 is split the same way.
        int w = (int) Math.round(kg * 100);
        return FrameUtils.build(0x10, state, w >> 8, w & 0xFF, r50 >> 8, r50 & 0xFF, 0, 0, heartRate);
    }

    /** The answer to the hello: unit lb (1), 175 cm, male, age, not athlete, measure fat, show indicator. */
    byte[] userFrame() {
        return FrameUtils.build(0x20, 1, 175, 1, user.toBleUser(user).calcAge(), 0, 1, 1);
    }

    /** The measurement's body data as the frames' weight and resistance give it for this user. */
    String expectedBody(double kg, int r50) {
        // Computed with BleScaleData directly, so the assertion checks that the connection passes
        // the frames' weight and resistance through unchanged, not the formulas themselves.
        BleScaleData d = new BleScaleData();
        d.setWeight(kg);
        d.setResistance50(r50);
        d.initWithAthlete(1, 175, user.toBleUser(user).calcAge(), 1, 0);
        return kg + " " + d.getBmi() + " " + d.getBodyFatRate() + " " + (double) d.getBmr();
    }

    static String body(QNScaleData d) {
        return d.getWeight() + " " + d.getItemValue(QNScaleData.TYPE_BMI) + " " + d.getItemValue(QNScaleData.TYPE_BODYFAT)
                + " " + d.getItemValue(QNScaleData.TYPE_BMR);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectDeviceDeliversStatesWeightsMeasurementAndDisconnects() {
        api.setDataListener(recorder(QNScaleDataListener.class));   // replaces setUp's, so no event comes twice
        QNBleDevice device = device(100);
        api.connectDevice(device, user, (c, m) -> code = c);
        idle();
        assertEquals(0, code);
        scale.notify(FrameUtils.build(0x12, 80));
        scale.notify(weight(0, 70.0, 0, 0));
        // Changing a byte after the frame is built corrupts it; the unsteady-weight assertion
        // shows this 80 kg reading is never reported.
        byte[] corrupt = weight(0, 80.0, 0, 0);
        corrupt[3]++;
        scale.notify(corrupt);
        scale.notify(weight(0, 71.5, 0, 0));
        // State 1 with resistance 500 and heart rate 70 yields the single measurement checked
        // below.
        scale.notify(weight(1, 72.3, 500, 70));
        // The 0x11 frame reaches the data listener as a List, which the recorder keeps in stored.
        scale.notify(FrameUtils.build(0x11, 0x1B, 0x58, 0x01, 0xF4, 0x01, 0x90, 0x65, 0x53, 0xF1, 0x00));
        idle();
        // indexOf gives -1 for a missing event, so the first check catches a missing onConnecting
        // and the second a missing onConnected.
        assertTrue(events.indexOf("onConnecting") >= 0 && events.indexOf("onConnecting") < events.indexOf("onConnected"));
        assertEquals(Arrays.asList("onGetUnsteadyWeight 70.0", "onGetUnsteadyWeight 71.5"), only("onGetUnsteadyWeight"));
        assertEquals(Arrays.asList("onGetElectric 80"), only("onGetElectric"));
        assertEquals(1, results.size());
        assertEquals(expectedBody(72.3, 500), body(results.get(0)));
        assertEquals(70.0, results.get(0).getItemValue(QNScaleData.TYPE_HEART_RATE), 0);
        // The stored record: 70.00 kg at 1700000000 s.
        QNScaleStoreData record = (QNScaleStoreData) stored.get(0);
        assertEquals(1, stored.size());
        assertEquals(70.0, record.getWeight(), 0);
        assertEquals(1700000000000L, record.getMeasureTime().getTime());
        List<byte[]> w = scale.written();
        // Three writes in order: the user frame, then 0x21 frames carrying 0x10 and 0x11, the
        // types of the measurement and stored-data frames received.
        assertEquals(3, w.size());
        assertArrayEquals(userFrame(), w.get(0));
        assertArrayEquals(FrameUtils.build(0x21, 0x10), w.get(1));
        assertArrayEquals(FrameUtils.build(0x21, 0x11), w.get(2));

        code = -99;
        api.disconnectDevice(device, (c, m) -> code = c);
        // Advancing 300 ms of Looper time runs tasks posted with a delay, which a plain idle would
        // leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(scale.isClosed());
        assertEquals(0, code);
    }

    @Test
    public void heightScaleSendsWeightAndHeight() {
        api.connectDevice(device(160), user, (c, m) -> code = c);
        idle();
        // In 0x14 frames state 0 is an unsteady weight, 0x1B58 = 7000 read as 70.0 kg; state 1
        // gives the result, 0x1BBC = 7100 as 71.0 kg and 0x06D6 = 1750 as 175.0 cm.
        scale.notify(FrameUtils.build(0x14, 0, 0x1B, 0x58, 0, 0));
        scale.notify(FrameUtils.build(0x14, 1, 0x1B, 0xBC, 0x06, 0xD6));
        idle();
        assertTrue(events.contains("onConnected"));
        assertEquals(Arrays.asList("onGetUnsteadyWeight 70.0"), only("onGetUnsteadyWeight"));
        assertEquals(1, results.size());
        assertEquals(71.0, results.get(0).getWeight(), 0);
        assertEquals(175.0, results.get(0).getItemValue(QNScaleData.TYPE_HEIGHT), 0);
    }

    @Test
    public void protocolHandlerDecodesFramesAndAsksDelegateToWrite() {
        List<String> writes = new ArrayList<>();
        // No FakeScale link here: frames go in through onGetBleData and each outgoing frame is
        // handed to the delegate, logged as service, characteristic and bytes.
        QNBleProtocolHandler handler = api.buildProtocolHandler(device(100), user,
                (s, c, data) -> writes.add(s + " " + c + " " + Arrays.toString(data)), (c, m) -> code = c);
        assertEquals(0, code);
        handler.onGetBleData(QNBleConst.UUID_IBT_SERVICES_1, QNBleConst.UUID_IBT_READ_1, FrameUtils.build(0x12, 80));
        handler.onGetBleData(QNBleConst.UUID_IBT_SERVICES, QNBleConst.UUID_IBT_READ, weight(0, 70.0, 0, 0));
        handler.onGetBleData(QNBleConst.UUID_IBT_SERVICES, QNBleConst.UUID_IBT_READ, weight(1, 72.3, 500, 70));
        idle();
        assertEquals(Arrays.asList("onGetUnsteadyWeight 70.0"), only("onGetUnsteadyWeight"));
        assertEquals(1, results.size());
        assertEquals(expectedBody(72.3, 500), body(results.get(0)));
        // The user frame is written on the first service pair and the 0x10 reply on the second,
        // matching where the frames before them arrived.
        assertEquals(Arrays.asList(
                QNBleConst.UUID_IBT_SERVICES_1 + " " + QNBleConst.UUID_IBT_WRITE_1 + " " + Arrays.toString(userFrame()),
                QNBleConst.UUID_IBT_SERVICES + " " + QNBleConst.UUID_IBT_WRITE + " " + Arrays.toString(FrameUtils.build(0x21, 0x10))), writes);
    }

    @Test
    public void missingMacOrDelegateIsIllegal() {
        // A bare QNBleDevice has no MAC; the code is asserted without idling, so the refusal comes
        // back before connectDevice returns.
        api.connectDevice(new QNBleDevice(), user, (c, m) -> code = c);
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code);
        code = -99;
        api.buildProtocolHandler(device(100), user, null, (c, m) -> code = c);
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code);
    }
}

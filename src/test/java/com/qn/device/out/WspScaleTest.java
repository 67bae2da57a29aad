/*
 * Drives WSP scales end to end. Each test builds a device of advert type 140 (130 once) on a
 * FakeScale, connects through connectWspDevice or connectDeviceSetWiFi and plays frames as scale
 * notifications. It then checks the frames the SDK wrote and the listener calls recorded.
 * Callbacks fill codes and events once idle() runs the main looper, so each notify is followed by
 * idle() before anything is read.
 */
package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.decoder.utils.FrameUtils;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleOTAListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.stub.FakeScale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** WSP scales through connectWspDevice and connectDeviceSetWiFi. */
@RunWith(RobolectricTestRunner.class)
public class WspScaleTest {
    Application app;
    QNBleApi api;
    FakeScale scale;
    final List<Integer> codes = new ArrayList<>();
    /**
     * One entry per listener call, {method name, last argument}, kept for the whole test.
     */
    final List<Object[]> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = UserConfigTest.freshApi(app);
        api.initSdk("app", "/no/such/file", (c, m) -> { });   // refused, but it registers the connection receivers
        api.setDataListener(recorder(QNScaleDataListener.class));
        api.setQNBleOTAListener(recorder(QNBleOTAListener.class));
        scale = new FakeScale(app, "AA:BB:CC:DD:EE:08");
        // Starts each test with an empty delete-user list in the shared WspUserDeleteConfig
        // singleton.
        WspUserDeleteConfig.getInstance().setDeleteUser(new ArrayList<>());
    }

    @After
    public void tearDown() {
        ScaleWspBleService.stop(app);
        ScaleBleService.stop(app);
    }

    <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            // Only the last argument is kept. A listener method with no parameters receives a null
            // argument array and would fail here.
            events.add(new Object[]{m.getName(), a[a.length - 1]});
            return null;
        }));
    }

    /** The last argument of each call of a listener method, in order. */
    List<Object> calls(String method) {
        List<Object> out = new ArrayList<>();
        for (Object[] e : events) {
            if (e[0].equals(method)) out.add(e[1]);
        }
        return out;
    }

    QNBleDevice device(int type, int flags) {
        // The device is the FakeScale's own, so the SDK's connectGatt lands in its interceptor.
        // type and flags become the first two advert bytes.
        return api.buildDevice(scale.getDevice(), -60, FakeScale.scanRecord("Scale", FakeScale.advert(type, flags, 1, 0, 0, 0, 0)), (c, m) -> { });
    }

    QNWspConfig config(int index, int secret) {
        QNWspConfig config = new QNWspConfig();
        config.setCurUser(new QNUser().build("u", 170, "male", UserConfigTest.PAST, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, index, secret, null));
        return config;
    }

    QNWiFiConfig wifi(String ssid, String url) {
        QNWiFiConfig wifi = new QNWiFiConfig();
        wifi.setSsid(ssid);
        wifi.setPwd("secret99");
        wifi.setServeUrl(url);
        return wifi;
    }

    /** connectWspDevice's code; on OK the scale then says hello. */
    int connect(QNWspConfig config, int flags) {
        codes.clear();
        api.connectWspDevice(device(140, flags), config, (c, m) -> codes.add(c));
        hello();
        // Throws if connectWspDevice reported no code at all.
        return codes.get(codes.size() - 1);
    }

    void hello() {
        idle();
        // The hello frame is sent only when the codes are exactly [0], so a refused connect gets
        // no notification. The idle before it runs the pending connection work, and
        // FakeScale.notify needs the gatt that this work creates.
        if (codes.equals(Arrays.asList(0))) {
            scale.notify(FrameUtils.build(0x12, 80));
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] text(int cmd, int field, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        int[] payload = new int[b.length + 1];
        payload[0] = field;
        // The field number comes first, then each ASCII byte as an int. For example, text(0x33, 1,
        // "home") frames 0x33 over {1, 104, 111, 109, 101}.
        for (int i = 0; i < b.length; i++) payload[i + 1] = b[i];
        return FrameUtils.build(cmd, payload);
    }

    boolean wrote(byte[] frame) {
        for (byte[] w : scale.written()) {
            if (Arrays.equals(w, frame)) return true;
        }
        return false;
    }

    @Test
    public void registrationGivesTheIndexTheScaleAnswered() {
        QNWspConfig config = config(0, 1234);
        config.setRegist(true);
        assertEquals(0, connect(config, 0));
        // Secret 1234 goes out as 0x04 then 0xD2 (4 × 256 + 210), followed by height 170 and,
        // after the 1, the age toBleUser computes for PAST.
        assertTrue(wrote(FrameUtils.build(0x30, 0x04, 0xD2, 170, 1, config.getCurUser().toBleUser(config.getCurUser()).calcAge(), 0)));
        scale.notify(FrameUtils.build(0x40, 3));
        idle();
        // The scale answered 3, and the reported user carries index 3, not the 0 the config asked
        // for.
        assertEquals(3, ((QNUser) calls("onRegisterUserResult").get(0)).getIndex());
        api.restoreFactorySettingsCallback((c, m) -> codes.add(c));
        idle();
        assertArrayEquals(FrameUtils.build(0x37), scale.written().get(scale.written().size() - 1));
    }

    @Test
    public void wifiSetupSendsFieldsAndReportsNetworkStates() {
        QNWspConfig config = config(0, 0);
        config.setVisitor(true);
        config.setWifiConfig(wifi("home", "http://127.0.0.1/data"));
        config.setOtaUrl("http://127.0.0.1/ota");
        config.setEncryption("0123456789abcdef");
        assertEquals(0, connect(config, 1));
        // Each setting is its own 0x33 frame: field 1 ssid, 2 password, 3 server URL, 4 OTA URL, 5
        // encryption key.
        for (String[] f : new String[][]{{"1", "home"}, {"2", "secret99"}, {"3", "http://127.0.0.1/data"}, {"4", "http://127.0.0.1/ota"}, {"5", "0123456789abcdef"}}) {
            assertTrue(f[1], wrote(text(0x33, Integer.parseInt(f[0]), f[1])));
        }
        scale.notify(FrameUtils.build(0x44, 0));
        scale.notify(FrameUtils.build(0x44, 2));
        idle();
        // Payloads 0 and 2 come out as states 10 and 12. The last test sees payload 1 as 11.
        assertTrue(calls("onScaleStateChange").containsAll(Arrays.asList(10, 12)));
    }

    @Test
    public void deleteListIsWrittenAndMeasurementReachesTheApp() {
        QNWspConfig config = config(2, 0);
        config.setDeleteUsers(Arrays.asList(3, 5));
        assertEquals(0, connect(config, 0));
        List<byte[]> w = scale.written();
        // The second write starts with 0x31, then one 0x32 frame per user to delete, in list
        // order. The first write is not checked.
        assertEquals(0x31, w.get(1)[0]);
        assertArrayEquals(FrameUtils.build(0x32, 3), w.get(2));
        assertArrayEquals(FrameUtils.build(0x32, 5), w.get(3));
        scale.notify(FrameUtils.build(0x10, 1, 0x1C, 0x52, 0x01, 0xF4, 0x01, 0xC2, 70));
        idle();
        assertEquals(72.5, ((QNScaleData) calls("onGetScaleData").get(0)).getWeight(), 0);
    }

    @Test
    public void badSettingsGetTheirCodes() {
        QNWspConfig config = config(0, 0);
        config.setVisitor(true);
        config.setWifiConfig(wifi("", "http://127.0.0.1/data"));
        config.setOtaUrl("http://127.0.0.1/ota");
        config.setEncryption("0123456789abcdef");
        // Code 2 comes back for an empty ssid, and again once the ssid is set but the key is
        // "short" instead of 16 characters. Because the code is not 0, hello sends nothing.
        assertEquals(2, connect(config, 1));
        config.getWifiConfig().setSsid("home");
        config.setEncryption("short");
        assertEquals(2, connect(config, 1));
        // Neither visitor nor registering, index 0 gets 19, while index 2 in the delete-list test
        // connects. Registering with secret 0 gets 20, whereas secret 1234 connected.
        assertEquals(19, connect(config(0, 0), 0));
        config = config(0, 0);
        config.setRegist(true);
        assertEquals(20, connect(config, 0));
        // bad bow coordinates: only ERROR_ILLEGAL_ARGUMENT, and no connection
        config = config(1, 0);
        config.setVisitor(true);
        config.setLongitude("east");
        config.setLatitude("22.5");
        connect(config, 4);
        assertEquals(Arrays.asList(2), codes);
        assertTrue(shadowOf(scale.getDevice()).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectDeviceSetWiFiChecksSettingsAndWritesThemToTheScale() {
        List<Integer> got = new ArrayList<>();
        // Type 130 with an empty ssid and type 140 with an empty server URL both give 18. Only the
        // third call reports OK.
        api.connectDeviceSetWiFi(device(130, 1), null, wifi("", "http://127.0.0.1/data"), (c, m) -> got.add(c));
        api.connectDeviceSetWiFi(device(140, 1), null, wifi("home", ""), (c, m) -> got.add(c));
        api.connectDeviceSetWiFi(device(140, 1), null, wifi("home", "http://127.0.0.1/data"), (c, m) -> got.add(c));
        assertEquals(Arrays.asList(18, 18, 0), got);
        idle();
        // Without the connect() helper, the hello frame is sent by hand after the idle.
        scale.notify(FrameUtils.build(0x12, 80));
        scale.notify(FrameUtils.build(0x44, 1));
        idle();
        assertTrue(wrote(text(0x33, 1, "home")) && wrote(text(0x33, 2, "secret99")));
        assertTrue(calls("onScaleStateChange").contains(11));
    }
}

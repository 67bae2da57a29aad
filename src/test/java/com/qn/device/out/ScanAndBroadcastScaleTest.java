/*
 * Exercises scanning and device building on Robolectric's shadow Bluetooth adapter, LE scanner and
 * advertiser, with FakeScale sending advertisements. The recorder logs each listener method's name
 * in events and its last argument at the same index in args, so argsOf returns one callback's
 * arguments in order. Tests cover discovering a BLE and a broadcast scale, the ways a scan ends,
 * the build methods' devices and error codes, and a broadcast scale's measurement path; tearDown
 * clears the discovery listener and stops the broadcast service.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.ERROR_DEVICE_TYPE;
import static com.qn.device.constant.CheckStatus.ERROR_ILLEGAL_ARGUMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.measure.broadcast.ScaleBroadcastService;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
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

/** Scanning, devices built from advertisements, broadcast scales. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndBroadcastScaleTest {
    static final String MAC1 = "AA:BB:CC:DD:EE:51", MAC2 = "AA:BB:CC:DD:EE:52";
    Application app;
    QNBleApi api;
    BluetoothAdapter adapter;
    int code = -99;
    final List<String> events = new ArrayList<>();
    final List<Object> args = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = UserConfigTest.freshApi(app);
        adapter = BleUtils.getBluetoothAdapter(app);
        api.setBleDeviceDiscoveryListener(recorder(QNBleDeviceDiscoveryListener.class));
    }

    @After
    public void tearDown() {
        api.setBleDeviceDiscoveryListener(null);
        ScaleBroadcastService.stop(app);
    }

    <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            events.add(m.getName());
            // The proxy passes null arguments for a method that takes none.
            args.add(a == null ? null : a[a.length - 1]);
            return null;
        }));
    }

    List<Object> argsOf(String method) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).equals(method)) out.add(args.get(i));
        }
        return out;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean scanning() {
        // Non-empty while the shadow scanner holds a scan that has not been stopped.
        return !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty();
    }

    @Test
    public void discoveryGivesEachScaleAsItsType() {
        // Enhanced broadcast makes startBleDeviceDiscovery also advertise, which is read back from
        // the shadow advertiser before any scale appears.
        api.getConfig().setEnhanceBleBroadcast(true);
        api.getConfig().setUnit(QNUnit.UNIT_LB);
        api.startBleDeviceDiscovery((c, m) -> code = c);
        // enhanced broadcast: the phone advertises the unit (lb = 0x02) for broadcast scales
        assertEquals(2, shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF)[8]);
        // Type 140 with second field 0b1110 and model 0x0A01 comes back with eight electrodes, bow
        // and device-info support, no WiFi, and mode id "0A01".
        new FakeScale(app, MAC1).advertise(FakeScale.advert(140, 0b1110, 0x0A01, 0, 0, 0, 0), "Wsp", -50);
        // Type 121 arrives through onBroadcastDeviceDiscover instead, as type 120 with
        // isBroadcastVariant true and weight 61.25.
        new FakeScale(app, MAC2).advertise(FakeScale.advert(121, 0, 7, 0, 61.25, 0, 3), "Bc", -70);
        idle();
        assertEquals(0, code);
        assertEquals("onStartScan", events.get(0));
        QNBleDevice wsp = (QNBleDevice) argsOf("onDeviceDiscover").get(0);
        assertEquals(MAC1 + " Wsp 140 0A01 -50", wsp.getMac() + " " + wsp.getName() + " " + wsp.getDeviceType() + " " + wsp.getModeId() + " " + wsp.getRssi());
        assertTrue(wsp.isSupportEightElectrodes() && wsp.isSupportBow() && wsp.isSupportReadDeviceInfo() && !wsp.isSupportWifi());
        QNBleBroadcastDevice bc = (QNBleBroadcastDevice) argsOf("onBroadcastDeviceDiscover").get(0);
        assertEquals(MAC2 + " 120 true 61.25", bc.getMac() + " " + bc.getDeviceType() + " " + bc.isBroadcastVariant() + " " + bc.getWeight());
    }

    @Test
    public void stopAndDurationEndTheScan() {
        api.startBleDeviceDiscovery((c, m) -> code = c);
        // Stopped before any scale advertises, so the later advertisement yields no discovery and
        // only start and stop are logged.
        api.stopBleDeviceDiscovery((c, m) -> code = c);
        idle();
        assertTrue(!scanning());
        new FakeScale(app, MAC1).advertise(FakeScale.advert(100, 0, 1, 0, 0, 0, 0), "S", -50);
        idle();
        assertEquals(Arrays.asList("onStartScan", "onStopScan"), events);

        // a connected BLE scale (type 100) does not keep the scan running
        api.setDataListener(recorder(QNScaleDataListener.class));
        api.connectDevice(api.buildDevice(adapter.getRemoteDevice(MAC2), -50, FakeScale.scanRecord("S", FakeScale.advert(100, 0, 1, 0, 0, 0, 0)), (c, m) -> { }), null, (c, m) -> { });
        api.startBleDeviceDiscovery((c, m) -> code = c);
        code = -99;
        api.stopBleDeviceDiscovery((c, m) -> code = c);
        // Stopping reports 0 and leaves no active scan while that scale is connected.
        assertTrue(code == 0 && !scanning());
        api.disconnectDevice(MAC2, (c, m) -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        api.getConfig().setDuration(5000);
        api.startBleDeviceDiscovery((c, m) -> code = c);
        // With a 5000 ms duration the scan is still active at 4900 ms and gone once the clock
        // reaches 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(scanning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(!scanning());
    }

    @Test
    public void buildCallsGiveTheDeviceOrACode() {
        BluetoothDevice d = adapter.getRemoteDevice(MAC1);
        byte[] good = FakeScale.advert(100, 1, 2, 0, 0, 0, 0);
        QNBleDevice device = api.buildDevice(d, -40, FakeScale.scanRecord("S", good), (c, m) -> code = c);
        // A successful buildDevice leaves the callback uncalled, so code stays -99; second field 1
        // gives WiFi support.
        assertTrue(device.getDeviceType() == 100 && device.isSupportWifi() && code == -99);
        // Cutting the advert to 6 bytes makes buildDevice return null and report an illegal
        // argument.
        assertNull(api.buildDevice(d, -40, FakeScale.scanRecord("S", Arrays.copyOf(good, 6)), (c, m) -> code = c));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), code);
        // Type 100 is not accepted by buildBroadcastDevice, which reports the device-type code.
        assertNull(api.buildBroadcastDevice(d, -40, FakeScale.scanRecord("S", good), (c, m) -> code = c));
        assertEquals(ERROR_DEVICE_TYPE.getCode(), code);
        QNBleKitchenDevice kitchen = api.buildKitchenDevice(d, -40, FakeScale.scanRecord("K", FakeScale.advert(123, 0, 2, 0b110, 12.5, 0, 0)), (c, m) -> code = c);
        // Unlike buildDevice, the kitchen build calls back with 0 on success; weight 12.5 with
        // fourth field 0b110 comes back as -12.5, peeled and not Bluetooth.
        assertTrue(code == 0 && kitchen.getWeight() == -12.5 && kitchen.isPeeled() && !kitchen.isBluetooth());
        // The string's keys are unquoted; mac and data are read from it, and the mode id comes
        // from the first argument.
        QNBleDevice flutter = api.buildFlutterDevice("0002", "{mac: '" + MAC1 + "', data: '7C000002000000000000'}");
        assertTrue(MAC1.equals(flutter.getMac()) && flutter.isBleBroadcastScale() && "0002".equals(flutter.getModeId()));
        // Unparsable input still yields a device, of type 100, rather than null.
        assertEquals(100, api.buildFlutterDevice("0003", "not json").getDeviceType());
    }

    @Test
    public void broadcastScaleReportsEachWeightOnceAndOneResult() {
        api.setDataListener(recorder(QNScaleDataListener.class));
        FakeScale scale = new FakeScale(app, MAC2);
        QNBleDevice device = api.buildDevice(scale.getDevice(), -60, FakeScale.scanRecord("B", FakeScale.advert(120, 0, 1, 0, 0, 0, 0)), (c, m) -> code = c);
        api.connectDevice(device, null, (c, m) -> code = c);
        idle();
        // 60.1 is advertised twice but reported once, so a repeated weight is not reported again;
        // the final adverts with fourth field 1 and resistance 500 are also sent twice yet produce
        // one onGetScaleData.
        for (double kg : new double[]{60.1, 60.1, 61.2}) {
            scale.advertise(FakeScale.advert(120, 0, 1, 0, kg, 0, 4), "B", -60);
        }
        scale.advertise(FakeScale.advert(120, 0, 1, 1, 61.5, 500, 4), "B", -60);
        scale.advertise(FakeScale.advert(120, 0, 1, 1, 61.5, 500, 4), "B", -60);
        idle();
        assertEquals(0, code);
        // State 1 follows the connection; disconnecting later appends 0.
        assertEquals(Arrays.asList(1), argsOf("onScaleStateChange"));
        assertEquals(Arrays.asList(60.1, 61.2), argsOf("onGetUnsteadyWeight"));
        List<Object> results = argsOf("onGetScaleData");
        assertEquals(1, results.size());
        assertEquals(61.5, ((QNScaleData) results.get(0)).getWeight(), 0);
        assertTrue(((QNScaleData) results.get(0)).getItemValue(QNScaleData.TYPE_BODYFAT) > 0);

        api.disconnectDevice(device, (c, m) -> code = c);
        idle();
        assertEquals(Arrays.asList(1, 0), argsOf("onScaleStateChange"));
        // After disconnection no scan is left active.
        assertTrue(!scanning());
    }
}

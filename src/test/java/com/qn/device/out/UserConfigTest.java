/*
 * Exercises QNBleApi on Robolectric's shadowed phone: user building and its argument checks,
 * conversion between QNUser and BleUser, the algorithm matcher, weight text, config flags that
 * change scanning and connecting, the log listener and the system Bluetooth state. setUp gives
 * each test a new QNBleApi from freshApi, which WspScaleTest reuses, so both classes start from a
 * granted, powered-on adapter. Status codes arrive through callbacks that store them in code,
 * which is read straight after each call.
 */
package com.qn.device.out;

import static com.qn.device.constant.CheckStatus.*;
import static com.qn.device.constant.UserGoal.*;
import static com.qn.device.constant.UserShape.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.QNBLEState;
import com.qn.device.constant.QNUnit;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.stub.FakeScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sdk.core.internal.util.AlgorithmMatcher;

/** Users, config, units, logs and the phone's Bluetooth state, through QNBleApi. */
@RunWith(RobolectricTestRunner.class)
public class UserConfigTest {
    static final String LOC = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * 30 × 366 = 10980 days back. That is more than 30 years of 365.25 days (10957.5) but less
     * than 31 (11322.75), so calcAge gives 30 whichever leap days fall in between. The 30L keeps
     * the product in long, because 366 × 86400000 alone exceeds the int range.
     */
    static final Date PAST = new Date(System.currentTimeMillis() - 30L * 366 * 86400000);
    Application app;
    BluetoothAdapter adapter;
    QNBleApi api;
    int code;

    /** A phone with BLE on and permissions granted; a fresh QNBleApi past the licence check. */
    public static QNBleApi freshApi(Application app) throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH", LOC);
        BleUtils.getBluetoothAdapter(app).enable();
        // Nulls the static instance field of QNBleApi$InstanceHolder by reflection before
        // getInstance runs, so the QNBleApi returned below is not one an earlier test configured.
        Field f = Class.forName("com.qn.device.out.QNBleApi$InstanceHolder").getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        QNBleApi.sdkInitialized = true;
        return QNBleApi.getInstance(app);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = freshApi(app);
        adapter = BleUtils.getBluetoothAdapter(app);
    }

    /**
     * Height is fixed at 170. The result is whatever the callback last stored in code. It is this
     * call's code only if buildUser calls back before returning; otherwise the previous call's
     * code comes back.
     */
    int build(String id, String gender, Date birthday, int athlete, UserShape shape, UserGoal goal, double clothes, int index, int secret) {
        api.buildUser(id, 170, gender, birthday, athlete, shape, goal, clothes, index, secret, (c, m) -> code = c);
        return code;
    }

    @SuppressWarnings("unchecked")
    static <T> T noop(Class<T> type) {
        // Every proxy method does nothing and returns null, which suits void listener methods. A
        // method with a primitive return type would throw NullPointerException when called through
        // it.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> null);
    }

    /**
     * "Male" fails on gender although the id is also null, so gender is checked first and the
     * capital is refused, while "male" passes. In a slim shape with no goal at athlete type 1 gets
     * ERROR_USER_SHAPE_GOAL_TYPE, but slim with GOAL_LOSE_FAT passes.
     */
    @Test
    public void buildUserChecksInOrder() {
        // each call also breaks every later check, so a check run out of order reports the wrong code
        assertEquals(ERROR_USER_GENDER.getCode(), build(null, "Male", null, 2, SHAPE_SLIM, GOAL_NONE, -1, -1, -1));
        assertEquals(ERROR_USER_ID_EMPTY.getCode(), build(null, "male", null, 2, SHAPE_SLIM, GOAL_NONE, -1, -1, -1));
        assertEquals(ERROR_USER_BIRTHDAY.getCode(), build("u", "male", null, 2, SHAPE_SLIM, GOAL_NONE, -1, -1, -1));
        assertEquals(ERROR_USER_BIRTHDAY.getCode(), build("u", "male", new Date(System.currentTimeMillis() + 86400000), 0, SHAPE_NONE, GOAL_NONE, 0, 0, 0));
        assertEquals(ERROR_USER_ATHLETE_TYPE.getCode(), build("u", "male", PAST, 2, SHAPE_SLIM, GOAL_NONE, -1, -1, -1));
        assertEquals(ERROR_USER_SHAPE_GOAL_TYPE.getCode(), build("u", "male", PAST, 1, SHAPE_SLIM, GOAL_NONE, -1, -1, -1));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), build("u", "male", PAST, 1, SHAPE_NONE, GOAL_NONE, -0.1, 0, 0));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), build("u", "male", PAST, 1, SHAPE_NONE, GOAL_NONE, 0, -1, 0));
        assertEquals(ERROR_ILLEGAL_ARGUMENT.getCode(), build("u", "male", PAST, 1, SHAPE_NONE, GOAL_NONE, 0, 0, -1));
        assertEquals(OK.getCode(), build("u", "female", PAST, 1, SHAPE_SLIM, GOAL_LOSE_FAT, 0, 0, 0));
        QNBleApi.sdkInitialized = false;
        assertEquals(ERROR_NOT_INIT_SDK.getCode(), build("u", "male", PAST, 0, SHAPE_NONE, GOAL_NONE, 0, 0, 0));
    }

    @Test
    public void bleUserRoundTrip() {
        QNIndicateConfig config = new QNIndicateConfig();
        config.setShowIndicator(false);
        QNUser user = api.buildUser("u1", 162, "female", PAST, 1, SHAPE_NONE, GOAL_NONE, 0.8, 3, 1234, config, (c, m) -> { });
        BleUser b = user.toBleUser(user);
        // Gender "female" becomes 0 in BleUser, and PAST gives age 30. measureBodyFat comes out
        // true although nothing here sets it.
        assertEquals("u1 162 0 30 1 3 1234 0.8 false true", b.getUserId() + " " + b.getHeight() + " " + b.getGender() + " " + b.calcAge() + " "
                + b.getAthleteType() + " " + b.getUserIndex() + " " + b.getUserKey() + " " + b.getClothesWeight() + " " + b.isShowIndicator() + " " + b.isMeasureBodyFat());
        QNUser u = new QNUser().fromBleUser(b);
        assertEquals("u1 162 female 1 3 1234 0.8 0 1 " + PAST, u.getUserId() + " " + u.getHeight() + " " + u.getGender() + " " + u.getAthleteType()
                + " " + u.getIndex() + " " + u.getSecret() + " " + u.getClothesWeight() + " " + u.getIndicateDis() + " " + u.getMeasureFat() + " " + u.getBirthDay());
        // QNUser.build returns a user for a gender such as "other", since odd is used below, but
        // toBleUser then gives null for it.
        QNUser odd = new QNUser().build("u2", 170, "other", PAST, 0, SHAPE_NONE, GOAL_NONE, 0, 0, 0, null);
        assertNull(odd.toBleUser(odd));
    }

    @Test
    public void algorithmMatcherBranches() {
        assertEquals(0, AlgorithmMatcher.match(SHAPE_NONE, GOAL_NONE));
        assertEquals(10, AlgorithmMatcher.match(SHAPE_NONE, POWER_LITTLE_EXERCISE));
        assertEquals(31, AlgorithmMatcher.match(SHAPE_PLIM, GOAL_GAIN_MUSCLE));
        assertEquals(-1, AlgorithmMatcher.match(SHAPE_NORMAL, POWER_OFTEN_RUN));
        // With a first argument of 1 and 12, toWspAlgorithm gives 3. With a first argument of 0,
        // the second decides: 12 gives 2 and 20 gives 1.
        assertEquals("3 2 1", AlgorithmMatcher.toWspAlgorithm(1, 12) + " " + AlgorithmMatcher.toWspAlgorithm(0, 12) + " " + AlgorithmMatcher.toWspAlgorithm(0, 20));
    }

    @Test
    public void convertWeightWithTargetUnit() {
        assertEquals("70.5kg", api.convertWeightWithTargetUnit(70.5, QNUnit.UNIT_KG));
        assertEquals("155.4lb", api.convertWeightWithTargetUnit(70.5, QNUnit.UNIT_LB));
        // 155.4 lb is 11 × 14 = 154 plus 1.4, so the stone part is 11 and the pound part 1.4,
        // joined as "11:1.4" with the "st:lb" suffix.
        assertEquals("11:1.4st:lb", api.convertWeightWithTargetUnit(70.5, QNUnit.UNIT_ST_LB));
        // 167.96 lb rounds to 168.0 = 12 st exactly, never "11:14.0"
        assertEquals("12:0.0st:lb", api.convertWeightWithTargetUnit(76.186, QNUnit.UNIT_ST_LB));
    }

    @Test
    public void configChangesReachScanAndConnect() {
        api.setBleDeviceDiscoveryListener(noop(QNBleDeviceDiscoveryListener.class));
        api.setDataListener(noop(QNScaleDataListener.class));
        // With both location permissions denied, discovery is refused with
        // ERROR_LOCATION_PERMISSION. After setNotCheckGPS(true) the same denied state gives OK, so
        // that flag skips the location-permission check.
        shadowOf(app).denyPermissions(LOC, "android.permission.ACCESS_COARSE_LOCATION");
        api.startBleDeviceDiscovery((c, m) -> code = c);
        assertEquals(ERROR_LOCATION_PERMISSION.getCode(), code);
        api.getConfig().setNotCheckGPS(true);
        api.startBleDeviceDiscovery((c, m) -> code = c);
        assertEquals(OK.getCode(), code);
        api.stopBleDeviceDiscovery((c, m) -> { });

        // The unit is set on the config before connectDevice, and the assertion below finds it in
        // ScaleConfigManager as 1.
        api.getConfig().setUnit(QNUnit.UNIT_LB);
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -50,
                FakeScale.scanRecord("QN-Scale", FakeScale.advert(100, 0, 1, 0, 0, 0, 0)), (c, m) -> { });
        api.connectDevice(device, null, (c, m) -> code = c);
        assertEquals(OK.getCode(), code);
        assertEquals(1, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    @Test
    public void logListenerReceivesSdkLines() {
        List<String> lines = new ArrayList<>();
        api.setLogListener(lines::add);
        // Gender "x" fails the gender check, and the SDK logs a line naming buildUser and the bad
        // value.
        build("u", "x", PAST, 0, SHAPE_NONE, GOAL_NONE, 0, 0, 0);
        assertTrue(lines.toString(), lines.toString().contains("buildUser--设置gender异常;gender:x"));
    }

    @Test
    public void bleSystemState() {
        api.initSdk("app", "/no/such/file", (c, m) -> { });   // refused, but it registers the adapter-state receiver
        List<QNBLEState> states = new ArrayList<>();
        api.setBleStateListener(null);
        api.setBleStateListener(states::add);   // after a null call it registers again
        assertEquals(QNBLEState.PoweredOn.ordinal(), api.getCurSystemBleState());
        adapter.disable();
        assertEquals(QNBLEState.PoweredOff.ordinal(), api.getCurSystemBleState());
        // Three broadcasts go out but the listener sees only two states, because STATE_TURNING_ON
        // gives none. They reach the receiver only once the main looper is idled.
        for (int s : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, s));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PoweredOff, PoweredOn]", states.toString());
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH");
        // The adapter is still disabled here, yet the state is Unauthiorized rather than
        // PoweredOff, so missing Bluetooth permission wins over the adapter state.
        assertEquals(QNBLEState.Unauthiorized.ordinal(), api.getCurSystemBleState());
    }
}

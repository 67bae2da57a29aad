/*
 * Checks body figures the SDK derives without a live connection: physiqueCalculation from weight
 * alone, and generateScaleData, which uses resistance and heart rate only when the supplied
 * signature matches those exact readings. Both users share height and birth date, so gender is the
 * only difference between them.
 */
package com.qn.device.out;

import static com.qn.device.constant.UserGoal.GOAL_NONE;
import static com.qn.device.constant.UserShape.SHAPE_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kitnew.ble.utils.EncryptUtils;
import com.qn.device.bean.FileData;
import com.qn.device.constant.QNAreaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import sdk.core.internal.util.AppConstants;

/** Body data from physiqueCalculation and generateScaleData. */
@RunWith(RobolectricTestRunner.class)
public class BodyDataTest {
    static final Date TIME = new Date(1700000000000L);
    QNBleApi api;
    QNUser man, woman;

    @Before
    public void setUp() throws Exception {
        api = UserConfigTest.freshApi(RuntimeEnvironment.getApplication());
        // The last flag set to true lets physiqueCalculation return a result; the test later sets
        // it false and expects null.
        AppConstants.setFileData(new FileData("test", "", 1, 0, true));
        man = api.buildUser("m", 175, "male", UserConfigTest.PAST, (c, m) -> { });
        woman = api.buildUser("w", 175, "female", UserConfigTest.PAST, (c, m) -> { });
    }

    /**
     * Builds one string per result so a single assertEquals covers BMI, body fat and BMR together.
     */
    static String body(QNScaleData d) {
        return d.getItemValue(QNScaleData.TYPE_BMI) + " " + d.getItemValue(QNScaleData.TYPE_BODYFAT) + " " + d.getItemValue(QNScaleData.TYPE_BMR);
    }

    @Test
    public void physiqueCalculation() {
        int europe = QNAreaType.AreaTypeEurope.getCode();
        // Deurenberg 1991 (BMI 22.9, age 30) and Mifflin-St Jeor
        assertEquals("22.9 18.1 1649.0", body(api.physiqueCalculation(man, europe, 70, TIME)));
        // Gender alone moves fat by 10.8 points and BMR by 1649 - 1483 = 166, the gap between the
        // formulas' male and female terms.
        assertEquals("22.9 28.9 1483.0", body(api.physiqueCalculation(woman, europe, 70, TIME)));
        // Asia counts BMI 3 units higher: 3.6 points more fat
        assertEquals("22.9 21.7 1649.0", body(api.physiqueCalculation(man, QNAreaType.AreaTypeAsia.getCode(), 70, TIME)));
        AppConstants.setFileData(new FileData("test", "", 1, 0, false));
        assertNull(api.physiqueCalculation(man, europe, 70, TIME));
    }

    /**
     * Signs a JSON of every reading generateScaleData receives, with the time truncated to whole
     * seconds, so altering any one of them changes the result.
     */
    String hmac(String model, double weight, long time, int r50, int r500, int heartRate) {
        return EncryptUtils.encrypt("{\"model_id\":\"" + model + "\",\"weight\":" + weight + ",\"measure_time\":" + time / 1000
                + ",\"resistance_50\":" + r50 + ",\"resistance_500\":" + r500 + ",\"heart_rate\":" + heartRate + "}");
    }

    @Test
    public void generateScaleDataChecksHmac() {
        String good = hmac("0001", 70.0, TIME.getTime(), 500, 400, 72);
        QNScaleData data = api.generateScaleData(man, "0001", 70.0, 500, 400, 72, good, TIME);
        // resistance-based (Sun 2003) with the derived 50 kHz resistance 400 * 3 - 500 * 1.5 = 450
        assertEquals("22.9 16.0 1649.0 72.0", body(data) + " " + data.getItemValue(QNScaleData.TYPE_HEART_RATE));
        // Each entry alters exactly one signed value (weight, time, model, heart rate, either
        // resistance) or is not a signature at all; passing h as the message names the entry that
        // wrongly produced data.
        String[] bad = {hmac("0001", 70.1, TIME.getTime(), 500, 400, 72), hmac("0001", 70.0, TIME.getTime() + 5000, 500, 400, 72),
                hmac("0002", 70.0, TIME.getTime(), 500, 400, 72), hmac("0001", 70.0, TIME.getTime(), 500, 400, 71),
                hmac("0001", 70.0, TIME.getTime(), 502, 400, 72), hmac("0001", 70.0, TIME.getTime(), 500, 398, 72), "not-an-hmac"};
        for (String h : bad) {
            assertNull(h, api.generateScaleData(man, "0001", 70.0, 500, 400, 72, h, TIME));
        }
    }
}

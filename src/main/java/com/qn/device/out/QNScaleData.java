/*
 * Turns a computed BleScaleData into a flat list of typed values with the weight and time kept
 * alongside. Each call to convertDataWithPhysiqueCalculation rebuilds the list, which the other
 * getters then read. getItemValue looks values up by the TYPE_* codes. The user is attached
 * separately through setUser.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A measurement as the app receives it: weight, time, user and one item per body value.
 */
public class QNScaleData {
    /**
     * Codes stored in each item; getItemValue matches on them.
     */
    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_BMI = 2;
    public static final int TYPE_BODYFAT = 3;
    public static final int TYPE_HEIGHT = 4;
    public static final int TYPE_LEAN_BODY_WEIGHT = 5;
    public static final int TYPE_BODY_WATER_RATE = 6;
    public static final int TYPE_BMR = 7;
    public static final int TYPE_HEART_RATE = 8;

    private double weight;
    private Date measureTime;
    private QNUser user;
    /**
     * getAllItem hands out this same list, so changes a caller makes to it also change what
     * getItemValue finds.
     */
    private final List<QNScaleItemData> items = new ArrayList<>();

    /**
     * Takes weight, time and the body data computed by BleScaleData.initWithAthlete (left out when it has not run).
     */
    public QNScaleData convertDataWithPhysiqueCalculation(BleScaleData data) {
        weight = data.getWeight();
        measureTime = data.getMeasureTime();
        // Cleared so that converting twice on one instance replaces the items rather than
        // duplicating them.
        items.clear();
        items.add(new QNScaleItemData(TYPE_WEIGHT, "weight", weight));
        // A zero height, as when no user data was given, leaves the height item out.
        if (data.getHeight() > 0) {
            items.add(new QNScaleItemData(TYPE_HEIGHT, "height", data.getHeight()));
        }
        // A positive BMI adds the whole body group, including values that are 0; for example BMI
        // 22.1 with body fat 0 gives a body fat item of 0.
        if (data.getBmi() > 0) {
            items.add(new QNScaleItemData(TYPE_BMI, "BMI", data.getBmi()));
            items.add(new QNScaleItemData(TYPE_BODYFAT, "body fat rate", data.getBodyFatRate()));
            items.add(new QNScaleItemData(TYPE_LEAN_BODY_WEIGHT, "lean body weight", data.getLeanBodyMass()));
            items.add(new QNScaleItemData(TYPE_BODY_WATER_RATE, "body water rate", data.getBodyWaterRate()));
            items.add(new QNScaleItemData(TYPE_BMR, "BMR", data.getBmr()));
        }
        if (data.getHeartRate() > 0) {
            items.add(new QNScaleItemData(TYPE_HEART_RATE, "heart rate", data.getHeartRate()));
        }
        return this;
    }

    /** 0 when the measurement has no item of this type. */
    public double getItemValue(int type) {
        // Each type is added at most once per conversion, so the first match is the only one.
        for (QNScaleItemData item : items) {
            if (item.getType() == type) {
                return item.getValue();
            }
        }
        // Also 0 for a stored value of 0; getAllItem tells the two cases apart.
        return 0;
    }

    public List<QNScaleItemData> getAllItem() {
        return items;
    }

    public double getWeight() {
        return weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }
}

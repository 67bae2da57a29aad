/*
 * Stores the raw values of an offline record (weight, time, two resistances and heart rate), set
 * one by one through the setters. generateScaleData copies them into a BleScaleData and runs
 * initWithAthlete with the user's height, age, gender and athlete type. The result is then
 * converted into a QNScaleData with the QNUser attached. setUser must be called before
 * generateScaleData, or the result is null.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;

import java.util.Date;

/**
 * A record the scale stored offline; generateScaleData computes its body data for the user it is given.
 */
public class QNScaleStoreData {
    private QNUser user;
    private QNBleDevice device;
    private double weight;
    private Date measureTime;
    private int resistance50;
    private int resistance500;
    private int heartRate;

    /**
     * null without a user or with a gender toBleUser can't map.
     */
    public QNScaleData generateScaleData() {
        // toBleUser reads the user it is given, so the user is passed in as its own argument.
        BleUser bleUser = user == null ? null : user.toBleUser(user);
        if (bleUser == null) {
            return null;
        }
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setHeartRate(heartRate);
        // Body values are computed here from the resistances and the user's data; without this
        // call the conversion would give only weight, height and heart rate.
        data.initWithAthlete(1, bleUser.getHeight(), bleUser.calcAge(), bleUser.getGender(), bleUser.getAthleteType());
        QNScaleData scaleData = new QNScaleData().convertDataWithPhysiqueCalculation(data);
        // The QNUser is attached, not the BleUser built for the calculation.
        scaleData.setUser(user);
        return scaleData;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }
}

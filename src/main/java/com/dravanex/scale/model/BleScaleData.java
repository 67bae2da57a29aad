package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One measurement: the scale's readings and the body data initWithAthlete computes from them.
 */
public class BleScaleData implements Serializable {
    /** initWithAthlete's deviceId for the Asian reference population. */
    public static final int DEVICE_ASIA = 8;

    private double weight;
    private Date measureTime;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    private double height;
    private double bmi;
    private double bodyFatRate;
    private double leanBodyMass;
    private double bodyWaterRate;
    private int bmr;

    /**
     * Body data for a user of heightCm, age and gender (1 male, 0 female).
     * Body fat: with resistance50, fat-free mass by Sun et al. 2003 (BIA, 50 kHz); otherwise Deurenberg 1991 from BMI,
     * where deviceId 8 (Asia) counts BMI 3 units higher (Deurenberg 1998: Asians carry as much fat at a BMI ~3 lower).
     * BMR: Mifflin-St Jeor, or for athletes Cunningham 1980 from fat-free mass. Body water: 73% of fat-free mass.
     */
    public void initWithAthlete(int deviceId, double heightCm, int age, int gender, int athleteType) {
        if (weight <= 0 || heightCm <= 0) {
            return;
        }
        double m = heightCm / 100;
        double rawBmi = weight / (m * m);
        double fat;
        if (resistance50 > 0) {
            double index = heightCm * heightCm / resistance50;
            double ffm = gender == 1
                    ? -10.678 + 0.262 * weight + 0.652 * index + 0.015 * resistance50
                    : -9.529 + 0.168 * weight + 0.696 * index + 0.016 * resistance50;
            fat = (1 - ffm / weight) * 100;
        } else {
            double b = deviceId == DEVICE_ASIA ? rawBmi + 3 : rawBmi;
            fat = 1.2 * b + 0.23 * age - 10.8 * gender - 5.4;
        }
        fat = Math.max(5, Math.min(75, fat));
        double lean = weight * (1 - fat / 100);
        bmi = round1(rawBmi);
        bodyFatRate = round1(fat);
        leanBodyMass = round1(lean);
        bodyWaterRate = round1(lean * 0.73 / weight * 100);
        bmr = (int) Math.round(athleteType == 1 ? 500 + 22 * lean
                : 10 * weight + 6.25 * heightCm - 5 * age + (gender == 1 ? 5 : -161));
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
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

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /** Measured height in cm (height scales), 0 when none. */
    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /** 0 until initWithAthlete has run. */
    public double getBmi() {
        return bmi;
    }

    public double getBodyFatRate() {
        return bodyFatRate;
    }

    public double getLeanBodyMass() {
        return leanBodyMass;
    }

    public double getBodyWaterRate() {
        return bodyWaterRate;
    }

    public int getBmr() {
        return bmr;
    }
}

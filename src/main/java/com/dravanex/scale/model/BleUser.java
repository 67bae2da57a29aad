/*
 * Mutable, Serializable bean holding the user data that the scale protocol and body formulas read.
 * ScaleBroadcastService passes its height, age, gender and athlete type to initWithAthlete and
 * pairs the user with each steady measurement. Age is not stored but derived from birthday on
 * request. Apart from two flags that start true, fields start at Java defaults.
 */
package com.dravanex.scale.model;

import java.io.Serializable;
import java.util.Date;

import sdk.core.internal.util.DateUtils;

/**
 * The user as the scale's protocol and the body-data formulas see it. Gender: 1 male, 0 female.
 */
public class BleUser implements Serializable {
    private String userId;
    /**
     * Whole centimetres, given to initWithAthlete as heightCm; 0 makes that method return with no
     * body data.
     */
    private int height;
    private int gender;
    private Date birthday;
    /**
     * 1 switches BMR to the fat-free mass formula: 50 kg of lean mass gives 500 + 22 × 50 = 1600.
     */
    private int athleteType;
    private int algorithm;
    private int userIndex;
    private int userKey;
    private double clothesWeight;
    private boolean visitorMode;
    private boolean needSyncUserInfo;
    /**
     * Both flags start true, unlike every other field.
     */
    private boolean measureBodyFat = true;
    private boolean showIndicator = true;

    /**
     * Recomputed on each call from birthday through DateUtils, so there is no stored age that
     * could go stale.
     */
    public int calcAge() {
        return DateUtils.getAge(birthday);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public boolean isMeasureBodyFat() {
        return measureBodyFat;
    }

    public void setMeasureBodyFat(boolean measureBodyFat) {
        this.measureBodyFat = measureBodyFat;
    }

    public boolean isShowIndicator() {
        return showIndicator;
    }

    public void setShowIndicator(boolean showIndicator) {
        this.showIndicator = showIndicator;
    }

    @Override
    public String toString() {
        // Birthday, userKey and clothesWeight are left out of the log text.
        return "BleUser{userId=" + userId + ", height=" + height + ", gender=" + gender + ", athleteType=" + athleteType
                + ", algorithm=" + algorithm + ", userIndex=" + userIndex + ", visitorMode=" + visitorMode + "}";
    }
}

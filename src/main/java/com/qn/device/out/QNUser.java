/*
 * Holds a user's profile in the form the app gives it. It converts to and from the scale-side
 * BleUser. build overwrites every profile field and returns this, so it can be chained. Gender is
 * kept as the strings "male" or "female", and BleUser uses 1 or 0 for them. Body fat measuring and
 * the indicator are kept as 1/0 ints, and both default to 1.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * A user as the app describes it (buildUser checks the values); toBleUser gives the scale-side BleUser.
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthDay;
    private int athleteType;
    /**
     * build stores whatever shape and goal it gets, null included; fromBleUser never changes them.
     */
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    private double clothesWeight;
    private int index;
    private int secret;
    /**
     * Only 1 means on: toBleUser maps any other value to false.
     */
    private int measureFat = 1;
    private int indicateDis = 1;

    /**
     * Fills this user and returns it; a null config keeps measuring fat and showing the indicator.
     */
    public QNUser build(String userId, int height, String gender, Date birthday, int athleteType, UserShape userShape,
                        UserGoal userGoal, double clothesWeight, int index, int secret, QNIndicateConfig config) {
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthDay = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        // A null config keeps the current values, which are 1 on a new user but can be a previous
        // build's choices on a reused one.
        if (config != null) {
            measureFat = config.isMeasureFat() ? 1 : 0;
            indicateDis = config.isShowIndicator() ? 1 : 0;
        }
        return this;
    }

    /**
     * null when gender is neither "male" nor "female".
     */
    public BleUser toBleUser(QNUser user) {
        int bleGender;
        // The match is case-sensitive, so "Male" gives null.
        if ("male".equals(user.gender)) {
            bleGender = 1;
        } else if ("female".equals(user.gender)) {
            bleGender = 0;
        } else {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setGender(bleGender);
        bleUser.setBirthday(user.birthDay);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        bleUser.setMeasureBodyFat(user.measureFat == 1);
        bleUser.setShowIndicator(user.indicateDis == 1);
        return bleUser;
    }

    /**
     * Takes the BleUser's values; shape and goal stay as they are (BleUser has none).
     */
    public QNUser fromBleUser(BleUser bleUser) {
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        // Any gender code other than 1 becomes "female", so 0 maps back to "female".
        gender = bleUser.getGender() == 1 ? "male" : "female";
        birthDay = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        clothesWeight = bleUser.getClothesWeight();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
        measureFat = bleUser.isMeasureBodyFat() ? 1 : 0;
        indicateDis = bleUser.isShowIndicator() ? 1 : 0;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    /** The scale registers a WSP user under this index. */
    public void setIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    /** 1 when the scale measures body fat. */
    public int getMeasureFat() {
        return measureFat;
    }

    /** 1 when the scale shows the indicator. */
    public int getIndicateDis() {
        return indicateDis;
    }

    @Override
    public String toString() {
        // Birthday, clothes weight, secret and the fat and indicator settings are left out.
        return "QNUser{userId=" + userId + ", height=" + height + ", gender=" + gender + ", athleteType=" + athleteType
                + ", shape=" + userShape + ", goal=" + userGoal + ", index=" + index + "}";
    }
}

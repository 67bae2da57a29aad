/*
 * Holds the values a WSP connection reads: the current user, the mode flags, indices to delete,
 * WiFi, OTA, location and SN settings. Every field is set through a setter, and the class adds no
 * checks of its own. The shown setters do not make regist, change and visitor exclusive, so the
 * caller must choose the combination. deleteUsers is the only field that can never be null.
 */
package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * What connectWspDevice does on a WSP scale: the user to register, visit or measure as visitor,
 * users to delete, WiFi and OTA settings, SN and bow location requests.
 */
public class QNWspConfig {
    /**
     * The user the register, change or visit applies to; null until set.
     */
    private QNUser curUser;
    /**
     * Scale user indices; starts empty, and getDeleteUsers returns this live list, so a caller can
     * add indices to it directly.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    /**
     * Independent flags; setting more than one is not rejected here.
     */
    private boolean regist;
    private boolean change;
    private boolean visitor;
    /**
     * QNWiFiConfig has checkSSIDVail, checkPWDVail and checkServerVail for checking its values
     * before use.
     */
    private QNWiFiConfig wifiConfig;
    private String otaUrl;
    private String encryption;
    /**
     * Kept apart from otaUrl and encryption; each is stored as given and may stay null.
     */
    private QNBleOTAConfig otaConfig;
    /**
     * Coordinates are kept as strings and are not parsed or range-checked here.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    public void setDeleteUsers(List<Integer> deleteUsers) {
        // A null list becomes an empty one, so readers can loop over it without checking for null.
        this.deleteUsers = deleteUsers != null ? deleteUsers : new ArrayList<Integer>();
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public QNBleOTAConfig getOtaConfig() {
        return otaConfig;
    }

    public void setOtaConfig(QNBleOTAConfig otaConfig) {
        this.otaConfig = otaConfig;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        // False by default, like readSN.
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }
}

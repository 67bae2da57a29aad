/*
 * Mutable bean describing the scale a connection service targets. Nothing here validates or
 * defaults its fields, so numbers start at 0, flags at false and objects at null. It is
 * Serializable and so are its two nested info beans, so the whole object can be serialized.
 * toString prints only mac, modelId, algorithm and category, which keeps location and WiFi
 * settings out of logs.
 */
package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * The scale a connection service talks to, as QNBleApi sets it up.
 */
public class BleScale implements Serializable {
    /**
     * ScaleBroadcastService compares this with scan results, ignoring case, and also keys its
     * presenter with it.
     */
    private String mac;
    private String modelId;
    private int algorithm;
    private int scaleCategory;
    private boolean resistanceDisrupt;
    private boolean supportBow;
    /**
     * Longitude and latitude are kept as text; nothing here parses or range-checks them.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * Both info objects stay null until set.
     */
    private WSPWiFIInfo wspWiFIInfo;
    private WspOTAInfo wspOTAInfo;
    private boolean supportWSPEight;
    private boolean supportWSPReadDeviceInfo;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        this.resistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportBow() {
        return supportBow;
    }

    public void setSupportBow(boolean supportBow) {
        this.supportBow = supportBow;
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
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public WspOTAInfo getWspOTAInfo() {
        return wspOTAInfo;
    }

    public void setWspOTAInfo(WspOTAInfo wspOTAInfo) {
        this.wspOTAInfo = wspOTAInfo;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        this.supportWSPEight = supportWSPEight;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        this.supportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }

    @Override
    public String toString() {
        return "BleScale{mac=" + mac + ", modelId=" + modelId + ", algorithm=" + algorithm + ", category=" + scaleCategory + "}";
    }
}

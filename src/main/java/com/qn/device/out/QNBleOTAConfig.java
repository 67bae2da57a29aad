package com.qn.device.out;

/**
 * OTA data and firmware version a WSP scale is given on connecting.
 */
public class QNBleOTAConfig {
    private String OTAData;
    private int OTAVer;

    public String getOTAData() {
        return OTAData;
    }

    public void setOTAData(String OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }
}

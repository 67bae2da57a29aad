/*
 * Serializable pair of an OTA payload string and its version; OTAData starts null and OTAVer at 0,
 * and neither is checked.
 */
package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * OTA data and version sent to a dual-mode scale.
 */
public class WspOTAInfo implements Serializable {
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

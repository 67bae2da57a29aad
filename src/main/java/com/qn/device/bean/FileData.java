package com.qn.device.bean;

/**
 * Contents of a decrypted data (licence) file.
 */
public class FileData {
    private final String appId;
    private final String packageNameArray;
    private final int serverType;
    private final long updateTimeStamp;
    private final boolean physiqueCalculation;

    public FileData(String appId, String packageNameArray, int serverType, long updateTimeStamp, boolean physiqueCalculation) {
        this.appId = appId;
        this.packageNameArray = packageNameArray;
        this.serverType = serverType;
        this.updateTimeStamp = updateTimeStamp;
        this.physiqueCalculation = physiqueCalculation;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Comma separated package names allowed to use the file; empty allows any.
     */
    public String getPackageNameArray() {
        return packageNameArray;
    }

    /**
     * 0 asks for an online check of the file.
     */
    public int getServerType() {
        return serverType;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public boolean isPhysiqueCalculation() {
        return physiqueCalculation;
    }
}

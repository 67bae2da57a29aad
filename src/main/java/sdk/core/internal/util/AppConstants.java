package sdk.core.internal.util;

import com.qn.device.bean.FileData;

/**
 * What the last accepted data file set; before one is accepted, the SDK's own built-in values.
 */
public class AppConstants {
    /**
     * The SDK's own identifier until a file is accepted; no data file is issued for it.
     */
    public static String appId = "qn-sdk-builtin";
    public static long updateTimeStamp;
    private static boolean physiqueCalculation;

    public static void setFileData(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        physiqueCalculation = fileData.isPhysiqueCalculation();
    }

    public static boolean isSupportPhysiqueCalculation() {
        return physiqueCalculation;
    }
}

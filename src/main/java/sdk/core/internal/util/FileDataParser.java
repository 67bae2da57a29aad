package sdk.core.internal.util;

import android.text.TextUtils;

import com.qn.device.bean.FileData;

import org.json.JSONObject;

/**
 * Reads the decrypted data file's JSON into FileData.
 */
public class FileDataParser {

    /**
     * Returns null for null text, text that is not JSON, or JSON without an appId.
     */
    public static FileData parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            String appId = obj.optString("appId");
            if (TextUtils.isEmpty(appId)) {
                return null;
            }
            return new FileData(appId, obj.optString("packageNameArray"), obj.optInt("serverType"),
                    obj.optLong("updateTimeStamp"), obj.optBoolean("physiqueCalculation"));
        } catch (Exception e) {
            return null;
        }
    }
}

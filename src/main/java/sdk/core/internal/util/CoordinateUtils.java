package sdk.core.internal.util;

import java.util.Locale;

/**
 * Longitude and latitude text for bow scales: a decimal number from -180 to 180.
 */
public class CoordinateUtils {

    public static boolean isValid(String text) {
        if (text == null || !text.trim().matches("-?\\d{1,3}(\\.\\d+)?")) {
            return false;
        }
        return Math.abs(Double.parseDouble(text.trim())) <= 180;
    }

    /**
     * Six decimals, dot separator, as the scale reads it.
     */
    public static String format(String text) {
        return String.format(Locale.US, "%.6f", Double.parseDouble(text.trim()));
    }
}

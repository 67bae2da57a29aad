package sdk.core.internal.util;

import java.util.Locale;

import sdk.core.internal.config.UnitTypeConverter;

/**
 * Formats a weight in kg as a scale shows it in a scale unit: "70.5kg", "155.4lb", "141.0jin", "11:1.4st:lb", "11.1st".
 */
public class WeightFormatter {
    public static final double LB_PER_KG = 2.20462262;
    public static final int LB_PER_ST = 14;

    public static String format(double kg, int scaleUnit) {
        double lb = kg * LB_PER_KG;
        switch (scaleUnit) {
            case UnitTypeConverter.SCALE_LB:
                return oneDecimal(lb) + "lb";
            case UnitTypeConverter.SCALE_JIN:
                return oneDecimal(kg * 2) + "jin";
            case UnitTypeConverter.SCALE_ST_LB:
                // round the whole weight to 0.1 lb first so the remainder never shows 14.0
                long tenths = Math.round(lb * 10);
                return tenths / (LB_PER_ST * 10) + ":" + oneDecimal((tenths % (LB_PER_ST * 10)) / 10.0) + "st:lb";
            case UnitTypeConverter.SCALE_ST:
                return oneDecimal(lb / LB_PER_ST) + "st";
            default:
                return oneDecimal(kg) + "kg";
        }
    }

    private static String oneDecimal(double v) {
        return String.format(Locale.US, "%.1f", Math.round(v * 10) / 10.0);
    }
}

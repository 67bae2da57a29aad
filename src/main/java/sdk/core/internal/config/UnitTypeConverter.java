package sdk.core.internal.config;

import com.qn.device.constant.QNUnit;

/**
 * Maps an app's QNUnit code to the unit code the scale protocol carries.
 */
public class UnitTypeConverter {
    public static final int SCALE_KG = 0;
    public static final int SCALE_LB = 1;
    public static final int SCALE_JIN = 2;
    public static final int SCALE_ST_LB = 3;
    public static final int SCALE_ST = 4;

    /** Kitchen units and unknown codes fall back to kg. */
    public static int toScaleUnit(int unit) {
        switch (unit) {
            case QNUnit.UNIT_LB:
                return SCALE_LB;
            case QNUnit.UNIT_JIN:
                return SCALE_JIN;
            case QNUnit.UNIT_ST_LB:
                return SCALE_ST_LB;
            case QNUnit.UNIT_ST:
                return SCALE_ST;
            default:
                return SCALE_KG;
        }
    }
}

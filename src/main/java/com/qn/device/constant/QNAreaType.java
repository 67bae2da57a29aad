package com.qn.device.constant;

/**
 * Area codes for physiqueCalculation: Asia uses its own body-fat reference.
 */
public enum QNAreaType {
    AreaTypeAsia(0), AreaTypeEurope(1), AreaTypeAmerica(2);

    private final int code;

    QNAreaType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

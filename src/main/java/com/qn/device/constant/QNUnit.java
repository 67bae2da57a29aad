package com.qn.device.constant;

/**
 * Unit codes an app passes to QNConfig.setUnit and convertWeightWithTargetUnit.
 */
public interface QNUnit {
    int UNIT_KG = 0;
    int UNIT_LB = 1;
    int UNIT_JIN = 2;
    int UNIT_ST_LB = 3;
    int UNIT_ST = 4;
    /* kitchen scale units */
    int UNIT_G = 5;
    int UNIT_ML = 6;
    int UNIT_OZ = 7;
    int UNIT_LB_OZ = 8;
}

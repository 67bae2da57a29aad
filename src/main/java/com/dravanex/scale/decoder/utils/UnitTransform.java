package com.dravanex.scale.decoder.utils;

import com.qn.device.constant.QNUnit;

/**
 * Unit byte of the enhanced advertisement: one bit per unit, kg 0x01, lb 0x02, jin 0x04, st:lb 0x08, st 0x10.
 */
public class UnitTransform {
    /** Units a body scale can't show (kitchen units) become kg. */
    public static int bleToBroadcast(int unit) {
        return unit >= QNUnit.UNIT_KG && unit <= QNUnit.UNIT_ST ? 1 << unit : 1;
    }
}

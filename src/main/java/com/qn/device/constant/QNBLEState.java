package com.qn.device.constant;

/**
 * Phone Bluetooth states; getCurSystemBleState returns the ordinal.
 */
public enum QNBLEState {
    Unknown, Unsupported, Unauthiorized, PoweredOff, PoweredOn
}

/*
 * Pairs each QNBleApi result code with a Chinese message, read through getCode and getMsg. Codes 0
 * to 21 follow declaration order, so each equals its ordinal, and OK is 0.
 */
package com.qn.device.constant;

/**
 * Result codes that every QNBleApi call reports through QNResultCallback.
 */
public enum CheckStatus {
    /**
     * Every other constant is an error code from 1 upward.
     */
    OK(0, "成功"),
    ERROR_NOT_INIT_SDK(1, "SDK未初始化"),
    ERROR_ILLEGAL_ARGUMENT(2, "参数异常"),
    ERROR_INVALIDATE_APP_ID(3, "appId不正确"),
    ERROR_PACKAGE_NAME(4, "包名不正确"),
    ERROR_FIRST_DATA_FILE_URI(5, "初始化文件地址错误"),
    ERROR_INIT_FILE(6, "初始化文件异常"),
    ERROR_BLUETOOTH_UNSUPPORTED(7, "手机设备不支持蓝牙BLE"),
    ERROR_BLUETOOTH_CLOSED(8, "蓝牙未开启"),
    ERROR_LOCATION_PERMISSION(9, "没有定位权限"),
    ERROR_MISS_DISCOVERY_LISTENER(10, "没有设置扫描监听"),
    ERROR_MISS_DATA_LISTENER(11, "没有设置数据监听"),
    ERROR_DEVICE_TYPE(12, "设备类型不支持"),
    ERROR_USER_GENDER(13, "用户性别异常"),
    ERROR_USER_ID_EMPTY(14, "用户id为空"),
    ERROR_USER_BIRTHDAY(15, "用户生日异常"),
    ERROR_USER_ATHLETE_TYPE(16, "用户模式异常"),
    ERROR_USER_SHAPE_GOAL_TYPE(17, "用户体型或目标异常"),
    ERROR_WIFI_PARAMS(18, "WiFi参数异常"),
    ERROR_WSP_USER_INDEX(19, "wsp用户index异常"),
    ERROR_WSP_USER_SECRET(20, "wsp用户secret异常"),
    ERROR_REGISTER_DEVICE(21, "设备注册失败");

    /**
     * Stored apart from the ordinal, so reordering the constants would not change a code callers
     * see.
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}

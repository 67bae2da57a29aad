/*
 * Holds BLE identifiers shared by device code: a descriptor UUID, two Wi-Fi info type codes and
 * two sets of service and characteristic UUID strings on the Bluetooth base UUID.
 */
package com.qn.device.constant;

import java.util.UUID;

/**
 * BLE常量
 */
public interface QNBleConst {
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, written to turn
     * notifications or indications on for a characteristic.
     */
    UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * WiFi信息类型
     */
    int WIFI_INFO_AUTHMODE = 3;
    int WIFI_INFO_TYPE = 4;

    //region device
    String UUID_IBT_SERVICES = "0000ffe0-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_READ = "0000ffe1-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_WRITE = "0000ffe3-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_BLE_WRITER = "0000ffe4-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_BLE_READER = "0000ffe2-0000-1000-8000-00805f9b34fb";

    String UUID_IBT_SERVICES_1 = "0000fff0-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_READ_1 = "0000fff1-0000-1000-8000-00805f9b34fb";
    String UUID_IBT_WRITE_1 = "0000fff2-0000-1000-8000-00805f9b34fb";
    //endregion
}

package com.qn.device.constant;

/**
 * Shared connection and measurement states. Link loss (-1) is kept apart from a normal disconnect
 * (0).
 */
public interface QNScaleStatus {
    /*所有设备连接的类型均在此*/
    int STATE_LINK_LOSS = -1;//断开连接
    int STATE_DISCONNECTED = 0;//断开连接
    int STATE_CONNECTED = 1;//连接
    int STATE_CONNECTING = 2;//连接中
    int STATE_DISCONNECTING = 3;//断开连接中

    /**
     * No state uses the value 4.
     */
    int STATE_START_MEASURE = 5;//开始测量
    int STATE_REAL_TIME = 6;//实时数据
    int STATE_BODYFAT = 7;//测量脂肪
    int STATE_HEART_RATE = 8;//心率
    int STATE_MEASURE_COMPLETED = 9;//结束数据

    /*START FOR WIFI ONLY*/
    int STATE_WIFI_BLE_START_NETWORK = 10;//开始进行配网
    int STATE_WIFI_BLE_NETWORK_SUCCESS = 11;//配网成功
    int STATE_WIFI_BLE_NETWORK_FAIL = 12;//配网失败
    /*END*/

    int STATE_BLE_KITCHEN_PEELED = 13;//厨房秤去皮

}

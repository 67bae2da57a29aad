/*
 * Drives a firmware update of a scale over BLE. startConnect checks and stores the scale and the
 * firmware file, then starts the connection; on connect the whole file is read into memory and
 * handed to an OTA decoder. Steps follow a fixed order: when the device is ready a larger MTU is
 * requested, and only after the MTU change is the decoder started. Decoder writes go out through
 * the OTA BLE manager, while write confirmations and received values go back to the decoder.
 * Start, progress, upgrading and completion are broadcast through the presenter.
 */
package com.dravanex.scale.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.decoder.ble.ota.OTADecoder;
import com.dravanex.scale.decoder.ble.ota.OTADecoderCallback;
import com.dravanex.scale.decoder.ble.ota.OTADecoderImpl;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.out.OtaReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class OTAServiceManager extends BleProfileServiceManager implements
        OTADecoderCallback,
        OTABleManager.OTABleManagerCallback {
    private final static String TAG = "OTAServiceManager";

    private OTABleManager otaBleManager;
    private OTAPresenter mPresenter;
    private BleScale mScale;
    private OTADecoder mDecoder;
    private File otaFile;

    /**
     * Cleared by onDestroy and stopConnect, so the next getInstance builds a new service with no
     * file, scale or decoder.
     */
    private static OTAServiceManager instance = null;

    public static OTAServiceManager getInstance(Context context) {
        if (null == instance) {
            instance = new OTAServiceManager(context);
        }
        return instance;
    }

    private OTAServiceManager(Context context) {
        super(context);
    }

    @Override
    protected BleManager initializeManager() {
        if (otaBleManager == null) {
            otaBleManager = new OTABleManager(mContext);
        }
        return otaBleManager;
    }

    public void startConnect(Context context, BleScale bleScale, String filePath) {
        // A missing scale or empty path disconnects an existing manager or destroys the service. A
        // path that is not an existing regular file only logs and returns, leaving any connection
        // and stored state as they were.
        if (bleScale == null || TextUtils.isEmpty(filePath)) {
            if (otaBleManager == null) {
                QNLogUtils.logAndWrite(TAG, "mBleManager为空断开连接");
                onDestroy();
            } else {
                otaBleManager.disconnect();
            }
            return;
        }
        QNLogUtils.logAndWrite(TAG, "OTA连接的信息 filePath=" + filePath);
        File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            QNLogUtils.logAndWrite(TAG, "OTA连接的信息 filePath下的文件不存在");
            return;
        }
        QNLogUtils.logAndWrite(TAG, "OTA连接的信息 bleScale=" + bleScale);
        mScale = bleScale;
        otaFile = file;
        mDeviceAddress = bleScale.getMac();
        // Created once and afterwards only retargeted to the new MAC, so one presenter serves
        // every update run of this instance.
        if (mPresenter == null) {
            mPresenter = new OTAPresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        super.onStart(mDeviceAddress);
    }

    public void stopConnect() {
        onDestroy();
        instance = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // The firmware is read when the link comes up, not in startConnect; file2buf can return
        // null if the file has gone or cannot be read.
        mDecoder = new OTADecoderImpl(mScale, file2buf(otaFile), this);
    }

    /**
     * Copies a file into a byte array through reads of at most 1024 bytes; a 2500-byte file, for
     * example, may arrive as 1024, 1024 and 452 bytes and yields a 2500-byte array. Returns null
     * when the file does not exist, and also when an IOException is thrown, since buffer is
     * assigned only after the loop finishes.
     */
    public static byte[] file2buf(File file) {
        byte[] buffer = null;
        try {
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    int len;
                    while ((len = fis.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    bos.close();
                    buffer = bos.toByteArray();
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Requesting the MTU leads to onMtuChanged, which is where the transfer is started.
        otaBleManager.requestMtu();
    }

    @Override
    public void onMtuChanged(int mtuSize) {
        // The decoder receives the negotiated MTU first and only then is asked to post its start
        // command.
        mDecoder.onMtuChanged(mtuSize);
        mDecoder.postCommandStart();
    }

    @Override
    public void onWriteOTAData(UUID uuid, byte[] data) {
        otaBleManager.writeData(uuid, data);
    }

    @Override
    public void onStartOTA() {
        mPresenter.send(OtaReceiver.ACTION_OTA_START, null, null);
    }

    /**
     * The progress value from the decoder is sent as the EXTRA_PROGRESS extra of the progress
     * action.
     */
    @Override
    public void onProgressOTA(int progress) {
        mPresenter.send(OtaReceiver.ACTION_OTA_PROGRESS, OtaReceiver.EXTRA_PROGRESS, progress);
    }

    @Override
    public void onEndOTA() {
        mPresenter.send(OtaReceiver.ACTION_OTA_COMPLETED, null, null);
    }

    @Override
    public void onUpgradingOTA() {
        mPresenter.send(OtaReceiver.ACTION_OTA_UPGRADING, null, null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
        // Each GATT write completion is passed to the decoder so it sees when a write has
        // finished.
        mDecoder.onCharacteristicWrite(gatt, characteristic);
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        if (mDecoder == null) {
            QNLogUtils.logAndWrite("mDecoder为null 无法解析数据");
            return;
        }

        QNLogUtils.logAndWrite("收到 " + characteristic.getUuid());
        QNLogUtils.logAndWrite("收到 " + QNLogUtils.byte2hex(characteristic.getValue()));
        mDecoder.decode(characteristic.getUuid(), characteristic.getValue());
    }

    @Override
    public boolean isSupportOTA() {
        return true;
    }

    @Override
    public void sendProgress() {
    }

    @Override
    public void onMeasureStateChange(int newState) {
        QNLogUtils.log(TAG, "onMeasureStateChange--newState:" + newState);
        // Decoder state changes reach the presenter only while the link is marked connected.
        if (!mConnected) return;
        if (mPresenter != null) {
            mPresenter.onMeasureStateChange(newState);
        }
    }

    @Override
    public void onGetRealTimeWeight(double allWeight, double leftWeight) {

    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {

    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> storeBeanList) {

    }
}

/*
 * Plays a scale on Robolectric's Bluetooth shadows. The constructor hooks the device's
 * connectGatt. onNewGatt then offers the two QNBleConst services, keeps the SDK's callback with
 * Recorder in its place, and connects unless autoConnect is false. notify and disconnect call the
 * SDK's callback directly, so connectGatt must have run first. Recorder copies each characteristic
 * write before passing it on.
 */
package com.qn.device.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.qn.device.constant.QNBleConst;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a scale (a device, not had here): plays one over Robolectric's Bluetooth shadows.
 * It offers the QNBleConst services, delivers the bytes it is given as notifications or
 * advertisements and keeps every write the SDK made. It decodes nothing.
 */
public class FakeScale {
    public static final int COMPANY_ID = 0xFFFF;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback sdkCallback;
    /** When false the scale stays silent after connectGatt until connect() is called. */
    public boolean autoConnect = true;

    public FakeScale(Context context, String mac) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service(QNBleConst.UUID_IBT_SERVICES,
                new String[]{QNBleConst.UUID_IBT_READ, QNBleConst.UUID_IBT_BLE_READER},
                new String[]{QNBleConst.UUID_IBT_WRITE, QNBleConst.UUID_IBT_BLE_WRITER}));
        shadow.addDiscoverableService(service(QNBleConst.UUID_IBT_SERVICES_1,
                new String[]{QNBleConst.UUID_IBT_READ_1}, new String[]{QNBleConst.UUID_IBT_WRITE_1}));
        sdkCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Recorder());
        if (autoConnect) {
            connect();
        }
    }

    private BluetoothGattService service(String uuid, String[] notify, String[] write) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String n : notify) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(n),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(QNBleConst.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        for (String w : write) {
            s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(w),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return s;
    }

    /** The link comes up. */
    public void connect() {
        gatt.connect();
    }

    /** The scale drops the link on its own (link loss). */
    public void disconnect() {
        sdkCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
    }

    public boolean isClosed() {
        return gatt != null && shadowOf(gatt).isClosed();
    }

    /** Sends a notification on the scale's read characteristic (ffe1). */
    public void notify(byte[] frame) {
        notify(QNBleConst.UUID_IBT_READ, frame);
    }

    public void notify(String characteristic, byte[] frame) {
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(characteristic));
            if (c != null) {
                c.setValue(frame);
                sdkCallback.onCharacteristicChanged(gatt, c);
                return;
            }
        }
    }

    /** Every write the SDK made to a characteristic, in order. */
    public List<byte[]> written() {
        return written;
    }

    /** Hands an advertisement to every scan running now, and to scans started later. */
    public void advertise(byte[] payload, String name, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord(name, payload)), rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        scanner.addScanResult(result);
    }

    /** Manufacturer payload: [type][flags][model u16][state][weight u16][r50 u16][seq]. */
    public static byte[] advert(int type, int flags, int model, int state, double weight, int r50, int seq) {
        int w = (int) Math.round(weight * (type == 123 ? 10 : 100));
        return new byte[]{(byte) type, (byte) flags, (byte) (model >> 8), (byte) model, (byte) state,
                (byte) (w >> 8), (byte) w, (byte) (r50 >> 8), (byte) r50, (byte) seq};
    }

    /** Raw advertisement: flags, complete local name, manufacturer data of COMPANY_ID. */
    public static byte[] scanRecord(String name, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        out.write(payload.length + 3);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Keeps each write, then hands every callback on to the SDK. */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdkCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdkCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdkCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.add(c.getValue().clone());
            sdkCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            sdkCallback.onMtuChanged(g, mtu, status);
        }
    }
}

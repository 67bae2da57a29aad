/*
 * Runs one GATT connection. connect first closes any earlier one. On connection it discovers
 * services, queues a notification enable for each notify or indicate characteristic of the two
 * known services, and queues a ready marker after them. Writes, MTU requests and descriptor writes
 * share one FIFO queue: mBusy marks an operation waiting for its GATT callback, and that callback
 * calls next to start the following one. An operation that cannot issue its request calls next
 * itself. Each GATT callback is posted to the main Looper before it touches the queue or the
 * owner's callbacks.
 */
package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.QNBleConst;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The GATT link to one scale: connects, discovers, turns notifications on for the scale's read
 * characteristics and runs writes one at a time. Every callback is handed on on the main Looper.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /**
     * SERVICES and WRITE_CHARACTERISTICS are parallel arrays: index i pairs a service with its
     * write characteristic, and writeToScale depends on that order.
     */
    private static final UUID[] SERVICES = {UUID.fromString(QNBleConst.UUID_IBT_SERVICES), UUID.fromString(QNBleConst.UUID_IBT_SERVICES_1)};
    private static final UUID[] WRITE_CHARACTERISTICS = {UUID.fromString(QNBleConst.UUID_IBT_WRITE), UUID.fromString(QNBleConst.UUID_IBT_WRITE_1)};

    protected final Context mContext;
    protected BleManagerCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Android's GATT handles one request at a time, so requests wait here until the previous one's
     * callback arrives.
     */
    private final Queue<Runnable> mOperations = new LinkedList<>();
    /**
     * True while an operation is out waiting for its callback; enqueue starts work directly only
     * when it is false.
     */
    private boolean mBusy;
    /**
     * Set by disconnect and cleared by connect; it decides whether a dropped link is reported as a
     * plain disconnect or as a link loss.
     */
    private boolean mUserDisconnect;
    private BluetoothGatt mGatt;

    /**
     * What the link reports to its owner.
     */
    public interface BleManagerCallbacks {
        void onDeviceConnecting();

        void onDeviceConnected();

        void onServicesDiscovered();

        void onDeviceReady();

        void onDeviceDisconnected();

        void onLinklossOccur();

        void onError(String message, int errorCode);

        void onReceiveData(BluetoothGattCharacteristic characteristic);
    }

    public BleManager(Context context) {
        // The application context is kept, so the link holds no shorter-lived context.
        mContext = context.getApplicationContext();
    }

    public void setGattCallbacks(BleManagerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connect(String address) {
        // Closing first drops the queue and any old GATT, so at most one connection exists.
        close();
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        // Every path from here calls mCallbacks, so setGattCallbacks must run before connect. With
        // no adapter or an invalid address, GATT_FAILURE is reported and nothing connects.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            mCallbacks.onError("connect--无法连接 " + address, BluetoothGatt.GATT_FAILURE);
            return;
        }
        mUserDisconnect = false;
        mCallbacks.onDeviceConnecting();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE. The outcome
        // arrives in mGattCallback.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        // The flag is set before the request, so the coming STATE_DISCONNECTED is reported as
        // onDeviceDisconnected, not as a link loss.
        mUserDisconnect = true;
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    public void close() {
        // Emptying the queue and clearing mBusy lets the next connection start with an idle queue
        // instead of one that waits for a callback from a closed GATT.
        mOperations.clear();
        mBusy = false;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Queues a write; false when the characteristic is not on the connected scale.
     */
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] data) {
        // The lookup happens at call time: with no GATT, or a service without this characteristic,
        // nothing is queued.
        final BluetoothGattCharacteristic c = find(service, characteristic);
        if (c == null) {
            QNLogUtils.error(TAG, "writeCharacteristic--没有找到特征 " + characteristic);
            return false;
        }
        // The value is set only when the operation's turn comes. If the write cannot be issued,
        // next keeps the queue moving; otherwise onCharacteristicWrite advances it.
        enqueue(() -> {
            c.setValue(data);
            if (mGatt == null || !mGatt.writeCharacteristic(c)) {
                next();
            }
        });
        return true;
    }

    /**
     * Writes to the scale's write characteristic: ffe3 under ffe0, else fff2 under fff0.
     */
    public boolean writeToScale(byte[] data) {
        for (int i = 0; i < SERVICES.length; i++) {
            if (find(SERVICES[i], WRITE_CHARACTERISTICS[i]) != null) {
                return writeCharacteristic(SERVICES[i], WRITE_CHARACTERISTICS[i], data);
            }
        }
        // Reached when not connected or when neither service carries its write characteristic.
        return false;
    }

    public boolean requestMtu(int mtu) {
        if (mGatt == null) {
            return false;
        }
        // Queued like a write; onMtuChanged advances the queue.
        enqueue(() -> {
            if (mGatt == null || !mGatt.requestMtu(mtu)) {
                next();
            }
        });
        return true;
    }

    /**
     * Hook for subclasses: a write was confirmed.
     */
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Hook for subclasses: the MTU was agreed.
     */
    protected void onMtuChanged(int mtu) {
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService s = mGatt == null ? null : mGatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void enqueue(Runnable operation) {
        mOperations.add(operation);
        if (!mBusy) {
            next();
        }
    }

    /**
     * Pops the head and runs it, with mBusy showing whether anything was found. An empty queue
     * leaves mBusy false, so the next enqueue starts at once.
     */
    private void next() {
        Runnable operation = mOperations.poll();
        mBusy = operation != null;
        if (operation != null) {
            operation.run();
        }
    }

    private void enableNotifications(final BluetoothGattCharacteristic c) {
        enqueue(() -> {
            BluetoothGattDescriptor d = c.getDescriptor(QNBleConst.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            // Enables the notification locally, finds the client configuration descriptor, sets
            // its value and writes it. If any step fails the operation is skipped; on success
            // onDescriptorWrite advances the queue.
            if (mGatt == null || !mGatt.setCharacteristicNotification(c, true) || d == null
                    || !d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !mGatt.writeDescriptor(d)) {
                next();
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    mCallbacks.onDeviceConnected();
                    // Discovery follows connection at once; its result arrives in
                    // onServicesDiscovered. A connected state with a failing status matches
                    // neither branch and is only logged.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Queued operations are dropped because their callbacks will not come on a
                    // lost link.
                    mOperations.clear();
                    mBusy = false;
                    if (mUserDisconnect) {
                        mCallbacks.onDeviceDisconnected();
                    } else {
                        // An unrequested drop with a failing status reports an error first and
                        // then a link loss; with GATT_SUCCESS it reports only the link loss.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mCallbacks.onError("onConnectionStateChange--连接异常", status);
                        }
                        mCallbacks.onLinklossOccur();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mCallbacks.onError("onServicesDiscovered--发现服务失败", status);
                    return;
                }
                mCallbacks.onServicesDiscovered();
                // Both services are searched, and every notify or indicate characteristic found
                // gets its own queued descriptor write.
                for (UUID uuid : SERVICES) {
                    BluetoothGattService service = gatt.getService(uuid);
                    if (service == null) {
                        continue;
                    }
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                            enableNotifications(c);
                        }
                    }
                }
                // Queued after all the enables, so onDeviceReady fires only once each one has
                // finished or been skipped. It issues no GATT request, so it calls next itself.
                enqueue(() -> {
                    mCallbacks.onDeviceReady();
                    next();
                });
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor write advances the queue whatever its status.
            mHandler.post(BleManager.this::next);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                // The subclass hook runs before next, whatever the status, so it sees this write
                // before the next operation is issued.
                BleManager.this.onCharacteristicWrite(gatt, characteristic);
                next();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is copied now: the characteristic object is reused by the next notification.
            final byte[] value = characteristic.getValue().clone();
            mHandler.post(() -> {
                // Puts this notification's own copy back on the characteristic before handing it
                // on, so the owner reads the value that was notified, not a later one.
                characteristic.setValue(value);
                mCallbacks.onReceiveData(characteristic);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mHandler.post(() -> {
                // The hook gets the agreed MTU, then the queue moves on.
                BleManager.this.onMtuChanged(mtu);
                next();
            });
        }
    };
}

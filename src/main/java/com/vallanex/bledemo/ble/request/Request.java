package com.vallanex.bledemo.ble.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * One GATT operation. GATT runs one at a time, so HostAppService queues them and starts the next
 * when RequestCallback reports the end of the current one.
 */
public class Request {

    public enum REQUEST_TYPE {ENABLE_NOTIFICATIONS, WRITE}

    /** Client Characteristic Configuration descriptor, written to turn notifications on. */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final REQUEST_TYPE type;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;

    /**
     * value is what start() writes: the descriptor value for ENABLE_NOTIFICATIONS, or the command
     * bytes for WRITE.
     */
    private Request(REQUEST_TYPE type, BluetoothGattCharacteristic characteristic, byte[] value) {
        this.type = type;
        this.characteristic = characteristic;
        this.value = value;
    }

    public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
        return new Request(REQUEST_TYPE.ENABLE_NOTIFICATIONS, characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
        return new Request(REQUEST_TYPE.WRITE, characteristic, value);
    }

    public REQUEST_TYPE getType() {
        return type;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    /**
     * Starts the operation; false if GATT refused it, in which case no callback follows.
     */
    public boolean start(BluetoothGatt gatt) {
        if (type == REQUEST_TYPE.ENABLE_NOTIFICATIONS) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD_UUID);
            // setCharacteristicNotification only routes notifications locally. Writing the CCCD is
            // what tells the lock to send them.
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }
        // The characteristic object holds one value at a time, so the value is set just before
        // each write, never when the request is queued.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }
}

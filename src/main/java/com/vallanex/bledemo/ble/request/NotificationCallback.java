/*
 * Callback receiving the characteristic that delivered a notification.
 */
package com.vallanex.bledemo.ble.request;

import android.bluetooth.BluetoothGattCharacteristic;

public interface NotificationCallback {
    void onNotification(BluetoothGattCharacteristic characteristic);
}

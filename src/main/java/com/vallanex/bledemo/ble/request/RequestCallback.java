/*
 * Callback reporting a finished request: its characteristic, whether it succeeded and its request
 * type.
 */
package com.vallanex.bledemo.ble.request;

import android.bluetooth.BluetoothGattCharacteristic;

public interface RequestCallback {
    void onRequestComplete(BluetoothGattCharacteristic characteristic, boolean success, Request.REQUEST_TYPE requestType);
}

/*
 * Stand-in for the Samsung BLE SDK's GATT callback (com.samsung.android.sdk.bt.gatt), with only
 * the callbacks ILSamsungBLEManager overrides; each does nothing unless overridden.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

public abstract class BluetoothGattCallback {

    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onServicesDiscovered(BluetoothDevice device, int status) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
    }
}

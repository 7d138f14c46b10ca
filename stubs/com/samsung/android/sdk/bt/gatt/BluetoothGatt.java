/*
 * Stand-in for the Samsung BLE SDK's GATT proxy (com.samsung.android.sdk.bt.gatt), with only the
 * members ILSamsungBLEManager calls. There is no Samsung Bluetooth stack behind it: no device is
 * ever connected, found or served, so requests are refused (false), lookups find nothing and no
 * callback follows.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

public class BluetoothGatt {

    public boolean registerApp(BluetoothGattCallback callback) {
        return false;
    }

    public void unregisterApp() {
    }

    public int getConnectionState(BluetoothDevice device) {
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean startScan() {
        return false;
    }

    public void stopScan() {
    }

    public boolean connect(BluetoothDevice device, boolean autoConnect) {
        return false;
    }

    public void cancelConnection(BluetoothDevice device) {
    }

    public boolean discoverServices(BluetoothDevice device) {
        return false;
    }

    public boolean readRemoteRssi(BluetoothDevice device) {
        return false;
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID uuid) {
        return null;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return false;
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
            boolean enable) {
        return false;
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return false;
    }
}

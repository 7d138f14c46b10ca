/*
 * Stand-in for the Samsung BLE SDK's GATT service (com.samsung.android.sdk.bt.gatt), with only
 * the member ILSamsungBLEManager calls.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattService {

    /** No stack serves characteristics here, so none is found. */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return null;
    }
}

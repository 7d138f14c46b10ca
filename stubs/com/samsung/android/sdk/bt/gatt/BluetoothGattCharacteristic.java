/*
 * Stand-in for the Samsung BLE SDK's GATT characteristic (com.samsung.android.sdk.bt.gatt), with
 * only the members ILSamsungBLEManager and ILBLEDeviceCharacteristic call. No stack hands one out
 * on this host; it holds a uuid, permissions and the value last set.
 */
package com.samsung.android.sdk.bt.gatt;

import java.util.UUID;

public class BluetoothGattCharacteristic {

    private UUID mUuid;
    private int mPermissions;
    private byte[] mValue;

    public UUID getUuid() {
        return mUuid;
    }

    public int getPermissions() {
        return mPermissions;
    }

    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }

    /** No stack serves descriptors here, so none is found. */
    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        return null;
    }
}

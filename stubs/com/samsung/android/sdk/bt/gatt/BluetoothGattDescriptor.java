/*
 * Stand-in for the Samsung BLE SDK's GATT descriptor (com.samsung.android.sdk.bt.gatt), with only
 * the members ILSamsungBLEManager uses: the client configuration values and setValue.
 */
package com.samsung.android.sdk.bt.gatt;

public class BluetoothGattDescriptor {

    /** Client characteristic configuration values (little endian 16-bit flags). */
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    public static final byte[] ENABLE_INDICATION_VALUE = {0x02, 0x00};
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

    private byte[] mValue;

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }
}

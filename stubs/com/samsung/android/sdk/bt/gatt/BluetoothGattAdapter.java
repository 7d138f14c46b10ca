/*
 * Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), with only the members
 * ILSamsungBLEManager calls. This host has no Samsung GATT service, so no profile proxy is ever
 * handed out: getProfileProxy reports false and the listener is never called.
 */
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;

public final class BluetoothGattAdapter {

    /** Profile id of the GATT proxy. */
    public static final int GATT = 7;

    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context,
            BluetoothProfile.ServiceListener listener, int profile) {
        return false;
    }

    public static void closeProfileProxy(int profile, BluetoothGatt proxy) {
    }
}

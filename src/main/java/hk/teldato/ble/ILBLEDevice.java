/*
 * Holds a BLE peripheral's address and name, a connection state, and a flag the owner reads to
 * decide on automatic reconnection. It can be built from a platform BluetoothDevice, which it
 * keeps, or from a name and address alone, in which case mDevice stays null.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothDevice;

public class ILBLEDevice {

    public static final int STATE_CONNECTED = 1;

    public static final int STATE_CONNECTING = 2;

    public static final int STATE_DISCONNECTED = 0;
    protected boolean mShouldAutoReconnect = true;
    private String address;
    private String name;
    /**
     * Takes the STATE_ constants; starts disconnected and changes only through setConnectionState.
     */
    private int connectionState = STATE_DISCONNECTED;
    public BluetoothDevice mDevice;

    ILBLEDevice() {

    }

    public ILBLEDevice(BluetoothDevice device) {
        address = device.getAddress();
        name = device.getName();
        mDevice = device;
    }

    public ILBLEDevice(String name, String address) {
        this.address = address;
        this.name = name;
    }

    public void setShouldAutoReconnect(boolean shouldAutoReconnect){
        mShouldAutoReconnect = shouldAutoReconnect;
    }

    public boolean shouldAutoReconnect(){
        return mShouldAutoReconnect;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}

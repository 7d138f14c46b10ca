/*
 * Drives one BLE link at a time through the vendor GATT SDK and reports every scan, connection and
 * GATT event to the app as a local broadcast. Connect, read, write and notify requests are
 * submitted as jobs to the shared ILBLETaskQueue. Each job ends with unlock(), either right away
 * when it issues no GATT request or later from the callback of the request it issued. Scanning is
 * stopped while a job talks to the device, and it is restarted 1500 ms after each completion
 * callback. The single connected device is held in mBluetoothDevice, and while it is set new scans
 * are refused and further connect jobs are parked in scanPool.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class ILSamsungBLEManager extends ILBLEManager {
    private final static String TAG = "ILSamsungBLEManager";
    
    /**
     * GATT proxy delivered asynchronously by the profile listener; it is null from construction
     * until onServiceConnected fires and again after onServiceDisconnected, and every scan and
     * GATT method below dereferences it.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * The one connected device, set on STATE_CONNECTED and cleared on any other state; while
     * non-null, startScan returns early and queued connect jobs are parked in scanPool instead of
     * connecting.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Set and cleared together with mBluetoothDevice in the connection callback.
     */
    private String mDeviceAddress = null;
    /**
     * True from the moment a connect is issued until STATE_CONNECTED arrives or a retry is given
     * up; a non-connected state change seen while it is true triggers another connectDevice.
     */
    private boolean mIsConnecting = false;
    /**
     * Local record of whether a scan was started, changed only by startScan, secureStartScan and
     * realStopScan, so it can differ from the stack if a scan ends some other way.
     */
    private boolean mIsScanning = false;
    
    /**
     * Throws a RuntimeException when the adapter is off, so callers must handle construction
     * failure. Instance field initializers run before this body, so both listener fields are
     * already set when passed here, even though they are declared further down.
     */
    ILSamsungBLEManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        if (!mBluetoothAdapter.isEnabled()) {
            //Bluetooth disabled
            throw new RuntimeException("BLUETOOTH_DISABLED_EXCEPTION");
        }
        BluetoothGattAdapter.getProfileProxy(mContext, mProfileServiceListener,
                BluetoothGattAdapter.GATT);
    }
    
    /**
     * Receives the GATT profile proxy requested in the constructor; until onServiceConnected runs,
     * any call that uses mBluetoothGatt would hit null.
     */
    private BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "onServiceConnected() - client. profile is " + profile);
            Log.w(TAG, "Manager instance is "+ILSamsungBLEManager.this.hashCode());
            if (profile == BluetoothGattAdapter.GATT) {
                Log.d(TAG, " Inside GATT onServiceConnected() - client. profile is"
                        + profile);

                mBluetoothGatt = (BluetoothGatt) proxy;
                // Registering mGattCallbacks is what routes scan results and all GATT events for
                // this app to the callback object below.
                mBluetoothGatt.registerApp(mGattCallbacks);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothGattAdapter.GATT) {
                if (mBluetoothGatt != null) {
                    // Unregister before dropping the reference so the stack stops delivering
                    // callbacks for a proxy that is gone.
                    mBluetoothGatt.unregisterApp();
                    mBluetoothGatt = null;
                }
            }

        }

    };
    
    @Override
    public int getConnectionLimit() {
        // Matches the single mBluetoothDevice slot: a second connect while one device is held is
        // parked in scanPool rather than issued.
        return 1;
    }
    
    /**
     * Each callback turns one GATT event into a broadcast with an action string and extras;
     * callbacks that complete a queued request also unlock the queue and schedule a scan restart.
     */
    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onScanned(device,rssi,scanRecord);
        }

        
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            String ad = device.getAddress();
            Log.i(TAG,
                    "onConnectionStateChange - device: " + device.getAddress() + " - newState: "
                            + newState + " - status: " + status + " - isDeviceConnected(): "
                            + isDeviceConnected(ad));
            // Broadcast goes out before the fields below change, so receivers see the raw state
            // and status even when a retry or reconnect follows.
            Intent intent = new Intent("connection state change");
            intent.putExtra("address", ad);
            intent.putExtra("connection state", newState);
            intent.putExtra("status", status);
            broadcastManager.sendBroadcast(intent);

            // On connect, the device slot is filled and service discovery starts at once; the
            // connect job's queue lock is only released by onServicesDiscovered, or by
            // discoverService itself if the link is already gone.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mDeviceAddress = ad;
                mIsConnecting = false;
                mBluetoothDevice = device;
                discoverService(ad);                
            }
            else {
                Log.d(TAG, "onConnectionStateChange - mIsConnecting: " + mIsConnecting);
                // Any state other than connected aborts queued jobs for this address and frees the
                // device slot, which is what lets startScan and later connect jobs proceed.
                ILBLETaskQueue.getDefaultQueue().abortJob(ad);
                mDeviceAddress = null;
                mBluetoothDevice = null;
                // Example: a connect attempt drops before completing while mIsConnecting is true;
                // if mHasConnectionTimeout is false another connect job is submitted, otherwise
                // the attempt is abandoned and the flag is cleared.
                if (mIsConnecting) {
                    //try to connect the device again
                    if (!mHasConnectionTimeout) {
                        connectDevice(ad);
                    } else {
                        //connection timed out, give up
                        Log.d(TAG, "onConnectionTimeout, " + ad);
                        mIsConnecting = false;
                    }
                }
                else {
                    mIsConnecting = false;
                }
                //restart scan
                startScan();
                Log.d(TAG,"mDeviceAddress = null");
                // Links flagged for auto-reconnect are put back into scanPool; disconnectDevice
                // clears this flag first so a deliberate disconnect does not come back.
                if(getILBLEDevice(ad).shouldAutoReconnect())
                    reconnect(ad);
            }
        }

        
        @Override
        public void onServicesDiscovered(BluetoothDevice device, int status) {
            Log.i(TAG, "onServiceDiscovered " + device.getAddress() + " " + status);
            // Discovery completes the connect job, so the queue is released here and scanning
            // restarts after the delay.
            unlockAndRestartScan();
            Intent intent = new Intent("service discovered");
            intent.putExtra("address", device.getAddress());
            intent.putExtra("status", status);
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }

        
        @Override
        /*This will trigger when BLE send notifications to user */
        public void onCharacteristicChanged(
                com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic characteristic) {
            // The callback carries no device, so the address is taken from mBluetoothDevice; this
            // relies on there being only one connection.
            Intent intent = new Intent("char change");
            intent.putExtra("address", mBluetoothDevice.getAddress());
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }

       
        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicWrite " + status);
            // Completes a job submitted by writeCharacteristic; the queue lock is held from the
            // write request until this point.
            unlockAndRestartScan();
            Intent intent = new Intent("char write");
            intent.putExtra("address", mBluetoothDevice.getAddress());
            intent.putExtra("status", status);
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            broadcastManager.sendBroadcast(intent);
        }

        
        @Override
        public void onCharacteristicRead(
                com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic characteristic,
                int status) {
            Log.i(TAG, "onCharacteristicRead " + status);
            // Completes a job submitted by readCharacteristic, releasing the queue after the value
            // has arrived.
            unlockAndRestartScan();
            Intent intent = new Intent("char read");
            intent.putExtra("address", mBluetoothDevice.getAddress());
            intent.putExtra("status", status);
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            broadcastManager.sendBroadcast(intent);
        }

 
        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
        }

        
        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            // Completes the descriptor write issued by notifyCharacteristic; no broadcast is sent
            // for it, only the unlock and scan restart.
            super.onDescriptorWrite(descriptor, status);
            unlockAndRestartScan();    
        }

        
        @Override
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            // readRemoteRssi is not queued, so this callback only broadcasts and does not unlock
            // the queue.
            Intent intent = new Intent("read rssi");
            intent.putExtra("address", device.getAddress());
            intent.putExtra("status", status);
            intent.putExtra("rssi", rssi);
            broadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * Removing the pending runnable before posting collapses bursts of completions into one
     * restart. Example: callbacks at 0, 500 and 1000 ms leave a single run at 2500 ms.
     */
    private void unlockAndRestartScan() {
        ILBLETaskQueue.getDefaultQueue().unlock();
        mHandler.removeCallbacks(startScanRunnable);
        mHandler.postDelayed(startScanRunnable, 1500);
    }

    public ILBLEDevice getILBLEDevice(String ad) {
        // Null for an address that has never been scanned.
        return mScannedDevices.get(ad);
    }

    public void disconnectAllDevices() {
        Log.d(TAG, "disconnectAllDevices");
        // Only one device can be held, so disconnecting mBluetoothDevice covers every connection
        // this class knows about.
        if (mBluetoothDevice != null) {
            disconnectDevice(mBluetoothDevice.getAddress());
        }
    }

    public void cleanUp() {
        // disconnect all devices connection
        disconnectAllDevices();

        // The handler binds to the calling thread's Looper; the 50 ms delay lets the disconnect
        // request go out before scanning stops and the proxy is closed. super.cleanUp() runs
        // immediately, before this runnable.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                realStopScan();

                BluetoothGattAdapter.closeProfileProxy(
                        BluetoothGattAdapter.GATT,
                        mBluetoothGatt);
            }
        }, 50);
        super.cleanUp();
    }

    @Override
    public boolean isScanning() {
        return mIsScanning;
    }

    @Override
    public void startScan() {
        startScan(true);
    }

    @Override
    public void startScan(boolean reportToCallback) {
        // A connected device blocks scanning; reconnect and retry paths rely on the disconnect
        // callback clearing mBluetoothDevice before they call this.
        if (mBluetoothDevice != null) {
            Log.w(TAG, "device already connected, no need to start scan");
            return;
        }
        // The report flag is updated even when a scan is already running, so a later call can
        // change whether results reach the callback.
        mShouldReportToCallback = reportToCallback;
        if (!isScanning()) {
            Log.i(TAG, "isScanning is set to true");
            mBluetoothGatt.startScan();
            mIsScanning = true;
        } else {
            Log.w(TAG, "already scanning");
        }

    }
    @Override
    public void stopScan() {
        // The report flag is cleared first so that results arriving before the stack stops are not
        // reported.
        mShouldReportToCallback = false;
        realStopScan();
    }

    @Override
    public void secureStartScan() {
        mBluetoothGatt.stopScan();
        mBluetoothGatt.startScan();
        Log.i(TAG, "isScanning is set to true");
        mIsScanning = true;
    }
    
    @Override
    public ArrayList<ILBLEDevice> getILBLEDevices() {
        // Builds a new list from the scanned-device map on each call, in the map's iteration
        // order.
        ArrayList<ILBLEDevice> devices = new ArrayList<ILBLEDevice>();
        for (Map.Entry<String, ILBLEDevice> entry : mScannedDevices.entrySet()) {
            devices.add(entry.getValue());
        }
        return devices;
    }
    
    public boolean isDeviceConnected(String ad) {
        // Asks the GATT proxy rather than mBluetoothDevice, so the answer follows the stack's
        // state even while the fields are being updated.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        return mBluetoothGatt.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public boolean startNewConnection(String ad) { 
        // There is no separate new-connection path here; it only adds an already-connected check
        // before connectDevice.
        Log.i(TAG, "Samsung BLE does not support startNewConnection(), will call connectDevice()");
        boolean result = false;
        if (isDeviceConnected(ad)) {
            Log.w(TAG, "device already connected, address :" + ad);
        } else { 
            result = connectDevice(ad);
        }
        return result;
    }

    @Override
    public boolean connectDevice(final String ad) {
        Log.i(TAG, "connectDevice " + ad);
        // The already-connected check happens at submit time; the job itself checks the device
        // slot again when it runs.
        if (isDeviceConnected(ad)) {
            Log.w(TAG, "device already connected, address :" + ad);
            return false;
        }
        // Connecting requires a BluetoothDevice captured by an earlier scan, so an address never
        // seen in mScannedDevices returns false.
        ILBLEDevice scanned = mScannedDevices.get(ad);
        BluetoothDevice device = scanned == null ? null : scanned.mDevice;
        if (device == null) {
            Log.w(TAG, "device has never been discovered, address :" + ad);
            return false;
        }
        
        // The job runs when the queue reaches it, so the slot is checked then, not now.
        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                if (mBluetoothDevice != null) {
                    Log.w(TAG, "Samsung BLE does not support multiple connection");
                    // Another device holds the only slot, so this address is parked in scanPool,
                    // and because no connect is issued the queue is unlocked here.
                    scanPool.add(ad);
                    ILBLETaskQueue.getDefaultQueue().unlock();
                } else {
                    Log.i(TAG, "try to connect");
                    // The queue stays locked after this call until discovery completes or the
                    // disconnect callback aborts the job; the scan is stopped while the connection
                    // is being made.
                    mBluetoothGatt.connect(device, false);
                    mIsConnecting = true;
                    realStopScan();
                }
            }
        });
        // True means the job was queued, not that a connection was made.
        return true;
    }
    
    @Override
    public boolean smartConnectDevice(String ad) {
        return startNewConnection(ad); 
    }

    @Override
    public boolean closeConnection(String ad) {
        Log.d(TAG, "Samsung BLE does not support closeConnection(), will call disconnectDevice()");
        return disconnectDevice(ad);
    }

    public boolean disconnectDevice(String ad) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            // The auto-reconnect flag is cleared before cancelling, so the disconnect callback
            // will not call reconnect for this address.
            getILBLEDevice(ad).setShouldAutoReconnect(false);
            // Cancels mBluetoothDevice, which is the only connection there can be.
            mBluetoothGatt.cancelConnection(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
        }
        return result;
    }

    @Override
    public boolean discoverService(String ad) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {

            Log.i(TAG, "try to discoverServices");
            mBluetoothGatt.discoverServices(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
            ILBLETaskQueue.getDefaultQueue().unlock();
        }
        return result;
    }

    @Override
    public boolean readRemoteRssi(String ad) {
        boolean result = false;
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            // Not queued and not preceded by a scan stop; the result arrives through
            // onReadRemoteRssi.
            mBluetoothGatt.readRemoteRssi(mBluetoothDevice);
            result = true;
        } else {
            Log.w(TAG, "device is not connected");
        }
        return result;
    }

    @Override
    public boolean writeCharacteristic(final String ad, final String serviceUuid,
            final String uuid, final byte[] value) {
        boolean result = false;
        // Connection, address and service are checked at submit time; connection and
        // characteristic are checked again when the job runs. Example: a write queued just before
        // the link drops reaches the job, sees no connection and unlocks without writing.
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            if (!mBluetoothDevice.getAddress().equals(ad)) {
                Log.w(TAG, "Samsung BLE does not support multiple connection");
            } else {
                final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice, UUID.fromString(serviceUuid));
                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                } else {
                    ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

                        @Override
                        public void run() {
                            if (!isDeviceConnected(ad)) {
                                Log.d(TAG, "device is no longer connected");
                                ILBLETaskQueue.getDefaultQueue().unlock();
                                return;
                            }
                            // Scanning is paused during the GATT exchange and restarted 1500 ms
                            // after onCharacteristicWrite.
                            realStopScan();
                            BluetoothGattCharacteristic charac = service.getCharacteristic(
                                    UUID.fromString(uuid));
                            // getCharacteristic() returns null for an unknown uuid; no write
                            // callback would follow, so the lock is released here.
                            if (charac == null) {
                                Log.w(TAG, "chara is null");
                                ILBLETaskQueue.getDefaultQueue().unlock();
                                return;
                            }
                            charac.setValue(value);
                            // The job leaves the queue locked; onCharacteristicWrite releases it.
                            mBluetoothGatt.writeCharacteristic(charac);
                        }
                    });
                    result = true;
                }
            }
        } else {
            Log.w(TAG, "device is not connected");
        }
        return result;
    }

    @Override
    public boolean readCharacteristic(final String ad, final String serviceUuid,
            final String uuid) {
        boolean result = false;
        // Unlike writeCharacteristic, the scan is stopped here immediately, before any checks,
        // even when the read is then refused and returns false.
        realStopScan();
        if (mBluetoothDevice != null && isDeviceConnected(ad)) {
            if (!mBluetoothDevice.getAddress().equals(ad)) {
                Log.w(TAG, "Samsung BLE does not support multiple connection");
            } else {
                final BluetoothGattService service = mBluetoothGatt.getService(mBluetoothDevice, UUID.fromString(serviceUuid));
                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                } else {
                    ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

                        @Override
                        public void run() {
                            // The link may have dropped while the job waited in the queue; with no
                            // read issued, the lock is released here.
                            if (!isDeviceConnected(ad)) {
                                ILBLETaskQueue.getDefaultQueue().unlock();
                                Log.d(TAG, "device is no longer connected");
                                return;
                            }
                            realStopScan();
                            BluetoothGattCharacteristic charac = service.getCharacteristic(
                                    UUID.fromString(uuid));
                            if (charac == null) {
                                Log.w(TAG, "chara is null");
                                ILBLETaskQueue.getDefaultQueue().unlock();
                                return;
                            }
                            // onCharacteristicRead releases the queue and carries the value back
                            // in its broadcast.
                            mBluetoothGatt.readCharacteristic(charac);
                        }
                    });
                    result = true;
                }
            }
        } else {
            Log.w(TAG, "device is not connected");
        }
        return result;
    }

    @Override
    public boolean notifyCharacteristic(final String ad, final String serviceUuid,
            final String uuid, final boolean on) {
        // Maps the flag to the enable or disable value written to the configuration descriptor.
        return notifyCharacteristic(ad, serviceUuid, uuid,
                on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    @Override
    public boolean indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        // Turning off writes the same disable value as notifyCharacteristic; only turning on
        // differs, using the indication value.
        return notifyCharacteristic(ad, serviceUuid, uuid,
                on ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    /**
     * Unlike read and write, every check runs inside the job, so this returns true even for an
     * unconnected address or an unknown service.
     */
    public boolean notifyCharacteristic(final String ad, final String serviceUuid,
            final String uuid, final byte[] value, final boolean on) {
        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                // Every path that issues no descriptor write unlocks the queue, like the read and
                // write jobs, since no onDescriptorWrite will do it.
                if (mBluetoothDevice == null || !isDeviceConnected(ad)) {
                    Log.w(TAG, "device is not connected");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                }
                if (!mBluetoothDevice.getAddress().equals(ad)) {
                    Log.w(TAG, "Samsung BLE does not support multiple connection");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                } else {
                    BluetoothGattService service = null;
                    BluetoothGattCharacteristic charac = null;
                    service = mBluetoothGatt.getService(mBluetoothDevice,
                            UUID.fromString(serviceUuid));
                    if (service == null) {
                        Log.w(TAG,
                                "cannot find requested service, maybe discover service not finished yet");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    } else {
                        charac = service.getCharacteristic(UUID.fromString(uuid));
                        if (charac == null) {
                            Log.w(TAG, "chara is null");
                            ILBLETaskQueue.getDefaultQueue().unlock();
                            return;
                        }

                        // The local notification switch is set first, then the standard Client
                        // Characteristic Configuration descriptor (0x2902) is written so the
                        // remote device starts or stops sending.
                        mBluetoothGatt.setCharacteristicNotification(charac, on);
                        BluetoothGattDescriptor clientConfig = null;
                        clientConfig = charac.getDescriptor(UUID
                                .fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        // Without this descriptor no write is issued, so no onDescriptorWrite
                        // follows and the queue is unlocked here.
                        if (clientConfig != null) {
                            clientConfig.setValue(value);
                            mBluetoothGatt.writeDescriptor(clientConfig);
                        } else {
                            ILBLETaskQueue.getDefaultQueue().unlock();
                        }
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void reconnect(String ad) {
        // The address waits in scanPool; the scan is started only if one isn't running, and
        // startScan still returns early while another device is connected.
        scanPool.add(ad);
        if(!mIsScanning) {
            startScan();
        }
    }

    @Override
    public void startFilteredScan(Bundle filter) {
        // A null filter turns filtering off; either way a scan is started, which is refused while
        // a device is connected.
        mScanFilter = filter;
        shouldFilterScan = (filter != null);
        startScan();
    }

    @Override
    public void realStopScan() {
        // Only calls the GATT stop when the local flag says a scan is running, so repeated calls
        // do nothing beyond logging.
        if (isScanning()) {
            Log.i(TAG, "stop scan");
            mBluetoothGatt.stopScan();
            mIsScanning = false;
        } else {
            Log.w(TAG, "not scanning");
        }
        
    }
}

/*
 * Drives Bluetooth LE on Android for one manager instance: a watchdog on its own Handler ticks
 * every second to start or stop the LE scan, while each GATT operation is submitted per address to
 * the default ILBLETaskQueue and runs one at a time. Open connections live in the static mGattMap
 * keyed by device address and capped at MAX_DEVICE_NUM, with optional timeouts in mTimeoutMap.
 * Each GATT callback rebroadcasts its result as an Intent carrying the address and status, and
 * most of them unlock the queue. Every submitted job must end either in such an unlocking callback
 * or in an explicit unlock or abort, or later jobs stay blocked. Reads and writes find their
 * service only after discoverService has completed for that address.
 */
package hk.teldato.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The ILBLEManager implementation
 * for Android Phones with API Level 18 and above
 */
@TargetApi(18)
public class ILAndroidBLEManager extends ILBLEManager {


    /**
     * The Constant MAX_DEVICE_NUM.<br>
     * Maximum number of devices kept in mGattMap.
     */
    public static final int MAX_DEVICE_NUM = 4;

    /**
     * The Static const string TAG.<br>
     * Used in ALL LogCat messages
     */
    private static final String TAG = "ILAndroidBLEManager";

    /**
     * A map structure to manage the connected BluetoothGatt object.
     */
    private static Map<String, BluetoothGatt> mGattMap = null;

    /**
     * A internal timeout map for connection
     */
    private static Map<String, TimeoutRunnable> mTimeoutMap = new HashMap<>();

    /*
     * Objects that are used in internal implementation
     */

    private Object syncObject = new Object();

    /**
     * If is in phase of scanning at the moment.
     */
    private boolean mIsScanning = false;

    /**
     * The Handler for the Watch Dog.
     */
    private Handler watchDogHandler = new Handler();

    /**
     * Last Time to start scan.
     */
    private long lastStartScan = -1;
    /**
     * Last Time to stop scan.
     */
    private long lastStopScan = -1;

    // =====================================================
    // Android BLE callbacks
    // =====================================================

    /**
     * The Le scan callback.
     */
    private final BluetoothAdapter.LeScanCallback mLeCallback = new BluetoothAdapter.LeScanCallback() {
        // The same callback instance is passed to both startLeScan and stopLeScan, so a stop
        // matches the scan it started.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Hands each advertisement to onScanned unchanged, with no filtering here.
            onScanned(device, rssi, scanRecord);
        }
    };


    /**
     * The GATT Callback
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Everything in this handler is keyed by the address string, the same key used in
            // mGattMap, mTimeoutMap and scanPool.
            String ad = gatt.getDevice().getAddress();
            Log.i(TAG, "onConnectionStateChange - ad: " + ad + " newState: " + newState + " , status : " + status);

            // Every change is broadcast before any local handling, including drops that are about
            // to trigger a reconnect.
            Intent intent = new Intent("connection state change");
            intent.putExtra("address", ad);
            intent.putExtra("connection state", newState);
            intent.putExtra("status", status);
            ILBLEManager.broadcastManager.sendBroadcast(intent);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A successful connect does not unlock the queue: discoverService runs inside the
                // same connect job, and onServicesDiscovered releases it, so connecting and
                // discovery hold the queue as one step.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Cancels the pending connection timeout before it can close a gatt that has
                    // just connected.
                    mHandler.removeCallbacks(mTimeoutMap.remove(ad));
                    discoverService(ad);
                } else {
                    // The link reported an error on connect, so if the system does not see the
                    // device as connected, the address goes back to scanPool and the queue is
                    // freed for the next job.
                    if (!isDeviceConnected(ad)) {
                        scanPool.add(ad);
                        unlockAndRestartScan();
                    }
                }
            } else {
                // Any newState other than STATE_CONNECTED is handled as an end of link: queued
                // jobs for the address are aborted, its timeout is cancelled, and the gatt is
                // closed and dropped from mGattMap so it no longer counts toward MAX_DEVICE_NUM.
                ILBLETaskQueue.getDefaultQueue().abortJob(ad);
                mHandler.removeCallbacks(mTimeoutMap.remove(ad));
                gatt.close();

                // remove the device from mGattMap
                Log.d(TAG, "disconnected " + ad);
                // Locks on the map object, the same lock startNewConnection's job takes when it
                // inserts.
                synchronized (mGattMap) {
                    mGattMap.remove(ad);
                }

                // startNewConnection puts every device it connects in mScannedDevices, so the
                // lookup finds it.
                ILBLEDevice scannedDevice = getILBLEDevice(ad);
                // disconnectDevice clears this flag before it disconnects, so only drops the app
                // did not request lead to a reconnect.
                if (scannedDevice.shouldAutoReconnect()) {

                    // A delay of 0 still defers reconnect until after this callback has returned,
                    // running it on mHandler's thread.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnect(ad);
                        }
                    }, 0);
                }

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered - ad: " + gatt.getDevice().getAddress() + " status: " + status);

            // Unlocks whatever the status, which ends the connect job that began in
            // startNewConnection.
            unlockAndRestartScan();

            Intent intent = new Intent("service discovered");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead - ad: " + gatt.getDevice().getAddress() + " status: " + status);
            // Unlocks even on failure, so a failed read does not hold the queue; receivers tell
            // success from the status extra.
            unlockAndRestartScan();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "read failed");
            }

            Intent intent = new Intent("char read");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            // The platform characteristic is wrapped in ILBLEDeviceCharacteristic so it can travel
            // as an Intent extra.
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            ILBLEManager.broadcastManager.sendBroadcast(intent);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicWrite - ad: " + gatt.getDevice().getAddress() + " status: " + status);
            // Completes the job submitted by writeCharacteristic, whether or not the write
            // succeeded.
            unlockAndRestartScan();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "write failed");
            }

            Intent intent = new Intent("char write");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Does not touch the queue, because a change notification is not the reply to any
            // submitted job.
            Log.i(TAG, "onCharacteristicChanged - ad: " + gatt.getDevice().getAddress());

            Intent intent = new Intent("char change");
            ILBLEDeviceCharacteristic chara = new ILBLEDeviceCharacteristic(characteristic);
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("char", chara);
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logs and never unlocks; none of the code here submits a descriptor read as a
            // queue job.
            Log.d(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite");
            // Completes the job of the private notifyCharacteristic, which ends in
            // writeDescriptor.
            unlockAndRestartScan();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            // Only logs; beginReliableWrite and executeReliableWrite run outside the queue, so
            // there is nothing to unlock.
            Log.d(TAG, "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");

            // Releases the readRemoteRssi job, but unlike the other completions it posts no scan
            // restart.
            ILBLETaskQueue.getDefaultQueue().unlock();

            Intent intent = new Intent("read rssi");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            intent.putExtra("rssi", rssi);
            ILBLEManager.broadcastManager.sendBroadcast(intent);
        }
    };

    /**
     * The Runnable For Scan Watch Dog
     */
    private Runnable scanWatchDogRunnable = new Runnable() {

        /**
         * Max scan time.<br>
         * If scan too long,<br>
         * Simply assume it's something wrong
         */
        private static final int MAX_SCAN_TIME = 5000;

        /**
         * Min pause time.<br>
         * If stopped recently,<br>
         * Not starting a new one.
         */
        private static final int MIN_PAUSE_TIME = 1000;

        @Override
        public void run() {

            // Wall-clock milliseconds are compared with lastStartScan and lastStopScan, which
            // realStartScan and realStopScan set the same way. Both start at -1, so the first tick
            // passes the pause check at once.
            long currentTime = (new Date()).getTime();

            // so it's time to start scanning the device now.
            if (!mIsScanning && currentTime - lastStopScan > MIN_PAUSE_TIME && !ILBLETaskQueue.getDefaultQueue().isWorking()) {
                Log.d(TAG, "watch dog started scan");
                realStartScan();
            }

            // Stop scanning when nothing needs it,
            // or when it has been running longer than MAX_SCAN_TIME.
            if (((!mShouldReportToCallback && scanPool.size() == 0) || currentTime - lastStartScan > MAX_SCAN_TIME) && mIsScanning) {
                // For example, a scan started at 20000 ms is stopped at a tick at 25100 ms, after
                // which the pause rule delays the next start to a later tick.
                Log.d(TAG, "watch dog stopped scan");
                realStopScan();
            }
            // The runnable reposts itself, so once started the watchdog keeps ticking about once a
            // second until stopWatchingScan removes it.
            watchDogHandler.postDelayed(scanWatchDogRunnable, 1000);
        }

    };


    // =====================================================
    // Constructor, initialization and clean up
    // =====================================================

    ILAndroidBLEManager() {
        // first init the Bluetooth Manager, Bluetooth Adapter
        if (mBluetoothManager == null) {
            // Needs mContext to be set beforehand, and throws RuntimeException if there is no
            // Bluetooth service, no adapter, or the adapter is off.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                throw new RuntimeException("BLUETOOTH_NOT_SUPPORTED_EXCEPTION");
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }


        if (mBluetoothAdapter == null) {
            throw new RuntimeException("BLUETOOTH_ERROR_EXCEPTION");
        }

        if (!mBluetoothAdapter.isEnabled()) {
            throw new RuntimeException("BLUETOOTH_DISABLED_EXCEPTION");
        }

        // The first watchdog tick comes 1000 ms later on this thread's Handler, by which time the
        // containers below already exist.
        startWatchingScan();

        // second init the containers
        mGattMap = new HashMap<String, BluetoothGatt>();
        // mGattMap is static and is replaced on every construction, so any map from an earlier
        // instance is dropped, not merged.
        mScannedDevices = new HashMap<String, ILBLEDevice>();
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#getConnectionLimit()
     */
    @Override
    public int getConnectionLimit() {
        // The cap used by realStartScan, smartConnectDevice and the connect job.
        return MAX_DEVICE_NUM;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#getILBLEDevice(java.lang.String)
     */
    @Override
    public ILBLEDevice getILBLEDevice(String ad) {
        // Returns null for an address never added to mScannedDevices.
        return mScannedDevices.get(ad);
    }


    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#cleanUp()
     */
    @Override
    public void cleanUp() {
        // The watchdog is stopped before the final scan stop, so no tick can start the scan again
        // afterwards.
        disconnectAllDevices();
        stopWatchingScan();
        realStopScan();
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#disconnectAllDevices()
     */
    @Override
    public void disconnectAllDevices() {
        Log.d(TAG, "disconnectAllDevices");

        // in each of the mGattMap
        for (String ad : mGattMap.keySet()) {
            if (isDeviceConnected(ad)) {
                // disconnectDevice turns auto-reconnect off, and the map entry is removed later by
                // onConnectionStateChange, not here.
                disconnectDevice(ad);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 50);
            } else {
                // Removal is posted instead of done in place, so mGattMap is not changed while its
                // key set is being iterated.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "chester temp : this is probably wrong");
                        cancelConnection(ad);
                        mGattMap.remove(ad);
                    }
                });
            }
        }
    }

    // =====================================================
    // ILBLEManager BLE APIs for Scanning
    // =====================================================

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#isScanning()
     */
    @Override
    public boolean isScanning() {
        // Reports this class's flag, not the adapter's own state.
        return mIsScanning;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#restartScan()
     */
    @Override
    public void restartScan() {
        Log.d(TAG, "restartScan");
        // Trace: the scan stops at 0 ms, secureStartScan stops it again at 780 ms, the reporting
        // flag is set true at 1780 ms, and a later watchdog tick does the actual start.
        realStopScan();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                secureStartScan();
            }
        }, 780);
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#startScan(java.lang.boolean)
     */
    @Override
    protected void startScan(boolean shouldReportToCallback) {
        // Only records whether results are wanted; the scan itself is started by the watchdog tick
        // or by realStartScan.
        mShouldReportToCallback = shouldReportToCallback;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#startScan()
     */
    @Override
    public void startScan() {
        startScan(true);
    }

    /**
     * Actually starts the LE scan, if it is needed.
     */
    public void realStartScan() {

        Log.d(TAG, "startScan");

        // if we do not need to report to callback and no device is requested to be connected,
        // we do not need to scan
        if (!mShouldReportToCallback && scanPool.size() == 0) {
            Log.d(TAG, "No need to start scan: (!shouldReportToCallback && scanPool.size() == 0)");
            return;
        }

        // The count includes gatts still connecting, since the connect job puts them in the map
        // before any callback arrives.
        if (mGattMap.size() >= MAX_DEVICE_NUM) {
            Log.d(TAG, "No need to start scan : mGattMap.size() >= MAX_DEVICE_NUM");
            return;
        }

        synchronized (syncObject) {
            // The lock pairs the flag check with the start, so realStopScan cannot run between
            // them.
            if (!isScanning()) {
                Log.i(TAG, "startScan: stopLeScan before");
                // Stops any scan still registered with this callback before starting, so
                // startLeScan is not issued on top of an earlier one.
                mBluetoothAdapter.stopLeScan(mLeCallback);
                Log.i(TAG, "startScan: stopLeScan after");

                Log.i(TAG, "startScan: startLeScan before");
                mBluetoothAdapter.startLeScan(mLeCallback);
                // The watchdog compares this time with MAX_SCAN_TIME.
                lastStartScan = (new Date()).getTime();
                Log.i(TAG, "startScan: startLeScan after");

                mIsScanning = true;
            } else {
                Log.w(TAG, "already scanning");
            }
        }
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#realStopScan()
     */
    @Override
    public void realStopScan() {

        synchronized(syncObject) {
            // Drops any pending startScanRunnable posted by unlockAndRestartScan, so it cannot
            // fire after this stop.
            mHandler.removeCallbacks(startScanRunnable);

            Log.i(TAG, "realStopScan: stopLeScan before");
            mBluetoothAdapter.stopLeScan(mLeCallback);
            Log.i(TAG, "realStopScan: stopLeScan after");
            mIsScanning = false;

            // The watchdog waits MIN_PAUSE_TIME from this time before it starts again.
            lastStopScan = (new Date()).getTime();
        }
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#stopScan()
     */
    @Override
    public void stopScan() {
        Log.d(TAG, "stopScan");
        mShouldReportToCallback = false;
        // While addresses wait in scanPool the scan keeps running so they can still be found; only
        // the reporting flag is cleared.
        if (scanPool.size() == 0) {
            realStopScan();
        }
    }

    /**
     * Secure start scan that stops the scan and schedules a start scan with delay.
     *
     * @param shouldReportToCallback the should report to callback
     */
    private void secureStartScan(final boolean shouldReportToCallback) {
        Log.i(TAG, "secureStartScan");
        // The scan stops at once, and the reporting flag is set 1000 ms later, leaving the
        // watchdog to restart it.
        realStopScan();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan(shouldReportToCallback);
            }
        }, 1000);
    }


    /**
     * unlock and start a scan to wakeup the watch dog!!!
     */
    private void unlockAndRestartScan() {
        ILBLETaskQueue.getDefaultQueue().unlock();
        // Removing before posting keeps one pending run: three callbacks within 500 ms give a
        // single run, 500 ms after the last.
        mHandler.removeCallbacks(startScanRunnable);
        mHandler.postDelayed(startScanRunnable, 500);
    }


    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#secureStartScan()
     */
    @Override
    public void secureStartScan() {
        secureStartScan(true);
    }


    // =====================================================
    // ILBLEManager BLE APIs for maintaining connection
    // =====================================================

    /**
     * Gets the name of the remote device with the given address.
     */
    public String getDeviceName(String ad) {
        // getRemoteDevice throws IllegalArgumentException on a malformed address, and getName can
        // return null when the name is not known.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        return device.getName();
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#isDeviceConnected(java.lang.String)
     */
    @Override
    public boolean isDeviceConnected(String ad) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        // Asks the system for the GATT link state instead of using mGattMap, so a gatt that is
        // still connecting is in the map but reads as not connected.
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#startNewConnection(java.lang.String)
     */
    @Override
    public boolean startNewConnection(final String ad) {

        // first try to catch the BluetoothDevice object
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(ad);
        Log.d(TAG, "startNewConnection - ad: " + ad + " device: " + device);

        // The only case that returns false; true means the connect job was queued, not that a link
        // exists.
        if (isDeviceConnected(ad)) {
            Log.w("ILAndroidBLEManager", "device already connected");
            return false;
        }

        // A device connected by its address without a scan is known from here on as well.
        addDevice(ad, device);

        // connect to device
        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                // Checked again when the job runs, since other jobs may have filled the map while
                // this one waited; each early return unlocks so the queue moves on.
                if (mGattMap.size() >= MAX_DEVICE_NUM) {
                    Log.d(TAG, "skipped because too many devices in mGattMap");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                }

                Log.i(TAG, "connectGatt: " + ad);


                // try to see if there's old gatt left here
                if (mGattMap.containsKey(ad)) {
                    // A gatt from an earlier attempt is still registered and has not been removed
                    // by a disconnect or timeout.
                    Log.w(TAG, "old gatt found");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                }

                // Scanning is stopped before connectGatt, as before every other GATT operation
                // here.
                realStopScan();

                // autoConnect false asks for a direct connection; the result arrives in
                // mGattCallback.onConnectionStateChange.
                BluetoothGatt gatt = device.connectGatt(ILBLEManager.mContext, false, mGattCallback);

                synchronized (mGattMap) {
                    // The gatt is stored before any callback, so the checks in
                    // onConnectionStateChange and the other operations can find it.
                    mGattMap.put(ad, gatt);
                }

                // With a connection timeout, the gatt is closed and dropped from mGattMap after
                // 5000 ms, unless a connection state callback for the address cancels it first.
                if (ILBLEManager.mHasConnectionTimeout) {
                    TimeoutRunnable timeoutRunnable = new TimeoutRunnable(gatt);
                    mTimeoutMap.put(ad, timeoutRunnable);
                    mHandler.postDelayed(timeoutRunnable, 5000);
                }

            }


        });
        return true;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#getILBLEDevices()
     */
    @Override
    public ArrayList<ILBLEDevice> getILBLEDevices() {
        // Returns a new list, so callers may change it without touching mScannedDevices; its order
        // follows HashMap iteration and is not defined.
        ArrayList<ILBLEDevice> devices = new ArrayList<ILBLEDevice>();
        for (Map.Entry<String, ILBLEDevice> entry : mScannedDevices.entrySet()) {
            devices.add(entry.getValue());
        }

        return devices;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#reconnect(java.lang.String)
     */
    @Override
    public void reconnect(String ad) {
        Log.i(TAG, "reconnect - add to scanPool: " + ad);
        // The address waits in scanPool, and secureStartScan restarts scanning with the current
        // reporting flag, neither forcing nor dropping callback reports.
        scanPool.add(ad);
        secureStartScan(mShouldReportToCallback);
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#smartConnectDevice(java.lang.String)
     */
    @Override
    public boolean smartConnectDevice(String ad) {
        Log.i(TAG, "smartConnectDevice - ad :" + ad);

        boolean result = false;

        // For example, with four gatts already in the map, a fifth address goes to scanPool and
        // the method returns false.
        if (!mGattMap.containsKey(ad) && mGattMap.size() >= ILAndroidBLEManager.MAX_DEVICE_NUM) {
            Log.i(TAG, "too many devices, put to scanpool to connect later");
            scanPool.add(ad);
        } else if (mGattMap.containsKey(ad)) {
            // Also returns false, without queuing anything.
            Log.e(TAG, "Device already in mGattMap when smartConnectDevice() is called");
        } else {
            Log.d(TAG, "about to call startNewConnection: " + ad);
            result = startNewConnection(ad);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#closeConnection(java.lang.String)
     */
    @Override
    public boolean closeConnection(String ad) {
        // Identical to disconnectDevice, including turning off auto-reconnect.
        return disconnectDevice(ad);
    }


    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#disconnectDevice(java.lang.String)
     */
    @Override
    public boolean disconnectDevice(String ad) {
        Log.i(TAG, "disconnectDevice - ad: " + ad);

        BluetoothGatt gatt = mGattMap.get(ad);

        // Needs both a gatt in the map and a live link; a device that is only connecting cannot be
        // disconnected here.
        if (gatt == null || !isDeviceConnected(ad)) {
            Log.w(TAG, "device is not connected");
            return false;
        }

        // Cleared before disconnect so the resulting state change does not schedule a reconnect.
        getILBLEDevice(ad).setShouldAutoReconnect(false);

        // Runs directly, not through the queue; closing the gatt and removing it from the map
        // happen in onConnectionStateChange.
        gatt.disconnect();

        return true;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#discoverService(java.lang.String)
     */
    @Override
    public boolean discoverService(final String ad) {

        Log.d(TAG, "discoverService - ad: " + ad);

        // Called directly from onConnectionStateChange inside the connect job, so it is not queued
        // itself.
        final BluetoothGatt gatt = mGattMap.get(ad);

        if (gatt == null || !isDeviceConnected(ad)) {
            Log.w(TAG, "device is not connected");
            return false;
        }

        Log.i(TAG, "about to call gatt.discoverServices() " +ad);

        if (isDeviceConnected(gatt.getDevice().getAddress())) {
            realStopScan();
            gatt.discoverServices();
        } else {
            // Unlocks so the connect job does not keep holding the queue when discovery cannot
            // begin.
            ILBLETaskQueue.getDefaultQueue().unlock();
            Log.d("ILAndroidBLEManager", "device is no longer connected");
        }

        // Returns true once the early check passes, even when the branch above did not start
        // discovery.
        return true;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#readRemoteRssi(java.lang.String)
     */
    @Override
    public boolean readRemoteRssi(final String ad) {

        // The gatt is captured at submission, but the null and link checks wait until the job
        // runs, so the method returns true even for an unknown address.
        final BluetoothGatt gatt = mGattMap.get(ad);

        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                if (gatt == null || !isDeviceConnected(ad)) {
                    Log.w(TAG, "device is not connected");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                    return;
                }
                gatt.readRemoteRssi();
            }
        });

        return true;
    }


    // =====================================================
    // Scan watch dog
    // =====================================================

    /**
     * Start the scan watch dog
     */
    public void startWatchingScan() {
        Log.d(TAG, "startWatchingScan");
        // Each call begins its own chain of ticks; one stopWatchingScan removes every pending
        // tick.
        watchDogHandler.postDelayed(scanWatchDogRunnable, 1000);
    }

    /**
     * Stop the scan watch dog
     */
    public void stopWatchingScan() {
        Log.d(TAG, "stopWatchingScan");
        watchDogHandler.removeCallbacks(scanWatchDogRunnable);
    }

    // =====================================================
    // ILBLEManager BLE APIs for reading and writing chara
    // =====================================================

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#beginReliableWrite()
     */
    @Override
    public void beginReliableWrite() {
        // Applies to every gatt in the map, not to one address, and runs outside the queue.
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.beginReliableWrite();
        }
    }


    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#executeReliableWrite()
     */
    @Override
    public void executeReliableWrite() {
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.executeReliableWrite();
        }
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#writeCharacteristic(java.lang.String, java.lang.String, java.lang.String, byte[])
     */
    @Override
    public boolean writeCharacteristic(final String ad, final String serviceUuid, final String uuid, final byte[] value) {

        Log.i(TAG, "writeCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);

        final BluetoothGatt gatt = mGattMap.get(ad);

        if (gatt == null || !isDeviceConnected(ad)) {
            Log.w(TAG, "device is not connected");
            return false;
        }

        // The service is looked up at call time, so a write issued before discovery has finished
        // returns false without being queued.
        final BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));

        if (service == null) {
            Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
            return false;
        }

        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "about to call gatt.writeCharacteristic()");
                if (isDeviceConnected(ad)) {

                    // The characteristic is looked up when the job runs, and the value is set on
                    // it just before the write.
                    BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));

                    if (chara != null) {
                        chara.setValue(value);
                        realStopScan();
                        // The job stays locked until onCharacteristicWrite unlocks it.
                        gatt.writeCharacteristic(chara);
                    } else {
                        Log.w(TAG, "chara is null");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                    }

                } else {
                    Log.d("ILAndroidBLEManager", "device is no longer connected");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                }
            }
        });
        // True means queued; the outcome arrives as a "char write" broadcast.
        return true;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#readCharacteristic(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean readCharacteristic(final String ad, final String serviceUuid, final String uuid) {

        Log.i(TAG, "readCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);

        final BluetoothGatt gatt = mGattMap.get(ad);

        if (gatt == null || !isDeviceConnected(ad)) {
            Log.w(TAG, "device is not connected");
            return false;
        }

        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "about to call gatt.readCharacteristic()");
                if (isDeviceConnected(ad)) {

                    // Unlike writeCharacteristic, the service is looked up when the job runs, so a
                    // missing service only unlocks the queue and the caller still gets true.
                    BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));

                    if (service == null) {
                        Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                        return;
                    }

                    realStopScan();
                    BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));
                    if (chara == null) {
                        Log.w(TAG, "chara is null");
                        ILBLETaskQueue.getDefaultQueue().unlock();
                        return;
                    }
                    // onCharacteristicRead unlocks the queue and broadcasts the value.
                    gatt.readCharacteristic(chara);
                } else {
                    Log.d("ILAndroidBLEManager", "device is no longer connected");
                    ILBLETaskQueue.getDefaultQueue().unlock();
                }
            }
        });

        return true;
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#notifyCharacteristic(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public boolean notifyCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        // Turns the flag into the descriptor bytes to write, ENABLE_NOTIFICATION_VALUE when on is
        // true.
        return notifyCharacteristic(ad, serviceUuid, uuid, on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    /* (non-Javadoc)
     * @see hk.teldato.ble.ILBLEManager#indicateCharacteristic(java.lang.String, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public boolean indicateCharacteristic(String ad, String serviceUuid, String uuid, boolean on) {
        // When on is true the descriptor gets ENABLE_INDICATION_VALUE; everything else goes
        // through the same path as notifications.
        return notifyCharacteristic(ad, serviceUuid, uuid, on ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, on);
    }

    /**
     * Notify characteristic.
     *
     * @param ad          the ad
     * @param serviceUuid the service uuid
     * @param uuid        the uuid
     * @param value       the value
     * @param on          should turn on?
     * @return true, if successful
     */
    private boolean notifyCharacteristic(final String ad, final String serviceUuid, final String uuid, final byte[] value, final boolean on) {

        Log.d(TAG, "notifyCharacteristic - ad: " + ad + " service Uuid: " + serviceUuid + " uuid: " + uuid);

        // All checks wait until the job runs, so this method returns true even when no gatt exists
        // for the address.
        final BluetoothGatt gatt = mGattMap.get(ad);

        ILBLETaskQueue.getDefaultQueue().submit(ad, new Runnable() {

            @Override
            public void run() {
                if (gatt == null || !isDeviceConnected(ad)) {
                    Log.w(TAG, "device is not connected");
                    // Failure paths here use unlockAndRestartScan instead of a plain unlock, so
                    // scanning is also rescheduled.
                    unlockAndRestartScan();
                    return;
                }

                BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));

                if (service == null) {
                    Log.w(TAG, "cannot find requested service, maybe discover service not finished yet");
                    unlockAndRestartScan();
                    return;
                }


                // update gatt
                BluetoothGattCharacteristic chara = service.getCharacteristic(UUID.fromString(uuid));

                if (chara == null) {
                    Log.w(TAG, "chara is null");
                    unlockAndRestartScan();
                    return;
                }

                // enable monitoring
                gatt.setCharacteristicNotification(chara, on);

                Log.d(TAG, "about to call gatt.writeDescriptor()");

                // The descriptor found by this UUID is the one that receives the enable or disable
                // bytes; a characteristic without it ends the job.
                BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor == null) {
                    Log.w(TAG, "descriptor is null");
                    unlockAndRestartScan();
                    return;
                }
                descriptor.setValue(value);
                realStopScan();
                // onDescriptorWrite unlocks the queue once the remote side has answered.
                gatt.writeDescriptor(descriptor);

            }
        });
        return true;
    }


    // =====================================================
    // Internal classes used
    // =====================================================


    private class TimeoutRunnable implements Runnable {

        /**
         * Kept so the timeout can close exactly the gatt it was created for, and read its address.
         */
        private BluetoothGatt gatt;

        TimeoutRunnable(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            // Runs only if onConnectionStateChange has not removed this runnable from mHandler
            // within 5000 ms.
            Log.d(TAG, "connection timeout - ad: " + gatt.getDevice().getAddress());
            gatt.close();
            // Frees the map slot, so smartConnectDevice and the connect job can use it again.
            mGattMap.remove(gatt.getDevice().getAddress());
            // The connect job still holds the queue and no callback will come to free it.
            ILBLETaskQueue.getDefaultQueue().abortJob(gatt.getDevice().getAddress());
        }
    }
}

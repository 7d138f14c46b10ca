/*
 * Abstract base for a process-wide BLE manager: prepareManager picks a platform or Samsung
 * subclass once and stores it with the context in static fields, and cleanup or close must clear
 * them before another prepare. Scan results arrive in onScanned, which either connects devices
 * whose addresses sit in scanPool or, when reporting is on and the name filter passes, sends an
 * ACTION_DEVICE_SCANNED local broadcast. Known devices are kept in a static address-keyed map
 * built through the caller's ILBLEDeviceCreator. Most operations here do nothing and return false
 * or null unless a subclass overrides them.
 */
package hk.teldato.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class ILBLEManager {

    /**
     * Intent actions for local broadcasts; getBroadcastIntentFilter registers all seven.
     */
    public static final String ACTION_CONNECTION_STATE_CHANGED = "connection state change";
    public static final String ACTION_SERVICE_DISCOVERED = "service discovered";
    public static final String ACTION_CHARACTERISTIC_READ = "char read";
    public static final String ACTION_CHARACTERISTIC_WRITE = "char write";
    public static final String ACTION_CHARACTERISTIC_CHANGE = "char change";
    public static final String ACTION_DEVICE_SCANNED = "device scanned";
    public static final String ACTION_READ_RSSI = "read rssi";

    /**
     * Extra keys for those broadcasts; onScanned fills EXTRA_ADDRESS, EXTRA_RSSI and
     * EXTRA_ADVERTISEMENT.
     */
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_CONNECTION_STATE = "connection state";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_CHARACTERISTIC = "char";
    public static final String EXTRA_RSSI = "rssi";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_ADVERTISEMENT = "advertisement";
    /**
     * Keys into the Bundle given to startFilteredScan; matchScanResultToFilter reads only the
     * device-name list.
     */
    public static final String DEVICE_NAME_FILTER_KEY = "device key";
    public static final String SERVICE_FILTER_KEY = "service key";
    public static final String UUID_FILTER_KEY = "uuid key";
    public static final String BLUETOOTH_NOT_SUPPORTED_EXCEPTION = "BLUETOOTH_NOT_SUPPORTED_EXCEPTION";
    public static final String BLUETOOTH_DISABLED_EXCEPTION = "BLUETOOTH_DISABLED_EXCEPTION";
    public static final String BLUETOOTH_ERROR_EXCEPTION = "BLUETOOTH_ERROR_EXCEPTION";

    /**
     * Set from the context on every prepareManager call and used by onScanned to send broadcasts.
     */
    protected static LocalBroadcastManager broadcastManager;

    protected static BluetoothManager mBluetoothManager = null;
    /**
     * Static, so it outlives cleanup and close and is shared by every manager instance; addDevice
     * inserts an entry only on an address's first sighting.
     */
    protected static Map<String, ILBLEDevice> mScannedDevices = new HashMap<String, ILBLEDevice>();

    /**
     * The standard BLE Client Characteristic Configuration descriptor UUID, the descriptor used to
     * switch notifications and indications on.
     */
    protected static final String UUID_NOTIFICATION_VALUE = "00002902-0000-1000-8000-00805f9b34fb";
    /* 如果沒必要, 不要加static, 讓它跟著instance生死 */
    /* 這個static不好 */
    static Context mContext = null;
    protected ILBLEDeviceCreator deviceCreator;

    static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static flag set through setTryConnectTimeout and shared by all instances.
     */
    static boolean mHasConnectionTimeout = false;

    /**
     * Singleton returned by prepareManager; null after cleanup or close, or when the device
     * supports neither BLE path.
     */
    static ILBLEManager instance = null;

    private static final String TAG = "ILBLEManager";


    public interface ILBLEDeviceCreator {
        ILBLEDevice makeDevice(BluetoothDevice device);
    }

    /**
     * Addresses to connect to when they are next seen: onScanned removes a matching address and
     * calls smartConnectDevice instead of broadcasting it.
     */
    protected Set<String> scanPool = new HashSet<String>();
    /**
     * When false, devices outside scanPool are logged and dropped.
     */
    protected boolean mShouldReportToCallback = false;

    protected Bundle mScanFilter = null;
    /**
     * True only while mScanFilter is non-null, which lets matchScanResultToFilter read the filter
     * without a null check.
     */
    protected boolean shouldFilterScan = false;

    /**
     * Bound to the looper of the thread that creates the manager.
     */
    protected Handler mHandler = new Handler(Looper.myLooper());
    public Runnable startScanRunnable = new Runnable() {

        @Override
        public void run() {
            // Reads mShouldReportToCallback when it runs, so a change made before then takes
            // effect.
            startScan(mShouldReportToCallback);
        }
    };

    ILBLEManager() {
    }

    public static boolean isAndroidWithBLE(Context context) {
        // Platform BLE needs API 18 or later plus the bluetooth_le system feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    public static boolean isAcceptedSamsungModels() {
        // Only Samsung devices on API 17 qualify; from API 18 the platform check applies instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.MANUFACTURER.equals("samsung");
    }

    public static boolean isLeSupported(Context context) {
        return isAcceptedSamsungModels() || isAndroidWithBLE(context);
    }


    public static boolean isBtEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter at all.
        return (adapter == null) ? false : adapter.isEnabled();
    }

    /**
     * call this method before any other methods to handle fast action to the BLE device.
     * Use BLEDeviceCreator interface to create actual BLEDevice for custom work with
     * characteristics notification and indication.
     *
     * @param context       context to initialize with. <b>SHOULD USE GLOBAL CONTEXT NOT FRAGMENT CONTEXT NOR ACTIVITY CONTEXT</b>
     * @param deviceCreator device creator class that create user's only implementation.
     * @return Android BLE manager, Samsung BLE manager or null if BLE is not supported
     */
    public static ILBLEManager prepareManager(Context context, ILBLEDeviceCreator deviceCreator) {
        // Only support Samsung and Andorid standard Bluetooth device
        if (mContext != null)
            throw new RuntimeException("must call close() if getManager(context, callback) is not called the first time in your app");

        // The guard above runs first, so a second prepare without cleanup or close throws before
        // any field changes.
        mContext = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // The platform manager is chosen over the Samsung one; when neither check passes, instance
        // stays null and null is returned.
        if (instance == null) {
            Log.d(TAG, "prepareManager - : try to get new Manager");
            if (isAndroidWithBLE(context)) {
                instance = new ILAndroidBLEManager();
            } else if (isAcceptedSamsungModels()) {
                instance = new ILSamsungBLEManager();
            }
        }

        if (instance != null) {
            // Replaced on every prepare; addDevice needs it set before any scan result arrives.
            instance.deviceCreator = deviceCreator;
        }

        return instance;
    }

    protected boolean addDevice(String address, BluetoothDevice device) {
        // Returns true only for a new address; a repeat sighting keeps the first device object.
        if (!mScannedDevices.containsKey(address)) {
            ILBLEDevice newDevice = deviceCreator.makeDevice(device);
            mScannedDevices.put(address, newDevice);
            return true;
        }
        return false;
    }

    /* should use cleanup */
    public static void cleanup() {
        // Clears only mContext and instance; the device map, the broadcast manager and the timeout
        // flag keep their values, and close does exactly the same.
        mContext = null;
        instance = null;
    }

    /* TODO find out why there are 2 cleanup. I feel that we should retire close */
    public static void close() {
        mContext = null;
        instance = null;
    }

    public void startFilteredScan(Bundle filter) {
        // A null filter turns filtering off, so every scanned device passes on to the broadcast
        // path.
        mScanFilter = filter;
        // TODO remove filter with null content before this point
        shouldFilterScan = (filter != null);

        startScan();
    }

    protected boolean matchScanResultToFilter(BluetoothDevice device, byte[] scanResult) {
        // Matches by name only, ignoring case: true on any equal entry, false when there is no
        // name list, the device has no name, or nothing matches. Example: a filter of "Tag"
        // accepts a device named TAG.
        ArrayList<String> deviceNameFilter = mScanFilter.getStringArrayList(DEVICE_NAME_FILTER_KEY);
        if (deviceNameFilter != null && device.getName() != null) {
            for (String deviceName : deviceNameFilter) {
                if (device.getName().equalsIgnoreCase(deviceName)) {
                    return true;
                }
            }
            return false;
        }

        return false;

    }

    public boolean isScanning() {
        return false;
    }

    public void clearScanpool() {
        scanPool.clear();
    }

    public void onScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {

        device.getAddress();
        Log.d(TAG, "BluetoothAdapter.LeScanCallback - name: " + device.getName() + " addr: " + device.getAddress());
        // A pooled address is taken out of the pool before connecting, so a later sighting of it
        // goes down the report path.
        if (scanPool.contains(device.getAddress())) {
            Log.d(TAG, "inside scanpool");
            scanPool.remove(device.getAddress());

            if (!mShouldReportToCallback && scanPool.size() == 0) {
            }

            addDevice(device.getAddress(), device);
            smartConnectDevice(device.getAddress());
        } else {
            Log.d(TAG, "outside scanpool");
            if (mShouldReportToCallback) {
                // Passes when filtering is off or the name filter matches.
                if ((shouldFilterScan && matchScanResultToFilter(device, scanRecord)) || !shouldFilterScan) {
                    // The result of addDevice does not gate the broadcast below, so a repeat
                    // sighting of a known address is broadcast again with its raw scan record.
                    if (addDevice(device.getAddress(), device)) {
                    }
                    /* use scanRecord directly */
                    Intent broadcast = new Intent(ACTION_DEVICE_SCANNED);
                    broadcast.putExtra(EXTRA_ADDRESS, device.getAddress());
                    broadcast.putExtra(EXTRA_RSSI, rssi);
                    broadcast.putExtra(EXTRA_ADVERTISEMENT, scanRecord);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Log.i(TAG, "ignored because shouldReportToCallback is false");
            }
        }
    }

    public abstract int getConnectionLimit();

    /**
     * From here on the base methods do nothing and report false or null; only setTryConnectTimeout
     * stores anything.
     */
    public void reconnect(final String bleAddress) {

    }

    public void secureStartScan() {

    }

    public void startScan() {

    }

    protected void startScan(boolean shouldReportToCallback) {

    }

    public void restartScan() {

    }

    public void stopScan() {

    }

    public void cleanUp() {

    }

    public void enableBluetooth() {

    }

    public ILBLEDevice getILBLEDevice(String address) {
        return null;
    }

    public ArrayList<ILBLEDevice> getILBLEDevices() {
        return null;
    }

    public boolean isDeviceConnected(String address) {
        return false;
    }

    public void setTryConnectTimeout(boolean hasTimeout) {
        mHasConnectionTimeout = hasTimeout;
    }

    public boolean startNewConnection(String address) {
        return false;
    }

    public void disconnectAllDevices() {

    }

    public boolean smartConnectDevice(String address) {
        return false;
    }

    public boolean disconnectDevice(String bleAddress) {
        return false;
    }

    public boolean closeConnection(String address) {
        return false;
    }

    public boolean cancelConnection(String address) {
        return false;
    }

    public void restartBluetooth() {
    }

    public boolean readRemoteRssi(String address) {
        return false;
    }

    public void beginReliableWrite() {

    }

    public void executeReliableWrite() {

    }

    public boolean connectDevice(String address) {
        return false;
    }

    public boolean discoverService(String address) {
        return false;
    }

    public boolean writeCharacteristic(final String bleAddress, final String serviceUUID, final String characteristicUUID, byte[] data) {
        return false;
    }

    public boolean readCharacteristic(final String bleAddress, final String serviceUUID, final String characteristicUUID) {
        return false;
    }

    public boolean notifyCharacteristic(final String bleAddress, final String serviceUUID, final String characteristicUUID, final boolean enable) {
        return false;
    }

    public boolean indicateCharacteristic(final String bleAddress, final String serviceUUID, final String characteristicUUID, final boolean enable) {
        return false;
    }

    public void realStopScan() {

    }

    public static IntentFilter getBroadcastIntentFilter() {
        // Covers every ACTION_ constant; register it with LocalBroadcastManager, since broadcasts
        // go through it rather than the system.
        IntentFilter result = new IntentFilter(ACTION_DEVICE_SCANNED);
        result.addAction(ACTION_CONNECTION_STATE_CHANGED);
        result.addAction(ACTION_SERVICE_DISCOVERED);
        result.addAction(ACTION_CHARACTERISTIC_READ);
        result.addAction(ACTION_CHARACTERISTIC_WRITE);
        result.addAction(ACTION_CHARACTERISTIC_CHANGE);
        result.addAction(ACTION_READ_RSSI);
        return result;
    }
}

package hk.teldato.samico.fragment.measure;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import hk.teldato.ble.ILAndroidBLEManager;
import hk.teldato.ble.ILBLEManager;
import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.service.SamicoService;
import hk.teldato.samicolib.R;

/**
 * The device side of the measure jobs, played by Robolectric's Bluetooth shadows: an LE device
 * that is scanned, connected and then notifies frames through the app's own GATT callback, and a
 * bonded classic device whose socket stream is fed. SamicoService is created as the system would
 * create it and its binder is what the app's bindService receives.
 */
class BleDeviceStandIn {

    static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb";
    static final String THERMOMETER = "00001809-0000-1000-8000-00805f9b34fb";
    static final String TEMPERATURE = "00002a1c-0000-1000-8000-00805f9b34fb";
    private static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
    final BluetoothAdapter adapter = bluetoothManager.getAdapter();
    final ServiceController<SamicoService> service;
    private boolean created;
    BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    private OutputStream socketFeed;

    /**
     * Clears what the BLE classes keep in statics between tests, makes the phone one with
     * Bluetooth LE and registers the service's binder for the app's bindService. Call after
     * AppTestSupport.startMain (the service registers with the current broadcast manager).
     *
     * @param create false to leave the creation to the test (as the system creates the service
     *               only after the screen has bound it)
     */
    BleDeviceStandIn(boolean bluetoothOn, boolean create) throws Exception {
        for (String name : new String[]{"mContext", "instance", "mBluetoothManager", "mBluetoothAdapter"}) {
            set(ILBLEManager.class, null, name, null);
        }
        set(ILBLEManager.class, null, "mHasConnectionTimeout", false);
        set(ILBLEManager.class, null, "mScannedDevices", new HashMap<>());
        set(ILAndroidBLEManager.class, null, "mGattMap", null);
        ((Map<?, ?>) get(ILAndroidBLEManager.class, null, "mTimeoutMap")).clear();
        quitTaskQueue();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter).setEnabled(bluetoothOn);
        // The alert sound every screen plays on a final reading
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.sms_received),
                new ShadowMediaPlayer.MediaInfo(500, 0));

        service = Robolectric.buildService(SamicoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SamicoService.class),
                service.get().onBind(new Intent(app, SamicoService.class)));
        if (create) {
            create();
        }
    }

    /** The system creates the service (its onCreate prepares the BLE manager). */
    void create() {
        service.create();
        created = true;
    }

    /** Destroys the service (which closes the BLE manager) and stops the GATT task queue. */
    void release() throws Exception {
        if (socketFeed != null) {
            socketFeed.close();
        }
        if (created) {
            service.destroy();
        }
        quitTaskQueue();
    }

    /**
     * Advertises an LE device with the given name once the service scans, then connects it
     * with a service holding a notifying (or indicating) data characteristic.
     */
    void connect(String name, String serviceUuid, String dataUuid, int dataProperty) throws Exception {
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // The scan watchdog ticks every second; it times scans by the wall clock and may pause one.
        BluetoothAdapter.LeScanCallback scan = await(() -> {
            AppTestSupport.idle();
            Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(adapter).getLeScanCallbacks();
            return scans.isEmpty() ? null : scans.iterator().next();
        });
        scan.onLeScan(device, -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle(); // "device scanned" -> the service connects
        gatt = await(() -> {
            Map<?, ?> gatts = (Map<?, ?>) get(ILAndroidBLEManager.class, null, "mGattMap");
            synchronized (gatts) {
                return (BluetoothGatt) gatts.get(ADDRESS);
            }
        });

        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(UUID.fromString(dataUuid), dataProperty,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCC), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppTestSupport.idle(); // status, discovery and the service's delayed subscription
    }

    /** The device notifies one frame; the main looper then runs what the app does with it. */
    void send(int... frame) {
        data.setValue(bytes(frame));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A bonded classic device is found by discovery, so the screen opens its serial socket. */
    void offerBondedDevice(String name, Object screen) throws Exception {
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothSocket socket = await(() -> (BluetoothSocket) get(screen.getClass(), screen, "btSocket"));
        socketFeed = shadowOf(socket).getInputStreamFeeder();
    }

    /** The classic device writes bytes into its socket. */
    void stream(int... bytes) throws Exception {
        socketFeed.write(bytes(bytes));
        socketFeed.flush();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Polls until the value is there (the app's workers run on their own threads), running the main looper meanwhile. */
    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T v;
        while ((v = value.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(v);
        return v;
    }

    /** The GATT task queue is a singleton whose worker would outlive the test. */
    private static void quitTaskQueue() throws Exception {
        Class<?> queueClass = Class.forName("hk.teldato.ble.ILBLETaskQueue");
        Object queue = get(queueClass, null, "queue");
        if (queue != null) {
            HandlerThread worker = (HandlerThread) get(queueClass, queue, "mWorkerThread");
            worker.quit();
            worker.interrupt(); // a job may still wait for a GATT callback
            set(queueClass, null, "queue", null);
        }
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}

package hk.teldato.samico.fragment.measure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import hk.teldato.samico.service.SamicoService;

/**
 * A BLE device played through Robolectric's Bluetooth shadows for the app's own ILAndroidBLEManager
 * and SamicoService: it is found by the LE scan, accepts the connection, offers one service with a
 * notify and a write/read characteristic, answers the app's writes (onWrite) and sends frames.
 */
public class BleTestDevice extends BluetoothGattCallback {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static ServiceController<SamicoService> service;

    /** The hex of every command the app wrote, in order. */
    public final List<String> written = Collections.synchronizedList(new ArrayList<String>());

    final BluetoothDevice device;
    private final BluetoothGattService gattService;
    private final BluetoothGattCharacteristic notifying;
    private final BluetoothGattCharacteristic writable;
    /** What the next reads of the write characteristic return, in order. */
    private final Queue<byte[]> replies = new ConcurrentLinkedQueue<byte[]>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Runnable held;

    public BleTestDevice(String name, String address, String serviceUuid, String notifyUuid, String writeUuid) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        writable = new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        writable.setValue(new byte[] {0});
        gattService.addCharacteristic(notifying);
        gattService.addCharacteristic(writable);
    }

    /**
     * Switches Bluetooth LE on, creates the app's SamicoService and lets bindService hand out the
     * binder its onBind returns. Call before the measuring screen starts.
     */
    public static void startService() throws Exception {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter()).setEnabled(true);
        service = Robolectric.buildService(SamicoService.class).create();
        Intent intent = new Intent(app, SamicoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SamicoService.class),
                service.get().onBind(intent));
    }

    /** Destroys the service and clears what the BLE classes keep in statics. */
    public static void stopService() throws Exception {
        if (service != null) {
            service.destroy();
            service = null;
        }
        resetStatics();
    }

    private static void resetStatics() throws Exception {
        Class<?> manager = Class.forName("hk.teldato.ble.ILBLEManager");
        for (String name : new String[] {"mContext", "instance", "manager", "mBluetoothManager", "mBluetoothAdapter"}) {
            set(manager, name, null);
        }
        set(manager, "mHasConnectionTimeout", false);
        Class<?> queue = Class.forName("hk.teldato.ble.ILBLETaskQueue");
        Object q = get(queue, null, "queue");
        if (q != null) {
            ((HandlerThread) get(queue, q, "mWorkerThread")).quit();
            set(queue, "queue", null);
        }
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Lets the app's scan find the device, accepts its connection and its service discovery, and
     * waits until the app has subscribed to the notify characteristic.
     */
    public void connect() throws Exception {
        // The manager's watchdog starts the LE scan a second after the service came up.
        settle(Duration.ofMillis(1100));
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter()).getSingleLeScanCallback();
        assertTrue("the app scans", scan != null);
        scan.onLeScan(device, -60, new byte[0]);
        settle(Duration.ZERO);
        // The connect job runs on the app's BLE worker thread.
        Map<?, ?> gatts = (Map<?, ?>) get(Class.forName("hk.teldato.ble.ILAndroidBLEManager"), null, "mGattMap");
        for (int i = 0; i < 400 && !gatts.containsKey(device.getAddress()); i++) {
            Thread.sleep(5);
        }
        assertTrue("the app connects", gatts.containsKey(device.getAddress()));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        shadowOf(gatt).addDiscoverableService(gattService);
        BluetoothManager bm = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The service subscribes 500 ms after the discovery.
        settle(Duration.ofMillis(600));
        settle(Duration.ZERO);
    }

    /** The device sends a frame on its notify characteristic. */
    public void send(int... frame) throws Exception {
        notifying.setValue(bytes(frame));
        app.onCharacteristicChanged(gatt, notifying);
        settle(Duration.ZERO);
    }

    /** Values the next reads of the write characteristic return, in order. */
    public void reply(int[]... values) {
        for (int[] v : values) {
            replies.add(bytes(v));
        }
    }

    /** The device's answer to a command the app wrote; runs on the app's BLE worker thread. */
    protected void onWrite(String hex) throws Exception {
    }

    /** Sends a frame from within a callback, i.e. on the BLE worker thread. */
    protected void notifyNow(int... frame) {
        notifying.setValue(bytes(frame));
        app.onCharacteristicChanged(gatt, notifying);
    }

    private void nextReply() {
        byte[] next = replies.poll();
        if (next != null) {
            writable.setValue(next);
        }
    }

    /** Whether the device acknowledges this command only when the test calls ack(). */
    protected boolean holdsAck(String hex) {
        return false;
    }

    /** The device acknowledges the command it held back. */
    public void ack() throws Exception {
        Runnable ack = held;
        held = null;
        ack.run();
        settle(Duration.ZERO);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
        String hex = hex(c.getValue());
        written.add(hex);
        Runnable ack = new Runnable() {
            @Override
            public void run() {
                app.onCharacteristicWrite(g, c, status);
            }
        };
        if (holdsAck(hex)) {
            held = ack;
        } else {
            ack.run();
        }
        try {
            onWrite(hex);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        nextReply();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(g, c, status);
        nextReply();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }

    /**
     * Advances the main looper's clock by delay, then runs the main looper until it and the app's
     * BLE worker have nothing left to do.
     */
    public static void settle(Duration delay) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(delay);
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            Thread.sleep(5);
            boolean busy = !main.isIdle() || workerBusy();
            main.idle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static boolean workerBusy() throws Exception {
        Class<?> queue = Class.forName("hk.teldato.ble.ILBLETaskQueue");
        Object q = get(queue, null, "queue");
        if (q == null) {
            return false;
        }
        Method working = queue.getMethod("isWorking");
        HandlerThread thread = (HandlerThread) get(queue, q, "mWorkerThread");
        return (Boolean) working.invoke(q) || !thread.getLooper().getQueue().isIdle();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    private static Object get(Class<?> c, Object target, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

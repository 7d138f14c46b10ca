package hk.teldato.samico.fragment.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import hk.teldato.ble.ILAndroidBLEManager;
import hk.teldato.ble.ILBLEManager;
import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.service.SamicoService;
import hk.teldato.samicolib.R;

/**
 * A BLE device played through Robolectric's Bluetooth shadows for the app's own ILAndroidBLEManager
 * and SamicoService: it is found by the LE scan, accepts the connection, offers one service with a
 * notify (or indicate) and maybe a write/read characteristic, answers the app's writes (onWrite)
 * and sends frames. A bonded classic device, whose socket stream is fed, is played by
 * offerBondedDevice and stream.
 */
public class BleTestDevice extends BluetoothGattCallback {

    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The client characteristic configuration descriptor (0x2902), which the app writes to
     * subscribe to notifications or indications.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static ServiceController<SamicoService> service;
    private static boolean created;
    private static OutputStream socketFeed;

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

    /** writeUuid null: the service holds only the notifying (notifyProperty) characteristic. */
    public BleTestDevice(String name, String address, String serviceUuid, String notifyUuid, int notifyProperty,
            String writeUuid) {
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        gattService = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                notifyProperty, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifying);
        if (writeUuid == null) {
            writable = null;
        } else {
            writable = new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            // Starts with one byte so a read before any reply has a value.
            writable.setValue(new byte[] {0});
            gattService.addCharacteristic(writable);
        }
    }

    /** startService(true, true). */
    public static void startService() throws Exception {
        startService(true, true);
    }

    /**
     * Clears what the BLE classes keep in statics, makes the phone one with Bluetooth LE (switched
     * on or off) and lets bindService hand out the binder SamicoService's onBind returns. Call
     * after AppTestSupport.startMain (the service registers with the current broadcast manager)
     * and before the measuring screen starts.
     *
     * @param create false to leave the creation to createService (as the system creates the
     *               service only after the screen has bound it)
     */
    public static void startService(boolean bluetoothOn, boolean create) throws Exception {
        // Statics left by an earlier test in the same JVM would otherwise carry over.
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(adapter()).setEnabled(bluetoothOn);
        // The alert sound the screens play on a final reading
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.sms_received), new ShadowMediaPlayer.MediaInfo(500, 0));
        service = Robolectric.buildService(SamicoService.class);
        // The binder comes from a service not yet created, matching the system, which binds before
        // it creates.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SamicoService.class),
                service.get().onBind(new Intent(app, SamicoService.class)));
        if (create) {
            createService();
        }
    }

    /** The system creates the service (its onCreate prepares the BLE manager). */
    public static void createService() {
        service.create();
        // Only a created service is destroyed by stopService, so onDestroy never runs without
        // onCreate.
        created = true;
    }

    /**
     * Closes the classic device's stream, destroys the service (which closes the BLE manager) and
     * clears what the BLE classes keep in statics.
     */
    public static void stopService() throws Exception {
        // Closing the feed ends the stream the classic screen reads.
        if (socketFeed != null) {
            socketFeed.close();
            socketFeed = null;
        }
        if (created) {
            service.destroy();
            created = false;
        }
        service = null;
        resetStatics();
    }

    /**
     * The field names must match the BLE classes' fields; a renamed field throws
     * NoSuchFieldException.
     */
    private static void resetStatics() throws Exception {
        // The GATT task queue is a singleton whose worker would outlive the test.
        Class<?> queue = Class.forName("hk.teldato.ble.ILBLETaskQueue");
        Object q = get(queue, null, "queue");
        if (q != null) {
            HandlerThread worker = (HandlerThread) get(queue, q, "mWorkerThread");
            worker.quit();
            // quit alone does not end a job that is blocked waiting for a GATT callback.
            worker.interrupt(); // a job may still wait for a GATT callback
            set(queue, "queue", null);
        }
        for (String name : new String[] {"mContext", "instance", "broadcastManager", "mBluetoothManager", "mBluetoothAdapter"}) {
            set(ILBLEManager.class, name, null);
        }
        set(ILBLEManager.class, "mHasConnectionTimeout", false);
        set(ILBLEManager.class, "mScannedDevices", new HashMap<>());
        set(ILAndroidBLEManager.class, "mGattMap", null);
        ((Map<?, ?>) get(ILAndroidBLEManager.class, null, "mTimeoutMap")).clear();
    }

    /** The BLE manager the service prepared. */
    static ILBLEManager manager() throws Exception {
        return (ILBLEManager) get(ILBLEManager.class, null, "instance");
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Lets the app's scan find the device, accepts its connection and its service discovery, and
     * waits until the app has subscribed to the notify characteristic.
     */
    public void connect() throws Exception {
        // The manager's watchdog ticks every second; it times scans by the wall clock and may pause one.
        BluetoothAdapter.LeScanCallback scan = await(() -> {
            // The 1100 ms let at least one watchdog tick fire per poll before the scan callback is
            // looked for.
            settle(Duration.ofMillis(1100));
            Set<BluetoothAdapter.LeScanCallback> scans = shadowOf(adapter()).getLeScanCallbacks();
            return scans.isEmpty() ? null : scans.iterator().next();
        });
        // An empty scan record: the device is offered with its name and address only.
        scan.onLeScan(device, -60, new byte[0]);
        accept();
    }

    /** Accepts the connection the app asked for and its service discovery, as connect does after the scan. */
    public void accept() throws Exception {
        settle(Duration.ZERO);
        // The connect job runs on the app's BLE worker thread.
        gatt = await(() -> {
            Map<?, ?> gatts = (Map<?, ?>) get(ILAndroidBLEManager.class, null, "mGattMap");
            // The worker thread puts the gatt into this map. A null map after resetStatics makes
            // synchronized throw, so the manager must have made it before accept.
            synchronized (gatts) {
                return (BluetoothGatt) gatts.get(device.getAddress());
            }
        });
        // Put between the app and the gatt: the shadow's callbacks reach this class, and each is
        // passed on to the app's own callback.
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        shadowOf(gatt).addDiscoverableService(gattService);
        BluetoothManager bm = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(bm).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The service subscribes 500 ms after the discovery.
        settle(Duration.ofMillis(600));
        // The second pass runs the subscription's descriptor write that the delayed step queued.
        settle(Duration.ZERO);
    }

    /** The device sends a frame on its notify characteristic; a gatt the app closed gets none. */
    public void send(int... frame) throws Exception {
        notifying.setValue(bytes(frame));
        // send runs on the test thread and settles after; notifyNow is for the worker thread.
        if (!shadowOf(gatt).isClosed()) {
            app.onCharacteristicChanged(gatt, notifying);
        }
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
        // No settle here: this runs on the BLE worker, so settle would see that worker busy until
        // its 1000 passes ran out.
        app.onCharacteristicChanged(gatt, notifying);
    }

    private void nextReply() {
        // With the queue empty, the characteristic keeps its last value, so further reads repeat
        // it.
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
        // Throws when no write was held, so call ack only after a held write. Only the latest held
        // write is kept.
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
        // The write is acknowledged before onWrite runs, so the app sees its write finished before
        // any frame the device answers with through notifyNow.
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
        // The next queued reply is set only after the write is handled. After reply(A, B), a write
        // makes A readable; a read returns A and then makes B readable.
        nextReply();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(g, c, status);
        // The app gets the value set before this read; the next queued reply applies only to the
        // read after it.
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
        // Three quiet passes in a row end the wait; at most 1000 passes of about 5 ms, some 5 s.
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            Thread.sleep(5);
            // Busy is read before idle(), so work posted while idling counts on the next pass.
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
        // Busy while a job runs or while the worker's looper still has messages waiting.
        return (Boolean) working.invoke(q) || !thread.getLooper().getQueue().isIdle();
    }

    /** A bonded classic device is found by discovery, so the screen opens its serial socket. */
    public static void offerBondedDevice(String name, Object screen) throws Exception {
        BluetoothDevice classic = adapter().getRemoteDevice(ADDRESS);
        shadowOf(classic).setName(name);
        shadowOf(adapter()).setBondedDevices(Collections.singleton(classic));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen opens the socket on its own thread, so its field is polled.
        BluetoothSocket socket = await(() -> (BluetoothSocket) get(screen.getClass(), screen, "btSocket"));
        socketFeed = shadowOf(socket).getInputStreamFeeder();
    }

    /** The classic device writes bytes into its socket. */
    public static void stream(int... bytes) throws Exception {
        // Throws until offerBondedDevice has set the feed.
        socketFeed.write(bytes(bytes));
        socketFeed.flush();
    }

    /** Taps the grid icon of the measure type on the Measure tab; returns the screen it opens. */
    static Fragment openMeasure(ActivityController<MainActivity> main, User user, int type) {
        AppTestSupport.enter(main, user, "measure");
        ListView grid = (ListView) main.get().findViewById(R.id.list_devices);
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            // The row is built through the adapter rather than looked up in the list, so a row not
            // laid out is found too.
            View icon = grid.getAdapter().getView(row, null, grid).findViewWithTag(type);
            // With no row matching, nothing is clicked and whatever fragment is shown is returned.
            if (icon != null) {
                icon.performClick();
                break;
            }
        }
        AppTestSupport.idle();
        return main.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Taps the measure type's icon on the Measure tab; returns the start of the screen it asks for. */
    static Intent requestFromGrid(ActivityController<MainActivity> main, User user, int type, Class<?> screen) {
        AppTestSupport.enter(main, user, "measure");
        // Unlike openMeasure, this needs the row laid out; no match throws.
        main.get().findViewById(R.id.list_devices).findViewWithTag(type).performClick();
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(screen.getName(), request.getComponent().getClassName());
        return request;
    }

    /** Polls until the value is there (the app's workers run on their own threads), running the main looper meanwhile. */
    static <T> T await(Callable<T> value) throws Exception {
        // A ten-second wall-clock limit; assertNotNull then fails the test.
        long end = System.currentTimeMillis() + 10000;
        T v;
        while ((v = value.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(v);
        return v;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept: 0xFF becomes -1, 256 becomes 0.
            b[i] = (byte) values[i];
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // The mask stops sign extension: (byte) 0xFF gives "FF", not "FFFFFFFF". {0x0A, 0xFF}
            // gives "0AFF".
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
        // Static fields only: the target is null.
        f.set(null, value);
    }
}

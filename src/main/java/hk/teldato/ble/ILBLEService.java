/*
 * Hosts a BLE manager inside an Android service and hands the service to bound clients through a
 * binder, so they can call scan, connect and characteristic methods that delegate to that manager.
 * onCreate starts a background handler thread, registers a local receiver for manager events and a
 * system receiver for adapter state, then prepares the manager; onDestroy undoes these steps.
 * Manager events arrive as local broadcasts and are turned into protected hook calls that
 * subclasses override. When the adapter turns on again the manager is prepared afresh and the
 * subclass is told through onBluetoothStateChange.
 */
package hk.teldato.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Acts as its own device creator, so the manager builds each scanned device through makeDevice
 * below.
 */
public abstract class ILBLEService extends Service implements ILBLEManager.ILBLEDeviceCreator{

    private static final String TAG = "ILBLEService";

    /**
     * Stays null until prepareManager succeeds; it remains null after a failed prepare in
     * onCreate, which is why the public methods check it.
     */
    protected ILBLEManager mBLEManager = null;
    /**
     * One binder per service instance, returned to every client; it carries this service so a
     * client can call getService and cast it.
     */
    protected ILBLEServiceBinder mBinder = new ILBLEServiceBinder(this);
    protected Handler mServiceHandler = null;
    protected int mBindingCount = 0;       //counter to indicate this service are binding to how many activities
    private HandlerThread mServiceThread = null;
    protected LocalBroadcastManager broadcastManager;


    /**
     * Keeps a reference to the owning service so a client bound in the same process can reach its
     * public methods.
     */
    public static class ILBLEServiceBinder extends Binder{
        private Service service;
        public ILBLEServiceBinder(Service s){
            service = s;
        }
        public Service getService(){
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Raised on each onBind call and lowered in onUnbind; the same binder object is handed out
        // every time.
        ++mBindingCount;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        --mBindingCount;
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId){
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flag, startId);
    }

    public void startScan(){
        if(mBLEManager!=null){
            mBLEManager.startScan();
        }
    }
    /**
     * Returns false when no manager exists; otherwise it returns whatever smartConnectDevice
     * reports.
     */
    public boolean connectDevice(String ad){
        return mBLEManager!=null && mBLEManager.smartConnectDevice(ad);
    }
    public void disconnectDevice(String ad){
        if(mBLEManager!=null){
            mBLEManager.closeConnection(ad);
        }
    }
    public void stopScan(){if(mBLEManager!=null) mBLEManager.stopScan();}

    /**
     * No-op hooks for subclasses; they are called from broadcastReceiver, which
     * LocalBroadcastManager runs on the main thread.
     */
    protected void onDeviceScanned(String address, int rssi, byte[] scanRecord){}
    protected void onConnectionStateChange(String address, int newState, int status){}
    protected void onServiceDiscovered(String address, int status){}
    protected void onCharacteristicRead(String address, ILBLEDeviceCharacteristic ch, int status){}
    protected void onCharacteristicWrite(String address, ILBLEDeviceCharacteristic ch, int status){}
    protected void onCharacteristicChange(String address, ILBLEDeviceCharacteristic ch){}
    protected void onReadRssi(String address, int rssi, int status){}


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Thread named after TAG; it is quit in onDestroy, after which mServiceHandler can no
        // longer run work.
        mServiceThread = new HandlerThread(TAG);
        mServiceThread.start();
        mServiceHandler =  new Handler(mServiceThread.getLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The local receiver is registered before the manager is prepared, so broadcasts the
        // manager sends from then on reach the hooks.
        broadcastManager.registerReceiver(broadcastReceiver, ILBLEManager.getBroadcastIntentFilter());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        try {
            // This service is passed both as the Context and as the device creator; on failure
            // mBLEManager stays null, subclasses are told through onBluetoothException and the
            // manager's static state is cleaned.
            mBLEManager = ILBLEManager.prepareManager(this, this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "No BLE mode");
            onBluetoothException(e);
            ILBLEManager.cleanup();
        }
    }

    protected void onBluetoothException(Exception e){
        // The exception message becomes the broadcast action, so listeners must filter on that
        // exact text.
        broadcastManager.sendBroadcast(new Intent(e.getMessage()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBLEManager!=null){
            // The manager is cleaned up before the receivers are unregistered and the thread is
            // quit.
            mBLEManager.cleanUp();
        }

        Log.d(TAG, "close BLEmanager");
        broadcastManager.unregisterReceiver(broadcastReceiver);
        unregisterReceiver(mReceiver);
        mServiceThread.quit();
        // Closes the manager's static state even when no manager was prepared.
        ILBLEManager.close();
    }

    /**
     * These protected helpers delegate straight to the manager, so they need a successfully
     * prepared mBLEManager.
     */
    protected void writeCharacteristic(String address, String service, String characteristic, byte[] data){
        mBLEManager.writeCharacteristic(address, service, characteristic, data);
    }
    protected void readCharacteristic(String address, String service, String characteristic){
        mBLEManager.readCharacteristic(address, service, characteristic);
    }
    protected void notifyCharacteristic(String address, String service, String characteristic, boolean enable){
        mBLEManager.notifyCharacteristic(address, service, characteristic, enable);
    }
    protected void indicateCharacteristic(String address, String service, String characteristic, boolean enable){
        mBLEManager.indicateCharacteristic(address, service, characteristic, enable);
    }
    /**
     * Called with false on STATE_TURNING_OFF, and with true after the manager is prepared again on
     * STATE_ON.
     */
    protected abstract void onBluetoothStateChange(boolean bleOn);

    @Override
    public ILBLEDevice makeDevice(BluetoothDevice bd) {
        return new ILBLEDevice(bd);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // A missing extra yields ERROR, which matches no case, so the broadcast is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_OFF");
                        if(mBLEManager !=null){
                            // Only the static manager state is closed here; the mBLEManager field
                            // keeps its reference until STATE_ON replaces it.
                            ILBLEManager.close();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                        if(mBLEManager !=null){
                            onBluetoothStateChange(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_ON");
                        try {
                            // A new manager is prepared on every STATE_ON; if this throws,
                            // onBluetoothStateChange is not called and mBLEManager keeps its
                            // previous value.
                            mBLEManager = ILBLEManager.prepareManager(ILBLEService.this, ILBLEService.this);
                            onBluetoothStateChange(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ILBLEManager.cleanup();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /**
     * Maps the manager's action strings to the hooks; the address extra is read for every action
     * and unknown actions fall through with no call.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String address = intent.getStringExtra("address");
            if(action.equals("device scanned")){
                // Missing integer extras default to -1, so hooks can receive -1 for rssi, state or
                // status.
                int rssi = intent.getIntExtra("rssi", -1);
                byte[] advertisementBytes = intent.getByteArrayExtra("advertisement");
                onDeviceScanned(address, rssi, advertisementBytes);
            }else if(action.equals("connection state change")){
                int connectionChange = intent.getIntExtra("connection state", -1);
                int status = intent.getIntExtra("status", -1);
                onConnectionStateChange(address, connectionChange, status);
            }else if(action.equals("service discovered")){
                int status = intent.getIntExtra("status", -1);
                onServiceDiscovered(address, status);
            }else if(action.equals("char read")){
                int status = intent.getIntExtra("status", -1);
                ILBLEDeviceCharacteristic c = intent.getParcelableExtra("char");
                onCharacteristicRead(address, c, status);
            }else if(action.equals("char write")){
                int status = intent.getIntExtra("status", -1);
                ILBLEDeviceCharacteristic c = intent.getParcelableExtra("char");
                onCharacteristicWrite(address, c, status);
            }else if(action.equals("char change")){
                ILBLEDeviceCharacteristic c = intent.getParcelableExtra("char");
                // The hook is called even when the characteristic is null, so overrides must
                // handle null.
                if(c==null)
                    Log.d(TAG, "WTF why it is null????");
                else
                    Log.d(TAG, "Nothing to do here");
                onCharacteristicChange(address, c);
            }else if(action.equals("read rssi")){
                int rssi = intent.getIntExtra("rssi", -1);
                int status = intent.getIntExtra("status", -1);
                onReadRssi(address, rssi, status);
            }
        }
    };


}

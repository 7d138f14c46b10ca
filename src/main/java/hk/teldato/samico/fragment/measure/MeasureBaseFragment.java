/*
 * Abstract measuring fragment that starts and binds SamicoService, listens for local BLE
 * broadcasts and system Bluetooth state changes, and turns them into overridable callbacks.
 * onStart starts the service and registers both receivers. onStop tears them down unless an
 * oximeter connection must be kept or a settings screen is being entered. onBroadcastReceived
 * dispatches each action string to hooks such as onConnectionStateChange, onServiceDiscovered,
 * onDataReceived and onSetNotified. Subclasses supply the unit setup, the unit UI and the service
 * type given to the bound service. A timer-driven path can replay canned byte packets through the
 * service when sample generation is enabled.
 */
package hk.teldato.samico.fragment.measure;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import hk.teldato.ble.ILBLEDevice;
import hk.teldato.ble.ILBLEService;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samico.service.SamicoService;

import java.util.Timer;

/**
 * Base Fragment that is used as a base for all measuring fragments, 
 * for handling BLE communications and receiving broadcasts.
 */
public abstract class MeasureBaseFragment extends BaseFragment {
	/** Logging tag */
	private static final String TAG = "MeasureBaseFragment";
	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult matches on it to restart the
	 * service.
	 */
	private static int REQUEST_ENABLE_BT = 72;
	/**
	 * A broadcast action that is used when a data point has been saved into the database
	 */
	public static final String ACTION_DP_SAVED = "dp+saved";
	/**
	 * Gates startSimulateData; while it is false no timer is created.
	 */
	private static final boolean shouldGenerateSampleData = false;
	/**
	 * Local broadcast manager
	 */
	protected LocalBroadcastManager manager;
	/** Service connection for BLE */
	private ServiceConnection conn;
	/**
	 * Kept so that stopService stops the same intent that startService used.
	 */
	private Intent serviceIntent;
	/** Whether the service is connected */
	private boolean isServiceConnected;
	/**
	 * Null until onServiceConnected runs; writeOximSetting and resetOximMeasure call it without a
	 * check, while SimulateDataTask checks for null.
	 */
	protected SamicoService mService;
	/** A samico data point model */
	protected DataPoint dataPoint;
	/**
	 * Whether this fragment is attached to an activity
	 */
	boolean isAttached;
	/**
	 * Whether this fragment registered to receiving broadcasts
	 */
	boolean isRegistered;
	/**
	 * Whether this fragment should ignore incoming data
	 */
	protected boolean ignoreData;
	/**
	 * Current chosen display unit
	 */
	protected int displayUnit;
	
	/**
	 * Set true in onCreate on API 17 and up; onStop stops the service and unregisters receivers
	 * only when it is true.
	 */
	private boolean supportBLE;
	
	/**
	 * Either flag makes onStop keep the service and receivers. isEnteringSetting also makes
	 * onStart skip unit UI setup and service start, though receivers are still registered.
	 */
	protected boolean shouldMaintainConnectionForOxim;
	protected boolean isEnteringSetting;
	
	private BroadcastReceiver mReceiver;
	/**
	 * The connection and receiver objects are created here, before any lifecycle call, so
	 * startService and registerReceiver can use them; manager stays null until onCreate.
	 */
	public MeasureBaseFragment() {
		super();
		isAttached = false;
		isRegistered = false;
		ignoreData = false;
		displayUnit = 0;
		isServiceConnected = false;
		shouldMaintainConnectionForOxim = false;
		isEnteringSetting = false;
		curTestData = 0;
		testData = null;
		
		conn = new ServiceConnection() {

			public void onServiceConnected(ComponentName className,
					IBinder rawBinder) {
				// The binder is cast to the BLE library's binder type and its service to
				// SamicoService; the subclass's service type is applied right away.
				mService = (SamicoService) ((ILBLEService.ILBLEServiceBinder) rawBinder)
						.getService();
				mService.setType(getServiceType());
				isServiceConnected = true;
			}

			public void onServiceDisconnected(ComponentName classname) {
				isServiceConnected = false;
			}

		};
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Local broadcasts that arrive while the fragment is detached are dropped;
				// Bluetooth state broadcasts reach onBroadcastReceived through mStateReceiver
				// without this check.
				if (isAttached) {
					onBroadcastReceived(intent);
				}
			}
		};

		manager = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isEnteringSetting = false;
		// setupUnit runs before manager is obtained; onStart later needs manager for
		// registerReceiver.
		setupUnit();
		manager = LocalBroadcastManager.getInstance(getActivity());
		if (Build.VERSION.SDK_INT >= 17) {
			supportBLE = true;
		}
	}

	abstract protected void setupUnit();

	public void onResume() {
		super.onResume();

		clearDialogIfNeeded();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart called");
		// Returning from settings keeps the existing service and unit UI, but registerReceiver
		// still runs; its isRegistered guard prevents a second registration.
		if (!isEnteringSetting) {
			setupUnitUi();
			startService();
		}
		registerReceiver();
		super.onStart();
	}

	abstract protected void setupUnitUi();
	
	abstract protected String getServiceType();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isAttached = true;
	}
	
	@Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Simulation stops on every pause, even when the service is kept alive.
		stopSimulateData();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!shouldMaintainConnectionForOxim && !isEnteringSetting) {
			if (supportBLE) {
				stopService();
				unregisterReceiver();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected DataPoint generateReceivedData() {
		return null;
	}

	protected void didReceiveData(DataPoint dp) {
		if (dp!=null)
			Log.d(logtag, dp.toString());
	}

	protected void startService() {
		serviceIntent = new Intent(getActivity(), SamicoService.class);
		getActivity().startService(serviceIntent);
		getActivity().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	}

	protected void stopService() {
		if (isServiceConnected) {
			getActivity().unbindService(conn);
			getActivity().stopService(serviceIntent);
		}
	}

	protected void registerReceiver() {
		// The flag keeps the same receivers from being registered twice and pairs with the check
		// in unregisterReceiver.
		if (!isRegistered) {
			isRegistered = true;
			IntentFilter filter = new IntentFilter("device scanned");
			filter.addAction("status changed");
			filter.addAction("error");
			filter.addAction("notified");
			filter.addAction("set_notified");
			filter.addAction("samico service discovered");
			// toothbrush actions
			filter.addAction("toothbrush write modes finished");
			filter.addAction("toothbrush download record finished");
			filter.addAction("toothbrush erase record finished");
			filter.addAction("toothbrush set time finished");
			filter.addAction("toothbrush record received");
			
			// BLE events arrive through the app-local manager, while the adapter state change is a
			// system broadcast and is registered on the activity.
			manager.registerReceiver(mReceiver, filter);
			IntentFilter filter1 = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);
			getActivity().registerReceiver(mStateReceiver, filter1);
		}
	}

	protected void unregisterReceiver() {
		if (isRegistered) {
			isRegistered = false;
			manager.unregisterReceiver(mReceiver);
			getActivity().unregisterReceiver(mStateReceiver);
		}
	}

	protected void onBroadcastReceived(Intent intent) {
		String action = intent.getAction();
		// The status bundle is read from the "data available" extra; a missing state falls back to
		// STATE_DISCONNECTED, which onConnectionStateChange treats as a disconnect.
		if (action.equals("status changed")) {
			Bundle data = intent.getBundleExtra("data available");
			int status = data.getInt("status", 0);
			int state = data.getInt("connection state",
					BluetoothProfile.STATE_DISCONNECTED);
			String ad = data.getString("address");
			onConnectionStateChange(ad, state, status);
			
		}
		if (action.equals("device scanned")) {
		}
		if (action.equals("samico service discovered")) {
			onServiceDiscovered();
		}

		if (action.equals("notified")) {
			Bundle data = intent.getBundleExtra("data available");
			onDataReceived(data);
		}

		if (action.equals("error")) {
			// An error broadcast asks the user to turn Bluetooth on; the answer returns to
			// onActivityResult under REQUEST_ENABLE_BT.
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

		}

		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			// When the adapter turns on, the service is restarted; stopService unbinds only when a
			// connection was recorded.
			if (state == BluetoothAdapter.STATE_ON) {
				stopService();
				startService();
			}
		}
		if (action.equals("set_notified")) {
			onSetNotified(intent.getExtras());
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// A refused request leaves the service as it is.
			if (resultCode != Activity.RESULT_OK) {
			}
			else {
				// start service again
				stopService();
				startService();
			}
		}
	}

	protected void onConnectionStateChange(String address, int state,
			int status) {
		if (state == BluetoothProfile.STATE_CONNECTED) {
			Log.d(TAG, "device connected " + address);
		} else {
			Log.d(TAG, "device disconnected " + address);
			// Any state other than connected counts as a disconnect and closes the disconnecting
			// dialog.
			clearDialogIfNeeded();
		}
	}
	
	protected void onServiceDiscovered(){
		
	}
	
	protected void onSetNotified(Bundle b){
		
	}

	protected void writeOximSetting(int spo2Max, int spo2Min, int bpmMax,
			int bpmMin) {
		// mService is used unguarded, so this needs the bind to have completed.
		mService.setDeviceAlert(spo2Max, spo2Min, bpmMax, bpmMin);
	}

	protected void clearDialogIfNeeded() {
		if (disconnectProgressDialog != null) {
			disconnectProgressDialog.dismiss();
			disconnectProgressDialog = null;
		}
	}

	private ProgressDialog disconnectProgressDialog;

	/**
	 * Shows at most one non-cancelable spinner; it stays until clearDialogIfNeeded runs on a
	 * disconnect or in onResume.
	 */
	protected void onDeviceDisconnecting(ILBLEDevice device) {
		Log.d(TAG, "device disconnecting " + device.getAddress());
		if (disconnectProgressDialog == null) {
			disconnectProgressDialog = new ProgressDialog(this.getActivity());
			disconnectProgressDialog.setIndeterminate(true);
			disconnectProgressDialog.setCancelable(false);
			disconnectProgressDialog.setMessage("Disconnecting...");
			disconnectProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			disconnectProgressDialog.show();
					
		}
	}

	/**
	 * Called when BLE device has data to receive
	 * 
	 * @param b
	 *            the data bundle
	 */
	protected void onDataReceived(Bundle b) {
		Log.d(TAG, "data received");
	}

	protected void onBluetoothStateChanged(int state) {

	}

	// receives Bluetooth adapter state changes
	BroadcastReceiver mStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onBroadcastReceived(intent);
		}

	};

	protected void setIgnoreData(boolean flag) {
		ignoreData = flag;
	}

	protected void clear() {

	}

	protected View.OnClickListener clearClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			clear();
		}
	};

	/**
	 * Sends ACTION_DP_SAVED on the local manager; this fragment's own filter does not include that
	 * action.
	 */
	protected void save() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		localBroadcastManager.sendBroadcast(new Intent(ACTION_DP_SAVED));
	}

	protected View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			save();
		}
	};

	private Timer testDataTimer;
	private byte[][] testData;
	private int curTestData = 0;

	/**
	 * Schedules SimulateDataTask after one second and then every second on the Timer's own thread,
	 * starting from the first packet.
	 */
	protected void startSimulateData(byte[][] data, int deviceType) {
		if (shouldGenerateSampleData) {
			testData = data;
			curTestData = 0;
			testDataTimer = new Timer();
			testDataTimer.schedule(new SimulateDataTask(this, deviceType), 1000, 1000);
		}
	}

	/**
	 * Nulling testData makes getNextSimulateData return null, so a task that is still scheduled
	 * sends nothing more.
	 */
	protected void stopSimulateData() {
		if (testDataTimer != null) {
			testDataTimer.cancel();
			testData = null;
		}

	}

	/**
	 * Cycles through the packets: with three packets, successive calls return indices 0, 1, 2, 0.
	 * It returns null when no packets are set.
	 */
	protected byte[] getNextSimulateData() {
		byte[] data = null;
		if (testData != null && testData.length > 0) {
			data = testData[curTestData];
			curTestData = (curTestData + 1) % testData.length;
		}
		return data;
	}

	/**
	 * Passes the subclass's generated data point to didReceiveData; with the default generator
	 * that value is null, which didReceiveData skips.
	 */
	private Runnable simulateDataReceived = new Runnable() {
		@Override
		public void run() {
			didReceiveData(generateReceivedData());
		}
	};

	public void resetOximMeasure() {
		mService.resetOximMeasure();
	}
}

/*
 * Shows live readings from a Bluetooth scale and keeps the last finished reading for saving. While
 * the fragment is resumed, it registers a discovery receiver and scans. The first discovered
 * device that is also bonded stops the scan and gets a background thread, which opens an RFCOMM
 * serial socket and reads a byte stream. The stream becomes a hex string that is cut into frames
 * on a run of five 0xFF bytes, and each full frame is decoded into a Bundle and posted to the main
 * thread through one Handler. There onDataReceived fills the labels and, once a frame marks the
 * reading finished, builds a DataPoint, enables Save and ignores further frames until Save or
 * Clear. onPause stops the scan, unregisters the receiver and closes the socket, which ends the
 * reader thread.
 */
package hk.teldato.samico.fragment.measure;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.fragment.BaseFragment;
import hk.teldato.samico.model.HexDecoder;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.SamicoPeripheral;
import hk.teldato.samico.model.SampleData;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public class MeasureWeightBT2Fragment extends BaseFragment {
    
    private final static String TAG = "MeasureWeightBT2Fragment";
    
    /**
     * True between startScan and stopScan, so startScan cannot start discovery twice. The
     * receiver's automatic restart of discovery does not change it.
     */
    boolean isScanning = false;
    BluetoothAdapter mAdapter;
    /**
     * The scale being read. It is set on a bonded match in onDeviceScanned and cleared in
     * onDeviceDisconnected, and while it is set every other discovered device is ignored.
     */
    BluetoothDevice mDevice = null;
    private static final String mTargetDevice = "HC-06";
    /**
     * Standard Serial Port Profile UUID, used to open the RFCOMM socket on API levels above 8.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Opened by connect on the reader thread and closed by disconnect from either thread; null
     * when no socket is held.
     */
    private BluetoothSocket btSocket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private ImageView ivBluetoothStatus;
    /**
     * Created with the fragment. The reader thread posts decoded frames and the disconnect
     * handling through it, so that the labels and status light are updated on this handler's
     * thread rather than on the reader thread.
     */
    private Handler handler = new Handler();
    /**
     * Set on the main thread when a bonded device is picked and cleared by the reader thread when
     * it ends. While it is true, the end of discovery does not start another round.
     */
    private boolean inConnection = false;
    private ProgressDialog disconnectProgressDialog;
    
    /**
     * True after a finished reading: frames are dropped and Save is enabled. Change it only
     * through setIgnoreData so the button stays in step.
     */
    protected boolean ignoreData = false;
    /**
     * The last finished reading, set by didReceiveData and stored by save; clear drops it.
     */
    protected DataPoint dataPoint;
    
    /**
     * 0 shows kilograms and 1 shows pounds, matching the unit button label. It is read from the
     * model before the view is built and flipped by toggleUnit.
     */
    protected int displayUnit = 0;
    
    private Button btnUnit;
    private Button btnSave;
    private Button btnClear;
    
    private TextView lblWeight;
    private TextView lblFat;
    private TextView lblMuscle;
    private TextView lblWater;
    
    private TextView lblBone;
    /**
     * Last bone and weight values as received, kept unconverted so displayMassValues can redraw
     * them when the unit changes.
     */
    private float displayedBone;
    private float displayedWeight;
    
    private View scaleMarks;
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The unit is loaded before inflation, but the button label is only set in onStart, once
        // btnUnit exists.
        setupUnit();
        
        View view = inflater
                .inflate(R.layout.frag_measure_weight, container, false);
        
        ivBluetoothStatus = (ImageView) view.findViewById(R.id.measure_weight_light);
        
        btnUnit = (Button) view.findViewById(R.id.measure_weight_button_unit);
        btnSave = (Button) view.findViewById(R.id.measure_weight_button_save);
        btnClear = (Button) view.findViewById(R.id.measure_weight_button_clear);
        
        btnUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // toggleUnit flips displayUnit and redraws weight and bone; the button label then
                // follows the new unit.
                toggleUnit();
                ((Button) button).setText(
                        displayUnit == 0 ? "kg" : "lb");
            }
        });
        btnClear.setOnClickListener(clearClickListener);
        btnSave.setOnClickListener(saveClickListener);
        // Must come after btnSave is found, since it sets the button's enabled state. The screen
        // starts with Save disabled and frames accepted.
        setIgnoreData(false);
        
        lblWeight = (TextView) view.findViewById(R.id.measure_weight_label_weight);
        lblFat = (TextView) view.findViewById(R.id.measure_weight_label_fat);
        lblMuscle = (TextView) view.findViewById(R.id.measure_weight_label_muscle);
        lblWater = (TextView) view.findViewById(R.id.measure_weight_label_water);
                
        lblBone = (TextView) view.findViewById(R.id.measure_weight_label_bone);
        
        scaleMarks = view.findViewById(R.id.measure_weight_marks);
        
        // Puts the labels in their empty state, so it needs every label field looked up above.
        reset();
        
        // screen will be kept on when this screen is displayed
        view.setKeepScreenOn(true);
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Dismisses a leftover progress dialog, if one is held, before scanning starts again.
        clearDialogIfNeeded();
        startup();
    }
    
    @Override
    public void onStart() {
        // onCreateView has already set btnUnit by the time onStart runs, so the label can be
        // written here.
        setupUnitUi();
        super.onStart();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops discovery, drops the receiver and closes the socket. Closing makes the blocking
        // read on the reader thread fail, so that thread ends.
        shutdown();
        ivBluetoothStatus.setSelected(false);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    protected void startup() {
        // registerReceiver also fetches mAdapter, so it must run before startScan uses it.
        registerReceiver();
        startScan();
    }
    
    protected void shutdown() {
        // stopScan relies on mAdapter from the last registerReceiver; disconnect comes last and
        // closes any open socket.
        stopScan();
        unregisterReceiver();
        disconnect();
    }
    
    protected void registerReceiver() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // Covers found devices, discovery start and end, and adapter and connection state changes.
        // The end-of-discovery event is what keeps the scan looping.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        getActivity().registerReceiver(mReceiver, filter);
    }
    
    protected void unregisterReceiver() {
        // Unregistering a receiver that is not registered throws, for example when shutdown runs
        // twice; the exception is only printed.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void startScan() {
        Log.d(TAG, "startScan");
        if(isScanning) {
            Log.d(TAG, "Already scanning. Skipped");
        } else {
            // Discovery runs for a limited time and the receiver restarts it when it ends, so this
            // call starts a loop that lasts until a bonded device is found.
            isScanning = true;
            boolean success = mAdapter.startDiscovery();
            Log.d(TAG, "start scan success ? " + success);
        }
    }
    
    protected void stopScan() {
        Log.d(TAG, "stopScan");
        // Cleared before cancelling so that a later startScan is not skipped.
        isScanning = false;
        mAdapter.cancelDiscovery();
    }
    
    protected void setupUnit() {
        displayUnit = Model.getInstance().getMassUnit();
    }
    
    protected void setupUnitUi() {
        btnUnit.setText(
                displayUnit == 0 ? "kg" : "lb");
    }
    
    protected void clear() {
        // Drops the held reading, re-enables frames, disables Save and blanks the labels.
        dataPoint = null;
        setIgnoreData(false);
        reset();
    }
    
    protected void save() {
        // Stores the reading in dataPoint, then disables Save and accepts new frames; dataPoint
        // itself is kept. In the code shown, Save is only enabled in the same step that sets
        // dataPoint.
        dataPoint.save();
        setIgnoreData(false);
    }
    
    protected View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clear();
        }
    };
    
    protected View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };
    
    private void reset() {
        
        // Empty state: weight "0.0" and the other figures "-". The kept raw values are zeroed so
        // that a unit toggle shows zero.
        lblWeight.setText("0.0");
        
        lblFat.setText("-");
        lblMuscle.setText("-");
        lblWater.setText("-");
        
        lblBone.setText("-");
        
        displayedBone = 0;
        displayedWeight = 0;
        
    }
    
    private void toggleUnit() {
        // Yields only 0 or 1, so any other starting value becomes 0.
        displayUnit = (displayUnit == 0) ? 1 : 0;
        displayMassValues();
    }
    
    private void displayMassValues() {
        // Only weight and bone go through the unit conversion; fat, muscle and water are not
        // redrawn. Bone shows "0.0kg" when no positive bone value is held.
        lblWeight.setText(
                String.format("%.1f",
                        Utils.convertedMass(
                                displayedWeight, displayUnit)));
        
        lblBone.setText(displayedBone > 0 ? 
                Utils.convertedMassWithUnitString(
                        displayedBone, displayUnit) : "0.0kg");
        
    }
    
    protected DataPoint generateReceivedData() {
        // Builds a sample weight/BMI data point for the current user, stamped with the current
        // time.
        return SampleData.sampleDataPoint(Model.getInstance().getCurrentUser(),
                new Date(),
                DataPoint.TYPE_WEIGHT_BMI);
    }
    
    protected String getServiceType() {
        return "Samico Scale";
    }
    
    protected void onDeviceScanned(BluetoothDevice device, int rssi) {
        // Acts only when no device is in use and the found device reports a name. The device is
        // matched by address against the bonded set, so pairing has to happen beforehand.
        if (mDevice == null && device.getName() != null) {
            Set<BluetoothDevice> deviceSet = mAdapter.getBondedDevices();
            for (BluetoothDevice d: deviceSet) {
                if (device.getAddress().equals(d.getAddress())) {
                    // Set before stopScan so that the discovery-finished broadcast caused by
                    // cancelling does not restart discovery.
                    inConnection = true;
                    stopScan();
                    mDevice = device;
                    onDeviceConnected();
                    
                    // Connecting and reading block, so they run on a new thread. startRead returns
                    // only when connecting fails or the stream ends or errors.
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            startRead();
                            inConnection = false;
                            // startRead has returned, so the link is over. The disconnect handling
                            // is posted to the main thread, and it clears mDevice and, while the
                            // fragment is resumed, scans again.
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    onDeviceDisconnected();
                                }
                            });
                            
                        }
                    }).start();
                    // Only the first bonded match is used.
                    break;
                }
            }
        }
    }
    
    /**
     * Opens an RFCOMM socket to mDevice and returns true once it is connected. If creating or
     * connecting fails, it logs the error, tries to close a half-open socket and returns false. It
     * runs on the reader thread because connect blocks.
     */
    private boolean connect() {
        try {
            // API levels above 8 look up the serial service by UUID. Older levels call
            // createRfcommSocket through reflection with channel 3, and a failed lookup returns
            // false.
            if (Build.VERSION.SDK_INT > 8) {
                btSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                Log.d(TAG, "after createRfcommSocket");
            } else {
                Method m;
                try {
                    m = mDevice.getClass().getMethod("createRfcommSocket",
                            new Class[] { int.class });
                    btSocket = (BluetoothSocket) m.invoke(mDevice, Integer.valueOf(3));
                } catch (Exception e) {
                    Log.e(TAG, "get method createRfcommSocket failed: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (IOException e2) {
            Log.e(TAG, "socket create failed: " + e2.getMessage());
            return false;
        }
        try {
            // Below API 14 the code waits one second before connecting.
            if (Build.VERSION.SDK_INT < 14) {
                Log.d(TAG, "sleep");
                Thread.sleep(1000L);
            }
            Log.d(TAG, "Try to connect");
            btSocket.connect();
            Log.d(TAG, "Connection established and data link opened...");
            return true;
        } catch (Exception e) {
            try {
                Log.e(TAG, "Connection failed: " + e.getMessage());
                btSocket.close();
                btSocket = null;
            } catch (Exception e2) {
                Log.e(TAG, "Unable to close socket: " + e2.getMessage());
            }
            return false;
        }
    }
    
    private void disconnect() {
        Log.d(TAG, "disconnect");
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }
        } catch(Exception e) {
            Log.d(TAG, "Failed to close socket." + e.getMessage());
        }
    }
    
    private void startRead() {
        // Runs on the reader thread. Any old socket is closed first, then a new one is connected
        // and read until end of stream or an IOException, such as the one thrown when disconnect
        // closes the socket during onPause.
        Log.d(TAG, "before disconnect");
        disconnect();
        Log.d(TAG, "after disconnect");
        if (connect()) {
            Log.d(TAG, "Get input stream ...");
            try {
                inStream = btSocket.getInputStream();
            } catch (IOException e) {
                Log.e(TAG, "Input stream creation failed:" + e.getMessage());
                return;
            }
            Log.d(TAG, "Got input stream ...");
            
            // 16 KB read buffer. Each read appends its bytes to result as two lowercase hex digits
            // per byte, so a byte of -1 becomes "ff" and matches the separator below.
            byte[] data = new byte[4096 * 4];
            int nRead = 0;
            // Hex text not yet consumed; it carries a partial frame across reads.
            String result = "";
            
            try {
                while ((nRead = inStream.read(data, 0 , data.length)) != -1) {
                    StringBuilder newData = new StringBuilder();
                    for (int i = 0; i < nRead; i++) {
                        newData.append(String.format("%02x", data[i]));
                    }
                    result += newData.toString();
                    // 52 hex characters are one ten-character separator plus one 42-character
                    // frame, so shorter text cannot yet hold a separated frame.
                    if (result.length() > 52) {
                        // The separator is five 0xFF bytes. Example: a separator, a 42-char frame,
                        // a separator and 6 more chars (68 chars) split into an empty piece, the
                        // frame and the 6-char tail. The frame is decoded, and the cut below is
                        // 10*2 + 0 + 42 = 62, which leaves the tail for the next read.
                        String[] pieces = result.split("ffffffffff");
                        ArrayList<String> payload = new ArrayList<String>();
                        int amountTruncated = 0;
                        for (int i = 0; i < pieces.length; i++) {
                            int length = pieces[i].length();
                            // a complete frame is 42 hex characters; shorter pieces are
                            // consumed, except a trailing one which may still be incomplete
                            if (length < 42) {
                                length = (i == pieces.length - 1) ? 0 : length;
                                amountTruncated += length;
                            }
                            else if (length == 42) {
                                // Characters 8 to 40 are 16 bytes that skip a four-byte prefix and
                                // the frame's last byte, which is the length
                                // processValuesAsWeight16 accepts.
                                payload.add(pieces[i].substring(8, 40)); 
                                amountTruncated += length;
                            }
                        }
                        for (int i = 0; i < payload.size(); i++) {
                            Log.d(TAG, payload.get(i));
                            byte[] values = HexDecoder.decode(payload.get(i));
                            // b is final so the posted Runnable can carry it to onDataReceived on
                            // the handler's thread, where the labels are changed.
                            final Bundle b = processValuesAsWeight16(values);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onDataReceived(b);
                                }
                            });
                        }
                        // Removes every separator before the last piece plus the consumed pieces,
                        // keeping a trailing short piece.
                        result = result.substring((10 * (pieces.length - 1)) + amountTruncated);
                        Log.d(TAG, result);
                        
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "Error reading stream: " + e.getMessage());
                e.printStackTrace();
            }
            Log.d(TAG, "Read input completed");
        }
    }
    
    protected void onDeviceConnected() {
        // Lights the status icon. It is called on the main thread as soon as a bonded device is
        // picked, before the socket is open.
        ivBluetoothStatus.setSelected(true);
    }
    
    protected void onDeviceDisconnected() {
        // Runs on the main thread after the reader thread ends, whether the connection failed or
        // the stream closed. Clearing mDevice lets the next discovered bonded device be picked.
        ivBluetoothStatus.setSelected(false);
        mDevice = null;
        clearDialogIfNeeded();
        // While paused the receiver is off and would miss the end of discovery; onResume scans.
        if (isResumed()) {
            startScan();
        }
    }
    
    protected void clearDialogIfNeeded() {
        // Does nothing when no dialog is held; otherwise it dismisses the dialog and forgets it.
        if(disconnectProgressDialog != null) {
            disconnectProgressDialog.dismiss();
            disconnectProgressDialog = null;
        }
    }
    
    protected void onDataReceived(Bundle b) {
        // ignoreData is set after a finished reading, so the shown result is kept until clear or
        // save.
        if (!ignoreData) {
            DataPoint dp = null;
            // The decoder stores the device type under this key. Only the three scale types reach
            // handleScaleData.
            int deviceType = b.getInt("type string");
            switch (deviceType) {
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_16:
                // A 16-byte frame comes from a fat scale, while the 4 and 6 scale types give
                // weight only.
                dp = handleScaleData(b, true);
                break;

            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_4:
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_6:
                dp = handleScaleData(b, false);
                break;

            default:
                Log.d(TAG, "the received data is not sent from a scale");
                break;
            }
            
            // dp is non-null only for a finished reading without an error code.
            if (dp != null) {
                didReceiveData(dp);
            }
        }
        
    }
    
    
    /*
     * Decodes a 16 byte weight16 frame:
     * byte 0       header, 0xCA while still measuring
     * byte 2       bit 7 gender
     * byte 3       height
     * bytes 4-5    weight x10 (0xFF in byte 4 means weight error)
     * bytes 6-7    fat x10 (0xFF in byte 6 means fat error)
     * byte 8       bone x10, low nibble user number, high nibble fitness
     * bytes 9-10   muscle x10
     * bytes 12-13  water x10
     */
    private Bundle processValuesAsWeight16(byte[] values) throws IllegalArgumentException {
        
        // Any length but 16 bytes is rejected before the fields, which reach byte 13, are read.
        if (values.length != 16) {
            throw new IllegalArgumentException("Incoming data length is not valid");
        }
        
        Log.d(TAG, "Incoming data is 16 bytes long, start process");
        
        // result params
        float weight = 0;
        float fat = 0;
        float bone = 0;
        float muscle = 0;
        float water = 0;
        boolean firstPacket = false;
        int errorCode = 0;

        // process header byte
        if ((values[0] & 0xff) == 0xCA) {
            firstPacket = true;
        } else {
            firstPacket = false;
        }
        
        Bundle bundle = new Bundle();
        // A header of 0xCA means the measurement is still in progress, so finished is false; any
        // other header marks the final reading.
        bundle.putBoolean("finished", !firstPacket);
        // This type routes the bundle to handleScaleData as a fat scale in onDataReceived.
        bundle.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_16);
        
        // The weight error is checked first, so a frame with 0xFF in both bytes 4 and 6 reports
        // the weight error. In either error case the bundle carries no measurements, only
        // finished, type and err.
        if ((values[4] & 0xff)  == 0xFF) { // error at weight value
            errorCode = SamicoPeripheral.DataReceivedErrorWeight;
            Log.d(TAG, "weight error");
        }
        else if ((values[6] & 0xff) == 0xFF) { // error at fat value
            errorCode = SamicoPeripheral.DataReceivedErrorFat;
            Log.d(TAG, "fat error");
        }
        else { // all is well
            // populate data into bundle
            long high = (values[4] & 0xff) << 8;
            long low  = values[5] & 0xff;
            // Big-endian tenths: bytes 0x02 0x9E give (2 << 8) + 158 = 670, shown as 67.0. Masking
            // each byte with 0xff keeps bytes of 0x80 and up from being read as negative.
            weight = ((high + low) / 10.f);
            
            high = (values[6] & 0xff) << 8;
            low  = values[7] & 0xff;
            fat = ((high + low) / 10.f);
            
            bone = values[8] / 10.f;
            
            high = (values[9] & 0xff) << 8;
            low  = values[10] & 0xff;
            muscle = ((high + low) / 10.f);
            
            high = (values[12] & 0xff) << 8;
            low  = values[13] & 0xff;
            water = ((high + low) / 10.f);
            
            bundle.putFloat("weight", weight);
            bundle.putFloat("water", water);
            bundle.putFloat("muscle", muscle);
            bundle.putFloat("fat", fat);
            bundle.putFloat("bone", bone);
            
            Float height = (float) values[3];
            Integer userno = (values[8] & 0xf);
            Integer fitness = (values[8] >> 4);
            Integer gender = (values[2] >> 7);
            
            bundle.putFloat("height", height);
            bundle.putInt("fitness", fitness);
            bundle.putInt("gender", gender);
            bundle.putInt("userno", userno);
            
        }
        
        // err stays 0 when both weight and fat were read; handleScaleData treats any other value
        // as an error.
        bundle.putInt("err", errorCode);
        
        Log.d(TAG, "weight : " + weight);
        
        return bundle;
        
    }
    
    /**
     * Runs on the main thread. It shows the frame's values and returns a DataPoint only when the
     * frame is finished and error-free. In-progress frames only update the labels, and an error
     * shows ERR and returns null. isFatScale decides whether the body figures go into the
     * DataPoint.
     */
    private DataPoint handleScaleData(Bundle b, boolean isFatScale) {
        
        if(isFatScale) {
            Log.d(TAG, "data received is from fat scale");
        } else {
            Log.d(TAG, "data received is from normal/baby scale");
        }
        boolean isFinished = b.getBoolean("finished");
        
        DataPoint dp = null;
        
        int error = b.getInt("err");
        if(error != 0) {
            //error received
            lblWeight.setText("ERR");
            dp = null;
            Log.d(TAG, "error received, abort parsing into datapoint");
        } else {
        
            // Kept raw so that a unit toggle can redraw it.
            displayedWeight = b.getFloat("weight");
            lblWeight.setText(
                    String.format("%.1f", Utils.convertedMass(
                            displayedWeight, displayUnit)));
            
            final float fat = b.getFloat("fat");
            final float muscle = b.getFloat("muscle");
            final float water = b.getFloat("water");
            displayedBone = b.getFloat("bone");
            
            setTextWithFloatData(lblFat, fat);
            setTextWithFloatData(lblMuscle, muscle);
            setTextWithFloatData(lblWater, water);
            
            lblBone.setText(
                    Utils.convertedMassWithUnitString(
                            displayedBone, displayUnit));
            
            // A finished reading also switches to ignoring frames and enables Save, so this result
            // stays on screen.
            if(isFinished) {
                dp = new DataPoint();
                dp.setType(DataPoint.TYPE_WEIGHT_BMI);
                dp.setWeight(displayedWeight);
                if(isFatScale) {
                    dp.setFat(fat);
                    dp.setMuscle(muscle);
                    dp.setWater(water);
                    dp.setBone(displayedBone);
                    
                    // A fat-scale reading with no positive body figures is stored as weight only,
                    // like a plain scale.
                    if(water <= 0 && muscle <= 0 && fat <= 0 && displayedBone <= 0) {
                        dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
                    } else {
                        dp.setWeightType(DataPoint.WEIGHT_TYPE_BODY_FAT);
                    }
                    
                } else {
                    dp.setWeightType(DataPoint.WEIGHT_TYPE_WEIGHT_ONLY);
                }
                dp.setDateCreate(new Date());
                if (isFinished) {
                    setIgnoreData(true);
                }
            }
        }
        return dp;
    }
    
    protected void didReceiveData(DataPoint dp) {
        // Attaches the current user, lets the point compute its BMI and holds it for save.
        dp.setUser(Model.getInstance().getCurrentUser());
        dp.updateBmi();
        dataPoint = dp;
    }
    
    private void setTextWithFloatData(TextView tv, float data) {
        setTextWithFloatData(tv, data, 1);
    }
    
    private void setTextWithFloatData(TextView tv, float data, int significantDigit) {
        // Positive values get the given number of decimals, so 23.46 with 1 gives "23.5"; zero or
        // negative values show "0.0".
        tv.setText(data > 0 ? String.format("%." + significantDigit + "f", data) : "0.0");
    }
    
    protected void setIgnoreData(boolean flag) {
        // Sets ignoreData and the Save button's enabled state together, so Save is enabled exactly
        // while frames are ignored.
        ignoreData = flag;
        btnSave.setEnabled(flag);
    }
    
    // Listens for discovery and adapter state broadcasts
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Found devices are passed on; rssi falls back to 1 when the extra is missing.
                Log.d(logtag, "device found");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(
                        BluetoothDevice.EXTRA_RSSI, (short) 1);
               onDeviceScanned(device, rssi);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Log.d(logtag, "discovery started");
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(logtag, "discovery end");
                // While a device is being read, discovery stays off. Otherwise it restarts a
                // second later, so scanning repeats until a bonded device is found. This restart
                // bypasses startScan and leaves isScanning as it is.
                if (!inConnection) {

                    handler.postDelayed(new Runnable() {
                        
                        @Override
                        public void run() {
                            mAdapter.startDiscovery();
                        }
                    }, 1000);
                    
                }
            } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // Connection and adapter state changes are only logged.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
                Log.d(logtag, "Device " + device.getName() + " state changed " + prevState + " -> " + state);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                Log.d(logtag, "State changed " + prevState + " -> " + state);
            } else {
                Log.d("Bluetooth scan", "Unknown broadcast received: action: " + action);
            }
        }
    };
}

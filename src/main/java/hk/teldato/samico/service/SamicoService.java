/*
 * Runs a Bluetooth LE background service on top of ILBLEService. It scans for devices of one
 * configured type, connects to the first match, subscribes to that type's reading characteristic
 * and turns incoming bytes into Bundles sent by local broadcast. The type string set by setType
 * picks the scan name filter, the characteristics to subscribe to and the parser that
 * processValues calls; values from notifications and from reads take the same path. Toothbrush and
 * oximeter commands are multi-step exchanges: a public method writes a command and sets a flag or
 * state, onCharacteristicWrite uses it to issue the next read or write, and the reply packet,
 * picked out by its first byte, finishes or repeats the step. A lost link clears the device fields
 * and restarts the scan, and results, failures and state changes reach callers as broadcasts with
 * the ACTION_ strings.
 */
package hk.teldato.samico.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import hk.teldato.ble.IEEENumber;
import hk.teldato.ble.ILBLEDeviceCharacteristic;
import hk.teldato.ble.ILBLEService;
import hk.teldato.samico.database.model.TempOximData;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.model.SamicoPeripheral;
import hk.teldato.samico.model.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Tracks one connection at a time: mDevice, mDeviceName and mDeviceModel describe the connected
 * device and are null between connections, and isConnected gates most writes.
 */
public class SamicoService extends ILBLEService {
    
    /**
     * Intent actions sent through broadcastManager; receivers must filter on these exact strings,
     * and the TOOTHBRUSH_KEY_ strings name the extras or Bundle keys that those intents carry.
     */
    public static final String ACTION_NOTIFIED = "notified";
    public static final String ACTION_SERVICE_DISCOVERED = "samico service discovered";
    public static final String ACTION_DEVICE_STATUS_CHANGED = "status changed";
    public static final String ACTION_OXIMETER_MEASURE_FINISHED = "oximeter measure finished";
    public static final String ACTION_SET_NOTIFIED = "set_notified";
    public static final String ACTION_TOOTHBRUSH_DOWNLOAD_RECORD_FINISHED = "toothbrush download record finished";
    public static final String ACTION_TOOTHBRUSH_ERASE_RECORD_FINISHED = "toothbrush erase record finished";
    public static final String ACTION_TOOTHBRUSH_WRITE_MODE_FINISHED = "toothbrush write modes finished";
    public static final String ACTION_TOOTHBRUSH_RECORD_RECEIVED = "toothbrush record received";
    public static final String ACTION_TOOTHBRUSH_VIBRATION_VALUE_RECEIVED = "toothbrush vibration value received";
    public static final String ACTION_TOOTHBRUSH_VIBRATION_READ_FAILED = "toothbrush vibration read failed";
    public static final String ACTION_TOOTHBRUSH_SET_TIME_FINISHED = "toothbrush set time finished";
    public static final String TOOTHBRUSH_KEY_MODE_INDEX = "modeIndex";
    public static final String TOOTHBRUSH_KEY_DURATION = "duration";
    public static final String TOOTHBRUSH_KEY_RECORD = "record";
    public static final String TOOTHBRUSH_KEY_DATE_CREATE = "dateCreate";
    public static final String TOOTHBRUSH_KEY_RECORD_INDEX = "recordIndex";
    public static final String TOOTHBRUSH_KEY_VIBRATION_VALUE = "vibrationSensorValue";
    public static final String TOOTHBRUSH_KEY_VIBRATION = "vibrationSensor";
    public static final String TOOTHBRUSH_KEY_IS_SUCCESS = "isSuccess";

    /**
     * Sent by onBluetoothException with the exception message under EXTRA_REASON.
     */
    public static final String ACTION_BLUETOOTH_START_ERROR = "error";
    public static final String EXTRA_REASON = "reason";

    private static String TAG = "SamicoService";
    private static final boolean DEBUG_EXTRA_INFORMATION = true;
    
    /**
     * NOT_MEASURING moves to MEASURING when a main oximeter packet has SpO2, bpm and PI all valid.
     * It moves to FINISHED when all three turn invalid or the link drops mid-measurement, and back
     * to NOT_MEASURING through resetOximMeasure or a reconnect after FINISHED.
     */
    public static enum OximeterState {
        NOT_MEASURING, MEASURING, FINISHED
    }

    private static final boolean SHOULD_SIMULATE_OXIMETER_MEASURE_FINISHED = false;

    private static final int SIMULATE_FINISH_COUNT = 40;
    
    private OximeterState oximeterState = OximeterState.NOT_MEASURING;
    private boolean isConnected = false;
    private BluetoothDevice mDevice = null;
    private String mDeviceName = null;
    private Integer mDeviceModel = null;    
    /**
     * Compared against "Samico Scale", "bp", "gl", "thermometer", "oximeter" and "toothbrush" to
     * choose scan names, characteristics and parser. The default "Samico" matches none of them, so
     * no notification is enabled and no value is parsed until setType sets a known type.
     */
    String type="Samico";
    /**
     * While true, "bp" and "gl" subscribe to the fff4 characteristic and use the vendor byte
     * layouts instead of the standard characteristics and their parsers.
     */
    private boolean shouldUseCustomProfile=true;
    private boolean needHealthCheck=true;
    /**
     * While false, main oximeter packets are dropped before parsing. A finished measurement or a
     * disconnect during one clears it, and only resetOximMeasure sets it again.
     */
    private boolean shouldRecordOximData=true;
    private boolean isCheckCompleted=false;
    /**
     * Created without a Looper, so it posts to the looper of the thread that builds the service;
     * it runs the delayed stopScan and the post-discovery setup.
     */
    Handler serviceHandler=new Handler();
    private int receivedCount=0;

    /**
     * Device names taken from the ALLOWED_DEVICES entry for the type; kept so the same filter can
     * restart scanning after a disconnect.
     */
    ArrayList<String> nameList;
    /**
     * Count from the 0xB7 reply; the end-of-records marker compares it with the number of distinct
     * indices received.
     */
    private int toothbrushRecordCount;
    /**
     * Distinct record indices seen in the current download. It is created in setType, so setType
     * must run before requestDownloadToothbrushRecords clears it.
     */
    private HashSet<Integer> receivedToothbrushRecordIndex;
    private boolean erasingToothbrushRecords;
    private boolean isWritingModes;
    /**
     * Number of modes from modesToWrite already sent, counted from 1; the mode sent next is at
     * writingModeIndex after the increment, minus one.
     */
    private int writingModeIndex;
    /**
     * Kept by reference: changes the caller makes to the list during writing change what is sent
     * next and when writing ends.
     */
    private List<ToothbrushMode> modesToWrite;
    /**
     * Created on the first mode packet and cleared after each full pass, whether the pass is
     * delivered or requested again.
     */
    private ArrayList<ToothbrushMode> receivedModeSettings;

    /**
     * Retries of a failed erase write; reset by requestDownloadToothbrushRecords and when the
     * retries run out.
     */
    private int retryEraseToothbrushRecordCount;

    /**
     * Restarts of the record download after an end marker arrives with records still missing; at
     * most two.
     */
    private int retryDownloadToothbrushRecordCount;
    /**
     * Operation flags checked by onToothbrushCharWrite in a fixed order. Each is set just before
     * its command is written and cleared when its write callback ends the step, and
     * writeToothbrushCharacteristic clears them all when it drops a write while disconnected.
     */
    private boolean requestingRecordCount;
    private boolean requestingToDownloadRecords;
    private boolean requestingToReadModeSettings;
    private boolean requestingVibrationSensor;
    private boolean settingToothbrushTime;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * t must be a key of SamicoPeripheral.ALLOWED_DEVICES; any other value gives a null map and
     * keySet throws. It builds the scan filter from the map's keys, which onConnectionStateChange
     * also uses as device names, creates a new toothbrush index set and starts scanning at once. A
     * second call replaces the filter and drops indices collected so far.
     */
    public void setType(String t){
        type = t;
        Map<String, Integer> deviceNamesMap = SamicoPeripheral.ALLOWED_DEVICES.get(t);
        String[] deviceNamesArray = deviceNamesMap.keySet().toArray(new String[0]);
        nameList = new ArrayList<>(Arrays.asList(deviceNamesArray));
        receivedToothbrushRecordIndex = new HashSet<>();
        startScan(nameList);
    }
    private Timer healthCheckTimer;

    @Override
    public void onDestroy() {
        // The timer is stopped before the base class tears the service down; cancelTimer does
        // nothing when no timer exists.
        cancelTimer();
        super.onDestroy();
    }

    private void cancelTimer() {
        if (healthCheckTimer != null) {
            healthCheckTimer.cancel();
            healthCheckTimer = null;
        }
    }
    
    public SamicoService() {
    }
    
    @Override
    protected void onBluetoothStateChange(boolean enable) {
    }
    
    @Override
    protected void onBluetoothException(Exception e){
        // Bluetooth errors are not thrown on; they go out as an ACTION_BLUETOOTH_START_ERROR
        // broadcast.
        Intent i = new Intent(ACTION_BLUETOOTH_START_ERROR);
        i.putExtra(EXTRA_REASON, e.getMessage());
        broadcastManager.sendBroadcast(i);
    }
    
    public void startScan(ArrayList<String> deviceNames){
        // Does nothing while mBLEManager is null. The name list goes to the filtered scan under
        // the Bundle key "device key".
        if (mBLEManager != null){
            Bundle b = new Bundle();
            b.putStringArrayList("device key", deviceNames);
            mBLEManager.startFilteredScan(b);
        }
    }

    public void runToothbrushModeWithIndex(int index) {
        // The frame is the byte 0xA4 followed by the index cut to one byte, so index 2 gives A402.
        // No operation flag is set, so this write's callback goes to whatever flag is pending.
        byte[] cmdBytes = hexToBytes("A4");
        byte[] modeIndexBytes = new byte[1];
        modeIndexBytes[0] = (byte)index;

        byte[] dataRunMode = new byte[cmdBytes.length + modeIndexBytes.length];
        System.arraycopy(cmdBytes, 0, dataRunMode, 0, cmdBytes.length);
        System.arraycopy(modeIndexBytes, 0, dataRunMode, cmdBytes.length, modeIndexBytes.length);

        Log.d(TAG, "dataRunMode " + index + ": " + bytesToHex(dataRunMode));
        writeToothbrushCharacteristic(dataRunMode);
    }

    public void stopToothbrushOperation() {
        // Writes A3 00 without setting a flag, like runToothbrushModeWithIndex.
        writeToothbrushCharacteristic(hexToBytes("A300"));
    }

    public void requestDownloadToothbrushRecords() {
        // First step of the record download: counters and the index set are reset, then A600 is
        // written with requestingRecordCount set. The write callback reads the characteristic, and
        // the 0xB7 reply sets toothbrushRecordCount and calls startDownloadToothbrushRecords.
        requestingRecordCount = true;
        retryEraseToothbrushRecordCount = 0;
        retryDownloadToothbrushRecordCount = 0;
        toothbrushRecordCount = 0;
        receivedToothbrushRecordIndex.clear();
        writeToothbrushCharacteristic(hexToBytes("A600"));
    }

    public void startDownloadToothbrushRecords() {
        // Writes A221FF. After a successful write callback readNextRecord reads one record, and
        // each 0xB4 record read leads to the next read until the FF end marker comes.
        requestingToDownloadRecords = true;
        writeToothbrushCharacteristic(hexToBytes("A221FF"));
    }

    public void eraseAllToothBrushRecords() {
        // Also called for each retry from onToothbrushCharWrite, which does the counting; the flag
        // stays set until a write succeeds or the retries run out.
        erasingToothbrushRecords = true;
        writeToothbrushCharacteristic(hexToBytes("A222FF"));
    }

    public boolean setVibrationSensorEnabled(boolean enable) {
        boolean result = false;
        // Returns true only when a write was issued, which needs a connection and a type equal to
        // "toothbrush" in that exact case, unlike the equalsIgnoreCase checks elsewhere. A501
        // turns the sensor on and A500 off, and no flag is set for the callback.
        if (isConnected && type.equals("toothbrush")) {
            String dataStr = "A5" + (enable ? "01" : "00");
            byte[] data = hexToBytes(dataStr);
            writeToothbrushCharacteristic(data);
            result = true;
        }
        return result;
    }

    public void getVibrationSensorEnabled() {
        // A502 asks for the state. The write callback reads the characteristic, and the 0xB6 reply
        // becomes ACTION_TOOTHBRUSH_VIBRATION_VALUE_RECEIVED; a failed write gives
        // ACTION_TOOTHBRUSH_VIBRATION_READ_FAILED instead.
        requestingVibrationSensor = true;
        writeToothbrushCharacteristic(hexToBytes("A502"));
    }

    public void setToothbrushTime() {
        // Packs the phone's local time into seven bytes: A1 80, the year minus 2000, two bytes
        // holding month, day and hour, then minute and second. The first packed byte has the month
        // in its low nibble and the day's low four bits in its high nibble. The second has the
        // hour in bits 2 to 7 and the day's bits 4 and 5 in bits 0 and 1. For month 11, day 25,
        // hour 14 these are 0x9B and 0x39; translateRecordDateTimeToLong reverses the same layout.
        Calendar cal = Calendar.getInstance();
        int year = (cal.get(Calendar.YEAR) - 2000);
        int month = (cal.get(Calendar.MONTH) + 1);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        byte monthDayByte0 = (byte)(month & 0x0f);
        // Keeps bits 4 and 5 of the day and moves them down to bits 0 and 1: day 25 is 0b11001, so
        // this gives 1.
        byte monthDayByte1 = (byte)((day & 0b00110000) >> 4);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        byte monthDayHourByte0 = (byte)(((day & 0b00001111) << 4) + monthDayByte0);
        // The mask clears the two low bits after the shift so the day bits can be added without a
        // carry: hour 14 shifts to 0x38, and adding 1 for day 25 gives 0x39.
        byte monthDayHourByte1 = (byte)(((hour & 0b00111111) << 2 & 0b11111100) + monthDayByte1);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        byte[] monthDayHour = new byte[2];
        monthDayHour[0] = monthDayHourByte0;
        monthDayHour[1] = monthDayHourByte1;

        byte[] cmd = hexToBytes("A180");
        byte[] yearMonthDayBytes = new byte[1];
        yearMonthDayBytes[0] = (byte)year;

        byte[] minuteSecondBytes = new byte[2];
        minuteSecondBytes[0] = (byte)minute;
        minuteSecondBytes[1] = (byte)second;

        byte[] dataSetTime = new byte[cmd.length +
                yearMonthDayBytes.length +
                monthDayHour.length +
                minuteSecondBytes.length];

        int firstDynamicArrayIndex = 0;
        System.arraycopy(cmd, 0, dataSetTime, firstDynamicArrayIndex, cmd.length);
        firstDynamicArrayIndex += cmd.length;

        System.arraycopy(yearMonthDayBytes, 0, dataSetTime, firstDynamicArrayIndex, yearMonthDayBytes.length);
        firstDynamicArrayIndex += yearMonthDayBytes.length;

        System.arraycopy(monthDayHour, 0, dataSetTime, firstDynamicArrayIndex, monthDayHour.length);
        firstDynamicArrayIndex += monthDayHour.length;

        System.arraycopy(minuteSecondBytes, 0, dataSetTime, firstDynamicArrayIndex, minuteSecondBytes.length);

        // The flag is set only after the frame is built, right before the write, so the next write
        // callback reports this operation.
        settingToothbrushTime = true;
        Log.d(TAG, "dataSetTime: " + bytesToHex(dataSetTime));
        writeToothbrushCharacteristic(dataSetTime);
    }

    public void overwriteAllToothbrushModes(List<ToothbrushMode> modes) {
        // A null or empty list returns without sending or setting flags. Only the first mode is
        // sent here; onToothbrushCharWrite sends the rest, one per successful write callback. With
        // three modes, index 1 sends modes[0], the next callbacks raise it to 2 and 3 and send
        // modes[1] and modes[2], and the callback seen at 3, equal to the size, broadcasts
        // success.
        if (modes == null || modes.size() == 0) {
            return;
        }
        modesToWrite = modes;
        isWritingModes = true;
        writingModeIndex = 1;
        overwriteToothbrushModeSetting(modes.get(0));
    }

    public void writeToothbrushModeSettingIfNeeded(ToothbrushMode mode) {
        // Writes one mode only when connected and sets no flag, so no
        // ACTION_TOOTHBRUSH_WRITE_MODE_FINISHED follows.
        if (isConnected) {
            overwriteToothbrushModeSetting(mode);
        }
    }

    private void overwriteToothbrushModeSetting(ToothbrushMode mode) {
        // The frame is A1, the mode's index as one byte, then three bytes per step from
        // stepsBytesFromMode, so a mode with two steps gives eight bytes.
        byte[] cmdBytes = hexToBytes("A1");
        byte[] stepsBytes = stepsBytesFromMode(mode);
        byte[] dataOverwriteMode = new byte[cmdBytes.length + 1 + stepsBytes.length];
        dataOverwriteMode[0] = cmdBytes[0];
        dataOverwriteMode[1] = (byte)mode.getIndex();
        for(int i = 0; i < stepsBytes.length; i++) {
            dataOverwriteMode[2 + i] = stepsBytes[i];
        }
        Log.d(TAG, "cmd overwriteMode: " + bytesToHex(dataOverwriteMode));
        writeToothbrushCharacteristic(dataOverwriteMode);
    }

    private void sendReadModeSettingsRequest() {
        // Writes A211FF. A successful write callback starts reading 0xB3 mode packets through
        // readNextModeSetting; a failed one clears the flag and nothing else follows.
        requestingToReadModeSettings = true;
        writeToothbrushCharacteristic(hexToBytes("A211FF"));
    }

    private void readNextModeSetting() {
        // One read yields one mode packet; processValueAsToothbrushModeData calls this again until
        // mode index 7 has been read.
        readToothbrushCharacteristic();
    }

    private void readToothbrushCharacteristic() {
        // Reads the same toothbrush characteristic the commands are written to, and the reply
        // reaches processValues through onCharacteristicRead. mDevice is dereferenced, so this
        // needs a connected device.
        mBLEManager.readCharacteristic(mDevice.getAddress(), "456C6563-546F-6F74-6862-72757368FFF0", "456C6563-546F-6F74-6862-72757368FFF3");
    }

    /**
     * Writes are dropped without notice while disconnected, so no write callback arrives. The
     * operation flags are cleared then, so the next write callback is not taken for the dropped
     * operation.
     */
    private void writeToothbrushCharacteristic(byte[] data) {
        if (isConnected) {
            Log.d(TAG, "writeToothbrushCharacteristic: " + bytesToHex(data));
            mBLEManager.writeCharacteristic(mDevice.getAddress(), "456C6563-546F-6F74-6862-72757368FFF0", "456C6563-546F-6F74-6862-72757368FFF3", data);
        } else {
            erasingToothbrushRecords = settingToothbrushTime = requestingToDownloadRecords = requestingRecordCount
                    = requestingVibrationSensor = isWritingModes = requestingToReadModeSettings = false;
        }
    }

    /**
     * Tracks the oximeter alert exchange: ALERT_PREPARE_WRITE_SENT after the 0x02 prepare,
     * ALERT_WRITE_SENT after the four threshold bytes, and ALERT_WAIT_TO_READ between the two
     * requestReadOximSettings calls. Any oximeter write callback seen in another state sets it
     * back to ALERT_NONE.
     */
    private int oximWriteStatus=ALERT_NONE;
    private static final int ALERT_NONE = 0;
    private static final int ALERT_PREPARE_WRITE_SENT = 1;
    private static final int ALERT_WRITE_SENT = 2;
    private static final int ALERT_WAIT_TO_READ = 3;

    /**
     * Two-call handshake. The first call only sets the state to ALERT_WAIT_TO_READ. The second
     * call performs the read and resets the state to ALERT_NONE.
     */
    public void requestReadOximSettings(){
        if (oximWriteStatus == ALERT_WAIT_TO_READ) {
            readOximAlertSettings();
            oximWriteStatus = ALERT_NONE;
        } else {
            oximWriteStatus = ALERT_WAIT_TO_READ;
        }
    }

    public void readOximSettingNoWait(){
        // Reads at once when connected, going around the two-call handshake and leaving
        // oximWriteStatus as it is.
        if (isConnected)
        readOximAlertSettings();
    }
    private void readOximAlertSettings() {
        // Writes the byte 0x01 to the same characteristic the alert writes use, without touching
        // oximWriteStatus. The thresholds are parsed when a packet starting with 0x82 arrives. The
        // write callback goes through the oximeter branch of onCharacteristicWrite like any other,
        // so it ends a pending ALERT_WAIT_TO_READ.
        Log.d("alert","readOximSetting called");
        byte[] value=new byte[1];
        value[0] = (byte)0x01;
        mBLEManager.writeCharacteristic(mDevice.getAddress(), "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB82-5235-4C07-8846-93A37EE6B86D", value);
    }

    private void prepareWriteOximAlertSettings() {
        // The state is set before the write, so the write callback sees ALERT_PREPARE_WRITE_SENT
        // and sends the thresholds.
        oximWriteStatus = ALERT_PREPARE_WRITE_SENT;
        byte[] value = new byte[1];
        value[0] = (byte)0x02;   //转发01则是read prepare
        mBLEManager.writeCharacteristic(mDevice.getAddress(), "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB82-5235-4C07-8846-93A37EE6B86D", value);
    }

    /**
     * Last thresholds from setDeviceAlert, sent in the order SpO2 high, SpO2 low, bpm high, bpm
     * low; each is cut to one byte, so 300 goes out as 44.
     */
    private int spo2High;
    private int spo2Low;
    private int bpmHigh;
    private int bpmLow;

    private void writeOximAlertSettings() {
        // Setting ALERT_WRITE_SENT makes the next write callback end the exchange by returning to
        // ALERT_NONE.
        oximWriteStatus = ALERT_WRITE_SENT;
        byte[] value = new byte[4];
        value[0] = (byte)spo2High;
        value[1] = (byte)spo2Low;
        value[2] = (byte)bpmHigh;
        value[3] = (byte)bpmLow;
        mBLEManager.writeCharacteristic(mDevice.getAddress(), "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB82-5235-4C07-8846-93A37EE6B86D", value);
    }

    /**
     * Thresholds are stored first because the actual write happens later in the write callback. If
     * a prepare is already pending, only the stored values change and the pending sequence sends
     * them. Nothing is sent while no device is connected.
     */
    public void setDeviceAlert(int spo2Max, int spo2Min, int bpmMax, int bpmMin) {
        spo2High = spo2Max;
        spo2Low = spo2Min;
        bpmHigh = bpmMax;
        bpmLow = bpmMin;

        if (isConnected && oximWriteStatus != ALERT_PREPARE_WRITE_SENT) {
            prepareWriteOximAlertSettings();
        }
    }
    
    public void prepareSettingUserProfiles(byte[]data){
        // Writes the caller's bytes to the fff3 characteristic of the fff0 service with no state
        // of its own; its write callback follows the branch for the current type.
        Log.d(TAG, "prepare setting user profiles");

        mBLEManager.writeCharacteristic(mDevice.getAddress(), "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb", data);
    }

    
    @Override
    protected void onDeviceScanned(String address, int rssi, byte[] btDeviceData) {
        // Connects to each scanned address while no connection is up. stopScan is posted to the
        // handler, so it runs after connectDevice has been called here, and
        // onConnectionStateChange stops the scan again once connected.
        super.onDeviceScanned(address, rssi, btDeviceData);
        if(!isConnected) {
            serviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            }, 1);
            connectDevice(address);
        }
    }

    @Override
    protected void onConnectionStateChange(String address, int newState, int status) {
        super.onConnectionStateChange(address, newState, status);
        // Only STATE_CONNECTED with GATT_SUCCESS records the device; a connected state with
        // another status changes no field but is still broadcast below. Every other newState
        // counts as a lost link: the fields are cleared and scanning restarts with nameList.
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                isConnected = true;
                mDevice = mBLEManager.getILBLEDevice(address).mDevice;
                mDeviceName = mDevice.getName();
                // The model comes from the same map entry that setType built the scan filter from,
                // looked up by the connected device's name; processValues adds it to every Bundle
                // as "model".
                mDeviceModel = SamicoPeripheral.ALLOWED_DEVICES.get(type).get(mDeviceName);
                stopScan();
                // Only the state is reset; shouldRecordOximData stays false, so main readings are
                // still dropped until resetOximMeasure.
                if (type.equals("oximeter") && oximeterState == OximeterState.FINISHED){
                    //when reconnect, reset ;
                    oximeterState = OximeterState.NOT_MEASURING;
                }
            }
        }
        else {
            isConnected = false;
            startScan(nameList);
            mDevice = null;
            mDeviceName = null;
            mDeviceModel = null;
            // A measurement cut off by the link is reported as finished, and the state is set
            // after the broadcast.
            if (type.equals("oximeter") && oximeterState == OximeterState.MEASURING){
                //if finished oxim, read is blocked, so after disconnect, state should be finished
                broadcastOximeterMeasureFinished();
                oximeterState = OximeterState.FINISHED;
                shouldRecordOximData = false;
            }
        }
        // The broadcast carries address, status and newState for every change, including failed
        // connects and losses.
        Bundle b = new Bundle();
        b.putString("address", address);
        b.putInt("status", status);
        b.putInt("connection state", newState);
        
        broadcastDeviceStatusChanged(b);
    }
    
    @Override
    public void onCharacteristicChange(String address,
            ILBLEDeviceCharacteristic chara) {
        super.onCharacteristicChange(address, chara);
        // Notified values go through the same parser as read values.
        processValues(chara);
    }
    
    @Override
    protected void onServiceDiscovered(final String address, int status) {
        super.onServiceDiscovered(address, status);
        // Waits 500 ms before subscribing. The address check drops the work when the link was lost
        // or another device connected in the meantime, since mDevice is then null or has another
        // address. For an oximeter it also reads the alert settings, for a toothbrush it reports
        // discovery, and other types only subscribe.
        serviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (address != null && mDevice != null && address.equals(mDevice.getAddress())) {
                    startCharacteristicNotification(mDevice);

                    if (type.equals("oximeter")) {
                        readOximAlertSettings();
                    } else if (type.equals("toothbrush")) {
                        broadcastServiceDiscovered(address);
                    }
                }
            }
        }, 500);
    }

    @Override
    protected void onCharacteristicWrite(String address, ILBLEDeviceCharacteristic chara, int status) {
        super.onCharacteristicWrite(address, chara, status);
        // Only the toothbrush branch looks at status; the oximeter branch moves the alert exchange
        // on after any write callback, failed or not. Other types ignore write callbacks.
        if (type.equalsIgnoreCase("toothbrush")) {
            onToothbrushCharWrite(status);
        } else if (type.equalsIgnoreCase("oximeter")) {
            if(oximWriteStatus == ALERT_PREPARE_WRITE_SENT) {
                writeOximAlertSettings();
            } else {
                oximWriteStatus = ALERT_NONE;  // stop writing
            }
        }
    }

    /**
     * Only one toothbrush operation is tracked at a time. The first flag that is set, in the order
     * erase, set time, download, count, vibration, write modes, read modes, receives this
     * callback. Starting a second operation before the first finishes sends its callback to the
     * wrong handler.
     */
    private void onToothbrushCharWrite(int status) {
        boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;
        if (erasingToothbrushRecords) {
            if (isSuccess) {
                erasingToothbrushRecords = false;
                broadcastDidFinishEraseToothbrushRecords(isSuccess);
            } else if (retryEraseToothbrushRecordCount < 3) {
                eraseAllToothBrushRecords();
                retryEraseToothbrushRecordCount++;
            } else {
                retryEraseToothbrushRecordCount = 0;
                erasingToothbrushRecords = false;
                broadcastDidFinishEraseToothbrushRecords(false);
            }

        } else if (settingToothbrushTime) {
            // The flag is cleared for any status and the status decides the broadcast's isSuccess.
            settingToothbrushTime = false;
            broadcastFinishSetToothbrushTime(isSuccess);

        } else if (requestingToDownloadRecords) {
            // The flag is cleared before reading; from here the record loop is driven by
            // processValueAsToothbrushRecordData through readNextRecord.
            requestingToDownloadRecords = false;
            if (!isSuccess) {
                broadcastDidFinishDownloadToothbrushRecords(false);
                return;
            }
            readNextRecord();

        } else if (requestingRecordCount) {
            // A failed count request ends the whole download with a false download-finished
            // broadcast. On success the read that follows should return the 0xB7 count packet.
            requestingRecordCount = false;
            if (!isSuccess) {
                broadcastDidFinishDownloadToothbrushRecords(false);
                return;
            }
            readToothbrushCharacteristic();

        } else if (requestingVibrationSensor) {
            requestingVibrationSensor = false;
            if(!isSuccess) {
                broadcastReadVibrationFailed();
                return;
            }
            // The read should return the 0xB6 state packet, handled by
            // processValueAsVibrationSensorData.
            readToothbrushCharacteristic();

        } else if (isWritingModes) {
            if (isSuccess) {
                // writingModeIndex equal to the list size means the last mode's write has just
                // succeeded.
                if (writingModeIndex == modesToWrite.size()) {
                    isWritingModes = false;
                    broadcastFinishWriteModes(true);
                } else {
                    writingModeIndex++;
                    ToothbrushMode nextMode = modesToWrite.get(writingModeIndex - 1);
                    overwriteToothbrushModeSetting(nextMode);
                }
            } else {
                // The first failed mode write stops the sequence; modes already written stay
                // written.
                isWritingModes = false;
                broadcastFinishWriteModes(false);
            }

        } else if (requestingToReadModeSettings) {
            // A failed request write clears the flag without a broadcast.
            requestingToReadModeSettings = false;
            if (isSuccess) {
                readNextModeSetting();
            }
        }

    }

    @Override
    public void onCharacteristicRead(String address,
            ILBLEDeviceCharacteristic chara, int status) {
        super.onCharacteristicRead(address, chara, status);
        // The status is not checked; the value is parsed the same way as a notification.
        processValues(chara);
        isCheckCompleted=true;
    }

    private void startCharacteristicNotification(BluetoothDevice device) {
        // Subscribes to the characteristic that carries readings for the current type, using
        // indication for the standard blood pressure measurement and the thermometer and
        // notification elsewhere. It then sends ACTION_SET_NOTIFIED with the type under "type
        // string". An unknown type logs and returns before any subscription or broadcast.
        Bundle b = new Bundle();
        String deviceType = null;
        if (type.equalsIgnoreCase("Samico Scale")) {
            notifyCharacteristic(device.getAddress(), "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb", true);
            deviceType = "Samico Scale";
        } else if (type.equalsIgnoreCase("bp")) {
            if (shouldUseCustomProfile) {
                notifyCharacteristic(device.getAddress(), "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb", true);
            } else {
                indicateCharacteristic(device.getAddress(), "00001810-0000-1000-8000-00805f9b34fb", "00002a35-0000-1000-8000-00805f9b34fb", true);
                notifyCharacteristic(device.getAddress(), "00001810-0000-1000-8000-00805f9b34fb", "00002a36-0000-1000-8000-00805f9b34fb", true);
            }
            deviceType = "bp";
        } else if (type.equalsIgnoreCase("gl")) {
            if (shouldUseCustomProfile) {
                notifyCharacteristic(device.getAddress(), "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb", true);
            } else {
                notifyCharacteristic(device.getAddress(), "00001808-0000-1000-8000-00805f9b34fb", "00002a18-0000-1000-8000-00805f9b34fb", true);
            }
            deviceType = "gl";
        } else if (type.equalsIgnoreCase("thermometer")){
            indicateCharacteristic(device.getAddress(), "00001809-0000-1000-8000-00805f9b34fb", "00002a1c-0000-1000-8000-00805f9b34fb", true);
            deviceType = "thermometer";
        }else if (type.equalsIgnoreCase("oximeter")){
            notifyCharacteristic(device.getAddress(), "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB81-5235-4C07-8846-93A37EE6B86D", true);
            deviceType = "oximeter";
        }
        else if (type.equalsIgnoreCase("toothbrush")){
            notifyCharacteristic(device.getAddress(), "456C6563-546F-6F74-6862-72757368FFF0", "456C6563-546F-6F74-6862-72757368FFF4", true);
            deviceType = "toothbrush";
        } else {
            Log.d(TAG, "the service is started as an unknown type");
            return;
        }

        b.putString("type string", deviceType);
        broadcastSetNotified(b);
    }
    
    /**
     * Uppercase digits, so bytesToHex produces strings such as "A221FF" that hexToBytes reads
     * back.
     */
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String bytesToHex(byte[] bytes) {
        // Two digits per byte, high nibble first. The & 0xFF keeps a negative byte's sign bits out
        // of the table index: {0xA2, 0x21, 0xFF} gives "A221FF", and an empty array gives an empty
        // string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String hexString) {
        // Reads two characters per byte, high digit first, so "A300" gives {0xA3, 0x00}. The
        // string needs an even length; with an odd one the loop's charAt runs past the end and
        // throws.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for(int index = 0; index < len; index += 2){
            data[index / 2] = (byte)((Character.digit(hexString.charAt(index), 16) << 4)
                    + Character.digit(hexString.charAt(index+1), 16));
        }
        return data;
    }

    private void processValues(ILBLEDeviceCharacteristic chara){
        // Dispatches on type. A parser returning null means no broadcast, which is how toothbrush
        // packets that drive their own steps stay out of ACTION_NOTIFIED. Every Bundle that is
        // sent gets "model" from mDeviceModel.
        Bundle bundle=null;
        Log.d(TAG, "bytes :"+bytesToHex(chara.getValue()));
        if (type.equalsIgnoreCase("Samico Scale") ) {
            bundle = processValuesAsWeight(chara.getValue());
        } else if(type.equalsIgnoreCase("bp")) {
            bundle = processValuesAsBloodPressure(chara);
        } else if(type.equalsIgnoreCase("gl")) {
            bundle = processValuesAsGlucose(chara.getValue());
        } else if(type.equalsIgnoreCase("thermometer")) {
            bundle = processValuesAsTemperature(chara.getValue());
        } else if (type.equalsIgnoreCase("oximeter")) {
            bundle = processValueAsOximeterData(chara.getValue());
        } else if (type.equalsIgnoreCase("toothbrush")) {
            bundle = processValueAsToothbrushData(chara.getValue());
        }else {
            Log.d(TAG, "the service is started as an unknown type");
        }
        boolean success = bundle != null;
        if(success) {
            bundle.putInt("model", mDeviceModel);
            broadcastCharacteristicChanged(bundle);
        }
        Log.d(TAG, "process values " + (success ? "succeed" : "failed"));
    }
    
    private Bundle processValuesAsWeight(byte[] values) {
        // Chooses the layout by device name and length. Names containing "_V2" use 3-byte packets
        // (first byte 0 for live weight, 0xFB, read as -5, for a setting reply), 5-byte and
        // 20-byte packets; other names use 16, 4 or 6 bytes. Fewer than three bytes, or any other
        // length, returns null.
        Bundle bundle = null;
        if (values.length < 3) {
            Log.d(TAG, "scale data error");
        }
        else if(mDevice.getName().contains("_V2")){
            Log.d(TAG, "process new scale data");
            if (values.length==3){
                if (values[0]==0){
                    bundle=processTestingData(values);
                }else if (values[0]==-5){
                    bundle=processSettingResponse(values);
                }
            }else if(values.length==5){
                bundle=processResistorValue(values);
            }else if (values.length==20){
                bundle=processMeasureResult(values);
            }
        }else if (values.length == 16) {
            bundle=processValuesAsWeight16(values);
        }else if (values.length == 4) {
            bundle=processValuesAsWeight4(values);
        }else if(values.length==6){
            bundle=processValuesAsWeight6(values);
        }
        return bundle;
    }
    
    
    private Bundle processValuesAsWeight4(byte[] values) throws IllegalArgumentException {
        if (values.length != 4) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Incoming data is 4 bytes long, start process");
        
        Bundle b = new Bundle();
        // 0xCA in the first byte marks a reading still in progress, so "finished" is false. Weight
        // is bytes 2 and 3 big-endian in tenths: CA 00 02 BC gives 700, that is 70.0, put in
        // "weight" with "weightlb" as -1 because the unit byte is 0; any other unit byte puts it
        // in "weightlb" instead.
        boolean isMeasuring = (0xFF & values[0]) == 0xCA;
        float weight = 0;
        int unit = 0;
        unit=values[1];
        long weightInt = (((0xFF&values[2])<<8)+(0xFF&values[3]));
        weight = weightInt / 10f;
        String unitString="kg";
        if (unit==0)
        {
            b.putFloat("weight", weight);
            b.putFloat("weightlb", -1);
            unitString="kg";
        }
        else
        {
            b.putFloat("weight", -1);
            b.putFloat("weightlb", weight);
            unitString="lb";
        }
        
        b.putBoolean("finished", isMeasuring?false:true);
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_4);
        Log.d(TAG, "processValuesAsWeight4: "+weight +unitString+" final:" + (isMeasuring?"no":"yes"));
        return b;
    }

    private Bundle processTestingData(byte[] values) throws IllegalArgumentException {
        if (values.length!=3) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Testing data: incoming data is 3 bytes long, start process");

        Bundle b = new Bundle();

        float weight = 0;
        int unit = 0;
        int unitbit=0;

        unitbit=values[1];
        // values[1] holds the unit in its top 2 bits and the high byte of the weight in the 6 bits
        // below. The unit is taken by an arithmetic shift after the byte cast, so 0xC0 gives -1,
        // not 3.
        long weightInt = (((0x3F&values[1])<<8)+(0xFF&values[2]));
        // For bytes 00 42 BC, 0x3F & 0x42 is 0x02, so weightInt is 0x02BC = 700 and weight 70.0,
        // while the top bits 01 give unit 1.
        weight = weightInt / 10f;
        unitbit=(byte) (0xFF&unitbit);
        unit = (byte) (unitbit>>6);
        String unitString="kg";
        b.putFloat("weight", weight);
        if (unit==1)
        {
            b.putFloat("weightlb", -1);
            unitString="kg";
        }
        else
        {
            b.putFloat("weightlb", -1);
            unitString="lb";
        }

        // Live weight packets are reported as not finished; only the 20-byte result packet sets
        // finished to true.
        b.putBoolean("finished", false);
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_TESTDATA);
        Log.d(TAG, "processTextingData: "+weight +unitString);
        return b;
    }

    private Bundle processSettingResponse(byte[] values) throws IllegalArgumentException {
        if (values.length!=3) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Setting Response: incoming data is 3 bytes long, start process");

        int result=0;
        // Byte 2 is the result, logged as success for 0 and failure for 1. The method returns null
        // in every case, so nothing is broadcast.
        result=values[2];
        if (result==0)
        {
            Log.d(TAG, "Setting response success");
        }
        else if (result==1)
        {
            Log.d(TAG, "Setting response failed");
        }
        return null;
    }

    private Bundle processResistorValue(byte[] values) throws IllegalArgumentException {
        if (values.length!=5) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Incoming data is 5 bytes long, start process");

        Bundle b = new Bundle();

        float weight = 0;
        int unit = 0;
        int unitbit=0;

        unitbit=values[1];
        long weightInt = (((0x3F&values[1])<<8)+(0xFF&values[2]));
        unitbit=(byte) (0xFF&unitbit);
        unit = (byte) (unitbit>>6);
        weight = weightInt / 10f;
        String unitString="kg";
        b.putFloat("weight", weight);
        if (unit==1)
        {
            b.putFloat("weightlb", -1);
            unitString="kg";
        }
        else
        {
            b.putFloat("weightlb", -1);
            unitString="lb";
        }

        // Bytes 3 and 4 hold the resistance big-endian; FF FF adds "resitor_err" as true. The
        // resistance itself goes only to the log.
        int resi_h= (0xFF&values[3]);
        int resi_l= (0xFF&values[4]);
        if (resi_l==0xff && resi_h==0xff){
            //incorrect resistor
            b.putBoolean("resitor_err", true);
        }

        int resistor=(resi_h<<8) +resi_l;

        b.putBoolean("finished", false);
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_RESISTOR);
        Log.d(TAG, "processTextingData: "+weight +unitString+", resistor: "+resistor);
        return b;
    }

    private Bundle processValuesAsWeight6(byte[] values) throws IllegalArgumentException {
        if (values.length != 6) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Incoming data is 6 bytes long, start process");
        
        Bundle b = new Bundle();
        boolean isMeasuring = (0xFF & values[0]) == 0xCA;
        float weight = 0;
        float height =0;
        // Weight is bytes 4 and 5 big-endian in tenths and height is byte 3 unsigned; the type
        // string is the literal 12.
        weight = (((0xFF&values[4])<<8)+(0xFF&values[5]))/10f;
        height= values[3]&0xFF;
        b.putFloat("height2", height);
        b.putFloat("weight", weight);
        b.putFloat("weightlb", -1);
        b.putBoolean("finished", isMeasuring?false:true);
        b.putInt("type string", 12);
        Log.d(TAG, "processValuesAsWeight6: "+weight +"kg" + " height:" + height + " final:" + (isMeasuring?"no":"yes"));
        return b;
    }
    
    private Bundle processValuesAsWeight16(byte[] values) throws IllegalArgumentException {
        if (values.length != 16) throw new IllegalArgumentException("Incoming data length is not valid");
        Log.d(TAG, "Incoming data is 16 bytes long, start process");
        
        float height = 0.0f;
        float bone = 0.0f;
        float weight = 0.0f;
        float fat = 0.0f;
        float water = 0.0f;
        float muscle = 0.0f;
        float bmr = 0.0f;
        float visceral = 0.0f;

        Bundle b = new Bundle();
        boolean isMeasuring = (0xFF & values[0]) == 0xCA;
        b.putBoolean("finished", isMeasuring?false:true);
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_16);
        
        int errorInt = SamicoPeripheral.DataReceivedNoError;
        // A 0xFF high byte for weight (byte 4) or fat (byte 6) sends only the error code and the
        // finished flag; otherwise every field is filled.
        if((0xFF & values[4]) == 0xFF) {
            errorInt = SamicoPeripheral.DataReceivedErrorWeight;
            Log.d(TAG, "weight error");
        }else if((0xFF & values[6]) == 0xFF) {
            errorInt = SamicoPeripheral.DataReceivedErrorFat;
            Log.d(TAG, "fat error");
        }else{
            height = values[3]&0xFF;
            // Two-byte fields are big-endian in tenths, so 02 BC gives 70.0; bmr in bytes 14 and
            // 15 is a whole number.
            weight = (((long)(0xFF&values[4])<<8)+(0xFF&values[5]))/10f;
            fat = (((long)(0xFF&values[6])<<8)+(0xFF&values[7]))/10f;
            bone = (values[8])/10f;
            muscle = (((long)(0xFF&values[9])<<8)+(0xFF&values[10]))/10f;
            visceral = (0xFF & values[11]);
            water = (((long)(0xFF&values[12])<<8)+(0xFF&values[13]))/10f;
            bmr = ((long)(0xFF&values[14])<<8)+(0xFF&values[15]);

            b.putFloat("height2", height);
            b.putFloat("weight", weight);
            b.putFloat("weightlb", -1);
            b.putFloat("water", water);
            b.putFloat("muscle", muscle);
            b.putFloat("fat", fat);
            b.putFloat("bone", bone);
            b.putFloat("visceral", visceral);
            b.putFloat("bmr", bmr);

            // Byte 8 gives userno from its low nibble and fitness from its high bits by arithmetic
            // shift; gender is bit 7 of byte 2.
            int userNo = (values[8]&0xFF) & 0xF;
            int fitness = values[8] >> 4;
            int gender = (values[2]&0xFF) >> 7;
            b.putFloat("height", height);
            b.putInt("fitness", fitness);
            b.putInt("gender", gender);
            b.putInt("userno", userNo);
        }

        b.putInt("err", errorInt);
        Log.d(TAG, "processValuesAsWeight16: "+weight +"kg" + " height:" + height + " final:" + (isMeasuring?"no":"yes")
        +" water:"+water+" muscle:"+muscle+" fat:"+fat+" bone:"+bone+" visceral:"+visceral+" bmr:"+bmr);
        return b;
    }

    private Bundle processMeasureResult(byte[] values) throws IllegalArgumentException {
        if (values.length != 20) throw new IllegalArgumentException("Incoming data length is not valid");
        
        Log.d(TAG, "Incoming data is 20 bytes long, start process");
        
        float height = 0.0f;
        float bone = 0.0f;
        float weight = 0.0f;
        float fat = 0.0f;
        float water = 0.0f;
        float muscle = 0.0f;
        float bmr = 0.0f;
        float visceral = 0.0f;

        Bundle b = new Bundle();
        b.putBoolean("finished", true);
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_WEIGHT_MEASURE_RESULT);

        int errorInt = SamicoPeripheral.DataReceivedNoError;
        // A high nibble of 0xF in byte 12 is the fat error, and then only "finished", the type and
        // the error code are sent.
        if(((values[12]&0xFF)>>4)==15) {
            errorInt = SamicoPeripheral.DataReceivedErrorFat;
            Log.d(TAG, "fat error v2");
        }else{
            int unit = 0;
            int unitbit=0;

            unitbit=values[1];
            long weightInt = (((0x3F&values[1])<<8)+(0xFF&values[2]));
            unitbit=(byte) (0xFF&unitbit);
            unit = (byte) (unitbit>>6);
            weight = weightInt / 10f;

            b.putFloat("weight", weight);
            if (unit==1)
            {
                b.putFloat("weightlb", -1);
            }
            else
            {
                b.putFloat("weightlb", -1);
            }


            height = values[10]&0xFF;
            // Byte 12 carries the top of fat (above byte 11) in its high nibble and the top of
            // water in its low nibble. For example 0x12 0x34 as bytes 12 and 13 gives water 0x234
            // = 564, which is 56.4.
            fat = (((long)((0xFF&values[12]) >> 4)<<8)+(0xFF&values[11]))/10f;
            water = (((long)((0xFF&values[12]) &0x0F)<<8)+(0xFF&values[13]))/10f;
            muscle = (((long)(0xFF&values[14])<<8)+(0xFF&values[15]))/10f;
            // Bone is byte 16 in tenths and visceral byte 17 as a whole number; bmr is not in this
            // packet and goes out as 0.
            bone = (0xFF&values[16])/10f;
            visceral = (0xFF & values[17]);

            b.putFloat("height2", height);
            b.putFloat("weight", weight);
            b.putFloat("weightlb", -1);
            b.putFloat("water", water);
            b.putFloat("muscle", muscle);
            b.putFloat("fat", fat);
            b.putFloat("bone", bone);
            b.putFloat("visceral", visceral);
            b.putFloat("bmr", bmr);
        }

        b.putInt("err", errorInt);
        Log.d(TAG, "processMeasureResult: " + weight + "kg" + " height:" + height + " water:" + water + " muscle:" + muscle + " fat:" + fat + " bone:" + bone + " visceral:" + visceral);
        return b;
    }
    
    private Bundle processValuesAsGlucose(byte[] values){

        Bundle bundle=null;
        //check custom profile
        if (shouldUseCustomProfile){
            bundle=processValuesAsGlucoseCustom(values);
        }else{
            bundle=processValuesAsGlucoseStandard(values);
        }
        return bundle;
    }
    
    private Bundle processValuesAsGlucoseStandard(byte[] values) {
        // Expected length starts at 10 and grows by 3 for flag bit 1, by 2 for bit 0 and by 2 for
        // bit 3; any other length returns null. Flag 0x03 expects 15 bytes, reads the
        // concentration from bytes 12 and 13 and type with location from byte 14.
        byte flag=values[0];
        
        boolean timeOffsetExist=false;
        double gluConcentration=0.0d;
        int type=0;
        int location=0;
        boolean isKildoaL=false;
        
        boolean hasSensorStatus=false;
        int sensorStatus=0;
        
        Bundle b=new Bundle();
        
        
        int currentPosition=10;
        int sysLength=10;
        if ((flag&0x02)==0x02) {
            Log.d(TAG, "start reading glucose concentration, start at byte : " + currentPosition);
            sysLength=sysLength+3;
        }
        else
            Log.d(TAG, "The reading does not contain glucose reading ");
        if ((flag&0x01)==0x01) {
            timeOffsetExist=true;
            currentPosition=currentPosition+2;
            sysLength=sysLength+2;
        }
        if ((flag&0x04)==0x04) {
            isKildoaL=true;
        }
        if ((flag&0x08)==0x08){
            hasSensorStatus=true;
            sysLength=sysLength+2;
        }
        
        if (sysLength!=values.length) {
            Log.d(TAG, "incoming data length does not match the value of flags");
            b=null;
        }
        else {
            if (timeOffsetExist) {
                int timeOffset=((values[10] << 8)+values[10]);
                // Turns the 16-bit value into a signed one: values above 32768 become negative, so
                // 65535 becomes -1.
                if (timeOffset>32768)
                    timeOffset=-(65536-timeOffset);
                Log.d(TAG, "time offset is" +timeOffset);
            }
            
            byte[] SFLOATBytes=Arrays.copyOfRange(values, currentPosition, currentPosition+2);
            // The two concentration bytes are decoded by IEEENumber as a 16-bit SFLOAT.
            gluConcentration=IEEENumber.IEEESFloatToDouble(SFLOATBytes);
            currentPosition=currentPosition+2;
            
            int typeAndLocation = values[currentPosition];
            type=(0xFF00&typeAndLocation)>>2;
            Log.d(TAG, "type : " +type);
            location=(typeAndLocation&0x00FF);
            Log.d(TAG, "location : " +location);
            currentPosition++;
            
            if (hasSensorStatus){
                sensorStatus=((values[currentPosition]&0xFF)+((values[currentPosition]&0xFF)<<8));
                Log.d(TAG, "status : " +sensorStatus);
            }
            b.putDouble("glucose", gluConcentration);
            b.putDouble("cholesterol", 0);
            b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_GLUCOSE_STANDARD);
        }
        return b;
    }
    
    private Bundle processValuesAsGlucoseCustom(byte[] values) {
        // Needs at least five bytes. Unit byte 0 reads two big-endian integers; unit byte 1 reads
        // each value as a whole byte plus a hundredths byte, so 01 05 32 04 0A gives 5.50 and
        // 4.10. Any other unit byte returns null.
        Bundle b=new Bundle();
        int u=1;
        if (values.length < 5) {
            Log.d("Weight", "glucose data length error");
            b=null;
        }
        else {
            byte unit = values[0];
            double number1 = 0;
            double number2 = 0;
            if (unit == (byte) 0x00) {
                u=1;
                number1 = (values[1]&0xFF)*256+(values[2]&0xFF);
                number2 = (values[3]&0xFF)*256+(values[4]&0xFF);
            } else if (unit == (byte) 0x01) {
                u=0;
                number1 = (double) (values[1]&0xFF)
                        + (double) (values[2]&0xFF)/100;
                number2 = (double) (values[3]&0xFF)
                        + (double) (values[4]&0xFF)/100;
            } else {
                Log.d("Weight", "glucose value unit error");
                return null;
            }
            b.putDouble("glucose", number1);
            b.putDouble("cholesterol", number2);
            // "unit ch/gl" is 1 for unit byte 0 and 0 for unit byte 1.
            b.putInt("unit ch/gl", u);
            b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_GLUCOSE_CUSTOM);
        }
        return b;
    }

    private Bundle processValueAsToothbrushData(byte[] values) {
        // The first byte picks the packet: 0xB2 and 0xB3 return Bundles for ACTION_NOTIFIED, while
        // 0xB4, 0xB6 and 0xB7 send their own broadcasts or next commands and return null. Any
        // other first byte returns null.
        Bundle result = null;
        if ((0xff & values[0]) == 0xb2) {
            result = processValueAsIntermediateToothbrushData(values);
        } else if ((0xff & values[0]) == 0xb3) {
            result = processValueAsToothbrushModeData(values);
        } else if ((0xff & values[0]) == 0xb4) {
            processValueAsToothbrushRecordData(values);
            return result;
        } else if ((0xff & values[0]) == 0xb6) {
            processValueAsVibrationSensorData(values);
            return result;
        } else if ((0xff & values[0]) == 0xb7) {
            processValueAsToothbrushRecordCountData(values);
            return result;
        }
        return result;
    }

    private void processValueAsVibrationSensorData(byte[] values) {
        // Only the two-byte B6 packet counts; the second byte 0x01 means on and any other value
        // off.
        if (values.length != 2) {
            Log.e(TAG, "received bytes is not a valid Toothbrush Vibration Sensor datum");
            return;
        }
        boolean value = (0xff & values[1]) == 0x01;
        Bundle bundle = new Bundle();
        bundle.putBoolean(TOOTHBRUSH_KEY_VIBRATION_VALUE, value);
        broadcastReceiveToothbrushVibrationValue(bundle);
    }

    private void processValueAsToothbrushRecordCountData(byte[] values) {
        if (values.length != 2) {
            Log.e(TAG, "received bytes is not a valid Toothbrush Record Count datum");
            return;
        }
        Bundle bundle = new Bundle();
        // The count is one unsigned byte, 0 to 255. Starting the download here continues the
        // sequence begun by requestDownloadToothbrushRecords.
        int count = 0xff & values[1];
        bundle.putInt("toothbrush record count", count);
        toothbrushRecordCount = count;
        startDownloadToothbrushRecords();
    }

    private Bundle processValueAsIntermediateToothbrushData(byte[] values) {
        Bundle bundle = null;
        // Six bytes: B2, mode, speed, step, duration, and a last byte that is not read.
        if (values.length != 6) {
            Log.e(TAG, "received bytes is not a valid intermediate toothbrush datum");
        } else {
            bundle = new Bundle();
            int intermediateMode = 0xff & values[1];
            int intermediateSpeed = 0xff & values[2];
            int intermediateStep = 0xff & values[3];
            int intermediateDuration = 0xff & values[4];
            bundle.putInt("intermediate mode", intermediateMode);
            bundle.putInt("intermediate step", intermediateStep);
            bundle.putInt("intermediate speed", intermediateSpeed);
            bundle.putInt("intermediate duration", intermediateDuration);
        }
        return bundle;
    }

    private void processValueAsToothbrushRecordData(byte[] dataBuffer) {
        // An invalid packet is simply read again. B4 FF is the end marker: with fewer distinct
        // indices than the count and fewer than two restarts the download restarts from A221FF,
        // otherwise the download is reported finished with true, even if records are still
        // missing.
        boolean valid = validateSessionData(dataBuffer);
        Log.d(TAG, (valid ? "" : "NOT") + " valid toothbrush session data");
        if (!valid) {
            readNextRecord();
        } else if ((0xff & dataBuffer[1]) == 0xff) {
            if (!(receivedToothbrushRecordIndex.size() < toothbrushRecordCount && retryDownloadToothbrushRecordCount < 2)) {
                broadcastDidFinishDownloadToothbrushRecords(true);
                return;
            }
            startDownloadToothbrushRecords();
            retryDownloadToothbrushRecordCount++;
        } else {

            Bundle b = new Bundle();
            int recordIndex = 0xff & dataBuffer[1];
            long dateCreateInLong = translateRecordDateTimeToLong(dataBuffer);

            // Duration is little-endian in bytes 7 and 8, so 78 00 gives 120. validateSessionData
            // has already checked that mode byte 9 is at most 7.
            int duration = ((0xff & dataBuffer[8]) << 8) + (0xff & dataBuffer[7]);
            int modeIndex = dataBuffer[9];

            b.putInt(TOOTHBRUSH_KEY_MODE_INDEX, modeIndex);
            b.putInt(TOOTHBRUSH_KEY_DURATION, duration);
            b.putLong(TOOTHBRUSH_KEY_DATE_CREATE, dateCreateInLong);
            b.putInt(TOOTHBRUSH_KEY_RECORD_INDEX, recordIndex);

            broadcastReceiveToothbrushRecord(b);
            // The set ignores indices received again after a restart, so the count check stays
            // correct, though the repeated record is broadcast again.
            receivedToothbrushRecordIndex.add(recordIndex);
            readNextRecord();
        }
    }

    private long translateRecordDateTimeToLong(byte[] dataBuffer) {
        // Reverses setToothbrushTime's packing: bytes 9B 39 give month 11, day 9 plus 16 = 25 and
        // hour 14. The shift of a negative byte carries sign bits, which the & 0x0f removes.
        // Milliseconds are not set, so they keep the current time's value.
        int year = (0xff & dataBuffer[2]) + 2000;
        int month = dataBuffer[3] & 0x0f;
        int day = ((dataBuffer[3] >> 4) & 0x0f) + ((dataBuffer[4] & 0x03) << 4);
        int hour = ((dataBuffer[4] & 0xff) >> 2) & 0x3f;
        int minute = 0xff & dataBuffer[5];
        int second = 0xff & dataBuffer[6];

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);

        Log.d(TAG, c.toString());

        return c.getTimeInMillis();
    }

    private void readNextRecord() {
        readToothbrushCharacteristic();
    }

    private boolean validateSessionData(byte[] dataBuffer) {
        int length = dataBuffer.length;
        // Accepts the two-byte end marker, with FF as byte 1, or a ten-byte record whose last
        // byte, the mode index, is at most 7.
        return (length == 2 && (0xff & dataBuffer[1] ) == 0xff) || (length == 10 && (0xff & dataBuffer[length - 1]) <= 0x07);
    }

    private Bundle processValueAsToothbrushModeData(byte[] values) {
        Bundle bundle = null;
        boolean valid = validateModeData(values);
        Log.d(TAG, (valid ? "" : "NOT") + " valid toothbrush mode data");
        if (!valid) {
            // An invalid packet is read again without being counted.
            readNextModeSetting();
        } else {
            ToothbrushMode tempMode = translateModeData(values);

            if (receivedModeSettings == null) {
                receivedModeSettings = new ArrayList<>();
            }
            // Only mode indices 0 to 3 are kept. Reading continues until index 7, and the set is
            // delivered only if exactly 3 were kept. Otherwise the kept modes are dropped and the
            // full read request is sent again.
            if (tempMode.getIndex() <= 3) {
                receivedModeSettings.add(tempMode);
            }

            boolean hasMoreToRead = tempMode.getIndex() < 7;
            if (hasMoreToRead) {
                readNextModeSetting();
            } else if (receivedModeSettings.size() == 3) {
                bundle = new Bundle();
                // The Bundle keeps the list it is given, so it gets a copy: the broadcast is
                // delivered after the clear below.
                bundle.putParcelableArrayList("toothbrush modes", new ArrayList<>(receivedModeSettings));
                receivedModeSettings.clear();
            } else {
                receivedModeSettings.clear();
                sendReadModeSettingsRequest();
            }
        }
        return bundle;
    }

    private Bundle processValueAsOximeterData(byte[] values) {
        // The first byte picks the packet: 0x80 waveform, 0x81 main reading, 0x82 alert
        // thresholds; anything else returns null.
        Bundle bundle = null;
        if ((0xff & values[0]) == 0x80) {
            bundle = processValueAsPlethysmogramData(values);
        } else if ((0xff & values[0]) == 0x81) {
            bundle = processValueAsOximeterMainData(values);
        } else if ((0xff & values[0]) == 0x82) {
            Log.d("alert","received alertSettings");
            bundle = processValueAsOximeterAlertSettings(values);
        }
        return bundle;
    }

    private Bundle processValueAsPlethysmogramData(byte[] values) {
        Bundle bundle = null;
        // Eleven bytes: the marker and ten unsigned samples, with 127 replaced by 50.
        if (values.length != 11) {
            Log.e(TAG, "received bytes is not a valid plethysmogram datum");
        } else {
            bundle = new Bundle();
            ArrayList<Integer> v = new ArrayList<>();
            for (int i = 1; i < 11; i ++) {
                int value = values[i] & 0xff;
                if (value == 127) {
                    value = 50;
                }
                v.add(value);
            }
            bundle.putIntegerArrayList("plethysmogram", v);
        }
        return bundle;
    }

    private Bundle processValueAsOximeterMainData(byte[] values) {
        Bundle bundle = null;
        if (values.length != 4) {
            Log.e(TAG, "received bytes is not a valid oximeter main datum");
        } else if (!shouldRecordOximData) {
            return null;
        }else{
            bundle = new Bundle();
            // Byte 1 is bpm, byte 2 SpO2 and byte 3 PI in tenths: 81 48 62 0F gives bpm 72, SpO2
            // 98 and PI 1.5. The invalid markers are 127 for SpO2 and 255 for bpm and PI.
            int spo2Value = 0xff & values[2];
            int bpmValue = 0xff & values[1];
            int piValue = 0xff & values[3];
            boolean valid = true;
            TempOximData oxim = new TempOximData();
            boolean spo2Valid = false;
            boolean bpmValid = false;
            boolean piValid = false;
            if (spo2Value == 127){
                oxim.setSpo2(TempOximData.INVALID_VALUE);
                valid = false;
            } else {
                oxim.setSpo2(spo2Value);
                spo2Valid = true;
            }
            if (bpmValue == 255){
                oxim.setBpm(TempOximData.INVALID_VALUE);
                valid = false;
            } else {
                oxim.setBpm(bpmValue);
                bpmValid = true;
            }
            if (piValue == 255) {
                oxim.setPi(TempOximData.INVALID_VALUE);
                valid = false;
            } else if(piValue != 0) {
                oxim.setPi(piValue / 10.0f);
                piValid = true;
            }
            if(piValid && bpmValid && spo2Valid) {
                if(oximeterState == OximeterState.NOT_MEASURING) {
                    oximeterState = OximeterState.MEASURING;
                }

            } else if(!piValid && !bpmValid && !spo2Valid) {
                if(oximeterState == OximeterState.MEASURING) {
                    oximeterState = OximeterState.FINISHED;
                    shouldRecordOximData = false;
                    broadcastOximeterMeasureFinished();
                }
                return null;
            }

            // Any one invalid marker drops the packet; only complete readings get a time stamp and
            // go out as "temp oxim".
            if(!valid) {
                bundle = null;
            }else{
                oxim.setDateCreate(new Date());
                bundle.putSerializable("temp oxim", oxim);
            }
        }
        return bundle;
    }

    private Bundle processValueAsOximeterAlertSettings(byte[] values) {
        Log.d("alert","processValueAsOximeterAlertSettings called");
        Bundle bundle;
        // Five bytes: 0x82, then SpO2 max, SpO2 min, bpm max and bpm min, each unsigned.
        if (values.length != 5) {
            Log.e(TAG, "received bytes is not a valid oximeter main datum");
            bundle = null;
        } else {
            int spo2Max = 0xff & values[1];
            int spo2Min = 0xff & values[2];
            int bpmMax = 0xff & values[3];
            int bpmMin = 0xff & values[4];
            bundle = new Bundle();
            bundle.putInt("spo2 max", spo2Max);
            bundle.putInt("spo2 min", spo2Min);
            bundle.putInt("bpm max", bpmMax);
            bundle.putInt("bpm min", bpmMin);
        }
        return bundle;
    }

    private Bundle processValuesAsTemperature(byte[] values) {
        Bundle b=new Bundle();
        // Expected length is 5 for the flag and the four-byte float, plus 7 for flag bit 1 and 1
        // for bit 2: flag 0x06 expects 13 bytes. A length mismatch returns null. With bit 0 set
        // the value goes through Utils.fahrenheitToCelsius before it is stored.
        int temLength=values.length;
        byte flag=values[0];
        boolean isCelsius=true;
        int sysLength=5;
        if ((flag&0x01)==0x01) {
            isCelsius=false;
        }
        if ((flag&0x02)==0x02) {
            Log.d(TAG, "time stamp field present");
            sysLength=sysLength+7;
        }
        else
            Log.d(TAG, "time stamp field not present");
        if ((flag&0x04)==0x04) {
            Log.d(TAG, "temperature type field  present");
            sysLength=sysLength+1;
        }
        else
            Log.d(TAG, "temperature type field not present");
        if (sysLength==temLength) {
            byte[] IEEEFloat=Arrays.copyOfRange(values, 1, 5);
            double tem=IEEENumber.IEEEFloatToDouble(IEEEFloat);
            b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_THERMOMETER);
            if (!isCelsius)
            {
                tem=Utils.fahrenheitToCelsius(tem);
            }
            b.putDouble("temp", tem);
            b.putInt("tempLocation", 0);
        }else {
            Log.d(TAG, "data error");
            b=null;
        }
        return b;
    }
    
    private Bundle processValuesAsBloodPressure(ILBLEDeviceCharacteristic characteristic){
        byte[] values=characteristic.getValue();
        Bundle b=null;
        // With the custom profile every packet goes to one parser; otherwise the characteristic's
        // UUID picks the measurement or the cuff pressure parser, and any other UUID returns null.
        if (shouldUseCustomProfile){
            b=processValuesAsBloodPressureCustom(values);
        }else{
            if (characteristic.getUuid().toString().equals("00002a35-0000-1000-8000-00805f9b34fb")){
                b=processValuesAsBloodPressureStandard(values);
            }else if (characteristic.getUuid().toString().equals("00002a36-0000-1000-8000-00805f9b34fb")){
                b=processValuesAsCuffPressure(values);
            }
        }

        return b;
    }
    
    private Bundle processValuesAsBloodPressureCustom(byte[] values) {
        Bundle b=new Bundle();
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_CUSTOM);
        double systolicPressureDouble=0.0d;
        double diastolicPressureDouble=0.0d;
        
        byte flag=values[0];
        boolean isCuff=false;
        // Flag bit 0x20 marks a live cuff pressure in byte 1; a length other than 3 is only logged
        // and the byte is still read.
        if ((flag&0x20)==0x20)
            isCuff=true;
        if (isCuff){
            Log.d(TAG, "blood pressure custom profile intermediate cuff pressure values");
            if (values.length!=3)
                Log.d(TAG, "blood pressure data length does not match its flag");
            int pressure = (0xff & values[1]);
            Log.d(TAG, "pressure value : " +pressure);
            b.putBoolean("cuff", true);
            b.putDouble("systolic", pressure);
        }else{
            Log.d(TAG, "blood pressure custom profile blood pressure values");
            
            // Systolic is bytes 1 and 2 and diastolic bytes 3 and 4, big-endian integers: 00 00 78
            // 00 50 gives 120 over 80. Pulse comes from bytes 7 and 8 only when flag bit 0x04 is
            // set, and is 0 otherwise.
            systolicPressureDouble=((values[1]&0xFF)*256)+(values[2]&0xFF);
            diastolicPressureDouble=((values[3]&0xFF)*256)+(values[4]&0xFF);
            int pulseRate=0;
            if ((flag&0x04)>0){
                pulseRate=((values[7]&0xFF)*256)+(values[8]&0xFF);
            }
            
            b.putBoolean("cuff", false);
            b.putDouble("systolic", systolicPressureDouble);
            b.putDouble("diastolic", diastolicPressureDouble);
            b.putDouble("pulse", pulseRate);
        }
        
        return b;
    }
    
    private Bundle processValuesAsBloodPressureStandard(byte[] values) {
        
        double systolicPressureDouble=0.0d;
        double diastolicPressureDouble=0.0d;
        double pulseRateDouble=0.0d;
        
        Bundle b=new Bundle();
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_STANDARD);
        
        b.putBoolean("cuff", false);
        
        byte flag=values[0];
        boolean hasPulseRate=false;
        boolean hasTimeStamp = false;
        boolean hasUserId = false;
        if ((flag&0x04)>0){
            hasPulseRate=true;
        }
        if ((flag&0x02)>0){
            hasTimeStamp=true;
        }
        if ((flag&0x08)>0){
            hasUserId=true;
        }
        int sysLe=7;
        if (hasTimeStamp)
            sysLe=sysLe+7;
        if (hasPulseRate)
            sysLe=sysLe+2;
        if (hasUserId)
            sysLe=sysLe+1;
        
        byte[] systolicBytes=Arrays.copyOfRange(values, 1, 3);
        systolicPressureDouble=IEEENumber.IEEESFloatToDouble(systolicBytes);
        b.putDouble("systolic", systolicPressureDouble);
        
        byte[] diastolicBytes=Arrays.copyOfRange(values, 3, 5);
        diastolicPressureDouble=IEEENumber.IEEESFloatToDouble(diastolicBytes);
        b.putDouble("diastolic", diastolicPressureDouble);
        
        if (hasPulseRate) {
            // Pulse follows the 7-byte time stamp when flag bit 0x02 is set, so it starts at byte
            // 14 instead of 7.
            int pulseRatePosition=7;
            if (hasTimeStamp)
                pulseRatePosition=pulseRatePosition+7;
            byte[] pulseRateBytes=Arrays.copyOfRange(values, pulseRatePosition, pulseRatePosition+2);
            pulseRateDouble=IEEENumber.IEEESFloatToDouble(pulseRateBytes);
            b.putDouble("pulse", pulseRateDouble);
        }
        return b;
    }
    
    private Bundle processValuesAsCuffPressure(byte[] values) {
        Bundle b=new Bundle();
        b.putInt("type string", SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_STANDARD);
        b.putBoolean("cuff", true);
        // The live cuff pressure is a two-byte SFLOAT at bytes 1 and 2 and is sent under
        // "systolic" with "cuff" true.
        byte[] IEEESFloat=Arrays.copyOfRange(values, 1, 3);
        double pressure=IEEENumber.IEEESFloatToDouble(IEEESFloat);
        b.putDouble("systolic", pressure);
        return b;
    }
    
    private void broadcastCharacteristicChanged(Bundle b){
        // Every parsed reading goes out under the extra "data available".
        Intent intent = new Intent(ACTION_NOTIFIED);
        intent.putExtra("data available", b);        
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastServiceDiscovered(String address){
        // The intent carries no extras; receivers learn only that discovery finished.
        Intent intent = new Intent(ACTION_SERVICE_DISCOVERED);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDeviceStatusChanged(Bundle b){
        Log.d("alert","broadcastDeviceStatusChanged");
        Intent intent = new Intent(ACTION_DEVICE_STATUS_CHANGED);
        intent.putExtra("data available", b);     
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSetNotified(Bundle b){
        Intent intent = new Intent(ACTION_SET_NOTIFIED);
        intent.putExtra("extra_characteristic", b);     
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastOximeterMeasureFinished() {
        Intent intent = new Intent(ACTION_OXIMETER_MEASURE_FINISHED);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFinishWriteModes(boolean isSuccess) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_WRITE_MODE_FINISHED);
        intent.putExtra(TOOTHBRUSH_KEY_IS_SUCCESS, isSuccess);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastReadVibrationFailed() {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_VIBRATION_READ_FAILED);
        broadcastManager.sendBroadcast(intent);
        return;
    }

    private void broadcastDidFinishDownloadToothbrushRecords(boolean isSuccess) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_DOWNLOAD_RECORD_FINISHED);
        intent.putExtra(TOOTHBRUSH_KEY_IS_SUCCESS, isSuccess);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDidFinishEraseToothbrushRecords(boolean isSuccess) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_ERASE_RECORD_FINISHED);
        intent.putExtra(TOOTHBRUSH_KEY_IS_SUCCESS, isSuccess);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastFinishSetToothbrushTime(boolean isSuccess) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_SET_TIME_FINISHED);
        intent.putExtra(TOOTHBRUSH_KEY_IS_SUCCESS, isSuccess);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastReceiveToothbrushRecord(Bundle bundle) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_RECORD_RECEIVED);
        intent.putExtra(TOOTHBRUSH_KEY_RECORD, bundle);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastReceiveToothbrushVibrationValue(Bundle bundle) {
        Intent intent = new Intent(ACTION_TOOTHBRUSH_VIBRATION_VALUE_RECEIVED);
        intent.putExtra(TOOTHBRUSH_KEY_VIBRATION, bundle);
        broadcastManager.sendBroadcast(intent);
    }
    
    public void testInterpretingData(byte[]values, int type){
        
        // Runs the given bytes through a parser chosen by the type argument and broadcasts any
        // result, without the "model" key. The weight path reads the connected device's name, so
        // for weight data mDevice must be set.
        Bundle b=null;
        switch (type) {
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_16:
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_4:
            case SamicoPeripheral.DEVICE_TYPE_WEIGHT_6:
                b = processValuesAsWeight(values);
                break;
            case SamicoPeripheral.DEVICE_TYPE_THERMOMETER:
                b = processValuesAsTemperature(values);
                break;
            case SamicoPeripheral.DEVICE_TYPE_GLUCOSE_STANDARD:
            case SamicoPeripheral.DEVICE_TYPE_GLUCOSE_CUSTOM:
                b = processValuesAsGlucose(values);
                break;
            case SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_CUSTOM:
                b = processValuesAsBloodPressureCustom(values);
                break;
            case SamicoPeripheral.DEVICE_TYPE_BLOOD_PRESSURE_STANDARD:
                b = processValuesAsBloodPressureStandard(values);
                break;
            default:
                Log.d(TAG, "type is not valid");
                break;
        }
        boolean success=b!=null?true:false;
        if(success)
            broadcastCharacteristicChanged(b);

    }

    public void resetOximMeasure() {
        // Lets a new oximeter measurement start: the state returns to NOT_MEASURING and main
        // readings are recorded again.
        oximeterState = OximeterState.NOT_MEASURING;
        receivedCount = 0;
        shouldRecordOximData = true;
    }

    private byte[] stepsBytesFromMode(ToothbrushMode mode) {
        // Three bytes per step in sorted order: duration, speed, then 0xFF on the last step and 0
        // on the others. Each value is cut to one byte, so a duration of 300 is sent as 44.
        List<ToothbrushStep> steps = mode.sortedSteps();
        int stepsCountToWrite = steps.size();
        int stepDataLength = 3;
        byte[] stepsBytes = new byte[stepsCountToWrite * stepDataLength];
        for(int i = 0; i < stepsCountToWrite; i++) {
            ToothbrushStep step = steps.get(i);
            stepsBytes[i * stepDataLength] = (byte)step.getDuration();
            stepsBytes[i * stepDataLength + 1] = (byte)step.getSpeed();
            stepsBytes[i * stepDataLength + 2] = (byte)(i == stepsCountToWrite - 1 ? 0xff : 0);
        }
        return stepsBytes;
    }

    private ToothbrushMode translateModeData(byte[] dataBuffer){
        // Byte 1 is the mode index; steps follow in groups of three starting at byte 2, with
        // duration and speed in the first two bytes. validateModeData runs first, so every group
        // has at least two bytes.
        int modeIndex = 0xff & dataBuffer[1];

        ToothbrushMode tempMode = new ToothbrushMode();
        tempMode.setIndex(modeIndex);

        List<ToothbrushStep> steps = new ArrayList<>();
        int stepIndex = 1;
        for(int stepStartIndex = 2; stepStartIndex < dataBuffer.length; stepStartIndex += 3) {

            if ((0xff & dataBuffer[stepStartIndex]) == 0xff) {
                Log.d(TAG, "Toothbrush mode " + modeIndex + " has non-stop duration!");
            }

            int duration = 0xff & dataBuffer[stepStartIndex];
            int speed = 0xff & dataBuffer[stepStartIndex + 1];

            ToothbrushStep step = new ToothbrushStep();
            step.setIndex(stepIndex);
            step.setDuration(duration);
            step.setSpeed(speed);

            steps.add(step);
            stepIndex++;
        }
        return tempMode;
    }

    private boolean validateModeData(byte[] dataBuffer) {
        // The bytes after the marker and index must be a multiple of three ending in 0xFF, or
        // leave two over with 0xFF second to last. Length 8 passes when byte 7 is 0xFF, length 7
        // when byte 5 is 0xFF, and length 2, with no step bytes, fails.
        int length = dataBuffer.length;
        int stepBytesLength = length - 2;
        if (stepBytesLength == 0) {
            return false;
        }
        return stepBytesLength % 3 == 0 && dataBuffer[length - 1] == (byte)0xff || stepBytesLength % 3 == 2 && dataBuffer[length - 2] == (byte)0xff;
    }
}

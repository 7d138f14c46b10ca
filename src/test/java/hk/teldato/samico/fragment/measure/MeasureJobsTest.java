/*
 * Robolectric tests that open the app's measuring screens from the Measure tab and drive them with
 * devices played by BleTestDevice. Every test first prepares the service with a
 * BleTestDevice.startService variant, then opens a screen with openMeasure. Most tests then
 * connect a simulated device, send frames, and check the labels, the Save button and the
 * DataPoints stored on the user made in setUp. tearDown clears the static Model.useBT2, destroys
 * the activity, and then stops the service, which resets the BLE classes' statics so each test
 * starts from the same state.
 */
package hk.teldato.samico.fragment.measure;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static hk.teldato.samico.fragment.measure.BleTestDevice.ADDRESS;
import static hk.teldato.samico.fragment.measure.BleTestDevice.openMeasure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.HistoryFragment;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.service.SamicoService;
import hk.teldato.samicolib.R;

/** Measuring from the Measure tab, with the devices played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobsTest {

    /**
     * Service and notify characteristic used for the blood pressure, glucose/cholesterol and scale
     * devices here; the v2 scale also gets a write characteristic, fff3.
     */
    private static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String FFF4 = "0000fff4-0000-1000-8000-00805f9b34fb";
    /**
     * The Bluetooth Health Thermometer service and its Temperature Measurement characteristic,
     * offered with the indicate property rather than notify.
     */
    private static final String THERMOMETER = "00001809-0000-1000-8000-00805f9b34fb";
    private static final String TEMPERATURE = "00002a1c-0000-1000-8000-00805f9b34fb";

    private ActivityController<MainActivity> main;
    /**
     * saveShowsHistory and the other checks count stored readings on this user.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        main = AppTestSupport.startMain();
        user = AppTestSupport.newUser("Ann");
    }

    @After
    public void tearDown() throws Exception {
        // Static, and set only by the classic scale test; while it is true the weight tab opens
        // MeasureWeightBT2Fragment instead of MeasureWeightFragment.
        Model.useBT2 = false;
        main.pause().stop().destroy();
        // stopService destroys the service only if it was created, closes any socket feed and
        // clears the BLE statics for the next test.
        BleTestDevice.stopService();
    }

    @Test
    public void aTabTapClosesTheOpenMeasureScreenAndShowsThatTab() throws Exception {
        BleTestDevice.startService();
        openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        // Opening a measure screen pushes one back-stack entry, so a count of one shows it is
        // open.
        assertEquals(1, main.get().getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(5, main.get().mTabHost.getTabWidget().getTabCount());

        // The tab switch must pop that entry, not just hide it, so the count drops to zero.
        AppTestSupport.clickTab(main, "history");
        assertEquals(0, main.get().getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("history", main.get().mTabHost.getCurrentTabTag());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof HistoryFragment);
    }

    @Test
    public void bloodPressureIsMeasuredAndSaved() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        // No write UUID, so the service offers only the notify characteristic.
        BleTestDevice ble = new BleTestDevice("BPM", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        // connect waits for the app's LE scan, reports the device to it, accepts the connection
        // and waits for the subscription; the light is selected once the link is up.
        ble.connect();
        assertTrue(view(screen, R.id.measure_pulse_light).isSelected());

        ble.send(0x20, 0x50, 0x00); // cuff pressure 80 mmHg
        ble.send(0x20, 0x8C, 0x00); // 140
        // While the cuff inflates, the sys label shows P and the dia label the cuff pressure, 0x8C
        // being 140.
        assertEquals("P", text(screen, R.id.measure_pulse_label_sys));
        assertEquals("140", text(screen, R.id.measure_pulse_label_dia));
        View save = view(screen, R.id.measure_pulse_button_save);
        assertFalse(save.isEnabled());

        ble.send(0x04, 0x00, 0x78, 0x00, 0x50, 0x00, 0x00, 0x00, 0x48); // 120/80, pulse 72
        assertEquals("120", text(screen, R.id.measure_pulse_label_sys));
        assertEquals("80", text(screen, R.id.measure_pulse_label_dia));
        assertEquals("72", text(screen, R.id.measure_pulse_label_pulse));
        // Only a final reading enables Save.
        assertTrue(save.isEnabled());
        ble.send(0x04, 0x00, 0x76, 0x00, 0x4E, 0x00, 0x00, 0x00, 0x46); // a further 118/78 leaves the locked reading
        assertEquals("120", text(screen, R.id.measure_pulse_label_sys));

        // Checks that the app switches to History and that exactly one blood pressure point was
        // stored.
        DataPoint saved = saveShowsHistory(save, DataPoint.TYPE_BLOOD_PRESSURE);
        assertEquals(120, saved.getSys(), 0);
        assertEquals(80, saved.getDia(), 0);
        assertEquals(72, saved.getPulse(), 0);
    }

    @Test
    public void aDeviceConnectedByItsAddressMeasuresAndDrops() throws Exception {
        BleTestDevice.startService();
        MeasureBaseFragment screen = (MeasureBaseFragment) openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        BleTestDevice ble = new BleTestDevice("BPM", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        // Connecting by address works for a device no scan has reported; accept then takes the
        // connection without the scan step that connect would wait for.
        assertTrue(screen.mService.connectDevice(ADDRESS)); // no scan found it first
        ble.accept();
        ble.send(0x04, 0x00, 0x78, 0x00, 0x50, 0x00, 0x00, 0x00, 0x48); // 120/80, pulse 72
        assertEquals("120", text(screen, R.id.measure_pulse_label_sys));

        // The shadow reports the link down through the GATT callback; settle lets the service and
        // screen handle it before the light is checked.
        shadowOf(ble.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        BleTestDevice.settle(Duration.ZERO);
        assertFalse(view(screen, R.id.measure_pulse_light).isSelected());
    }

    @Test
    public void aConnectionTimeoutEndsOnlyAnUnansweredAttempt() throws Exception {
        BleTestDevice.startService();
        MeasureBaseFragment screen = (MeasureBaseFragment) openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        // Turns on the manager's connection timeout for attempts that go unanswered.
        BleTestDevice.manager().setTryConnectTimeout(true);
        BleTestDevice ble = new BleTestDevice("BPM", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        screen.mService.connectDevice(ADDRESS); // the device does not answer
        BleTestDevice.settle(Duration.ZERO);
        // The first settle runs the queued connect job; the second moves the main clock 6 s on, so
        // a timeout scheduled there can fire and end the attempt.
        BleTestDevice.settle(Duration.ofSeconds(6));

        screen.mService.connectDevice(ADDRESS); // the next attempt runs and is answered
        ble.accept();
        // Advancing 6 s after the answer shows the timeout leaves an answered link alone: the
        // frame below still reaches the screen.
        BleTestDevice.settle(Duration.ofSeconds(6)); // and the link stays
        ble.send(0x04, 0x00, 0x78, 0x00, 0x50, 0x00, 0x00, 0x00, 0x48);
        assertEquals("120", text(screen, R.id.measure_pulse_label_sys));
    }

    @Test
    public void glucoseAndCholesterolAreShownInMgdlAndMmol() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_GLUCOSE_CHOLESTEROL); // the app's unit: mmol/L
        BleTestDevice ble = new BleTestDevice("GLU", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        ble.connect();

        ble.send(0x01, 0x00, 0x00, 0x05, 0x3C); // cholesterol 5.60, sent in mmol/L
        assertEquals("5.6mmol/L", text(screen, R.id.measure_cg_label_cholesterol));
        view(screen, R.id.measure_cg_l_slide_button).performClick();
        // The slide button shows cholesterol in mg/dL; 5.60 mmol/L at about 38.7 mg/dL per mmol/L
        // is 216.6, shown as 217.
        assertEquals("217mg/dL", text(screen, R.id.measure_cg_label_cholesterol));

        ble.send(0x00, 0x00, 0x5A, 0x00, 0x00); // glucose 90, sent in mg/dL
        assertEquals("90mg/dL", text(screen, R.id.measure_cg_label_glucose));
        view(screen, R.id.measure_cg_r_slide_button).performClick();
        // 90 mg/dL at 18 mg/dL per mmol/L is 5.0 mmol/L.
        assertEquals("5.0mmol/L", text(screen, R.id.measure_cg_label_glucose));

        DataPoint saved = saveShowsHistory(view(screen, R.id.measure_cg_button_save), DataPoint.TYPE_GLUCOSE);
        assertEquals(5.0, saved.getGlucose(), 1e-9);
        // Save on this screen stores only glucose here; no cholesterol point is made, even though
        // a cholesterol value was shown.
        assertTrue(user.getAllDataPoints(DataPoint.TYPE_CHOLESTEROL).isEmpty());
    }

    @Test
    public void temperatureIsShownInCelsiusAndFahrenheit() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_THERMOMETER); // the app's unit: °C
        BleTestDevice ble = new BleTestDevice("TEMP", ADDRESS, THERMOMETER, TEMPERATURE, PROPERTY_INDICATE, null);
        ble.connect();
        assertTrue(view(screen, R.id.measure_temperature_light).isSelected());
        // Flags 0x06 announce a time stamp and a type byte; the mantissa 0x000E88 is 3720 and the
        // exponent byte 0xFE is -2, giving 37.20.
        ble.send(0x06, 0x88, 0x0E, 0x00, 0xFE, 0xE8, 0x07, 3, 25, 8, 30, 0, 0x02); // 37.20 °C, time stamp, type
        assertEquals("37.2", text(screen, R.id.measure_temperature_label));
        view(screen, R.id.measure_temperature_button_clear).performClick();
        view(screen, R.id.measure_temperature_button_unit).performClick(); // a cleared reading stays 0.0 in °F
        assertEquals("0.0", text(screen, R.id.measure_temperature_label));
        view(screen, R.id.measure_temperature_button_unit).performClick();

        ble.send(0x05, 0x84, 0x26, 0x00, 0xFE, 0x02); // 98.60 °F (flags: °F, type byte)
        // The screen is in °C, so 98.60 °F is shown as (98.6 − 32) × 5/9 = 37.0.
        assertEquals("37.0", text(screen, R.id.measure_temperature_label));
        ble.send(0x04, 0x6D, 0x0E, 0x00, 0xFE, 0x02); // a further 36.93 °C leaves the frozen reading
        view(screen, R.id.measure_temperature_button_unit).performClick();
        // In °F the kept reading shows 98.6, and the unit button's text becomes the °F string.
        assertEquals("98.6", text(screen, R.id.measure_temperature_label));
        assertEquals(main.get().getString(R.string._f), text(screen, R.id.measure_temperature_button_unit));

        DataPoint saved = saveShowsHistory(view(screen, R.id.measure_temperature_button_save), DataPoint.TYPE_TEMPERATURE);
        // The point is stored in °C, whichever unit was on screen.
        assertEquals(37.0, saved.getTemperature(), 1e-6);
    }

    @Test
    public void bleScaleWeighsWithBodyFat() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_WEIGHT_BMI);
        // With Model.useBT2 false, the weight tab opens the BLE screen.
        assertTrue(screen instanceof MeasureWeightFragment);
        BleTestDevice ble = new BleTestDevice("Samico Scale", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        ble.connect();

        ble.send(0xCA, 0, 0, 0xAA, 0x02, 0x58, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); // measuring, 60.0 kg
        assertEquals("60.0", text(screen, R.id.measure_weight_label_weight));
        // final 70.0 kg, fat 20.0 %, bone 3.0 kg, muscle 35.0 %, water 52.0 %; the scale repeats it
        int[] result = {0xCB, 0, 0, 0xAA, 0x02, 0xBC, 0x00, 0xC8, 0x1E, 0x01, 0x5E, 0x05, 0x02, 0x08, 0x05, 0xDC};
        // The 0xCB frame, unlike the 0xCA frame above, carries the final values; 0x02BC is 700
        // tenths, 70.0 kg.
        ble.send(result);
        ble.send(result);
        assertEquals("70.0", text(screen, R.id.measure_weight_label_weight));
        assertEquals("20.0%", text(screen, R.id.measure_weight_label_fat));
        assertEquals("35.0%", text(screen, R.id.measure_weight_label_muscle));
        assertEquals("52.0%", text(screen, R.id.measure_weight_label_water));
        assertEquals("3.0kg", text(screen, R.id.measure_weight_label_bone));

        DataPoint dp = saveShowsHistory(view(screen, R.id.measure_weight_button_save), DataPoint.TYPE_WEIGHT);
        assertEquals(70.0, dp.getWeight(), 1e-4);
        assertEquals(DataPoint.WEIGHT_TYPE_BODY_FAT, dp.getWeightType());
        assertEquals(20.0, dp.getFat(), 1e-4);
        assertEquals(35.0, dp.getMuscle(), 1e-4);
        assertEquals(52.0, dp.getWater(), 1e-4);
        assertEquals(3.0, dp.getBone(), 1e-4);
        // 0xAA is 170 cm, so the BMI is 70 / 2.89 ≈ 24.22.
        assertEquals(70 / (1.7 * 1.7), dp.getBmi(), 1e-3); // from the height the scale sent
    }

    @Test
    public void v2ScaleWeighsFromItsUnitByteAndGivesItsFat() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_WEIGHT_BMI);
        BleTestDevice ble = new BleTestDevice("Selvera_Scale_V2", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY,
                "0000fff3-0000-1000-8000-00805f9b34fb");
        ble.connect();

        // Of 0x429A, the top two bits 01 give the unit and the remaining 0x029A = 666 tenths give
        // 66.6 kg.
        ble.send(0x00, 0x42, 0x9A); // measuring: unit bits 01 (kg) over 0x29A, 66.6 kg
        assertEquals("66.6", text(screen, R.id.measure_weight_label_weight));
        // Without its unit bits, 0x42A4 is 0x2A4 = 676, so 67.6 kg.
        ble.send(0x01, 0x42, 0xA4, 0x01, 0xF4); // 67.6 kg with the resistance
        assertEquals("67.6", text(screen, R.id.measure_weight_label_weight));
        // 70.0 kg, height 170, fat 0x100 (25.6 %) over bytes 12 high nibble and 11, water 0x208 (52.0 %)
        int[] result = {0x00, 0x42, 0xBC, 0, 0, 0, 0, 0, 0, 0, 0xAA, 0x00, 0x12, 0x08, 0x01, 0x5E, 0x1E, 5, 0, 0};
        // 0x42BC without its unit bits is 0x2BC = 700, 70.0 kg; it is sent twice, as with the
        // other scale.
        ble.send(result);
        ble.send(result);
        assertEquals("70.0", text(screen, R.id.measure_weight_label_weight));
        assertEquals("25.6%", text(screen, R.id.measure_weight_label_fat));
        assertEquals("52.0%", text(screen, R.id.measure_weight_label_water));
    }

    @Test
    public void classicScaleWeighsThroughItsSocket() throws Exception {
        // Set before the screen opens, so the weight tab picks the classic screen; tearDown clears
        // it.
        Model.useBT2 = true;
        // Bluetooth on and the service not created, so stopService below only closes the socket
        // feed and has nothing to destroy.
        BleTestDevice.startService(true, false);
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_WEIGHT_BMI);
        assertTrue(screen instanceof MeasureWeightBT2Fragment);
        // Discovery reports the bonded device; the helper waits for the screen's btSocket and
        // keeps its input feeder for stream.
        BleTestDevice.offerBondedDevice("HC-06", screen);
        assertTrue(view(screen, R.id.measure_weight_light).isSelected());

        // 21-byte frames (4 header bytes, the 16-byte reading, 1 end byte), each followed by 5 x FF
        BleTestDevice.stream(0x5A, 0x15, 0x00, 0x01, 0xCA, 0, 0, 0xAA, 0x02, 0x58, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                0x5A, 0x15, 0x00, 0x01, 0xCB, 0, 0, 0xAA, 0x02, 0xBC, 0x00, 0xC8, 0x1E, 0x01, 0x5E, 0x05, 0x02, 0x08, 0x05, 0xDC, 0x00,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF);
        View save = view(screen, R.id.measure_weight_button_save);
        // The socket is read on another thread, so the test polls until the final frame enables
        // Save.
        BleTestDevice.await(() -> save.isEnabled() ? true : null);
        assertEquals("70.0", text(screen, R.id.measure_weight_label_weight));
        assertEquals("20.0", text(screen, R.id.measure_weight_label_fat));
        assertEquals("3.0kg", text(screen, R.id.measure_weight_label_bone));
        // a further finished 60.0 kg leaves the kept reading
        BleTestDevice.stream(0x5A, 0x15, 0x00, 0x01, 0xCB, 0, 0, 0xAA, 0x02, 0x58, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00,
                0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x5A);
        // Nothing signals when the reader has taken these bytes, so the test sleeps before running
        // the main looper.
        Thread.sleep(300);
        AppTestSupport.idle();
        assertEquals("70.0", text(screen, R.id.measure_weight_label_weight));

        save.performClick();
        AppTestSupport.idle();
        // This screen stays open after saving, with Save disabled, and exactly one weight point is
        // stored.
        assertFalse(save.isEnabled());
        List<DataPoint> saved = user.getAllDataPoints(DataPoint.TYPE_WEIGHT);
        assertEquals(1, saved.size());
        assertEquals(70.0, saved.get(0).getWeight(), 1e-4);
        assertEquals(DataPoint.WEIGHT_TYPE_BODY_FAT, saved.get(0).getWeightType());
        assertEquals(20.0, saved.get(0).getFat(), 1e-4);

        // Paused with the link up, which then ends (a phone's socket close ends the read; here the
        // stream's end, which stopService closes), and the discovery pass ends: resumed, it scans.
        main.pause();
        BleTestDevice.stopService();
        Thread.sleep(300);
        AppTestSupport.idle();
        // Discovery is stopped by hand, so a later isDiscovering can come only from the resumed
        // screen starting a new pass.
        BleTestDevice.adapter().cancelDiscovery();
        main.resume();
        assertTrue(BleTestDevice.adapter().isDiscovering());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        BleTestDevice.startService(false, false);
        MeasureBaseFragment screen = (MeasureBaseFragment) openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        BleTestDevice.createService(); // the system creates the service the screen has bound
        AppTestSupport.idle();
        assertFalse(screen.mService.connectDevice(ADDRESS)); // no manager to connect or scan with
        // With Bluetooth off, a scan request becomes the system request to enable it, started for
        // a result.
        screen.mService.startScan();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Turned on: the screen starts the service again
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BleTestDevice.adapter()).setEnabled(true);
        // Cleared, so the started service read below can only be the restart that the result
        // triggers.
        shadowOf(app).clearStartedServices();
        // Answering the enable request with RESULT_OK makes the screen stop SamicoService and
        // start it again.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppTestSupport.idle();
        assertEquals(SamicoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(SamicoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void frameTheParserRefusesChangesNothing() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_THERMOMETER);
        BleTestDevice ble = new BleTestDevice("TEMP", ADDRESS, THERMOMETER, TEMPERATURE, PROPERTY_INDICATE, null);
        ble.connect();
        // Flags 0x04 say a type byte follows the value, but the frame ends after the exponent byte
        // 0xFE, so the reading is refused and the label keeps 0.0.
        ble.send(0x04, 0x79, 0x09, 0x00, 0xFE); // the flags promise a type byte that is missing
        assertEquals("0.0", text(screen, R.id.measure_temperature_label));

        ble.send(0x04, 0x6D, 0x0E, 0x00, 0xFE, 0x02); // 36.93 °C
        assertEquals("36.9", text(screen, R.id.measure_temperature_label));
        view(screen, R.id.measure_temperature_button_save).performClick();
        AppTestSupport.idle();
        // The label rounds to one decimal, 36.9, but the stored point keeps 36.93: 0x0E6D is 3693,
        // with exponent -2.
        assertEquals(36.93, user.getAllDataPoints(DataPoint.TYPE_TEMPERATURE).get(0).getTemperature(), 1e-6);
    }

    @Test
    public void clearResetsTheScreen() throws Exception {
        BleTestDevice.startService();
        Fragment screen = openMeasure(main, user, DataPoint.TYPE_BLOOD_PRESSURE);
        BleTestDevice ble = new BleTestDevice("BPM", ADDRESS, FFF0, FFF4, PROPERTY_NOTIFY, null);
        ble.connect();
        ble.send(0x04, 0x00, 0x78, 0x00, 0x50, 0x00, 0x00, 0x00, 0x48); // 120/80, pulse 72
        Button save = (Button) view(screen, R.id.measure_pulse_button_save);
        assertTrue(save.isEnabled());

        // Clear zeroes all three labels and disables Save.
        view(screen, R.id.measure_pulse_button_clear).performClick();
        AppTestSupport.idle();
        assertEquals("0", text(screen, R.id.measure_pulse_label_sys));
        assertEquals("0", text(screen, R.id.measure_pulse_label_dia));
        assertEquals("0", text(screen, R.id.measure_pulse_label_pulse));
        assertFalse(save.isEnabled());
        // a disabled Save looks disabled
        int enabledColour = save.getTextColors().getColorForState(new int[]{android.R.attr.state_enabled}, 0);
        assertNotEquals(enabledColour, save.getCurrentTextColor());

        // After Clear the next reading is taken, unlike the further reading that the save test
        // ignores.
        ble.send(0x04, 0x00, 0x76, 0x00, 0x4E, 0x00, 0x00, 0x00, 0x46); // the next reading: 118/78, pulse 70
        assertEquals("118", text(screen, R.id.measure_pulse_label_sys));
        assertTrue(save.isEnabled());
    }

    /** Presses Save: History is shown and holds the one reading of the type, which is returned. */
    private DataPoint saveShowsHistory(View save, int type) {
        save.performClick();
        AppTestSupport.idle();
        // Save also switches the app to the History tab.
        assertEquals("history", main.get().mTabHost.getCurrentTabTag());
        List<DataPoint> saved = user.getAllDataPoints(type);
        // Exactly one point of the type, so each test saves a type only once.
        assertEquals(1, saved.size());
        return saved.get(0);
    }

    private static View view(Fragment screen, int id) {
        // Looks only in the fragment's own view tree; an id not found there gives null.
        return screen.getView().findViewById(id);
    }

    private static String text(Fragment screen, int id) {
        // Casts, so the id must name a TextView or a subclass such as Button.
        return ((TextView) view(screen, id)).getText().toString();
    }
}

/*
 * Runs the oximeter measurement screen end to end under Robolectric, with a scripted Oximeter
 * device that pushes notification packets and answers the app's writes. Each test starts the main
 * activity with a new user and the BLE service. It then opens OximeterWrapperActivity from the
 * Measure grid and only then connects the device. The tests check the live and averaged values,
 * the charts, the stored DataPoints, the limit notifications and the limit-sync dialog. The
 * helpers find views, read private chart state by reflection and work the picker dialogs of
 * AlertSettingsActivity.
 */
package hk.teldato.samico.fragment.measure;

import static hk.teldato.samico.AppTestSupport.newUser;
import static hk.teldato.samico.AppTestSupport.startMain;
import static hk.teldato.samico.fragment.measure.BleTestDevice.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.achartengine.model.TimeSeries;

import hk.teldato.samico.activity.AlertSettingsActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterWrapperActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;
import hk.teldato.view.ChartView;

/** The oximeter screen and its alarm limits, with the oximeter played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class OximeterJobsTest {

    /** An oximeter keeping alarm limits: 01 asks for them (answered with 82), 02 then 4 bytes sets them. */
    static class Oximeter extends BleTestDevice {
        /**
         * Device-side limits in the order SpO2 high, SpO2 low, pulse high, pulse low. The 82 reply
         * sends them in this order and a set write overwrites them in the same order, so a test
         * can read them to see what the app wrote.
         */
        int[] limits;
        /**
         * True from a "02" write until the next 8-hex-digit write, which is then taken as the four
         * new limits.
         */
        private boolean setting;

        Oximeter(int spo2High, int spo2Low, int bpmHigh, int bpmLow) {
            // One service with a notify characteristic and the write characteristic the app sends
            // its commands to, under the shared ADDRESS.
            super("OXI", ADDRESS, "CDEACB80-5235-4C07-8846-93A37EE6B86D", "CDEACB81-5235-4C07-8846-93A37EE6B86D",
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, "CDEACB82-5235-4C07-8846-93A37EE6B86D");
            limits = new int[] {spo2High, spo2Low, bpmHigh, bpmLow};
        }

        @Override
        protected void onWrite(String hex) {
            // The setting check comes first so the four limit bytes after 02 are not read as a
            // command. For example, after 02 the write "635D7828" sets the limits to 99, 93, 120,
            // 40. Writes matching no branch change nothing.
            if (setting && hex.length() == 8) {
                for (int i = 0; i < 4; i++) {
                    // Each pair of hex digits is one byte in base 16, e.g. "5D" gives 93.
                    limits[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                setting = false;
            } else if (hex.equals("01")) {
                // Answers the limits query at once with the current array.
                notifyNow(0x82, limits[0], limits[1], limits[2], limits[3]);
            } else if (hex.equals("02")) {
                setting = true;
            }
        }
    }

    private ActivityController<MainActivity> main;
    private User user;
    /**
     * Kept so the result can later be handed back to the main activity as the reply to this exact
     * request.
     */
    private Intent request;
    private ActivityController<OximeterWrapperActivity> screen;

    @Before
    public void setUp() throws Exception {
        main = startMain();
        user = newUser("Ann");
        // Started for every test and stopped in tearDown, so each test gets a fresh service.
        BleTestDevice.startService();
    }

    @After
    public void tearDown() throws Exception {
        BleTestDevice.stopService();
    }

    /** Measure tab -> oximeter icon -> OximeterWrapperActivity, as MeasureFragment starts it. */
    private void openOximeter() throws Exception {
        // Goes through the Measure grid so the intent carries the same extras MeasureFragment puts
        // on it.
        request = BleTestDevice.requestFromGrid(main, user, DataPoint.TYPE_OXIMETER, OximeterWrapperActivity.class);
        screen = Robolectric.buildActivity(OximeterWrapperActivity.class, request).setup();
        // Runs the tasks the screen posted during setup before any device connects.
        settle(Duration.ZERO);
    }

    @Test
    public void readingsShowLiveThenAveragedAndSaveStoresTheSessionAndOpensHistory() throws Exception {
        openOximeter();
        // These limits match the app's limits at this point, as the null-dialog assertion shows,
        // so no sync dialog opens.
        Oximeter oxi = new Oximeter(100, 0, 250, 0);
        oxi.connect();
        assertNull("limits agree: no sync dialog", ShadowAlertDialog.getLatestAlertDialog());
        // Save stays disabled until a measurement has readings.
        assertFalse(view(R.id.measure_button_save).isEnabled());

        // The packet 72, 98, 25 shows as pulse 72, SpO2 98 and PI 2.5%, i.e. the third byte in
        // tenths of a percent.
        oxi.send(0x81, 72, 98, 25);
        assertEquals("98", text(R.id.spo2_tv));
        assertEquals("72", text(R.id.prBPM_tv));
        assertEquals("2.5%", text(R.id.pi_tv));
        oxi.send(0x80, 40, 60, 80, 100, 60, 40, 20, 10, 20, 30);
        assertEquals(46.0, bars().getBarHeightPercentage(0), 0);
        oxi.send(0x81, 76, 96, 15);
        assertEquals("96", text(R.id.spo2_tv));
        TimeSeries[] charts = charts();
        // Each reading adds one point to each series, so index 1 holds the second reading.
        assertEquals(2, charts[0].getItemCount());
        assertEquals(96.0, charts[0].getY(1), 0);
        assertEquals(76.0, charts[1].getY(1), 0);
        assertEquals(1.5, charts[2].getY(1), 0.001);

        // Finger out: the end of the measurement shows the averages.
        oxi.send(0x81, 0xFF, 0x7F, 0xFF);
        // The averaged view only appears after time has passed, so the clock is moved on 1100 ms.
        settle(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, view(R.id.avgText).getVisibility());
        // Averages of the two readings: SpO2 (98+96)/2 = 97, pulse (72+76)/2 = 74 and PI
        // (2.5+1.5)/2 = 2.0.
        assertEquals("97", text(R.id.spo2_tv));
        assertEquals("74", text(R.id.prBPM_tv));
        assertEquals("2.0", text(R.id.pi_tv));

        view(R.id.measure_button_save).performClick();
        // A second tap before the screen is gone finds nothing left to save.
        view(R.id.measure_button_save).performClick();
        settle(Duration.ZERO);
        // Saving finishes the screen with RESULT_OK.
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        List<DataPoint> points = user.getAllDataPoints(DataPoint.TYPE_OXIMETER);
        assertEquals(1, points.size());
        assertEquals(97f, points.get(0).getSpo2Avg(), 0.01f);
        assertEquals(74f, points.get(0).getBpmAvg(), 0.01f);
        assertEquals(2f, points.get(0).getPiAvg(), 0.01f);
        List<OximeterData> readings = points.get(0).getOximeterDatas();
        // The stored session keeps both readings as well as their averages.
        assertEquals(2, readings.size());

        // Robolectric does not return results by itself, so the result is delivered to main by
        // hand. Main then switches to tab index 2.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        settle(Duration.ZERO);
        assertEquals(2, main.get().mTabHost.getCurrentTab());
    }

    @Test
    public void clearAfterAMeasurementStartsAFreshOne() throws Exception {
        openOximeter();
        Oximeter oxi = new Oximeter(100, 0, 250, 0);
        oxi.connect();
        oxi.send(0x81, 72, 98, 25);
        oxi.send(0x81, 0xFF, 0x7F, 0xFF);
        settle(Duration.ofMillis(1100));

        // Clear resets the values to "--", hides the averages, disables Save and empties the
        // static series that outlive the fragment.
        view(R.id.measure_button_clear).performClick();
        settle(Duration.ofMillis(600));
        assertEquals("--", text(R.id.spo2_tv));
        assertEquals(View.GONE, view(R.id.avgText).getVisibility());
        assertFalse(view(R.id.measure_button_save).isEnabled());
        // The series start empty again, so the next session's averages cover only its own reading.
        assertEquals(0, charts()[0].getItemCount());

        oxi.send(0x81, 80, 95, 30);
        assertEquals("95", text(R.id.spo2_tv));
        oxi.send(0x81, 0xFF, 0x7F, 0xFF);
        settle(Duration.ofMillis(1100));
        assertEquals("95", text(R.id.spo2_tv)); // the averages are of this measurement alone
        assertEquals("80", text(R.id.prBPM_tv));
        view(R.id.measure_button_save).performClick();
        List<DataPoint> points = user.getAllDataPoints(DataPoint.TYPE_OXIMETER);
        assertEquals(1, points.size());
        assertEquals(95f, points.get(0).getSpo2Avg(), 0.01f);
        // Only the one reading taken after Clear is stored.
        assertEquals(1, points.get(0).getOximeterDatas().size());
    }

    @Test
    public void requestsOnAMissingCharacteristicLeaveTheQueueFree() throws Exception {
        openOximeter();
        String service = "CDEACB80-5235-4C07-8846-93A37EE6B86D";
        String write = "CDEACB82-5235-4C07-8846-93A37EE6B86D";
        // it lacks CDEACB81, which the app subscribes to and then asks for the limits
        BleTestDevice oxi = new BleTestDevice("OXI", BleTestDevice.ADDRESS, service, "CDEACB83-5235-4C07-8846-93A37EE6B86D",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, write);
        oxi.connect();
        // On connect the app still writes the 01 limits query, even though the characteristic it
        // subscribes to is missing.
        assertEquals("[01]", oxi.written.toString());

        // A read on the absent characteristic must fail without holding the request queue. The
        // write of 02 that follows still goes out, giving [01, 02].
        BleTestDevice.manager().readCharacteristic(BleTestDevice.ADDRESS, service, "CDEACB81-5235-4C07-8846-93A37EE6B86D");
        BleTestDevice.manager().writeCharacteristic(BleTestDevice.ADDRESS, service, write, new byte[] {2});
        settle(Duration.ZERO);
        assertEquals("[01, 02]", oxi.written.toString());
    }

    @Test
    public void readingsPastTheLimitsRaiseTheNotification() throws Exception {
        // The app's limits are set before the screen opens. The device gets the same values so no
        // sync dialog comes up.
        Model.getInstance().setSpo2Low(94);
        Model.getInstance().setBpmHigh(120);
        openOximeter();
        Oximeter oxi = new Oximeter(100, 94, 120, 0);
        oxi.connect();

        oxi.send(0x81, 72, 98, 25);
        NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pulse 72 and SpO2 98 lie inside the limits, so there is no notification.
        assertEquals(0, shadowOf(nm).size());

        // Pulse 130 is above 120 and SpO2 90 is below 94, so both alarms fire: id 777 for SpO2 and
        // id 778 for pulse.
        oxi.send(0x81, 130, 90, 25);
        assertEquals(2, shadowOf(nm).size());
        assertEquals("SpO2 is too low", shadowOf(shadowOf(nm).getNotification(777)).getContentText());
        assertEquals("Pulse rate is too high", shadowOf(shadowOf(nm).getNotification(778)).getContentText());
    }

    @Test
    public void alertSettingsSaveTheLimitsAndTheSyncDialogWritesThemToTheOximeter() throws Exception {
        openOximeter();
        Oximeter oxi = new Oximeter(100, 0, 250, 0);
        oxi.connect();

        view(R.id.measure_button_alert).performClick();
        // Robolectric only records started activities, so the settings screen is built from the
        // recorded intent.
        Intent alert = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(AlertSettingsActivity.class.getName(), alert.getComponent().getClassName());
        // The oximeter screen is paused and stopped as if covered, so resuming it later reads the
        // device limits again.
        screen.pause().stop();
        ActivityController<AlertSettingsActivity> settings = Robolectric.buildActivity(AlertSettingsActivity.class, alert).setup();
        ViewGroup bpm = (ViewGroup) settings.get().findViewById(R.id.PRM_alert);
        ViewGroup spo2 = (ViewGroup) settings.get().findViewById(R.id.spo2_alert);
        pick(rows(bpm).get(0), 24);   // 120 bpm
        pick(rows(bpm).get(1), 8);    // 40 bpm
        pick(rows(spo2).get(0), 99);  // 99 %
        pick(rows(spo2).get(1), 93);  // 93 %
        // Saving from the menu stores the four picked limits in the Model.
        shadowOf(settings.get()).clickMenuItem(R.id.menu_save);
        settle(Duration.ZERO);
        assertTrue(settings.get().isFinishing());
        assertEquals(120, Model.getInstance().getBpmHigh());
        assertEquals(40, Model.getInstance().getBpmLow());
        assertEquals(99, Model.getInstance().getSpo2High());
        assertEquals(93, Model.getInstance().getSpo2Low());

        // Back on the oximeter, the device's limits are read again and differ.
        screen.start().resume();
        settle(Duration.ZERO);
        AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sync.isShowing());
        sync.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);
        // The positive button writes 02 followed by the four limit bytes, so 02 is the
        // second-to-last write.
        assertEquals("02", oxi.written.get(oxi.written.size() - 2));
        assertEquals(99, oxi.limits[0]);
        assertEquals(93, oxi.limits[1]);
        assertEquals(120, oxi.limits[2]);
        assertEquals(40, oxi.limits[3]);
    }

    @Test
    public void whenTheOximeterHasOtherLimitsTheSyncDialogCanTakeThem() throws Exception {
        openOximeter();
        Oximeter oxi = new Oximeter(98, 90, 130, 50);
        // These device limits differ from the app's, so the sync dialog opens as soon as the
        // device connects.
        oxi.connect();

        AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(sync.isShowing());
        // The neutral button takes the device's limits into the Model.
        sync.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(Duration.ZERO);
        assertEquals(98, Model.getInstance().getSpo2High());
        assertEquals(90, Model.getInstance().getSpo2Low());
        assertEquals(130, Model.getInstance().getBpmHigh());
        assertEquals(50, Model.getInstance().getBpmLow());
    }

    // ---- helpers

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ChartView.BarValueProvider bars() throws Exception {
        // The plethysmogram's bar heights are only reachable through ChartView's private provider
        // field.
        Field f = ChartView.class.getDeclaredField("provider");
        f.setAccessible(true);
        return (ChartView.BarValueProvider) f.get(view(R.id.plethysmogramChart));
    }

    /** The series the three charts (SpO2, BPM, PI) plot. */
    private static TimeSeries[] charts() throws Exception {
        // timeSeries is a static field, read with a null receiver. It holds SpO2, pulse and PI in
        // that order and persists across fragment instances.
        Field f = MeasureOximeterFragment.class.getDeclaredField("timeSeries");
        f.setAccessible(true);
        return (TimeSeries[]) f.get(null);
    }

    /** Opens a form row's picker dialog, picks the index and presses OK. */
    static void pick(View row, int index) throws Exception {
        row.performClick();
        settle(Duration.ZERO);
        // The latest dialog is the one the row click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is searched for in the dialog's decor view, because it sits somewhere inside
        // the dialog layout.
        com.quatetor.view.ScrollPickerView picker = find(dialog.getWindow().getDecorView(),
                com.quatetor.view.ScrollPickerView.class);
        // The index is set on slot 0, the picker's first column.
        picker.setSlotIndex(0, index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);
    }

    /** The clickable rows of a form. */
    static List<View> rows(View form) {
        List<View> rows = new java.util.ArrayList<View>();
        collect(form, rows);
        return rows;
    }

    /**
     * A view with a click listener is taken whole and its children are not searched. Other groups
     * are walked in child order, so rows come out in layout order and rows(form).get(0) is the top
     * row.
     */
    private static void collect(View v, List<View> rows) {
        if (v.hasOnClickListeners()) {
            rows.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), rows);
            }
        }
    }

    /**
     * Depth-first and pre-order, counting the view itself. Returns the first match, or null when
     * none is found.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

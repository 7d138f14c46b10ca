/*
 * Drives the toothbrush screens of the app under Robolectric against a scripted Bluetooth brush.
 * Each test starts MainActivity and a user, starts the Bluetooth test service, then opens
 * ToothBrushWrapperActivity the way the measure grid does. Brush answers the app's writes from its
 * own state (records, vibration, modes) and can fail, delay or drop on request, while settle
 * pushes the queued callbacks through. The tests then check what was written to the brush, what
 * was saved for the user and what the screens show, including the settings and program editors
 * reached from the toothbrush screen.
 */
package hk.teldato.samico.fragment.measure;

import static hk.teldato.samico.AppTestSupport.newUser;
import static hk.teldato.samico.AppTestSupport.openDatabases;
import static hk.teldato.samico.AppTestSupport.startMain;
import static hk.teldato.samico.fragment.measure.BleTestDevice.settle;
import static hk.teldato.samico.fragment.measure.OximeterJobsTest.find;
import static hk.teldato.samico.fragment.measure.OximeterJobsTest.pick;
import static hk.teldato.samico.fragment.measure.OximeterJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.ToothBrushProgramActivity;
import hk.teldato.samico.activity.ToothBrushSettingActivity;
import hk.teldato.samico.activity.ToothBrushWrapperActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.Toothbrush;
import hk.teldato.samico.database.model.ToothbrushMode;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.ToothbrushStep;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.service.SamicoService;
import hk.teldato.samicolib.R;
import hk.teldato.view.MySwitch;

/** The toothbrush screen and its settings, with the brush played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushJobsTest {

    /**
     * Used both by Brush and by knownBrush, so a brush stored for the user matches the device that
     * connects.
     */
    private static final String ADDRESS = "00:11:22:33:44:66";

    /**
     * A brush keeping records and a vibration setting. Replies come from reads of FFF3: A600 -> B7
     * count, A221FF -> the records then B4 FF, A502 -> B6 value, A211FF -> the modes (once); A222FF
     * erases, A500/A501 set. A link it dropped is gone.
     */
    static class Brush extends BleTestDevice {
        /**
         * Each entry is one raw record reply; A221FF sends them all, A222FF empties the list, and
         * A600 reports its size.
         */
        final List<int[]> records = new ArrayList<int[]>();
        boolean vibration = true;
        /**
         * When set, holdsAck makes the acknowledgement of the A222FF erase write wait until the
         * test calls ack().
         */
        boolean slowErase;
        /**
         * One-shot mode replies: A211FF sends them only while this is non-null and then clears it,
         * so a later A211FF gets no reply.
         */
        int[][] modes;
        /**
         * How many more A222FF writes are reported as failed; each failing write counts it down by
         * one.
         */
        int eraseFailures;

        Brush(int[]... records) {
            super("TOOTHBRUSH", ToothbrushJobsTest.ADDRESS, "456C6563-546F-6F74-6862-72757368FFF0",
                    "456C6563-546F-6F74-6862-72757368FFF4", BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    "456C6563-546F-6F74-6862-72757368FFF3");
            this.records.addAll(Arrays.asList(records));
        }

        @Override
        protected void onWrite(String hex) {
            if (hex.equals("A600")) {
                // The count is a single byte after B7, e.g. two records give B7 02.
                reply(new int[] {0xB7, records.size()});
            } else if (hex.equals("A221FF")) {
                // All records go out first and B4 FF follows as the end marker, so the app sees
                // the list close.
                reply(records.toArray(new int[0][]));
                reply(new int[] {0xB4, 0xFF});
            } else if (hex.equals("A222FF")) {
                records.clear();
            } else if (hex.equals("A502")) {
                reply(new int[] {0xB6, vibration ? 1 : 0});
            } else if (hex.equals("A500") || hex.equals("A501")) {
                // A501 turns vibration on and A500 turns it off; the next A502 reads back the new
                // value.
                vibration = hex.equals("A501");
            } else if (hex.equals("A211FF") && modes != null) {
                reply(modes);
                modes = null;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Once the app has closed a GATT, state changes for it are no longer passed on, so a
            // link the app gave up stays gone instead of reviving.
            if (!shadowOf(g).isClosed()) {
                super.onConnectionStateChange(g, status, newState);
            }
        }

        void disconnect() throws Exception {
            // Reset first so a later check of connected devices no longer finds the brush when the
            // disconnect callback runs.
            ShadowBluetoothManager.reset(); // the phone lists it as connected no more
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            settle(Duration.ZERO);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The countdown runs only for erase writes because of the short-circuit; with
            // eraseFailures = 4 the first four A222FF writes report GATT_FAILURE and the fifth
            // passes the real status.
            boolean fails = hex(c.getValue()).equals("A222FF") && eraseFailures-- > 0;
            super.onCharacteristicWrite(g, c, fails ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        protected boolean holdsAck(String hex) {
            return slowErase && hex.equals("A222FF");
        }
    }

    /** A record as the brush keeps it: B4 index, year-2000, day/month, hour/day, min, sec, duration LE, mode. */
    static int[] record(int index, int year, int month, int day, int hour, int minute, int duration, int mode) {
        // Packs day across two bytes: its low four bits sit above the month and its two high bits
        // under the hour. For record(1, 2024, 3, 25, 8, 30, 120, 1): B4 01 18 93 21 1E 00 78 00
        // 01, since 25 & 0x0F = 9 gives 0x93 and 8 << 2 | 1 gives 0x21; the duration is
        // little-endian, so 120 is 78 00.
        return new int[] {0xB4, index, year - 2000, (day & 0x0F) << 4 | month, hour << 2 | (day >> 4) & 3,
                minute, 0, duration & 0xFF, duration >> 8, mode};
    }

    /**
     * Set up fresh for each test; the wrapper screen is built from the intent the main activity
     * would start.
     */
    private ActivityController<MainActivity> main;
    private User user;
    /**
     * The intent that opened the toothbrush screen, kept so its result can later be delivered back
     * to main.
     */
    private Intent request;
    private ActivityController<ToothBrushWrapperActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Main and the user must exist before the service starts and before the grid request is
        // built from them.
        main = startMain();
        user = newUser("Ann");
        BleTestDevice.startService();
    }

    @After
    public void tearDown() throws Exception {
        BleTestDevice.stopService();
    }

    /** Measure tab -> toothbrush icon -> ToothBrushWrapperActivity, as MeasureFragment starts it. */
    private void openToothbrush() throws Exception {
        // Builds the same intent MeasureFragment starts, so the screen gets the user and data type
        // it expects.
        request = BleTestDevice.requestFromGrid(main, user, DataPoint.TYPE_TOOTHBRUSH, ToothBrushWrapperActivity.class);
        screen = Robolectric.buildActivity(ToothBrushWrapperActivity.class, request).setup();
        settle(Duration.ZERO);
    }

    private void knownBrush() {
        Toothbrush toothbrush = new Toothbrush();
        toothbrush.setMacAddress(ADDRESS);
        toothbrush.setUserId(user.getId());
        toothbrush.save();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void startStopKeepsItsPlaceOnASmallScreen() throws Exception {
        openToothbrush();
        // On a 320 by 470 dp screen the start button must still be laid out with a real height
        // rather than squeezed to zero.
        assertTrue(screen.get().findViewById(R.id.brush_button).getHeight() > 0);
    }

    @Test
    public void aNewBrushIsStoredGetsTimeAndModesAndItsRecordsAreSavedAsSessions() throws Exception {
        openToothbrush();
        Brush brush = new Brush(record(1, 2024, 3, 25, 8, 30, 120, 1), record(2, 2024, 3, 25, 20, 15, 95, 3));
        brush.connect();

        // An unknown address triggers the new-toothbrush prompt; accepting it stores the brush for
        // the user.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New toothbrush", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);

        assertEquals(1, user.toothbrushs().size());
        assertEquals(ADDRESS, user.toothbrushs().get(0).getMacAddress());
        // The first write carries the two-digit year in hex, e.g. A18018 for 2024, so it is built
        // from the current date rather than fixed.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
        assertTrue(brush.written.toString(), brush.written.get(0).startsWith(String.format("A180%02X", year)));
        assertEquals("A1011E50001E50001E50001E50FF", brush.written.get(1));
        assertTrue(brush.written.get(2).startsWith("A102"));
        assertTrue(brush.written.get(3).startsWith("A103"));
        // After setup writes at indices 0 to 3, the download runs as count, fetch, erase in that
        // order, and the erase empties the brush.
        assertEquals(Arrays.asList("A600", "A221FF", "A222FF"), brush.written.subList(4, 7));
        assertTrue("erased", brush.records.isEmpty());

        List<DataPoint> days = user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH);
        assertEquals(1, days.size());
        List<ToothbrushSession> sessions = days.get(0).getToothbrushSessions();
        assertEquals(2, sessions.size());
        // Both records land on one day as two sessions, 120 + 95 = 215 seconds.
        assertEquals(215, sessions.get(0).getDuration() + sessions.get(1).getDuration());
        assertTrue(screen.get().findViewById(R.id.brush_button).isEnabled());
    }

    @Test
    public void recordsDownloadedWhenTheUserHasToothbrushDataAreSavedAndHistoryOpens() throws Exception {
        knownBrush();
        ToothbrushSession earlier = new ToothbrushSession();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        earlier.setDateCreated(day.getTime());
        earlier.setDuration(100);
        earlier.setMode("Program 1");
        // Counts open databases before saving, so the later check shows the save and download
        // leave none open.
        int open = openDatabases();
        earlier.saveWithUser(user);
        openToothbrush();
        Brush brush = new Brush(record(1, 2024, 3, 25, 8, 30, 120, 1), record(2, 2024, 3, 26, 7, 0, 110, 2));
        brush.slowErase = true;
        brush.connect();

        // The download ends: the screen shows the score and leaves for History...
        assertEquals("A222FF", brush.written.get(brush.written.size() - 1));
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // ...and is stopped before the brush confirms the erase.
        screen.pause().stop().destroy();
        // The erase ack arrives only after the screen is destroyed, so saving must not depend on
        // the screen still being alive.
        brush.ack();

        int sessions = 0;
        for (DataPoint dp : user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH)) {
            sessions += dp.getToothbrushSessions().size();
        }
        // The earlier session plus the two downloaded records.
        assertEquals(3, sessions);
        assertTrue("saving sessions closes its databases", openDatabases() <= open);
        // Hands the screen's RESULT_OK back to main as the finished toothbrush request, which
        // should switch main to tab 2.
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        settle(Duration.ZERO);
        assertEquals(2, main.get().mTabHost.getCurrentTab());
    }

    @Test
    public void aFailedEraseKeepsTheRecordsForTheRetry() throws Exception {
        knownBrush();
        openToothbrush();
        Brush brush = new Brush(record(1, 2024, 3, 25, 8, 30, 120, 1));
        brush.eraseFailures = 4; // the first erase and the service's three retries
        brush.connect();
        // With every erase attempt failing, nothing is saved yet and a dialog waits for the user.
        assertTrue(user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH).isEmpty());

        // Pressing the positive button starts another round; since the records were never erased
        // they are downloaded again and now saved into one day.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);
        assertEquals(1, user.getAllDataPoints(DataPoint.TYPE_TOOTHBRUSH).size());
    }

    @Test
    public void leavingWhileBrushingStopsTheTimerWithoutAnError() throws Exception {
        knownBrush();
        openToothbrush();
        Brush brush = new Brush();
        brush.connect();
        brush.send(0xB2, 1, 50, 1, 5, 0); // program 1 runs
        // A Vector because the handler may be called from a timer thread while the test thread
        // later reads the list.
        List<Throwable> thrown = new java.util.Vector<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread after the screen is gone; the old handler is put
        // back in finally so later tests keep their own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            screen.pause().stop().destroy();
            // Gives a running timer time to tick after destroy and fail if it still touches the
            // screen.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared as text so a failure prints the exceptions caught.
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void theProgramDialogChoosesTheProgramThatStartAndStopRun() throws Exception {
        knownBrush();
        openToothbrush();
        Brush brush = new Brush();
        brush.connect();
        Button program = (Button) screen.get().findViewById(R.id.toothbrushProgramSelected);
        Button start = (Button) screen.get().findViewById(R.id.brush_button);
        // A known brush connects without the new-brush prompt, so start is enabled at once.
        assertTrue(start.isEnabled());
        assertEquals("Program 1", program.getText().toString());

        program.performClick();
        settle(Duration.ZERO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = find(dialog.getWindow().getDecorView(), RadioGroup.class);
        group.check(R.id.program2RadioButton);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);
        assertEquals("Program 2", program.getText().toString());
        // The choice is stored for the user, not only shown on the button.
        assertEquals(2, Model.getInstance().selectedToothbrushModeForUser(user).getIndex());

        start.performClick();
        settle(Duration.ZERO);
        // Starting sends A4 with the selected program number, so program 2 gives A402.
        assertEquals("A402", brush.written.get(brush.written.size() - 1));
        assertEquals("Stop", start.getText().toString());
        brush.send(0xB2, 2, 50, 1, 65, 0);
        // The fifth byte of the B2 status is read as elapsed seconds here: 65 shows as 01:05.
        assertEquals("01:05", ((TextView) screen.get().findViewById(R.id.tv_time)).getText().toString());

        start.performClick();
        settle(Duration.ZERO);
        // Stopping sends A300 and the button returns to Start before the brush confirms.
        assertEquals("A300", brush.written.get(brush.written.size() - 1));
        assertEquals("Start", start.getText().toString());
        // The brush reports it stopped: its records are fetched.
        int before = brush.written.size();
        brush.send(0xB2, 0, 0, 0, 0, 0);
        // An all-zero B2 status means the brush stopped, and the first write it causes is the A600
        // count request.
        assertEquals("A600", brush.written.get(before));
    }

    @Test
    public void aNewBrushAcceptedWhileAwayGetsItsModesInTurnWhenItIsBack() throws Exception {
        openToothbrush();
        Brush brush = new Brush();
        brush.connect();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The brush drops before the prompt is answered, so accepting it must not write to a
        // closed link.
        brush.disconnect();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // its time is not sent
        settle(Duration.ZERO);
        assertTrue(brush.written.isEmpty());

        brush.connect();
        // On reconnect the stored brush gets its setup writes starting at index 0, as in the
        // first-connection test but without the time write first.
        assertEquals("A1011E50001E50001E50001E50FF", brush.written.get(0));
        assertTrue(brush.written.toString(), brush.written.get(1).startsWith("A102"));
    }

    @Test
    public void modesTheBrushSendsAreReadAgainAfterABadRoundAndDelivered() throws Exception {
        knownBrush();
        openToothbrush();
        Brush brush = new Brush();
        brush.connect();
        final List<Integer> delivered = new ArrayList<Integer>();
        // Collects the mode indices the service broadcasts; an intent without a mode list adds
        // nothing because of the loop condition.
        LocalBroadcastManager.getInstance(screen.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<ToothbrushMode> modes = intent.getBundleExtra("data available").getParcelableArrayList("toothbrush modes");
                for (int i = 0; modes != null && i < modes.size(); i++) {
                    delivered.add(modes.get(i).getIndex());
                }
            }
        }, new IntentFilter(SamicoService.ACTION_NOTIFIED));
        // Seven mode replies B3, index, 30, 50, FF for indices 1 to 7, followed by a single-zero
        // entry; the brush sends them once on the next A211FF.
        int[][] modes = new int[8][];
        for (int i = 1; i <= 7; i++) {
            modes[i - 1] = new int[] {0xB3, i, 30, 50, 0xFF};
        }
        modes[7] = new int[] {0};
        brush.modes = modes;
        // The first round: mode 2 comes damaged, so only two modes are kept and all are asked again.
        brush.reply(new int[] {0xB3, 2, 30, 50, 0}, modes[2], modes[3], modes[4], modes[5], modes[6]);
        // Pressing start makes the app ask again, and the A211FF reply set up above is sent.
        screen.get().findViewById(R.id.brush_button).performClick(); // the reads now start at the damaged mode 2
        settle(Duration.ZERO);
        // Mode 1 arrives once more as its own notification.
        brush.send(modes[0]);

        // The last write is the request to read the modes again.
        assertEquals("A211FF", brush.written.get(brush.written.size() - 1));
        // Only the modes kept across the rounds are broadcast, in index order.
        assertEquals(Arrays.asList(1, 2, 3), delivered);
    }

    /** Toothbrush screen -> settings button -> ToothBrushSettingActivity. */
    private ActivityController<ToothBrushSettingActivity> openSettings() throws Exception {
        // A stored brush avoids the prompt, so the settings button is usable once it connects.
        knownBrush();
        openToothbrush();
        Brush brush = new Brush();
        brush.connect();
        screen.get().findViewById(R.id.settingBtn).performClick();
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ToothBrushSettingActivity.class.getName(), intent.getComponent().getClassName());
        // The toothbrush screen is paused and stopped but not destroyed, as when a new activity
        // covers it.
        screen.pause().stop();
        ActivityController<ToothBrushSettingActivity> settings = Robolectric.buildActivity(ToothBrushSettingActivity.class, intent).setup();
        settle(Duration.ZERO);
        // Kept in the field so the settings tests can check what was written.
        this.brush = brush;
        return settings;
    }

    /**
     * Set by openSettings; null in tests that do not call it.
     */
    private Brush brush;

    @Test
    public void settingsSaveBrushesPerDayAndDurationAndReadAndWriteTheVibration() throws Exception {
        int open = openDatabases();
        ActivityController<ToothBrushSettingActivity> settings = openSettings();
        MySwitch vibration = (MySwitch) settings.get().findViewById(R.id.vibration_switch);
        // Brush starts with vibration on, and the switch shows the value read with A502.
        assertTrue("read from the brush", vibration.isChecked());

        List<View> targets = rows(settings.get().findViewById(R.id.target_list));
        // The first row sets brushes per day and the second the duration; the second row's pick is
        // stored as 60.
        pick(targets.get(0), 3);
        pick(targets.get(1), 5);
        vibration.performClick();
        shadowOf(settings.get()).clickMenuItem(R.id.menu_save);
        settle(Duration.ZERO);

        assertTrue(settings.get().isFinishing());
        // Turning the switch off and saving writes A500, and the brush keeps the new value.
        assertEquals("A500", brush.written.get(brush.written.size() - 1));
        assertFalse(brush.vibration);
        // Read from a freshly loaded user so the check sees what was saved, not the object in
        // memory.
        assertEquals(3, User.getUser((int) user.getId()).target().getTimes());
        assertEquals(60, User.getUser((int) user.getId()).target().getDuration());
        assertTrue("reading the target closes its database", openDatabases() <= open);
    }

    @Test
    public void aProgramsNameAndStepsAreEditedAndSaved() throws Exception {
        ActivityController<ToothBrushSettingActivity> settings = openSettings();
        settings.get().findViewById(R.id.program2).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Program 2 opens its editor with PROGRAM set to 2.
        assertEquals(2, intent.getIntExtra("PROGRAM", 0));
        // Only paused, so the settings screen can later be resumed and refresh the program name.
        settings.pause();
        ActivityController<ToothBrushProgramActivity> program = Robolectric.buildActivity(ToothBrushProgramActivity.class, intent).setup();
        EditText name = (EditText) program.get().findViewById(R.id.toothbrush_program_name);
        assertEquals("Program 2", name.getText().toString());
        name.setText("Evening");
        View firstStep = ((android.view.ViewGroup) program.get().findViewById(R.id.toothbrush_program_steps)).getChildAt(0);
        ((NumberPicker) firstStep.findViewById(R.id.step_duration)).setValue(45);
        ((RadioGroup) firstStep.findViewById(R.id.step_speed)).check(R.id.step_speed_slow);
        shadowOf(program.get()).clickMenuItem(R.id.menu_save);
        assertTrue(program.get().isFinishing());

        // Index 1 in the user's modes holds program 2.
        ToothbrushMode mode = user.toothbrushModes().get(1);
        assertEquals("Evening", mode.getName());
        ToothbrushStep step = mode.sortedSteps().get(0);
        assertEquals(45, step.getDuration());
        assertEquals(ToothbrushStep.TOOTHBRUSH_SPEED_SLOW, step.getSpeed());
        // The second step keeps its 30 seconds, so only the edited step changed.
        assertEquals(30, mode.sortedSteps().get(1).getDuration());

        settings.resume();
        assertEquals("Evening", ((TextView) settings.get().findViewById(R.id.program2)).getText().toString());
        shadowOf(settings.get()).clickMenuItem(R.id.menu_cancel);
        // Cancel asks for confirmation; accepting closes settings with RESULT_CANCELED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(Duration.ZERO);
        assertTrue(settings.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings.get()).getResultCode());
    }
}

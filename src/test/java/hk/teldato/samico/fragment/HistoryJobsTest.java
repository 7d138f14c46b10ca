/*
 * Exercises the History tab of a started MainActivity and the activities it opens. Covered are the
 * type buttons and toothbrush rows of the expandable list, deletes through the long-press menu,
 * CalendarActivity's day marks and day list, and OximeterSessionActivity's charts, line readout
 * and paging. Each test saves records for a fresh user, enters the tab, then acts through clicks,
 * touches and menu items. It calls idle() so posted work runs before the asserts. rows() flattens
 * each row on screen into one string of its visible texts. setUp saves Model's static device flags
 * and tearDown restores them, since some tests switch them off.
 */
package hk.teldato.samico.fragment;

import static hk.teldato.samico.AppTestSupport.enter;
import static hk.teldato.samico.AppTestSupport.idle;
import static hk.teldato.samico.AppTestSupport.newUser;
import static hk.teldato.samico.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.CaldroidFragment;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import hk.teldato.samico.activity.CalendarActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

/**
 * The History tab's jobs: the filtered list, a toothbrush row's sessions, deleting records, the
 * calendar and an oximeter session.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Model's static flags as they were before the test; tearDown puts them back so later tests
     * see the same devices.
     */
    private boolean hasThermometer, hasOximeter;
    private ActivityController<MainActivity> main;
    private User user;

    @Before
    public void setUp() throws Exception {
        hasThermometer = Model.hasThermometer;
        hasOximeter = Model.hasOximeter;
        main = startMain();
        user = newUser("Ann");
    }

    @After
    public void tearDown() {
        Model.hasThermometer = hasThermometer;
        Model.hasOximeter = hasOximeter;
    }

    @Test
    public void listShowsSelectedTypesNewestFirstAndToothbrushRowExpandsToItsSessions() {
        // With the thermometer off, its button and its record are left out of the list.
        Model.hasThermometer = false;
        value(DataPoint.TYPE_WEIGHT, day(1, 8), 61.5);
        value(DataPoint.TYPE_PULSE, day(2, 8), 123);
        value(DataPoint.TYPE_TEMPERATURE, day(3, 8), 37.5);
        brush(day(4, 7), 125, "Morning mode");
        brush(day(4, 21), 90, "Night mode");

        enter(main, user, "history");
        View view = history().getView();
        // The temperature button is gone, and the oximeter button, whose flag is untouched, still
        // shows.
        assertEquals(View.GONE, view.findViewById(R.id.history_btn_temp).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.history_btn_oximeter).getVisibility());
        ExpandableListView list = list();

        // Thermometer off and toothbrush not chosen: pulse, then weight.
        List<String> rows = rows(list);
        // Newest first: pulse of day 2, then weight of day 1.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("123"));
        assertTrue(rows.get(1), rows.get(1).contains("61.5"));

        // Tapping weight takes it out of the filter, leaving only the pulse row.
        view.findViewById(R.id.history_btn_weight).performClick();
        idle();
        assertEquals(1, rows(list).size());

        view.findViewById(R.id.history_btn_toothbrush).performClick();
        idle();
        rows = rows(list);
        // With toothbrush chosen, the list holds one row for day 4, which expands below into that
        // day's two sessions.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("2|"));

        // Clicking the group row expands it, and its child rows follow it in the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        rows = rows(list);
        assertEquals(3, rows.size());
        // 125 seconds shows as 2:05 and 90 seconds as 1:30, each followed by its mode text.
        assertTrue(rows.get(1), rows.get(1).contains("2:05|Morning mode"));
        assertTrue(rows.get(2), rows.get(2).contains("1:30|Night mode"));
    }

    @Test
    public void deleteRecordRemovesTheRowThatWasPressed() {
        DataPoint weight = value(DataPoint.TYPE_WEIGHT, day(1, 8), 61.5);
        value(DataPoint.TYPE_PULSE, day(2, 8), 123);
        DataPoint glucose = value(DataPoint.TYPE_GLUCOSE, day(3, 8), 5.5);
        enter(main, user, "history");
        ExpandableListView list = list();
        assertEquals(3, rows(list).size());

        // Rows run newest first (glucose, pulse, weight), so position 1 is the pulse.
        chooseInContextMenu(list, 1, R.string.delete_record);
        // Nothing is removed until the confirm dialog is accepted.
        assertEquals(3, user.getAllDataPoints().size());
        confirm();

        List<DataPoint> left = user.getAllDataPoints(null, false);
        // The pulse is gone; glucose (day 3) is listed before weight (day 1).
        assertEquals(2, left.size());
        assertEquals(glucose.getId(), left.get(0).getId());
        assertEquals(weight.getId(), left.get(1).getId());
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        // The list now holds glucose and weight, and the weight row is last.
        assertTrue(rows.get(1), rows.get(1).contains("61.5"));
    }

    @Test
    public void deleteAllRecordsRemovesEveryRecordOfTheSelectedTypes() {
        DataPoint weight = value(DataPoint.TYPE_WEIGHT, day(1, 8), 61.5);
        value(DataPoint.TYPE_PULSE, day(2, 8), 123);
        value(DataPoint.TYPE_GLUCOSE, day(3, 8), 5.5);
        value(DataPoint.TYPE_PULSE, day(4, 8), 118);
        brush(day(5, 7), 125, "Morning mode");
        enter(main, user, "history");
        ExpandableListView list = list();
        // Weight leaves the filter, so the rows are pulse (day 4), glucose and pulse (day 2).
        history().getView().findViewById(R.id.history_btn_weight).performClick();
        idle();
        assertEquals(3, rows(list).size());

        // Position 2 is the older pulse, but this item deletes every record of the types in the
        // filter, not only that row.
        chooseInContextMenu(list, 2, R.string.delete_all_record_of_types);
        confirm();

        assertEquals(0, rows(list).size());
        // Left are the weight, which was filtered out, and the toothbrush point, which was never
        // in the filter.
        List<DataPoint> left = user.getAllDataPoints();
        assertEquals(2, left.size());
        assertEquals(weight.getId(), left.get(0).getId());
        assertEquals(DataPoint.TYPE_TOOTHBRUSH, left.get(1).getType());
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void calendarMarksDaysWithDataListsADayAndKeepsTheDayWhenTheMonthChanges() {
        // Day 10 holds two types and day 20 one. Next month's day 10 holds a weight, used once the
        // month changes.
        value(DataPoint.TYPE_WEIGHT, thisMonth(0, 10, 8, 0), 61.5);
        value(DataPoint.TYPE_GLUCOSE, thisMonth(0, 10, 9, 0), 5.5);
        value(DataPoint.TYPE_PULSE, thisMonth(0, 20, 8, 0), 123);
        value(DataPoint.TYPE_WEIGHT, thisMonth(1, 10, 8, 0), 60.5);
        CalendarActivity calendar = openCalendar();
        View month = calendar.findViewById(R.id.Calendar);
        // Each type recorded on a day adds one ImageView to its cell: two on day 10, one on day
        // 20, none on day 11.
        assertEquals(2, count(dayCell(month, 10), ImageView.class));
        assertEquals(1, count(dayCell(month, 20), ImageView.class));
        assertEquals(0, count(dayCell(month, 11), ImageView.class));

        dayCell(month, 10).performClick();
        idle();
        ExpandableListView list = (ExpandableListView) calendar.findViewById(R.id.calendar_expandable_listview);
        List<String> rows = rows(list);
        // Tapping day 10 lists both of its records, weight (8:00) then glucose (9:00).
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("61.5"));
        assertTrue(rows.get(1), rows.get(1).contains("5.5"));

        // The > button moves on a month. The list then shows next month's day 10, so the chosen
        // day number is kept.
        find(month, Button.class, ">").performClick();
        idle();
        rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("60.5"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void calendarDayListHoldsTheWholeDay() {
        Calendar today = Calendar.getInstance();
        // other is yesterday, or day 2 when today is the 1st, so it stays in this month and is not
        // today.
        int other = today.get(Calendar.DAY_OF_MONTH) > 1 ? today.get(Calendar.DAY_OF_MONTH) - 1 : 2;
        // Today's reading is at 00:00:00, the first second of the day.
        value(DataPoint.TYPE_WEIGHT, thisMonth(0, today.get(Calendar.DAY_OF_MONTH), 0, 0), 61.5);
        // 59 * 60 + 30 seconds into hour 23 is 23:59:30, thirty seconds before that day ends.
        value(DataPoint.TYPE_WEIGHT, thisMonth(0, other, 23, 59 * 60 + 30), 60.5);
        CalendarActivity calendar = openCalendar();
        ExpandableListView list = (ExpandableListView) calendar.findViewById(R.id.calendar_expandable_listview);
        // Opened on today, the list starts at midnight; a tapped day runs to its last second.
        assertEquals(1, rows(list).size());
        dayCell(calendar.findViewById(R.id.Calendar), other).performClick();
        idle();
        assertEquals(1, rows(list).size());
    }

    @Test
    public void oximeterSessionShowsThreeChartsTheLineValuesAndMovesBetweenSessions() {
        // Each session's samples step up by one (and PI by 0.1), so the readout shows which sample
        // the line is on.
        DataPoint older = oximeter(day(1, 8), 95, 70, 1.1);
        value(DataPoint.TYPE_WEIGHT, day(1, 9), 61.5);
        oximeter(day(2, 8), 90, 80, 2.1);
        enter(main, user, "history");
        ExpandableListView list = list();
        // Row 0 is the newest record, the day 2 session; the day 1 weight and session come after
        // it.
        list.getChildAt(0).findViewById(R.id.oximeter_graph).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OximeterSessionActivity.class.getName(), intent.getComponent().getClassName());
        OximeterSessionActivity session = Robolectric.buildActivity(OximeterSessionActivity.class, intent).setup().get();
        idle();
        draw(session);

        int[] charts = { R.id.chart_spo2, R.id.chart_bpm, R.id.chart_pi };
        for (int chart : charts) {
            ViewGroup container = (ViewGroup) session.findViewById(chart);
            assertEquals(1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof GraphicalView);
        }
        // The line starts in the middle: the middle sample.
        assertLine(session, "91", "81", "2.2");
        // The prev button is hidden on the newest session.
        assertEquals(View.INVISIBLE, session.findViewById(R.id.prev_btn).getVisibility());

        // Dragged to the left: the first sample.
        ViewGroup root = (ViewGroup) session.findViewById(R.id.oxim_session_root);
        // Down at the middle, moved to a tenth of the width and released: a drag to the left.
        touch(root, MotionEvent.ACTION_DOWN, root.getWidth() / 2f);
        touch(root, MotionEvent.ACTION_MOVE, root.getWidth() / 10f);
        touch(root, MotionEvent.ACTION_UP, root.getWidth() / 10f);
        assertLine(session, "90", "80", "2.1");

        // next moves to the older day 1 session. Its readout shows its first sample, and next
        // hides because no older session exists.
        session.findViewById(R.id.next_btn).performClick();
        idle();
        draw(session);
        assertLine(session, "95", "70", "1.1");
        // The date label shows the first part of the session date as DateFormatUtil formats it.
        assertEquals(text(session, R.id.currentDate), DateFormatUtil.getInstance().format(older.getDateCreate())[0]);
        assertEquals(View.INVISIBLE, session.findViewById(R.id.next_btn).getVisibility());

        // prev returns to the day 2 session, and the readout again shows its first sample,
        // 90/80/2.1.
        session.findViewById(R.id.prev_btn).performClick();
        idle();
        draw(session);
        assertLine(session, "90", "80", "2.1");

        shadowOf(session).clickMenuItem(R.id.menu_email);
        idle();
        Fragment email = session.getSupportFragmentManager().findFragmentByTag("OximeterEmailFragment");
        // The session's email menu opens its own fragment, filled with the user's name.
        assertTrue(email instanceof OximeterEmailFragment && email.isResumed());
        assertEquals("Ann", text(session, R.id.email_txt_user));
    }

    @Test
    public void oximeterSessionIsRebuiltWhenTheScreenIsRecreated() {
        oximeter(day(2, 8), 90, 80, 2.1);
        enter(main, user, "history");
        list().getChildAt(0).findViewById(R.id.oximeter_graph).performClick();
        ActivityController<OximeterSessionActivity> session =
                Robolectric.buildActivity(OximeterSessionActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        idle();

        // After recreate the line is back at the middle sample, 91/81/2.2.
        session.recreate();
        idle();
        draw(session.get());
        assertLine(session.get(), "91", "81", "2.2");
    }

    @Test
    public void oximeterSessionWithNoSamplesShowsNoValues() {
        // An oximeter point saved with no samples at all.
        point(DataPoint.TYPE_OXIMETER, day(2, 8)).save();
        enter(main, user, "history");
        list().getChildAt(0).findViewById(R.id.oximeter_graph).performClick();
        OximeterSessionActivity session =
                Robolectric.buildActivity(OximeterSessionActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        idle();
        draw(session);
        // Each value reads "--" when there is no sample to show.
        assertLine(session, "--", "--", "--");
        shadowOf(session).clickMenuItem(R.id.menu_email);
        idle();
        // The email menu still works for a session with no samples.
        assertTrue(session.getSupportFragmentManager().findFragmentByTag("OximeterEmailFragment").isResumed());
    }

    /** A session of three samples a minute apart, each value one above the last. */
    private DataPoint oximeter(Date start, double spo2, double bpm, double pi) {
        DataPoint dp = point(DataPoint.TYPE_OXIMETER, start);
        dp.save();
        // Three samples: spo2, bpm and pi plus 0, 1 and 2 steps. With spo2 90 they are 90, 91, 92,
        // and pi 2.1 gives 2.1, 2.2, 2.3.
        for (int i = 0; i < 3; i++) {
            OximeterData od = new OximeterData();
            od.setDataPoint(dp);
            od.setDateCreate(new Date(start.getTime() + i * 60000L));
            od.setSpo2(spo2 + i);
            od.setBpm(bpm + i);
            od.setPi(pi + i / 10.0);
            od.save();
        }
        // Runs once all samples are saved, and the point is saved again to keep what it set.
        dp.updateOximValues();
        dp.save();
        return dp;
    }

    /** Draws the window, as the host does on screen. */
    private static void draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Draws the window into a bitmap of its own size, then idles so work posted while drawing
        // runs.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    private static void touch(View v, int action, float x) {
        // Down and event times 0, y at the view's vertical middle, no meta state. recycle returns
        // the event after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void assertLine(Activity session, String spo2, String bpm, String pi) {
        // All three values are joined with "/", so one failure message shows the whole line.
        assertEquals(spo2 + "/" + bpm + "/" + pi, text(session, R.id.tv_session_spo2) + "/"
                + text(session, R.id.tv_session_bpm) + "/" + text(session, R.id.tv_session_pi));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void calendarMarksNoDayForATypeWhoseDeviceIsOff() {
        // With the oximeter off, its session on day 12 gets no mark.
        Model.hasOximeter = false;
        value(DataPoint.TYPE_WEIGHT, thisMonth(0, 10, 8, 0), 61.5);
        oximeter(thisMonth(0, 12, 8, 0), 90, 80, 2.1);
        CalendarActivity calendar = openCalendar();
        View month = calendar.findViewById(R.id.Calendar);
        assertEquals(1, count(dayCell(month, 10), ImageView.class));
        assertEquals(0, count(dayCell(month, 12), ImageView.class));
        // On this xxhdpi screen the month title has the history's font size, not three times it.
        TextView title = ((CaldroidFragment) calendar.getSupportFragmentManager().findFragmentById(R.id.Calendar)).getMonthTitleTextView();
        // The size is compared in pixels, within half a pixel.
        assertEquals(calendar.getResources().getDimension(R.dimen.history_time_fontsize), title.getTextSize(), 0.5f);
    }

    private CalendarActivity openCalendar() {
        enter(main, user, "history");
        // The calendar button starts CalendarActivity, which is built here from the recorded
        // intent.
        history().getView().findViewById(R.id.history_calendar).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), intent.getComponent().getClassName());
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        idle();
        return calendar;
    }

    /** The calendar's cell for a day of the month shown: its first text is the day number. */
    private static View dayCell(View v, int day) {
        // Only a clickable group whose first child is a TextView with the day number counts. The
        // search is depth-first, so the first match in layout order wins.
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) {
            ViewGroup g = (ViewGroup) v;
            if (v.hasOnClickListeners() && g.getChildAt(0) instanceof TextView
                    && String.valueOf(day).equals(((TextView) g.getChildAt(0)).getText().toString())) {
                return v;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = dayCell(g.getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Matches on both the class and the exact text, e.g. Button and ">".
        if (type.isInstance(v) && text.equals(((TextView) v).getText().toString())) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int count(View v, Class<?> type) {
        // Counts the view itself as well as every descendant of the given class.
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += count(((ViewGroup) v).getChildAt(i), type);
            }
        }
        return n;
    }

    /** Long-presses the row at position and picks the menu item with that title. */
    private void chooseInContextMenu(ExpandableListView list, int position, int title) {
        list.getChildAt(position).performLongClick();
        idle();
        // The long-press menu appears as an AlertDialog whose list items are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String wanted = main.get().getString(title);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            if (wanted.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test when no item has the wanted title.
        throw new AssertionError("no menu item " + wanted);
    }

    private void confirm() {
        // Presses the positive button of the latest dialog, the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ExpandableListView list() {
        return (ExpandableListView) history().getView().findViewById(R.id.history_expandable_listview);
    }

    private DataPoint value(int type, Date date, double value) {
        DataPoint dp = point(type, date);
        // One number goes into weight, sys, glucose and temperature alike, so whichever field a
        // row's type shows carries it.
        dp.setWeight((float) value);
        dp.setSys(value);
        dp.setGlucose(value);
        dp.setTemperature(value);
        dp.save();
        return dp;
    }

    private HistoryFragment history() {
        return (HistoryFragment) main.get().getSupportFragmentManager().findFragmentByTag("history");
    }

    /** The texts of each row on screen, joined with "|". */
    static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<String>();
        // getChildCount counts only the rows laid out on screen, not every row of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            // Each text is followed by '|', so a session row reads like "2:05|Morning mode|".
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private DataPoint point(int type, Date date) {
        DataPoint dp = new DataPoint();
        dp.setUser(user);
        dp.setType(type);
        // Unsaved; callers set their values and save it themselves.
        dp.setDateCreate(date);
        return dp;
    }

    private void brush(Date date, long seconds, String mode) {
        ToothbrushSession s = new ToothbrushSession();
        s.setDateCreated(date);
        s.setDuration(seconds);
        s.setMode(mode);
        // Saved through saveWithUser, which also updates the day's toothbrush point.
        s.saveWithUser(user);
    }

    /** A time of a day in this month (months = 0) or a later one. */
    static Date thisMonth(int months, int dayOfMonth, int hour, int secondsInHour) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set first, then the month is shifted, then the wanted day is set.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // SECOND is lenient, so values over 59 roll into minutes: 3570 becomes 59:30.
        c.set(Calendar.SECOND, secondsInHour);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    static Date day(int dayOfMonth, int hour) {
        Calendar c = Calendar.getInstance();
        // The same fixed month as the other tests, so day numbers alone order the records.
        c.set(2024, Calendar.MAY, dayOfMonth, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}

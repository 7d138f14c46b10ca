/*
 * Tests the tape-measure and body-part screens reached from the Measure tab's tape item.
 * openTapeEntry builds BodyPartFrontActivity from the intent the main activity started. The tests
 * on that screen reorder, edit and delete parts in its list. openPager starts the BLE service and
 * builds BodyPartWrapperActivity, whose MeasureTapeFragment is tested for unit toggling, the goal
 * screen, result delivery, layout on a small screen and the Bluetooth status light. A new user
 * starts with the fixed parts Chest, Waist and Hip in orders 1 to 3, and names() reads them back
 * from the database as name@order strings.
 */
package hk.teldato.samico.fragment.measure;

import static hk.teldato.samico.AppTestSupport.enter;
import static hk.teldato.samico.AppTestSupport.idle;
import static hk.teldato.samico.AppTestSupport.newUser;
import static hk.teldato.samico.AppTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quatetor.view.ScrollPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import hk.teldato.samico.activity.BodyPartEditActivity;
import hk.teldato.samico.activity.BodyPartFrontActivity;
import hk.teldato.samico.activity.BodyPartGoalActivity;
import hk.teldato.samico.activity.BodyPartWrapperActivity;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

/** Issue 9: the tape measure and body parts, from the Measure tab's tape item. */
@RunWith(RobolectricTestRunner.class)
public class TapeJobsTest {

    private ActivityController<MainActivity> main;
    private User user;

    /**
     * Unlike the oximeter tests, the BLE service is not started here. openPager starts it only for
     * tests that need the pager.
     */
    @Before
    public void setUp() throws Exception {
        main = startMain();
        user = newUser("Tess");
    }

    @After
    public void tearDown() throws Exception {
        BleTestDevice.stopService();
    }

    /** Measure tab → the tape item → the entry screen it starts. */
    private BodyPartFrontActivity openTapeEntry() {
        enter(main, user, "measure");
        ListView grid = (ListView) main.get().findViewById(R.id.list_devices);
        // findViewWithTag only sees rows that are attached as children, so the list is scrolled to
        // its last item to bring the tape row on screen.
        grid.setSelection(grid.getCount() - 1);
        idle();
        grid.findViewWithTag(DataPoint.TYPE_NECK_INVERSE).performClick();
        Intent entry = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BodyPartFrontActivity.class.getName(), entry.getComponent().getClassName());
        // Robolectric only records started activities, so each screen is built from the recorded
        // intent.
        BodyPartFrontActivity front = Robolectric.buildActivity(BodyPartFrontActivity.class, entry).setup().get();
        idle();
        return front;
    }

    /** The entry's "measure all" button → the pager screen, with the real service bound. */
    private BodyPartWrapperActivity openPager(BodyPartFrontActivity front) throws Exception {
        front.findViewById(R.id.body_part_measure_all).performClick();
        Intent intent = shadowOf(front).getNextStartedActivity();
        // Started just before the wrapper is built so that the wrapper's service binding finds it.
        BleTestDevice.startService();
        BodyPartWrapperActivity wrapper = Robolectric.buildActivity(BodyPartWrapperActivity.class, intent).setup().get();
        idle();
        return wrapper;
    }

    private static MeasureTapeFragment tape(BodyPartWrapperActivity wrapper) {
        // The tape fragment sits in the wrapper's bodypartFragment container.
        return (MeasureTapeFragment) wrapper.getSupportFragmentManager().findFragmentById(R.id.bodypartFragment);
    }

    /** The fragment's own view with this id, outside the pager's pages (which reuse the ids). */
    private static View own(View v, int id) {
        if (v.getId() == id) return v;
        // ViewPager subtrees are skipped because each page reuses the same ids as the fragment's
        // own views.
        if (v instanceof ViewGroup && !(v instanceof ViewPager)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = own(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** "name value unit" of every page the pager holds. */
    private static List<String> pages(ViewPager pager) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            texts.add(((TextView) page.findViewById(R.id.bodypart_name)).getText() + " "
                    + ((TextView) page.findViewById(R.id.bodypart_value)).getText() + " "
                    + ((TextView) page.findViewById(R.id.bodypart_unit)).getText());
        }
        // Sorted so the result does not depend on the order of the pager's children.
        Collections.sort(texts);
        return texts;
    }

    private static List<String> names(User u) {
        List<String> names = new ArrayList<String>();
        // Produces strings such as "Chest@1", so one assertion checks both the names and their
        // stored order.
        for (BodyPart p : u.bodyParts()) names.add(p.getName() + "@" + p.getOrder());
        return names;
    }

    private void addEditablePart(String name) {
        BodyPart part = new BodyPart();
        part.setUserId(user.getId());
        part.setName(name);
        part.setEditable(true);
        // Order 4 places the part after the three fixed parts, making it the fourth row.
        part.setOrder(4);
        part.save();
    }

    private ListView partList(BodyPartFrontActivity front) {
        ListView list = (ListView) front.findViewById(R.id.body_part_list);
        // A manual layout of 480x1600 creates the rows as children, so getChildAt and the touch
        // coordinates work.
        list.layout(0, 0, 480, 1600);
        idle();
        return list;
    }

    @Test
    public void tapeItemOpensTheEntryWhoseButtonsOpenThePager() {
        BodyPartFrontActivity front = openTapeEntry();

        front.findViewById(R.id.body_part_measure_all).performClick();
        Intent all = shadowOf(front).getNextStartedActivity();
        assertEquals(BodyPartWrapperActivity.class.getName(), all.getComponent().getClassName());
        // "Measure all" sends isFavourite false and the favourites button sends true.
        assertFalse(all.getBooleanExtra("isFavourite", true));
        front.findViewById(R.id.body_part_measure_favourite).performClick();
        assertTrue(shadowOf(front).getNextStartedActivity().getBooleanExtra("isFavourite", false));
        assertEquals(3, partList(front).getCount());
    }

    @Test
    public void pagerShowsThePartsInTheHeightUnitAndTheUnitTapTogglesIt() throws Exception {
        BodyPartFrontActivity front = openTapeEntry();
        // Height unit 1 is inches and is set before the pager opens.
        Model.getInstance().setHeightUnit(1);
        BodyPartWrapperActivity wrapper = openPager(front);
        View root = tape(wrapper).getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.bodypart_pager);

        // 50 cm appears as 19.7 in (50 / 2.54 ≈ 19.69).
        assertEquals(List.of("Chest 19.7 in", "Hip 19.7 in", "Waist 19.7 in"), pages(pager));

        // Tapping the unit switches the display to cm and rebuilds every page, yet the Model's
        // height unit stays at 1.
        own(root, R.id.bodypart_unit).performClick();
        idle();
        assertEquals("cm", ((TextView) own(root, R.id.bodypart_unit)).getText().toString());
        assertEquals("50.0", ((TextView) own(root, R.id.bodypart_value)).getText().toString());
        assertEquals(List.of("Chest 50.0 cm", "Hip 50.0 cm", "Waist 50.0 cm"), pages(pager));
        assertEquals(1, Model.getInstance().getHeightUnit());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void theTapeControlsKeepTheirPlaceOnASmallScreen() throws Exception {
        View root = tape(openPager(openTapeEntry())).getView();
        for (int id : new int[] {R.id.set_goal, R.id.clear, R.id.clear_all, R.id.bodypart_unit}) {
            // On the small screen each control must still be laid out with a positive height.
            assertTrue(own(root, id).getHeight() > 0);
        }
    }

    @Test
    public void goalScreenPicksValueAndDateAndSaves() throws Exception {
        BodyPartWrapperActivity wrapper = openPager(openTapeEntry());
        View root = tape(wrapper).getView();
        ((ViewPager) root.findViewById(R.id.bodypart_pager)).setCurrentItem(1, false);
        root.findViewById(R.id.set_goal).performClick();
        Intent intent = shadowOf(wrapper).getNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("BODY_PART", -1));

        BodyPartGoalActivity goal = Robolectric.buildActivity(BodyPartGoalActivity.class, intent).setup().get();
        assertEquals("Waist", goal.getActionBar().getTitle().toString());
        TextView value = (TextView) goal.findViewById(R.id.goal_target_value);
        value.performClick();
        AlertDialog valueDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ScrollPickerView) shadowOf(valueDialog).getView()).setSlotIndex(0, 100 - 38);
        valueDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("100cm", value.getText().toString());

        TextView date = (TextView) goal.findViewById(R.id.goal_target_date);
        date.performClick();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dateDialog.updateDate(2030, Calendar.JANUARY, 15);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.JANUARY, 15);
        // The expected text comes from DateFormatUtil for the same day, so the check does not
        // depend on the locale's date format.
        assertEquals(DateFormatUtil.getInstance().format(day.getTime())[0], date.getText().toString());

        shadowOf(goal).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(goal).getResultCode());
        assertTrue(goal.isFinishing());
    }

    /** The goal screen is started by the fragment, so its result rebuilds the fragment's pager. */
    @Test
    public void goalResultReachesTheTapeFragment() throws Exception {
        BodyPartWrapperActivity wrapper = openPager(openTapeEntry());
        View root = tape(wrapper).getView();
        ViewPager pager = (ViewPager) root.findViewById(R.id.bodypart_pager);
        PagerAdapter before = pager.getAdapter();
        root.findViewById(R.id.set_goal).performClick();
        // The goal screen is started for a result by the fragment rather than the activity.
        ShadowActivity.IntentForResult started = shadowOf(wrapper).getNextStartedActivityForResult();

        // A result delivered to the wrapper reaches the fragment, which installs a new pager
        // adapter.
        shadowOf(wrapper).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertNotSame(before, pager.getAdapter());
    }

    /** A connection broadcast lights the tape screen's Bluetooth status instead of crashing it. */
    @Test
    public void connectionBroadcastShowsOnTheTapeScreen() throws Exception {
        BodyPartWrapperActivity wrapper = openPager(openTapeEntry());
        Bundle data = new Bundle();
        // The connection state and address travel in a Bundle under "data available", on the local
        // "status changed" action.
        data.putInt("connection state", BluetoothProfile.STATE_CONNECTED);
        data.putString("address", "00:11:22:33:44:55");
        LocalBroadcastManager.getInstance(wrapper)
                .sendBroadcast(new Intent("status changed").putExtra("data available", data));
        idle();
        assertTrue(tape(wrapper).getView().findViewById(R.id.measure_tape_light).isSelected());
    }

    @Test
    public void draggingAHandleReordersAndSavesTheOrder() {
        BodyPartFrontActivity front = openTapeEntry();
        ListView list = partList(front);
        View chest = list.getChildAt(0);
        int rowHeight = chest.getHeight();
        long t = SystemClock.uptimeMillis();
        chest.findViewById(R.id.body_part_reorder)
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5, 0));
        // The move lands 1.5 rows plus 2 px below the start, past the middle of the Waist row.
        // That puts Chest after Waist but before Hip.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 5 + rowHeight * 3 / 2 + 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5 + rowHeight * 3 / 2 + 2, 0));

        // The orders are renumbered 1 to 3 and saved.
        assertEquals(List.of("Waist@1", "Chest@2", "Hip@3"), names(user));
    }

    @Test
    public void tappingARowEditsThatPart() {
        BodyPartFrontActivity front = openTapeEntry();
        ListView list = partList(front);
        // Position 1 is Waist.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(front).getNextStartedActivityForResult().intent;
        assertEquals(BodyPartEditActivity.class.getName(), intent.getComponent().getClassName());

        BodyPartEditActivity edit = Robolectric.buildActivity(BodyPartEditActivity.class, intent).setup().get();
        TextView name = (TextView) edit.findViewById(R.id.body_part_edit_name);
        assertEquals("Waist", name.getText().toString());
        name.setText("Belly");
        shadowOf(edit).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The rename keeps Waist's order of 2.
        assertEquals(List.of("Chest@1", "Belly@2", "Hip@3"), names(user));
        // Handing the result back reloads the list with the new name.
        shadowOf(front).receiveResult(intent, Activity.RESULT_OK, null);
        list = partList(front);
        assertEquals("Belly", ((TextView) list.getChildAt(1).findViewById(R.id.body_part_name)).getText().toString());
    }

    /** Long-press → Delete removes the pressed row (not the first) from the DB and the list. */
    @Test
    public void longPressDeletesThePressedEditablePart() {
        addEditablePart("Neck");
        BodyPartFrontActivity front = openTapeEntry();
        ListView list = partList(front);
        // Child 3 is the added editable Neck part.
        assertTrue(list.showContextMenuForChild(list.getChildAt(3)));
        idle();
        // Item 0 of the context dialog is Delete, and the confirmation that follows is accepted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("Chest@1", "Waist@2", "Hip@3"), names(user));
        // Only the three fixed parts are left, both in the database and as list rows.
        assertEquals(3, partList(front).getChildCount());
    }

    @Test
    public void longPressOnAFixedPartOnlyToasts() {
        BodyPartFrontActivity front = openTapeEntry();
        ListView list = partList(front);
        // A fixed part opens no dialog. It only shows a toast naming the parts that cannot be
        // deleted.
        list.showContextMenuForChild(list.getChildAt(0));
        idle();

        assertEquals("Chest, Waist, Hip cannot be deleted", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, user.bodyParts().size());
    }
}

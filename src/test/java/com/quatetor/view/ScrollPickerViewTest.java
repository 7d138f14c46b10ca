/*
 * Robolectric tests of ScrollPickerView built from slots added with addSlot, each taking labels, a
 * size value and a ScrollType. One test checks that setSlotIndex clamps into a slot's label range
 * without any layout. The other lays the picker out in an activity and sends real touch drags to
 * the slot child views. It then reads back which label index each slot settled on.
 */
package com.quatetor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollPickerViewTest {

    /**
     * Builds count labels counting up from first: numbers(6, 2) gives "2".."7" and numbers(12, 0)
     * gives "0".."11".
     */
    private static String[] numbers(int count, int first) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) labels[i] = "" + (i + first);
        return labels;
    }

    /**
     * One down, move and up gesture at x 10, 10 ms apart, sent straight to the slot view; with a
     * single MOVE the whole distance arrives in one step.
     */
    private static void drag(View slot, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        slot.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        slot.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
        slot.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void slotsAreNumberedWithUnitSlotsAndIndexesClampToTheLabels() {
        // The picker is never attached to a window here, so only the index rules are exercised,
        // not drawing or touch.
        ScrollPickerView picker = new ScrollPickerView(Robolectric.setupActivity(Activity.class));
        // The imperial height picker: ft, "ft", inch, "in".
        picker.addSlot(numbers(6, 2), 2, ScrollPickerView.ScrollType.Ranged);
        picker.addSlot(new String[]{"ft"}, 1, ScrollPickerView.ScrollType.None);
        picker.addSlot(numbers(12, 0), 2, ScrollPickerView.ScrollType.Ranged);
        picker.addSlot(new String[]{"in"}, 1, ScrollPickerView.ScrollType.None);

        // -2 is below the first label and clamps to 0; later 14 on the 12-label inch slot clamps
        // to 11, and the one-label "in" slot, never set, reads 0.
        picker.setSlotIndex(0, -2);
        picker.setSlotIndex(2, 7);
        assertEquals(0, picker.getSlotIndex(0));
        assertEquals(7, picker.getSlotIndex(2));
        picker.setSlotIndex(2, 14);
        assertEquals(11, picker.getSlotIndex(2));
        assertEquals(0, picker.getSlotIndex(3));
    }

    @Test
    public void draggingARangedSlotStopsAtItsEndsAndAFixedSlotDoesNotMove() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollPickerView picker = new ScrollPickerView(activity);
        picker.addSlot(numbers(5, 0), 3.0f, ScrollPickerView.ScrollType.Ranged);
        picker.addSlot(new String[]{"bpm"}, 2.0f, ScrollPickerView.ScrollType.None);
        // Setting it as content and idling the main looper lets the layout pass run, so the slot
        // children have sizes before any touch is sent.
        activity.setContentView(picker);
        shadowOf(Looper.getMainLooper()).idle();
        // Starting at 3 of 0..4 leaves one label before the end, so the 300-pixel upward drag must
        // stop at 4 rather than run past it.
        picker.setSlotIndex(0, 3);
        View slot = picker.getChildAt(0);

        // Dragging up brings the later labels to the middle; far past the last one it stops there.
        drag(slot, 300, 0);
        assertEquals(4, picker.getSlotIndex(0));
        // Dragging 1000 pixels down overshoots the first label and must stop at index 0.
        drag(slot, 0, 1000);
        assertEquals(0, picker.getSlotIndex(0));
        // The same drag on the None slot, child 1 in addSlot order, leaves its index at 0.
        drag(picker.getChildAt(1), 300, 0);
        assertEquals(0, picker.getSlotIndex(1));
    }
}

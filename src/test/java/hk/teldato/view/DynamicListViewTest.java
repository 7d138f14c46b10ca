/*
 * Tests drag reordering in DynamicListView with a three-row list. It starts a reorder the way a
 * row's handle does, drags the first row past the middle of the second and releases. It then
 * checks that the backing list was swapped, by recording the list at the reorder start and finish
 * callbacks.
 */
package hk.teldato.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicListViewTest {

    /**
     * The adapter also serves as the data source. It hands back the same list it displays, so a
     * swap made through getDataList() shows up in the adapter's rows too.
     */
    private static class PartAdapter extends ArrayAdapter<String> implements DynamicListView.DynamicListViewDataSource {
        private final List<String> parts;

        PartAdapter(Context context, List<String> parts) {
            super(context, android.R.layout.simple_list_item_1, parts);
            this.parts = parts;
        }

        @Override
        public List getDataList() {
            return parts;
        }
    }

    @Test
    public void draggingARowPastTheMiddleOfTheNextSwapsThemInTheSourceList() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> parts = new ArrayList<String>(Arrays.asList("Chest", "Waist", "Hip"));
        final List<String> events = new ArrayList<String>();
        DynamicListView list = new DynamicListView(activity, null);
        PartAdapter adapter = new PartAdapter(activity, parts);
        list.setAdapter(adapter);
        list.setDatasource(adapter);
        list.setReorderListener(new DynamicListView.ReorderListener() {
            @Override
            public void onReorderStart() {
                events.add("start " + parts);
            }

            @Override
            public void onReorderFinish() {
                events.add("finish " + parts);
            }
        });
        // The row height is read only after the layout pass. Touch positions are given in
        // multiples of it, so the test does not depend on the row height.
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        int row = list.getChildAt(0).getHeight();

        // As the row's handle does: start on touch down, then the list gets the gesture.
        list.startReorderWithItemAtPosition(0, 0);
        long time = SystemClock.uptimeMillis();
        // Touches down at half a row, the middle of row 0.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, row / 2f, 0));
        // Moves to 1.7 rows. Row 1 spans 1 to 2 rows, so this passes its middle at 1.5 and
        // triggers the swap.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 10, row * 1.7f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 10, row * 1.7f, 0));

        // The start callback sees the list as it was, and the finish callback sees Chest and Waist
        // swapped.
        assertEquals(Arrays.asList("start [Chest, Waist, Hip]", "finish [Waist, Chest, Hip]"), events);
    }
}

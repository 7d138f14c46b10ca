package hk.teldato.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * A list whose rows can be dragged to a new place. A drag starts from startReorderWithItemAtPosition
 * (called from a row's handle on touch down) and follows that pointer: the row floats with it, and
 * each time it passes the middle of a neighbour the two items swap in the data source's list.
 */
public class DynamicListView extends ListView {

    public interface ReorderListener {
        void onReorderStart();

        void onReorderFinish();
    }

    /**
     * Gives the list that a reorder changes in place; the adapter shows the same list.
     */
    public interface DynamicListViewDataSource {
        List getDataList();
    }

    private DynamicListViewDataSource datasource;
    private ReorderListener reorderListener;

    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /** Adapter position of the dragged item, INVALID_POSITION when no drag. */
    private int mobilePosition = INVALID_POSITION;
    private Bitmap hoverBitmap;
    private int hoverOriginTop;
    private int hoverTop;
    private float downY = Float.NaN;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDatasource(DynamicListViewDataSource datasource) {
        this.datasource = datasource;
    }

    public void setReorderListener(ReorderListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    /**
     * Starts dragging the row at the adapter position, following the pointer pointerId.
     */
    public void startReorderWithItemAtPosition(int position, int pointerId) {
        // Only visible rows can be dragged. getChildAt counts from the first visible position and
        // gives null for any other row, and then no drag starts.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        activePointerId = pointerId;
        mobilePosition = position;
        hoverOriginTop = hoverTop = row.getTop();
        // NaN makes the first move event the reference point, so the floating row starts exactly
        // where the row was.
        downY = Float.NaN;
        // Bitmap.createBitmap throws on a zero width or height, so a row not yet laid out gets a
        // 1-pixel bitmap.
        hoverBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(hoverBitmap));
        // INVISIBLE keeps the row's space while the bitmap drawn in dispatchDraw stands in for it.
        row.setVisibility(INVISIBLE);
        // Stops an enclosing parent from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (reorderListener != null) {
            reorderListener.onReorderStart();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mobilePosition == INVALID_POSITION) {
            // Without a drag, the list scrolls and clicks as usual.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so the event is ignored.
                if (index < 0) {
                    break;
                }
                if (Float.isNaN(downY)) {
                    downY = event.getY(index);
                }
                // The offset is from the first touch. With an origin of 200 and a finger 35 pixels
                // higher, the row sits at 165.
                hoverTop = hoverOriginTop + (int) (event.getY(index) - downY);
                swapWithNeighbour();
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Only lifting the tracked finger ends the drag. Other fingers are ignored.
                if (event.getPointerId(event.getActionIndex()) == activePointerId) {
                    endReorder();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endReorder();
                break;
        }
        // Every event is consumed during a drag, so the list does not scroll under it.
        return true;
    }

    /** Swaps the dragged item with the neighbour whose middle the floating row has passed. */
    private void swapWithNeighbour() {
        int hoverMiddle = hoverTop + hoverBitmap.getHeight() / 2;
        View above = getChildAt(mobilePosition - 1 - getFirstVisiblePosition());
        View below = getChildAt(mobilePosition + 1 - getFirstVisiblePosition());
        int target;
        // The row below is tried first, and at most one swap happens per event. For a 100-pixel
        // row at top 0 with the next row at 100 to 200, the swap comes once the drag passes 100
        // pixels and the middle passes 150.
        if (below != null && hoverMiddle > (below.getTop() + below.getBottom()) / 2) {
            target = mobilePosition + 1;
        } else if (above != null && hoverMiddle < (above.getTop() + above.getBottom()) / 2) {
            target = mobilePosition - 1;
        } else {
            return;
        }
        // The data source's list must be the one the adapter shows, or the swap is not seen. A
        // datasource must be set before any drag.
        Collections.swap(datasource.getDataList(), mobilePosition, target);
        // Updated before the relayout, so layoutChildren hides the row now at the new position.
        // The adapter must be a BaseAdapter.
        mobilePosition = target;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    private void endReorder() {
        mobilePosition = INVALID_POSITION;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        // Clearing the bitmap stops dispatchDraw from drawing the floating row.
        hoverBitmap = null;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
        if (reorderListener != null) {
            reorderListener.onReorderFinish();
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are reused after a swap: only the row now at the dragged position stays hidden.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mobilePosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverBitmap != null) {
            // Drawn after the children, so it floats above them at the list's left edge.
            canvas.drawBitmap(hoverBitmap, 0, hoverTop, null);
        }
    }
}

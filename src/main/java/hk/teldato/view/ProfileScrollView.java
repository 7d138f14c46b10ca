/*
 * Turns a vertical scroll view into a five-row picker wheel. configLayout sizes the content,
 * builds one ProfileDataCell per data type and installs a touch listener and a scroll listener.
 * Each scroll step rescales, fades, tints and shifts the cells by their distance from the view's
 * center. After the finger lifts, the view polls getScrollY() until it holds still, smoothly
 * scrolls the nearest row to the center, polls until that animation ends and then highlights the
 * row. scrollStatus links these phases, so a new drag halts any pending poll.
 */
package hk.teldato.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hk.teldato.samico.activity.HealthStandardActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.HealthStandard;
import hk.teldato.samicolib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class ProfileScrollView extends ScrollView {
    private static final int ROW_COUNT = 5;
    /**
     * Divisor for a cell's visible height: at the center it is containerHeight * 0.4 / 1.4, about
     * 143 px for a 500 px view.
     */
    private static final float TOTAL_HEIGHT = 1.4f;

    /**
     * Scale ratios at the center (0.4) and the drop per unit of distance (0.4 - 0.2);
     * HEIGHT_RATIO_MID only appears divided by itself, so it cancels out.
     */
    private static final float HEIGHT_RATIO_LARGE = 0.4f;
    private static final float HEIGHT_RATIO_MID = 0.3f;
    private static final float HEIGHT_RATIO_SMALL = 0.2f;

    private static final float LBL_HEIGHT_RATIO = 0.8f;
    private static final float LBL_SIZE_RATIO = 0.1f;
    private static final float IV_HEIGHT_RATIO = 0.8f;

    /**
     * Phases of the snap cycle; each polling task keeps going only while the status matches its
     * phase, so setting another status ends it at its next poll.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_WAIT_FOR_STOP = 1;
    private static final int STATUS_SELECT_ROW = 2;

    private String TAG = "ExampleScrollView";

    /**
     * Read from layout params, not measured, so the layout has to give this view a fixed pixel
     * height.
     */
    private float containerHeight;
    /**
     * Two rows of padding above and below the cells, enough for both the first and the last row to
     * reach the center.
     */
    private float containerMarginTop;
    private HashMap<Integer, ProfileDataCell> cellMap;
    private OnScrollViewListener mOnScrollViewListener;
    private ArrayList<ProfileDataCell> spinnerItems;
    private RelativeLayout container;
    private ProfileDataCell cellSelected;
    /**
     * getScrollY() at the previous poll, shared by both polling tasks.
     */
    private int initialPosition;
    private int scrollStatus;
    /**
     * True from the first ACTION_MOVE until ACTION_UP, so only the first move of a drag resets the
     * status.
     */
    private boolean isMoving;
    private Fragment mFrag;

    public ProfileScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before the view scrolls, since onScrollChanged forwards to the listener set
     * here. With a 500 px view and 6 types: rows 100, content 6 * 100 + 400 = 1000, container 600,
     * so scrollY runs 0..500 and scrollY = i * 100 centers row i.
     */
    public void configLayout(Fragment frag, final LayoutInflater inflater, TreeSet<Integer> dataTypes) {
        mFrag = frag;
        container = (RelativeLayout) findViewById(R.id.item_container);
        containerHeight = getLayoutParams().height;
        float rowHeight = containerHeight/ROW_COUNT;
        containerMarginTop = rowHeight*2;

        RelativeLayout scrollViewContent = (RelativeLayout) findViewById(R.id.scrollview_content);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollViewContent.getLayoutParams();
        params.height = Math.round(dataTypes.size()*rowHeight + containerMarginTop*2);
        scrollViewContent.setLayoutParams(params);

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        containerParams.height = (int)(dataTypes.size()*rowHeight);
        container.setLayoutParams(containerParams);

        spinnerItems = new ArrayList<ProfileDataCell>();
        cellMap = new HashMap<Integer, ProfileDataCell>();
        scrollStatus = STATUS_NONE;
        isMoving = false;
        // Runs 100 ms later on the main thread; starting in WAIT_FOR_STOP lets the stop poll snap
        // and highlight as after a touch. Scrolling to containerMarginTop (two rows) centers row
        // 2.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollStatus = STATUS_WAIT_FOR_STOP;
                startOnStopTask();
                scrollTo(0, Math.round(containerMarginTop));
            }
        }, 100);

        setOnScrollViewListener(new OnScrollViewListener() {
            @Override
            public void onScrollChanged(ProfileScrollView v, int l, int t, int oldl, int oldt) {
                Log.d(TAG, "top: "+t+", oldTop: "+oldt+", diff: "+(t-oldt));
                adjustSizeWithOffset();
            }

            @Override
            public void onScrollStopped() {
                Log.d(TAG, "stopped");
                // Finger up and position unchanged for one poll: snap to the nearest row, then
                // watch the animation.
                scrollStatus = STATUS_SELECT_ROW;
                startDecelerateTask();
                selectItemAtIndex(getNearestIndexWithOffset(getScrollY()));
            }

            @Override
            public void onEndDecelerate() {
                Log.d(TAG, "onEndDecelerate");
                scrollStatus = STATUS_NONE;
                highlightNearestCell();
            }

        });

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isMoving = false;
                    scrollStatus = STATUS_WAIT_FOR_STOP;
                    startOnStopTask();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && !isMoving){
                    isMoving = true;
                    scrollStatus = STATUS_NONE;
                    if (cellSelected != null) {
                        cellSelected.unHighlight();
                    }
                }

                // Returning false lets the ScrollView handle every event itself.
                return false;
            }
        });

        setUpRows(inflater, dataTypes);
    }

    public void setOnScrollViewListener(OnScrollViewListener l) {
        mOnScrollViewListener = l;
    }

    /**
     * Polls every pollInterval ms until getScrollY() repeats, then reports the end of the snap
     * animation.
     */
    public void startDecelerateTask() {
        initialPosition = getScrollY();
        postDelayed(decelerateTask, pollInterval);
    }

    public void startOnStopTask() {
        initialPosition = getScrollY();
        postDelayed(onStopTask, pollInterval);
    }

    private Runnable decelerateTask = new Runnable() {
        @Override
        public void run() {
            // A drag that sets the status to NONE ends this chain without a callback.
            if (scrollStatus == STATUS_SELECT_ROW) {
                int newPosition = getScrollY();
                Log.d(TAG, "initialPosition:"+initialPosition+", newPosition: "+newPosition);
                // Two equal positions in a row, pollInterval ms apart, count as stopped.
                if(initialPosition - newPosition == 0){//has stopped
                    if(mOnScrollViewListener != null){
                        mOnScrollViewListener.onEndDecelerate();
                    }
                } else {
                    initialPosition = getScrollY();
                    postDelayed(decelerateTask, pollInterval);
                }
            }
        }
    };

    private Runnable onStopTask = new Runnable() {
        @Override
        public void run() {
            if (scrollStatus == STATUS_WAIT_FOR_STOP) {
                int newPosition = getScrollY();
                Log.d(TAG, "initialPosition:"+initialPosition+", newPosition: "+newPosition);
                // Positions 480 then 480 count as stopped; 470 then 480 posts another poll.
                if(initialPosition - newPosition == 0){//has stopped
                    if(mOnScrollViewListener != null){
                        mOnScrollViewListener.onScrollStopped();
                    }
                } else {
                    initialPosition = getScrollY();
                    postDelayed(onStopTask, pollInterval);
                }
            }
        }
    };

    // Longer than a frame, so a poll during a fling or snap sees it move.
    private int pollInterval = 50;

    /**
     * The listener is called before the superclass and is the one configLayout set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        mOnScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnScrollViewListener {
        public void onScrollChanged(ProfileScrollView v, int l, int t, int oldl, int oldt);
        public void onScrollStopped();
        public void onEndDecelerate();
    }

    public void configCell(DataPoint dp, User u) {
        int dataType = dp.getType();
        ProfileDataCell cell = cellMap.get(dataType);
        cell.updateValuesByDp(dp, u);
    }

    /**
     * After a finished snap the scroll position is the row's center; cellSelected lets the next
     * drag unhighlight it.
     */
    private void highlightNearestCell() {
        int i = getNearestIndexWithOffset(getScrollY());

        Log.d(TAG, "highlight index: "+i);
        ProfileDataCell cell = spinnerItems.get(i);
        cell.highlight();
        cellSelected = cell;
    }

    /**
     * The expression reduces to i * rowHeight, e.g. 2 * 100 = 200, which makes
     * distToCenterForCellAtIndex zero for row i.
     */
    public void selectItemAtIndex(int i) {
        Log.d(TAG, "select item at: "+i);
        float cellHeight = containerHeight/ROW_COUNT;

        float distToCenter = i*cellHeight + cellHeight*HEIGHT_RATIO_MID/HEIGHT_RATIO_MID/2 - containerHeight/2 + containerMarginTop;
        smoothScrollTo(0, Math.round(distToCenter));
    }

    /**
     * Rows follow the TreeSet's ascending type order, so each row's index equals its position in
     * spinnerItems.
     */
    public void setUpRows(final LayoutInflater layoutInflater, TreeSet<Integer> dataTypes) {
        int index = 0;

        for (int dataType : dataTypes) {
            configCellByType(layoutInflater, dataType, index);
            index++;
        }

        // For five rows bringToFront runs on 0, 4, 1, 3, 2; with isEven false the loop stops after
        // row 2, leaving the middle row drawn on top.
        boolean isEven = false;
        for (int i = 0; i < Math.ceil(ROW_COUNT/2f); i++) {
            ProfileDataCell cell = spinnerItems.get(i);
            if (cell != null) {
                cell.bringToFront();
            }
            Log.d(TAG, "bringToFront: "+i);
            if (!isEven && i == (ROW_COUNT-1)/2 ) {
                break;
            }
            if (ROW_COUNT-1-i < spinnerItems.size()) {
                cell = spinnerItems.get((ROW_COUNT - 1 - i));
                cell.bringToFront();
                Log.d(TAG, "bringToFront: "+(ROW_COUNT-1-i));
            }
        }

        adjustSizeWithOffset();
    }

    /**
     * Each cell is one row tall and placed index rows down, e.g. index 3 at 300 px with 100 px
     * rows.
     */
    private void configCellByType(LayoutInflater layoutInflater, int dataType, int index) {
        ProfileDataCell cell = ProfileDataCell.createInstanceByType(dataType, layoutInflater);
        container.addView(cell);
        spinnerItems.add(cell);
        cellMap.put(dataType, cell);
        cell.dataType = dataType;
        cell.configReference();
        cell.unHighlight();

        int cellHeight = Math.round(containerHeight/ ROW_COUNT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, cellHeight*index, 0, 0);
        params.height = (cellHeight);
        cell.setLayoutParams(params);
        // Lets the container and background shifted by updateCell draw past the cell's bounds.
        cell.setClipChildren(false);

        // the toothbrush and oximeter have no health standard page
        if (dataType != DataPoint.TYPE_TOOTHBRUSH && dataType != DataPoint.TYPE_OXIMETER) {
            cell.setOnClickListener(cellClickListener);
        }
    }

    private View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view is the cell itself, so its dataType picks the standard page.
            ProfileDataCell cell = (ProfileDataCell) v;
            showHealthStandard(cell.dataType);
        }
    };

    private void showHealthStandard(int resultType){
        Intent intent = new Intent(mFrag.getActivity(), HealthStandardActivity.class);
        intent.putExtra("type", resultType);
        // The request code comes back to the fragment's onActivityResult.
        mFrag.startActivityForResult(intent, HealthStandard.HealthStdCode);
    }

    /**
     * Restyles every cell from its distance d to the center: r = |d| / containerHeight / 0.4,
     * scale 0.4 - 0.2r, alpha 1 - 0.5r, visible height containerHeight * scale / 1.4. For a 500 px
     * view and d = 100: r = 0.5, scale 0.3, alpha 0.75, height about 107 px. r has no upper bound,
     * so d = 300 gives r = 1.5 and alpha 0.25.
     */
    private void adjustSizeWithOffset() {
        if (spinnerItems.size() >= 1) {
            int offset = getScrollY();
            int nearestIndex = getNearestIndexWithOffset(offset);
            for (int i = 0; i < spinnerItems.size(); i++) {
                ProfileDataCell cell = spinnerItems.get(i);
                float distToCenter = distToCenterForCellAtIndex(i, offset);
                float farDist = HEIGHT_RATIO_LARGE;

                float ratioOverOne = Math.abs(distToCenter)/containerHeight/farDist;
                float scaleRatio = HEIGHT_RATIO_LARGE - (HEIGHT_RATIO_LARGE-HEIGHT_RATIO_SMALL)*ratioOverOne;
                float alpha = 1f - 0.5f*ratioOverOne;

                float height = containerHeight*scaleRatio/TOTAL_HEIGHT;

                Log.d(TAG, "containerHeight: "+containerHeight+", ratioOverOne: "+ratioOverOne+", alpha: "+alpha+", height: "+height);
                updateCell(cell, height, (distToCenter < 0), (i == nearestIndex), ratioOverOne);
                // The nearest cell is always white, opaque and on top, whatever its exact
                // distance.
                if (i == nearestIndex) {
                    int visibleColor = Color.WHITE;
                    cell.visibleBg.setBackgroundColor(visibleColor);
                    cell.setBackgroundColor(visibleColor);
                    // View.setAlpha exists only from API 11, so older devices skip the fade.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        cell.container.setAlpha(1f);
                    }
                    cell.bringToFront();
                } else {
                    // Tints from white toward (227, 247, 250) as r grows; r = 0.5 gives (241, 251,
                    // 253).
                    int visibleColor = Color.argb(255, Math.round(255 - (255-227)*ratioOverOne), Math.round(255 - (255-247)*ratioOverOne), Math.round(255 - (255-250)*ratioOverOne));
                    cell.visibleBg.setBackgroundColor(visibleColor);
                    cell.setBackgroundColor(visibleColor);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        cell.container.setAlpha(alpha);
                    }
                }
            }
        }
    }

    /**
     * Heights below spinner_item_tune_offset are raised to it. Cells other than the nearest move
     * that same amount away from the center: up is true when distToCenter < 0, meaning the row
     * lies below the center, and its positive shift pushes it down.
     */
    private void updateCell(ProfileDataCell cell, float abstractCellHeight, boolean up, boolean highlight, float ratioOverOne) {
        float minCellHeight = getResources().getDimension(R.dimen.spinner_item_tune_offset);
        if (abstractCellHeight < minCellHeight) {
            abstractCellHeight = minCellHeight;
        }

        float cellHeight = containerHeight/ ROW_COUNT;

        resizeSubViews(cell, abstractCellHeight);
        float maxCellHeight = getResources().getDimension(R.dimen.spinner_item_tune_offset);
        if (abstractCellHeight < maxCellHeight) {
            abstractCellHeight = maxCellHeight;
        }

        float tunedHeight = getResources().getDimension(R.dimen.spinner_item_tune_offset);
        float tunedRatio = 1f;
        float shift;
        if (highlight) {
            shift = 0;
        } else if (up) {
            shift = tunedRatio*tunedHeight;
        } else {
            shift = -tunedRatio*tunedHeight;
        }

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) cell.container.getLayoutParams();
        // Equal and opposite top and bottom margins move the container without changing its space.
        containerParams.setMargins(0, Math.round(shift), 0, -Math.round(shift));
        cell.container.setLayoutParams(containerParams);

        RelativeLayout.LayoutParams bgParams = (RelativeLayout.LayoutParams) cell.visibleBg.getLayoutParams();
        bgParams.height = Math.round(abstractCellHeight);
        // Centers the background in the row, plus shift: row 100, height 80, shift 10 gives
        // margins 20 top and 0 bottom.
        bgParams.setMargins(0, Math.round((cellHeight-abstractCellHeight)/2f+shift), 0, Math.round((cellHeight-abstractCellHeight)/2f-shift));
        cell.visibleBg.setLayoutParams(bgParams);
    }

    private void resizeSubViews(ProfileDataCell cell, float abstractCellHeight) {
        float cellHeight = containerHeight/ ROW_COUNT;
        resizeCellIcon(cell, abstractCellHeight, cellHeight);

        int childCount = cell.values.size();
        for (int i = 0; i < childCount; i++) {
            TextView tv = cell.values.get(i);
            // Labels scale with the visible height, e.g. 143 px gives 14.3 sp.
            float tvSize = abstractCellHeight*LBL_SIZE_RATIO;

            tv.setTextSize(tvSize);
        }
    }

    /**
     * Width keeps the ratio of the current params, capped at 1.2 times the height; since each call
     * reads what the last one wrote, a capped ratio carries over. The icon is centered on
     * spinner_item_icon_center_x and vertically in the full row.
     */
    private void resizeCellIcon(ProfileDataCell cell, float abstractCellHeight, float cellHeight) {
        RelativeLayout.LayoutParams ivParams = (RelativeLayout.LayoutParams) cell.ivIcon.getLayoutParams();
        float iconCenterX = getResources().getDimension(R.dimen.spinner_item_icon_center_x);
        float originalWidth = ivParams.width;
        float originalHeight = ivParams.height;
        float ivHeight = abstractCellHeight*IV_HEIGHT_RATIO;
        float ivWidth = originalWidth * ivHeight / originalHeight;
        if (ivWidth > ivHeight*1.2f) {
            ivWidth = ivHeight*1.2f;
        }
        ivParams.height = Math.round(ivHeight);
        ivParams.width = Math.round(ivWidth);
        ivParams.setMargins(Math.round(iconCenterX-ivWidth/2), Math.round((cellHeight-ivHeight)/2), 0, Math.round((cellHeight-ivHeight)/2));
        cell.ivIcon.setLayoutParams(ivParams);
    }

    /**
     * Smallest |distance| wins and ties keep the lower index; an empty list, or no cell within
     * containerHeight, gives 0.
     */
    private int getNearestIndexWithOffset(float offset) {
        float nearestDist = containerHeight;
        int index = 0;
        for (int i = 0; i < spinnerItems.size(); i++) {
            float distToCenter = Math.abs(distToCenterForCellAtIndex(i, offset));
            if (distToCenter < nearestDist) {
                nearestDist = distToCenter;
                index = i;
            }
        }
        return index;
    }

    /**
     * Reduces to offset - i * rowHeight: offset 250 with 100 px rows gives 250 for row 0 and 50
     * for row 2; a positive value means the row lies above the center.
     */
    private float distToCenterForCellAtIndex(int i, float offset) {
        float cellHeight = containerHeight/ROW_COUNT;

        float distToContainerCenter = i*cellHeight + cellHeight*HEIGHT_RATIO_MID/HEIGHT_RATIO_MID/2 - containerHeight/2;
        float distToCenter = offset - containerMarginTop - distToContainerCenter;
        Log.d(TAG, "index: "+i+", distToCenter: "+distToCenter+", containerOffset: "+containerMarginTop+", distToContainerCenter"+distToContainerCenter);
        return distToCenter;
    }

    public void configCellWithNullDp(int dt) {
        // Only types passed to configLayout have a cell in cellMap.
        ProfileDataCell cell = cellMap.get(dt);
        for(TextView textview : cell.values){
            textview.setText("--");
        }
    }
}

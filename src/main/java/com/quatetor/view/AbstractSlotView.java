package com.quatetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One slot of a ScrollPickerView: a column of labels, the selected one in the middle row on the
 * selection bar. Dragging moves the labels a row at a time; tapping a row selects its label.
 */
abstract class AbstractSlotView extends View implements ScrollPickerViewListener {

    /**
     * Height in rows the slot asks for when measured; drawing covers whatever height it is given.
     */
    private static final int VISIBLE_ROWS = 5;

    private String[] labels = new String[0];
    private int index;
    /** Drag distance not yet turned into whole rows. */
    private float offset;
    private float downY;
    private float lastY;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable bar;
    private final float rowHeight;
    private final int touchSlop;

    AbstractSlotView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        // A row is twice the text size, leaving half a text height above and below each label.
        rowHeight = paint.getTextSize() * 2;
        bar = getResources().getDrawable(R.drawable.com_quatetor_view_scroll_picker_bar);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The label index shown at a position, which may lie outside the labels; -1 for an empty row.
     * Here rows before the first and after the last label are empty.
     */
    protected int labelAt(int position) {
        return (position >= 0 && position < labelCount()) ? position : -1;
    }

    /**
     * Whether the user can move this slot.
     */
    protected abstract boolean scrolls();

    protected int labelCount() {
        return labels.length;
    }

    void setLabels(String[] labels) {
        this.labels = labels;
        // Clamps the old index into the new labels. With no labels the index becomes 0 and every
        // row draws empty.
        setIndex(index);
    }

    void setIndex(int index) {
        this.index = Math.max(0, Math.min(labels.length - 1, index));
        offset = 0;
        invalidate();
    }

    int getIndex() {
        return index;
    }

    @Override
    public void onSingleTapUp(int index) {
        setIndex(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (String label : labels) {
            width = Math.max(width, paint.measureText(label));
        }
        // Width is the widest label plus one row height of margin; height is five rows.
        setMeasuredDimension(resolveSize((int) (width + rowHeight), widthMeasureSpec),
                resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        bar.setBounds(0, (int) (centerY - rowHeight / 2), getWidth(), (int) (centerY + rowHeight / 2));
        bar.draw(canvas);
        // ascent is negative and descent positive, so this shifts the baseline to centre the
        // glyphs on a row's middle.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        // One row more than fits in half the height, for the row sliding in while offset is
        // non-zero. With a height of five rows, centerY is 2.5 rows, so rows is 3 and rows -3 to 3
        // are drawn.
        int rows = (int) (centerY / rowHeight) + 1;
        for (int row = -rows; row <= rows; row++) {
            int label = labelAt(index + row);
            if (label < 0) continue;
            paint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(labels[label], getWidth() / 2f, centerY + row * rowHeight + offset + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A slot that does not scroll takes no touches, so neither drags nor taps change it.
        if (!scrolls()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier labels into the middle row.
                while (offset > rowHeight / 2 && step(-1)) offset -= rowHeight;
                while (offset < -rowHeight / 2 && step(1)) offset += rowHeight;
                // Where step fails at an end, this stops the labels moving more than half a row
                // past it.
                offset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, offset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Movement from the press below the touch slop counts as a tap, not a drag.
                if (Math.abs(event.getY() - downY) < touchSlop) {
                    // Rows from the middle under the finger, rounded: a tap one row below the
                    // middle selects index + 1, wrapped in a looping slot.
                    int label = labelAt(index + Math.round((event.getY() - getHeight() / 2f) / rowHeight));
                    if (label >= 0) onSingleTapUp(label);
                }
                // The selection rests on whole rows, so the selected label snaps back into the
                // middle row.
                offset = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                return true;
        }
        return false;
    }

    /** Moves the selection by one row; false where the slot ends. */
    private boolean step(int direction) {
        int label = labelAt(index + direction);
        if (label < 0) return false;
        index = label;
        return true;
    }
}

package com.quatetor.view;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A slot-machine picker: a row of slots, each scrolling through its own labels. Slots are numbered
 * in the order they are added, fixed (unit) slots included.
 */
public class ScrollPickerView extends LinearLayout {

    /**
     * How a slot scrolls: Ranged stops at its first and last label, Loop wraps around, None does
     * not scroll (a fixed label such as a unit).
     */
    public enum ScrollType {
        Ranged, Loop, None
    }

    private final List<AbstractSlotView> slots = new ArrayList<AbstractSlotView>();

    public ScrollPickerView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.com_quatetor_view_scroll_picker_background);
    }

    /**
     * Adds a slot showing labels, taking a share of the width by weight.
     */
    public void addSlot(String[] labels, float weight, ScrollType type) {
        AbstractSlotView slot = SlotViewFactory.create(getContext(), type);
        slot.setLabels(labels);
        slots.add(slot);
        // Width 0 with a weight: the slots share the row's width in proportion to their weights.
        addView(slot, new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
    }

    /**
     * Selects label index of the slot, clamped to the slot's labels.
     */
    public void setSlotIndex(int slot, int index) {
        // Slot numbers count from 0 in adding order; an unknown number throws
        // IndexOutOfBoundsException from the list.
        slots.get(slot).setIndex(index);
    }

    public int getSlotIndex(int slot) {
        return slots.get(slot).getIndex();
    }
}

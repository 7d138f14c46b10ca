package com.quatetor.view;

/**
 * Picker View Call back.
 *
 *
 */
public interface ScrollPickerViewListener {

    /**
     * Raise the event touch up.
     * @param index the index
     */
    public void onSingleTapUp(int index);
}

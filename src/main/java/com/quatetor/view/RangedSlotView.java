package com.quatetor.view;

import android.content.Context;

/**
 * A slot that scrolls between its first and last label.
 */
class RangedSlotView extends AbstractSlotView {

    RangedSlotView(Context context) {
        super(context);
    }

    @Override
    protected boolean scrolls() {
        // The inherited labelAt leaves rows past the ends empty, so dragging stops there.
        return true;
    }
}

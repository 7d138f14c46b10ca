package com.quatetor.view;

import android.content.Context;

/**
 * A slot that does not scroll, such as a unit label.
 */
class FixedSlotView extends AbstractSlotView {

    FixedSlotView(Context context) {
        super(context);
    }

    @Override
    protected boolean scrolls() {
        // Also turns off tap selection, since onTouchEvent returns early.
        return false;
    }
}

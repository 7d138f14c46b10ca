package com.quatetor.view;

import android.content.Context;

/**
 * A slot that wraps around: the first label follows the last.
 */
class LoopSlotView extends AbstractSlotView {

    LoopSlotView(Context context) {
        super(context);
    }

    @Override
    protected int labelAt(int position) {
        int count = labelCount();
        // Java's % keeps the sign: with 12 labels, position -1 gives 11. No labels gives -1, not a
        // division by zero.
        return (count == 0) ? -1 : ((position % count) + count) % count;
    }

    @Override
    protected boolean scrolls() {
        return true;
    }
}

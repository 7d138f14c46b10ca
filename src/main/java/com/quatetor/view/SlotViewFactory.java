package com.quatetor.view;

import android.content.Context;

/**
 * Instance of slot view factory.
 *
 *
 */
class SlotViewFactory {

    /**
     * Create a slot view.
     *
     * @param context the context.
     * @param type the scroll type.
     * @return the slot view for the scroll type, or null if none matches.
     */
    public static AbstractSlotView create(final Context context, final ScrollPickerView.ScrollType type) {
        AbstractSlotView view = null;
        // A null type throws here, as switching on a null enum does.
        switch(type) {
            case Ranged:
                view = new RangedSlotView(context);
                break;
            case Loop:
                view = new LoopSlotView(context);
                break;
            // None maps to a fixed slot view rather than to null.
            case None:
                view = new FixedSlotView(context);
                break;
            // Unmatched types leave view null, so callers must check the result.
            default:
                break;
        }
        return view;
    }
    
}

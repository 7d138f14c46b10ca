package com.ralnelio.formkit;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a form into a container view: one row per item, in the order the items are added, each
 * showing a title and a value. Tapping an option, date or custom-dialog row opens a dialog to edit
 * the value; its buttons run the item's callbacks.
 */
public class ILFormKit {

    /**
     * Runs on a form event. Option and date buttons and the dialog will/did-appear events call
     * method; custom-dialog buttons call customViewMethod with the dialog's custom view.
     */
    public static class Callback {

        /**
         * The methods do nothing, so a callback overrides only the one its item calls.
         */
        public void method(ILFormKitItem item) {
        }

        public void customViewMethod(View customView, ILFormKitItem item) {
        }
    }

    private final Fragment fragment;
    private final ViewGroup container;
    private final List<ILFormKitItem> items = new ArrayList<ILFormKitItem>();

    private boolean showSeparator;
    private int separatorColorResId;
    private int separatorHeight;
    private int paddingVertical;
    private int paddingHorizontal;

    /**
     * @param fragment the fragment whose activity shows the dialogs
     * @param container the view the rows are built into, found in the fragment's layout by containerId
     */
    public ILFormKit(Fragment fragment, View container, int containerId) {
        this.fragment = fragment;
        // container must be a ViewGroup; otherwise this cast throws ClassCastException.
        this.container = (ViewGroup) container;
    }

    /**
     * A line of heightPx pixels in colour colorResId between rows, if show.
     */
    public void setItemSeperator(boolean show, int colorResId, int heightPx) {
        showSeparator = show;
        separatorColorResId = colorResId;
        separatorHeight = heightPx;
    }

    public void setItemPadding(int vertical, int horizontal) {
        paddingVertical = vertical;
        paddingHorizontal = horizontal;
    }

    /**
     * Adds a row of the type "item_option", "item_text", "item_date", "item_display",
     * "item_customDialog" or "item_customView".
     */
    public ILFormKitItem addItem(String title, String type) {
        ILFormKitItem item = new ILFormKitItem(this, title, type);
        items.add(item);
        return item;
    }

    /**
     * Builds the rows of all items into the container.
     */
    public void generateForm() {
        // Rebuilding clears the rows of an earlier call, so rows are not doubled.
        container.removeAllViews();
        // Other containers keep their own layout, though rows still get LinearLayout params.
        if (container instanceof LinearLayout) {
            ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
        }
        for (int i = 0; i < items.size(); i++) {
            // Separators go only between rows, never before the first or after the last.
            if (i > 0 && showSeparator) {
                View line = new View(container.getContext());
                line.setBackgroundColor(container.getResources().getColor(separatorColorResId));
                container.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight));
            }
            container.addView(items.get(i).build(container.getContext(), paddingVertical, paddingHorizontal),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The first item with the title, or null.
     */
    public ILFormKitItem getItem(String title) {
        for (ILFormKitItem item : items) {
            // title must not be null. Of items sharing a title, only the first is found.
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    /**
     * One value per item in the order added, custom-view items excepted: the text typed (String)
     * for text items, the selected index (Integer) for options, the selected Date for dates, the
     * display text (String) for display and custom-dialog items.
     */
    public List<Object> getResult() {
        // Custom-view items are skipped, so when there are any, positions in this list differ from
        // item order. An option with no selection gives -1; a date never picked gives null.
        List<Object> result = new ArrayList<Object>();
        for (ILFormKitItem item : items) {
            if (!ILFormKitItem.TYPE_CUSTOM_VIEW.equals(item.getType())) {
                result.add(item.getValue());
            }
        }
        return result;
    }

    Fragment getFragment() {
        return fragment;
    }
}

package com.ralnelio.formkit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One row of an ILFormKit. The setters return the item, so calls chain; after the form is built,
 * commit shows a changed display text, selection or date in the row.
 */
public class ILFormKitItem {

    /**
     * addItem's type must match one of these strings exactly; build and showDialog compare with
     * equals.
     */
    static final String TYPE_OPTION = "item_option";
    static final String TYPE_TEXT = "item_text";
    static final String TYPE_DATE = "item_date";
    static final String TYPE_DISPLAY = "item_display";
    static final String TYPE_CUSTOM_DIALOG = "item_customDialog";
    static final String TYPE_CUSTOM_VIEW = "item_customView";

    private final ILFormKit form;
    private final String title;
    private final String type;

    private List<String> options;
    /**
     * -1 is no selection; commit then shows empty text, so the hint appears.
     */
    private int selected = -1;
    private int textSize;
    private String negativeLabel;
    private ILFormKit.Callback negativeCallback;
    private String positiveLabel;
    private ILFormKit.Callback positiveCallback;
    private ILFormKit.Callback willAppearCallback;
    private ILFormKit.Callback didAppearCallback;
    private boolean horizontal;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private String displayText;
    private String hint;
    private DateFormat dateFormat;
    private Date selectedDate;
    private View customDialogView;
    private ViewGroup.LayoutParams customDialogParams;
    private View customView;
    private boolean textFieldFillWidth;
    private int textFieldMargin;

    private View base;
    private TextView valueView;
    private EditText editText;
    private AlertDialog dialog;

    ILFormKitItem(ILFormKit form, String title, String type) {
        this.form = form;
        this.title = title;
        this.type = type;
    }

    String getTitle() {
        return title;
    }

    String getType() {
        return type;
    }

    public ILFormKitItem setOptions(List<String> options) {
        this.options = options;
        return this;
    }

    /**
     * The selected option index, -1 for none.
     */
    public ILFormKitItem setSelected(int selected) {
        this.selected = selected;
        return this;
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Text size in scaled pixels.
     */
    public ILFormKitItem setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public ILFormKitItem setNegativeButton(String label, ILFormKit.Callback callback) {
        negativeLabel = label;
        negativeCallback = callback;
        return this;
    }

    public ILFormKitItem setPositiveButton(String label, ILFormKit.Callback callback) {
        positiveLabel = label;
        positiveCallback = callback;
        return this;
    }

    /**
     * "horizontal" puts a text item's title and field on one line; otherwise the field is below.
     */
    public ILFormKitItem setOrientation(String orientation) {
        horizontal = "horizontal".equals(orientation);
        return this;
    }

    /**
     * The text field's InputType. A variation without a class is a variation of text (a password
     * variation masks the text).
     */
    public ILFormKitItem setInputType(int inputType) {
        // TYPE_TEXT_VARIATION_PASSWORD (0x80) alone has no class, so it becomes 0x81, a masked
        // text field.
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        this.inputType = inputType;
        return this;
    }

    /**
     * The value shown in the row; for a text item, the text in its field.
     */
    public ILFormKitItem setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }

    /**
     * Shows the number.
     */
    public ILFormKitItem setDisplayText(int number) {
        return setDisplayText(String.valueOf(number));
    }

    /**
     * Shown while an option item has no selection, or while a text field is empty.
     */
    public ILFormKitItem setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * Runs before the dialog is built, so it can change the item's value.
     */
    public ILFormKitItem setDialogWillAppearCallback(ILFormKit.Callback callback) {
        willAppearCallback = callback;
        return this;
    }

    /**
     * Runs once the dialog is showing.
     */
    public ILFormKitItem setDialogDidAppearCallback(ILFormKit.Callback callback) {
        didAppearCallback = callback;
        return this;
    }

    /**
     * The format a date picked in the dialog is shown in.
     */
    public ILFormKitItem setDateFormat(String pattern) {
        return setDateFormat(new SimpleDateFormat(pattern));
    }

    public ILFormKitItem setDateFormat(SimpleDateFormat format) {
        dateFormat = format;
        return this;
    }

    /**
     * The date the dialog opens at; null opens at today.
     */
    public ILFormKitItem setSelectedDate(Date date) {
        selectedDate = date;
        return this;
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * The view a custom-dialog item shows in its dialog; the same view on each opening.
     */
    public ILFormKitItem setCustomDialogView(View view) {
        return setCustomDialogView(view, null);
    }

    public ILFormKitItem setCustomDialogView(View view, ViewGroup.LayoutParams params) {
        customDialogView = view;
        customDialogParams = params;
        return this;
    }

    public View getCustomDialogView() {
        return customDialogView;
    }

    /**
     * The view that is the whole row of a custom-view item.
     */
    public ILFormKitItem setCustomView(View view) {
        customView = view;
        return this;
    }

    /**
     * With fill, a text item's field takes all the row beside its title, margin dp from it;
     * otherwise title and field take half the row each.
     */
    public ILFormKitItem setTextFieldFillWidth(boolean fill, int margin) {
        textFieldFillWidth = fill;
        textFieldMargin = margin;
        return this;
    }

    /**
     * The row's view, once the form is built.
     */
    public View getBase() {
        return base;
    }

    /**
     * Shows the current display text, selection or date in the row.
     */
    public void commit() {
        // Before build both views are null, so commit changes nothing on screen.
        if (valueView != null) {
            if (TYPE_OPTION.equals(type)) {
                // A selection outside the options shows as empty. An option item with a row needs
                // its options set first.
                valueView.setText(selected >= 0 && selected < options.size() ? options.get(selected) : "");
            } else {
                valueView.setText(displayText);
            }
        }
        if (editText != null) {
            editText.setText(displayText);
        }
    }

    Object getValue() {
        if (TYPE_TEXT.equals(type)) {
            // Once built, the text typed in the field; before that, the display text.
            return (editText != null) ? editText.getText().toString() : displayText;
        } else if (TYPE_OPTION.equals(type)) {
            return selected;
        } else if (TYPE_DATE.equals(type)) {
            return selectedDate;
        }
        return displayText;
    }

    View build(Context context, int paddingVertical, int paddingHorizontal) {
        if (TYPE_CUSTOM_VIEW.equals(type)) {
            // A view can have only one parent; detaching lets a rebuilt form add the same view
            // again instead of addView throwing IllegalStateException.
            detach(customView);
            base = customView;
            return base;
        }
        LinearLayout row = new LinearLayout(context);
        row.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        setTextSize(titleView);

        if (TYPE_TEXT.equals(type)) {
            editText = new EditText(context);
            editText.setInputType(inputType);
            editText.setHint(hint);
            setTextSize(editText);
            // By default the title sits above a full-width field.
            if (!horizontal) {
                row.setOrientation(LinearLayout.VERTICAL);
                row.addView(titleView);
                row.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (textFieldFillWidth) {
                row.addView(titleView);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // The margin is given in dp and turned into pixels here.
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textFieldMargin, context.getResources().getDisplayMetrics());
                row.addView(editText, params);
            } else {
                // Equal weights give title and field half the row each.
                row.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        } else {
            valueView = new TextView(context);
            valueView.setGravity(Gravity.END);
            valueView.setHint(hint);
            setTextSize(valueView);
            row.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(valueView);
            // Display rows are not tappable; other value rows open the dialog.
            if (!TYPE_DISPLAY.equals(type)) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog();
                    }
                });
            }
        }
        base = row;
        // The fresh views of this build get the current value.
        commit();
        return base;
    }

    private void setTextSize(TextView view) {
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    private static void detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Opens the item's dialog: a single-choice list for an option item, a date picker for a date
     * item, the custom view for a custom-dialog item. Other items have none.
     */
    public void showDialog() {
        // Text, display and custom-view items have no dialog.
        if (!TYPE_OPTION.equals(type) && !TYPE_DATE.equals(type) && !TYPE_CUSTOM_DIALOG.equals(type)) {
            return;
        }
        Context context = form.getFragment().getActivity();
        // Taken before the will-appear callback, so cancelling also undoes a selection that
        // callback made.
        final int previousSelected = selected;
        if (willAppearCallback != null) {
            willAppearCallback.method(this);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        final DatePicker datePicker;
        if (TYPE_OPTION.equals(type)) {
            datePicker = null;
            // Tapping a choice changes selected at once; the row shows it only on commit, and the
            // negative path restores previousSelected.
            builder.setSingleChoiceItems(options.toArray(new String[options.size()]), selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selected = which;
                }
            });
        } else if (TYPE_DATE.equals(type)) {
            datePicker = new DatePicker(context);
            Calendar calendar = Calendar.getInstance();
            if (selectedDate != null) {
                calendar.setTime(selectedDate);
            }
            // Calendar and DatePicker both number months from 0, so the month passes through
            // unchanged.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            builder.setView(datePicker);
        } else {
            datePicker = null;
            // The same view on each opening: it is taken from the last dialog's holder and wrapped
            // anew.
            detach(customDialogView);
            LinearLayout holder = new LinearLayout(context);
            holder.addView(customDialogView, customDialogParams != null ? customDialogParams
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            builder.setView(holder);
        }

        // With no label there is no positive button; the dialog then closes only by the negative
        // button or by cancelling.
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (datePicker != null) {
                        Calendar calendar = Calendar.getInstance();
                        // Starting from the old date keeps its time of day; only year, month and
                        // day change.
                        if (selectedDate != null) {
                            calendar.setTime(selectedDate);
                        }
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        selectedDate = calendar.getTime();
                        // Without a date format the display text stays as it was.
                        if (dateFormat != null) {
                            displayText = dateFormat.format(selectedDate);
                        }
                    }
                    commit();
                    runCallback(positiveCallback);
                }
            });
        }
        // Cancelling the dialog is the same as its negative button: an option item gets back the
        // selection it had before the dialog.
        final DialogInterface.OnClickListener onNegative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selected = previousSelected;
                commit();
                runCallback(negativeCallback);
            }
        };
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, onNegative);
        }
        // The back key or a touch outside cancels; this runs the negative path even when no
        // negative button is shown.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onNegative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        // Kept for dismissDialog.
        dialog = builder.show();
        if (didAppearCallback != null) {
            didAppearCallback.method(this);
        }
    }

    /**
     * Closes the item's dialog if it is open.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // dismiss does not run the cancel listener, so the selection is not restored and the
            // negative callback does not run.
            dialog.dismiss();
        }
    }

    private void runCallback(ILFormKit.Callback callback) {
        if (callback == null) {
            return;
        }
        // Custom-dialog items get their dialog view along with the item.
        if (TYPE_CUSTOM_DIALOG.equals(type)) {
            callback.customViewMethod(customDialogView, this);
        } else {
            callback.method(this);
        }
    }
}

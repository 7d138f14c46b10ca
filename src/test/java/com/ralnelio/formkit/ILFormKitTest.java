/*
 * Robolectric tests of ILFormKit, a form builder attached to a fragment and a container layout.
 * Rows are added with addItem(label, type), configured through chained setters, and built into the
 * container by generateForm. Clicking a row's base view opens an AlertDialog. The tests press its
 * buttons and check the item's stored value, the texts the row shows, and the order of the button
 * callbacks recorded in the shared events list. The last test checks getResult and the number of
 * views, separator lines included, that the form puts in the container.
 */
package com.ralnelio.formkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ILFormKitTest {

    private FragmentActivity activity;
    private Fragment fragment;
    private LinearLayout container;
    /**
     * Callback log shared by record and the inline callbacks; JUnit creates a new test instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new Fragment();
        // The fragment is added with no view and the transaction run at once, so it is attached
        // before an ILFormKit is built on it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "form").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        container = new LinearLayout(activity);
        activity.setContentView(container);
    }

    private ILFormKit newForm() {
        ILFormKit form = new ILFormKit(fragment, container, 1);
        // Separators are switched on, which is why the last test counts a line between every two
        // rows.
        form.setItemSeperator(true, android.R.color.darker_gray, 1);
        form.setItemPadding(4, 8);
        return form;
    }

    /**
     * Logs "name:selected index" from method, and from customViewMethod "name:true" or
     * "name:false" for whether the view passed in is the item's dialog view.
     */
    private ILFormKit.Callback record(final String name) {
        return new ILFormKit.Callback() {
            @Override
            public void method(ILFormKitItem item) {
                events.add(name + ":" + item.getSelected());
            }

            @Override
            public void customViewMethod(View customView, ILFormKitItem item) {
                events.add(name + ":" + (customView == item.getCustomDialogView()));
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking the row's base opens the dialog; the looper is idled so anything posted runs before
     * the latest shown dialog is taken.
     */
    private static AlertDialog open(ILFormKitItem item) {
        item.getBase().performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets dismissal and posted callbacks finish before the test asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The texts the row shows, joined. */
    private static String shown(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shown(((ViewGroup) view).getChildAt(i))).append('|');
        }
        return text.toString();
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null if none
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void optionOkKeepsTheChoiceAndCancelRestoresTheSelectionBeforeTheDialog() {
        ILFormKit form = newForm();
        ILFormKitItem item = form.addItem("Gender", "item_option")
                .setOptions(Arrays.asList("Male", "Female"))
                .setHint("Choose")
                .setSelected(-1)
                .setDialogWillAppearCallback(new ILFormKit.Callback() {
                    @Override
                    public void method(ILFormKitItem thisItem) {
                        // Opening with -1 selected switches to 0 before the dialog shows, so row 0
                        // is checked; this callback is not a record one and logs nothing.
                        if (thisItem.getSelected() == -1) thisItem.setSelected(0);
                    }
                })
                .setNegativeButton("Cancel", record("cancel"))
                .setPositiveButton("OK", record("ok"));
        form.generateForm();

        AlertDialog dialog = open(item);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Cancel restores -1, the value from before the will-appear callback changed it, and the
        // cancel callback sees -1.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, item.getSelected());

        dialog = open(item);
        // Checks list position 1, "Female", before OK keeps it and the row shows it.
        dialog.getListView().performItemClick(null, 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, item.getSelected());
        assertEquals("Gender|Female|", shown(item.getBase()));
        assertEquals(Arrays.asList("cancel:-1", "ok:1"), events);
    }

    @Test
    public void dateOkStoresThePickedDayAndShowsItInTheFormatWhileCancelKeepsTheDate() {
        // The start time carries 10:30, which the picked date is expected to keep.
        Date start = new GregorianCalendar(2020, Calendar.JANUARY, 15, 10, 30).getTime();
        ILFormKit form = newForm();
        ILFormKitItem item = form.addItem("Birthday", "item_date")
                .setDisplayText("15/01/2020")
                .setDateFormat("dd/MM/yyyy")
                .setSelectedDate(start)
                .setNegativeButton("Cancel", record("cancel"))
                .setPositiveButton("OK", record("ok"));
        form.generateForm();

        AlertDialog dialog = open(item);
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertEquals(2020, picker.getYear());
        picker.updateDate(1990, Calendar.JUNE, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the day changes: the stored date is 2 June 1990 with the original 10:30 time.
        Date picked = new GregorianCalendar(1990, Calendar.JUNE, 2, 10, 30).getTime();
        assertEquals(picked, item.getSelectedDate());
        // Shown through the dd/MM/yyyy pattern set on the item, not the initial display text.
        assertEquals("Birthday|02/06/1990|", shown(item.getBase()));

        dialog = open(item);
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2001, Calendar.MAY, 5);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(picked, item.getSelectedDate());
        // Date items report -1 from getSelected to their callbacks; the cancelled 2001 date is
        // never stored.
        assertEquals(Arrays.asList("ok:-1", "cancel:-1"), events);
    }

    @Test
    public void customDialogShowsItsViewOnEachOpeningAndPassesItToTheCallbacks() {
        final View picker = new View(activity);
        ILFormKit form = newForm();
        ILFormKitItem item = form.addItem("Height", "item_customDialog")
                .setDisplayText("170 cm")
                .setCustomDialogView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300))
                .setDialogDidAppearCallback(new ILFormKit.Callback() {
                    @Override
                    public void method(ILFormKitItem thisItem) {
                        // Logs whether the custom view sits inside the latest dialog's window,
                        // checked on every appearance, the second opening included.
                        events.add("shown:" + (picker.getRootView() == ShadowDialog.getLatestDialog().getWindow().getDecorView()));
                    }
                })
                .setNegativeButton("Cancel", record("cancel"))
                .setPositiveButton("OK", new ILFormKit.Callback() {
                    @Override
                    public void customViewMethod(View view, ILFormKitItem thisItem) {
                        // Only customViewMethod is overridden here, so the OK callback is expected
                        // to receive the custom view; the row shows "180 cm" once it sets the text
                        // and calls commit.
                        events.add("ok:" + (view == picker));
                        thisItem.setDisplayText("180 cm");
                        thisItem.commit();
                    }
                });
        form.generateForm();

        press(open(item), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Height|180 cm|", shown(item.getBase()));
        // Cancelling the dialog (back key) runs the negative callback too.
        open(item).cancel();
        idle();
        // Each opening logs "shown" before its button callback, and cancelling passes the custom
        // view to the negative callback as well.
        assertEquals(Arrays.asList("shown:true", "ok:true", "shown:true", "cancel:true"), events);
    }

    @Test
    public void resultHoldsOneValuePerItemButNoneForCustomViews() {
        ILFormKit form = newForm();
        // A custom view row contributes no entry to getResult.
        form.addItem("photo", "item_customView").setCustomView(new LinearLayout(activity));
        form.addItem("Email", "item_text").setOrientation("horizontal").setInputType(InputType.TYPE_CLASS_TEXT)
                .setDisplayText("a@b.c").setTextFieldFillWidth(true, 20);
        form.addItem("Password", "item_text").setOrientation("horizontal")
                .setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addItem("Lock", "item_option").setOptions(Arrays.asList("No", "Yes")).setSelected(1);
        form.addItem("Times", "item_customDialog").setDisplayText(3);
        form.generateForm();

        EditText password = find(form.getItem("Password").getBase(), EditText.class);
        password.setText("secret");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Values come in row order: the text fields' strings, the option's index 1 as an Integer,
        // and the custom dialog's display text as the string "3", although it was set from an int.
        assertEquals(Arrays.<Object>asList("a@b.c", "secret", 1, "3"), form.getResult());
        // Five rows and the four lines between them.
        assertEquals(9, container.getChildCount());
    }
}

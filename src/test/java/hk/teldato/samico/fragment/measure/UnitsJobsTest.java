/*
 * Tests that the units picked in Settings carry through to History, the measure screens and Home.
 * The test seeds one user with a weight, a glucose and a temperature reading. It then switches the
 * mass, concentration and temperature rows to their second option and checks each screen's text
 * against the converted values. The Settings choices must come before any screen is opened, since
 * every later check depends on them. tearDown winds the activity down and stops the BLE test
 * service that the test started.
 */
package hk.teldato.samico.fragment.measure;

import static hk.teldato.samico.AppTestSupport.clickTab;
import static hk.teldato.samico.AppTestSupport.enter;
import static hk.teldato.samico.AppTestSupport.idle;
import static hk.teldato.samico.fragment.measure.BleTestDevice.openMeasure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.User;
import hk.teldato.samicolib.R;

/** The units chosen in Settings are the units the Measure, History and Home screens show. */
@RunWith(RobolectricTestRunner.class)
public class UnitsJobsTest {

    /**
     * Set by the test method and torn down after it, so each test gets a fresh MainActivity.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        BleTestDevice.stopService();
    }

    @Test
    public void unitsChosenInSettingsAreShownByMeasureHistoryAndHome() throws Exception {
        main = AppTestSupport.startMain();
        BleTestDevice.startService(); // the measure screens bind the service
        User user = AppTestSupport.newUser("Ann"); // 165 cm
        // Each reading goes in as a separate row. save() fills all three value fields, and the
        // type says which one counts.
        save(user, DataPoint.TYPE_WEIGHT, 70);
        save(user, DataPoint.TYPE_GLUCOSE, 5.5);
        save(user, DataPoint.TYPE_TEMPERATURE, 37);

        enter(main, user, "settings");
        // Option 1 is the second item of each dialog (0 based), which this test expects to be lb,
        // mg/dL and °F.
        choose(R.string.settings_mass, 1);
        choose(R.string.settings_concentration, 1);
        choose(R.string.settings_temperature, 1);

        enter(main, user, "history");
        // texts() joins every visible text in the list with "|", so contains() can match one
        // cell's whole text.
        String rows = texts(main.get().findViewById(R.id.history_expandable_listview));
        // 70 kg × 2.20462 = 154.32, shown with one decimal as 154.3lb.
        assertTrue(rows, rows.contains("154.3lb"));
        // 5.5 mmol/L × 18 = 99 mg/dL, the same factor that UtilsTest checks.
        assertTrue(rows, rows.contains("99mg/dL"));
        // 37 °C × 9/5 + 32 = 98.6 °F.
        assertTrue(rows, rows.contains("98.6" + main.get().getString(R.string._f)));

        assertEquals("lb", text(open(user, DataPoint.TYPE_WEIGHT_BMI), R.id.measure_weight_button_unit));
        Fragment gc = open(user, DataPoint.TYPE_GLUCOSE_CHOLESTEROL);
        // The selected slide button is how the glucose/cholesterol screen shows that mg/dL is in
        // use.
        assertTrue(gc.getView().findViewById(R.id.measure_cg_l_slide_button).isSelected());
        assertTrue(text(gc, R.id.measure_cg_label_glucose).endsWith("mg/dL"));
        assertEquals(main.get().getString(R.string._f), text(open(user, DataPoint.TYPE_THERMOMETER), R.id.measure_temperature_button_unit));

        clickTab(main, "home");
        // The tag is the Integer 0, autoboxed, which picks the first user's page.
        View page = ((ViewPager) main.get().findViewById(R.id.home_pager)).findViewWithTag(0);
        // 165 cm is 64.96 in, which rounds to 65 in and is shown as 5 ft 5 in.
        assertEquals("5" + main.get().getString(R.string.ft) + " 5" + main.get().getString(R.string.inch),
                ((TextView) page.findViewById(R.id.home_userheight)).getText().toString());
    }

    /**
     * The weight is stored as a float, so 70 is exact but other values may lose precision.
     */
    private static void save(User user, int type, double value) {
        DataPoint dp = new DataPoint();
        dp.setUser(user);
        dp.setType(type);
        dp.setDateCreate(new Date());
        dp.setWeight((float) value);
        dp.setGlucose(value);
        dp.setTemperature(value);
        dp.save();
    }

    /** Picks the option in the Settings row with the title. */
    private void choose(int title, int option) {
        // Walks the form's direct children and clicks each ViewGroup row whose first child's text
        // equals the title. This assumes that first child is a TextView.
        ViewGroup form = (ViewGroup) main.get().findViewById(R.id.settings_form);
        for (int i = 0; i < form.getChildCount(); i++) {
            View row = form.getChildAt(i);
            if (row instanceof ViewGroup && main.get().getString(title).contentEquals(((TextView) ((ViewGroup) row).getChildAt(0)).getText())) {
                row.performClick();
            }
        }
        // The row click opens a list dialog, and the latest one is taken to be that dialog. The
        // item click sets the choice, the positive button saves it, and idle() runs the posted
        // work before the next step reads the screens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the grid icon of the measure type on the Measure tab, back at its grid first. */
    private Fragment open(User user, int type) {
        // Popping inclusively with a null name empties the whole back stack, so the Measure tab is
        // back at its grid before the icon is tapped.
        main.get().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return openMeasure(main, user, type);
    }

    private static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /**
     * Recurses depth first. An invisible or gone view adds nothing, and neither do its children,
     * so hidden rows cannot match. A view that is neither a TextView nor a ViewGroup gives "".
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

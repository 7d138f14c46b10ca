/*
 * Drives the e-mail and export screen from a started MainActivity. Readings are saved straight to
 * the database, and the test enters a tab. The email menu item opens EmailFragment, or the
 * oximeter session's own screen. The test then toggles tagged views, presses send or preview, and
 * chooseFormat picks PDF or CSV in the dialog that follows. The tests read what came out: the
 * ACTION_CHOOSER wrapper and the send intent inside it, or the view intent, and the files they
 * point at. CSV files are read as UTF-8 lines and PDF files as page text through PdfReader. Each
 * test builds its own activity and user.
 */
package hk.teldato.samico.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.activity.OximeterSessionActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;

/** E-mail/export of History, the Chart tab and an oximeter session: the files and the intents. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    @Test
    public void historyMenuMailsCsvOfWeightAndToothbrushInOneMail() throws Exception {
        // Starts the main activity first, so the user below is created with the app running.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        Date weighed = hoursAgo(30);
        weight(u, 70f, weighed);
        ToothbrushSession s = new ToothbrushSession();
        s.setDateCreated(hoursAgo(2));
        s.setDuration(120);
        s.setMode("Clean");
        s.saveWithUser(u);
        AppTestSupport.enter(main, u, "history");
        HistoryFragment history = (HistoryFragment) main.get().getSupportFragmentManager().findFragmentByTag("history");
        // A copy of History's filter, taken before the e-mail screen opens, is compared with the
        // live one at the end.
        ArrayList<Integer> filter = new ArrayList<Integer>(history.types);

        View email = openEmail(main);
        // History's defaults carry every type but toothbrush: keep weight, add toothbrush.
        for (String tag : new String[] {"1", "2", "3", "4", "5", "6"}) {
            email.findViewWithTag(tag).performClick();
        }
        email.findViewById(R.id.email_btn_send).performClick();
        chooseFormat(1);

        Intent send = chooserTarget(main.get());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Model.emailSubject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments: the report first, the toothbrush sessions second.
        assertEquals(2, files.size());
        String[] report = read(files.get(0)).split("\n");
        // A header plus one row for each record, the weight and the toothbrush day.
        assertEquals(3, report.length);
        assertTrue(report[0].startsWith("Datetime,Type,Weight(kg),"));
        // The weight row starts with the reading's time as yyyy-MM-dd HH:mm:ss, then 0 and 70.0.
        // hoursAgo gives whole seconds, so the format matches exactly.
        assertTrue(report[1], report[1].startsWith(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(weighed) + ",0,70.0,"));
        // A limit of -1 keeps trailing empty fields, so all 20 columns count even when the last
        // ones are blank.
        assertEquals(20, report[1].split(",", -1).length);
        // The toothbrush row is checked only for two bare column values.
        assertTrue(report[2], report[2].contains(",6,") && report[2].contains(",1,"));
        String[] sessions = read(files.get(1)).split("\n");
        assertEquals("datetime,duration,times", sessions[0]);
        assertTrue(sessions[1], sessions[1].endsWith(",Clean"));
        // One mail, not one for the report and another for both files.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        email.findViewById(R.id.email_btn_preview).performClick();
        chooseFormat(1);
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("text/csv", view.getType());
        // Preview opens the first attachment, the report, as text/csv.
        assertEquals(files.get(0), view.getData());
        // The e-mail screen worked on its own copy: History's filter is as it was.
        assertEquals(filter, history.types);
    }

    @Test
    public void historyMenuPreviewsPdfOfSelectedCharts() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        weight(u, 70f, hoursAgo(30));
        weight(u, 68f, hoursAgo(5));
        AppTestSupport.enter(main, u, "history");

        View email = openEmail(main);
        // The same toggles as the CSV test, except tag 6.
        for (String tag : new String[] {"1", "2", "3", "4", "5"}) {
            email.findViewWithTag(tag).performClick();
        }
        email.findViewById(R.id.email_btn_preview).performClick();
        // Item 0 is PDF; preview starts a viewer on the file it rendered.
        chooseFormat(0);

        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        String text = pdfText(view.getData());
        assertTrue(text, text.contains("Ann"));
        assertTrue(text, text.contains("Weight"));
        // No reading has body composition, so that chart is left out.
        assertFalse(text, text.contains(main.get().getString(R.string.weight_and_body_fat)));
    }

    @Test
    public void chartTabMailsPdfOfVisibleRange() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        // The older reading is 40 days back, inside the three months the e-mail screen takes by
        // default. Only the file name's range can tell the two ranges apart.
        weight(u, 70f, hoursAgo(24 * 40));
        weight(u, 68f, hoursAgo(5));
        AppTestSupport.enter(main, u, "chart");
        // Taps the first chart button on the Chart tab before exporting, then lets the chart
        // settle.
        main.get().findViewById(R.id.ChartButton1).performClick();
        AppTestSupport.idle();

        shadowOf(main.get()).clickMenuItem(R.id.menu_email);
        AppTestSupport.idle();
        View email = emailView(main.get());
        // Opened from the Chart tab, the e-mail screen has tag 0 selected and tag 1 not.
        assertTrue(email.findViewWithTag("0").isSelected());
        assertFalse(email.findViewWithTag("1").isSelected());
        email.findViewById(R.id.email_btn_send).performClick();
        chooseFormat(0);

        Intent send = chooserTarget(main.get());
        // A single PDF goes out as ACTION_SEND of type text/html with one EXTRA_STREAM, unlike
        // History's two files under ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The chart's visible range, not the three months before now, is what is exported.
        String text = pdfText(pdf);
        assertTrue(text, text.contains("Ann"));
        assertTrue(text, text.contains("Weight"));
        // The file is named after the range: it starts at the older reading, well after the
        // three months the e-mail screen takes when no range is given.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Calendar threeMonths = Calendar.getInstance();
        threeMonths.add(Calendar.MONTH, -3);
        // Strips the report_ prefix and the .pdf suffix, then splits on '-'. A name of
        // report_A-B.pdf gives A and B, each in yyyyMMdd form.
        String[] range = pdf.getLastPathSegment().replaceAll("report_|\\.pdf", "").split("-");
        // yyyyMMdd strings compare lexically in date order. The start must be on or before the
        // older reading's day and after the day three months back.
        assertTrue(range[0], range[0].compareTo(day.format(hoursAgo(24 * 40))) <= 0
                && range[0].compareTo(day.format(threeMonths.getTime())) > 0);
        // The range must end on or after the newest reading's day.
        assertTrue(range[1], range[1].compareTo(day.format(hoursAgo(5))) >= 0);
    }

    @Test
    public void oximeterSessionMailsCsvAndPreviewsPdf() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        Date start = hoursAgo(3);
        // Three readings one minute apart; the first one is spo2 97 and bpm 70.
        oximeter(u, start, new double[] {97, 96, 98}, new double[] {70, 72, 71});
        AppTestSupport.enter(main, u, "history");

        ActivityController<OximeterSessionActivity> session = openSession(main);
        shadowOf(session.get()).clickMenuItem(R.id.menu_email);
        AppTestSupport.idle();
        View email = session.get().findViewById(R.id.email_btn_send);
        email.performClick();
        chooseFormat(1);

        Intent send = chooserTarget(session.get());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri csvUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri is a plain file path, so a File is built from it.
        File csv = new File(csvUri.getPath());
        // The CSV sits directly in the app's external files directory.
        assertEquals(new File(main.get().getExternalFilesDir(null), csv.getName()), csv);
        assertTrue(csv.getName(), csv.getName().startsWith("oximeter_report_"));
        String[] lines = read(csvUri).split("\n");
        assertEquals("Datetime,BPM,SPO2(%),PI(%)", lines[0]);
        // The header plus one line for each of the three readings.
        assertEquals(4, lines.length);
        // The first data line ends in the header's order, BPM, SPO2, PI: 70, 97 and the fixed 1.5.
        assertTrue(lines[1], lines[1].endsWith(",70,97,1.5"));

        session.get().findViewById(R.id.email_btn_preview).performClick();
        chooseFormat(0);
        // An extra idle after choosing PDF, before the viewer intent is read.
        AppTestSupport.idle();
        Intent view = shadowOf(session.get()).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        // The PDF lands in the same external files directory as the CSV.
        assertEquals(main.get().getExternalFilesDir(null), pdf.getParentFile());
        assertTrue(pdfText(view.getData()).contains("Ann"));
    }

    // --- helpers

    static Date hoursAgo(int hours) {
        // Milliseconds are cleared so the result is a whole second. Adding -hours to HOUR_OF_DAY
        // rolls back across days and months, so 24 * 40 lands 40 days earlier.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return c.getTime();
    }

    static DataPoint weight(User u, float kg, Date when) {
        DataPoint dp = new DataPoint();
        dp.setUser(u);
        dp.setType(DataPoint.TYPE_WEIGHT);
        dp.setWeight(kg);
        dp.setWeightLb(-1);
        dp.updateBmi();
        dp.setDateCreate(when);
        dp.save();
        return dp;
    }

    /** An oximeter session with one reading a minute; PI is 1.5 throughout. */
    static DataPoint oximeter(User u, Date start, double[] spo2, double[] bpm) {
        DataPoint dp = new DataPoint();
        dp.setUser(u);
        dp.setType(DataPoint.TYPE_OXIMETER);
        // The averages are fixed values here, not worked out from the arrays.
        dp.setSpo2Avg(97);
        dp.setBpmAvg(71);
        dp.setPiAvg(1.5f);
        dp.setDateCreate(start);
        dp.save();
        for (int i = 0; i < spo2.length; i++) {
            OximeterData od = new OximeterData();
            od.setDataPoint(dp);
            od.setSpo2(spo2[i]);
            od.setBpm(bpm[i]);
            od.setPi(1.5);
            // The index times 60000 ms puts the readings one minute apart; the long literal keeps
            // the product in long.
            od.setDateCreate(new Date(start.getTime() + i * 60000L));
            od.save();
        }
        return dp;
    }

    static View openEmail(ActivityController<MainActivity> main) {
        // Idling after the menu click lets the fragment be added, so the lookup by tag below finds
        // it.
        shadowOf(main.get()).clickMenuItem(R.id.menu_email);
        AppTestSupport.idle();
        return emailView(main.get());
    }

    static View emailView(FragmentActivity activity) {
        // Looks up the e-mail screen by its fragment tag, whichever tab opened it.
        return activity.getSupportFragmentManager().findFragmentByTag("EmailFragment").getView();
    }

    /** Taps the graph of the history row of an oximeter session and opens what it starts. */
    static ActivityController<OximeterSessionActivity> openSession(ActivityController<MainActivity> main) {
        // Only a graph that is shown counts, so a graph hidden in a row of another kind is passed
        // over.
        View graph = findShown(main.get().findViewById(R.id.history_expandable_listview), R.id.oximeter_graph);
        graph.performClick();
        // Robolectric does not launch the activity; the test builds it from the recorded intent.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OximeterSessionActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<OximeterSessionActivity> session =
                Robolectric.buildActivity(OximeterSessionActivity.class, started).setup();
        AppTestSupport.idle();
        // The first frame on screen: the session's charts draw and it takes its time span.
        View root = session.get().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return session;
    }

    static View findShown(View v, int id) {
        // Depth-first, parent before children: the first shown match in child order wins, and null
        // means none.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findShown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks PDF (0) or CSV (1) in the format dialog and lets the renderers run. */
    static void chooseFormat(int which) {
        AppTestSupport.idle();
        // null here means no format dialog appeared after the button, and the test fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(which);
        AppTestSupport.idle();
    }

    static Intent chooserTarget(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next one. That is why the earlier check for a second mail finds null.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent to share is wrapped in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String read(Uri file) throws Exception {
        // The Uri is a file path; its bytes are read whole and decoded as UTF-8.
        return new String(Files.readAllBytes(new File(file.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    static String pdfText(Uri file) throws Exception {
        PdfReader reader = new PdfReader(file.getPath());
        StringBuilder b = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        // PdfReader numbers pages from 1. Each page's text is followed by a newline, so text from
        // two pages does not run together.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            b.append(extractor.getTextFromPage(p)).append('\n');
        }
        // Closes the reader once all pages are read.
        reader.close();
        return b.toString();
    }
}

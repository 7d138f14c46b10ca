/*
 * Robolectric tests with native graphics of the two PDF report renderers, PdfRenderer and
 * OximeterPdfRenderer. AppTestSupport supplies the started MainActivity and a saved user, and the
 * ChartJobsTest helpers insert readings. render works asynchronously and reports a file path, or
 * null, to a callback, which waitFor polls for while idling the main looper. Each finished file is
 * opened with PdfReader. Its extracted text is checked, and its RGB images are decoded so that has
 * can tell the charts apart by line colour.
 */
package hk.teldato.samico;

import android.graphics.Color;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.chart.SamicoChart2;
import hk.teldato.samico.model.DateFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static hk.teldato.samico.fragment.chart.ChartJobsTest.day;
import static hk.teldato.samico.fragment.chart.ChartJobsTest.point;
import static hk.teldato.samico.fragment.chart.ChartJobsTest.pulse;
import static hk.teldato.samico.fragment.chart.ChartJobsTest.weight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The chart bitmap generators as the PDF reports use them, drawn for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartPdfJobsTest {

    @Test
    public void reportHasAChartPerSelectedTypeWithData() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        // d takes 1, 5 and 9: three days of readings, weights 61, 65 and 69 paired with 24.75,
        // 23.75 and 22.75, and pulse rows such as 141/94/56 on day 1.
        for (int d = 1; d <= 9; d += 4) {
            weight(u, day(d, 8), 60f + d, 25f - d / 4f);
            pulse(u, day(d, 9), 140 + d, 95 - d, 55 + d);
        }
        AppTestSupport.enter(main, u, "chart");

        final String[] path = new String[1];
        // Types 0 and 1 over day 1 to day 10; the callback turns a null path into "failed", so
        // waitFor also ends when rendering fails.
        new PdfRenderer(main.get()).render(u, new ArrayList<>(Arrays.asList(0, 1)), day(1, 0), day(10, 0),
                filepath -> path[0] = filepath == null ? "failed" : filepath);
        waitFor(path);

        // The file is named by the range's first and last day as yyyyMMdd, which the test expects
        // to be 20240501 and 20240510.
        assertTrue(path[0], path[0].endsWith("/report_20240501-20240510.pdf") && new File(path[0]).isFile());
        PdfReader reader = new PdfReader(path[0]);
        String text = allText(reader);
        assertTrue(text, text.contains("Ann") && text.contains("Weight") && text.contains("Blood pressure"));
        // No reading has body fat values, so the body detail chart is left out.
        assertFalse(text, text.contains("body fat"));
        List<int[]> images = images(reader);
        // One chart image per selected type that has data.
        assertEquals(2, images.size());
        // The weight chart draws weight and BMI; the blood pressure chart its three lines.
        int[] weightChart = has(images.get(0), SamicoChart2.ChartConstants.COLOR_WEIGHT) ? images.get(0) : images.get(1);
        int[] bpChart = weightChart == images.get(0) ? images.get(1) : images.get(0);
        assertTrue(has(weightChart, SamicoChart2.ChartConstants.COLOR_WEIGHT));
        assertTrue(has(weightChart, SamicoChart2.ChartConstants.COLOR_BMI));
        assertTrue(has(bpChart, SamicoChart2.ChartConstants.COLOR_SYS));
        assertTrue(has(bpChart, SamicoChart2.ChartConstants.COLOR_DIA));
        assertTrue(has(bpChart, SamicoChart2.ChartConstants.COLOR_PULSE));

        // A report over a year and more has its time axis in years.
        path[0] = null;
        // 366 days before 2024-05-01 is 2023-05-01, since the range spans 29 February, giving the
        // 20230501 start in the name.
        new PdfRenderer(main.get()).render(u, new ArrayList<>(Arrays.asList(0)), new Date(day(1, 0).getTime() - 366 * 86400000L), day(10, 0),
                filepath -> path[0] = filepath == null ? "failed" : filepath);
        waitFor(path);
        assertTrue(path[0], path[0].endsWith("/report_20230501-20240510.pdf"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void oximeterReportHasThePulseSpo2AndPiChartsOfTheSession() throws Exception {
        // The report is named by the short date of the locale, here "MM/dd".
        resetDateFormats();
        // The cached patterns were cleared just before, so this report picks up the en-US short
        // date.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        DataPoint dp = point(u, DataPoint.TYPE_OXIMETER, day(5, 8));
        dp.save();
        // Thirty samples 10 s apart span 0..290 s, which matches the +290000 ms end. Bpm runs
        // 70..74 (one sample -1), SpO2 95..97, and PI runs 2.0, 2.5, 3.0, 3.5 from the floating
        // division.
        for (int i = 0; i < 30; i++) {
            OximeterData od = new OximeterData();
            od.setDataPoint(dp);
            od.setDateCreate(new Date(day(5, 8).getTime() + i * 10000L));
            // A sample without a pulse reading (-1) is left out of the pulse chart.
            od.setBpm(i == 3 ? -1 : 70 + i % 5);
            od.setSpo2(95 + i % 3);
            od.setPi(2 + (i % 4) / 2.0);
            od.save();
        }
        // The session values are updated once all samples are saved, then the data point is saved
        // again to store them.
        dp.updateOximValues();
        dp.save();
        AppTestSupport.enter(main, u, "history");

        final String[] path = new String[1];
        new OximeterPdfRenderer(main.get()).render(u, dp, new ArrayList<>(Arrays.asList(5)), day(5, 8),
                new Date(day(5, 8).getTime() + 290000L), filepath -> path[0] = filepath == null ? "failed" : filepath);
        waitFor(path);
        // Cleared again so the en-US patterns do not carry into other tests.
        resetDateFormats();
        assertTrue(path[0], path[0].endsWith("/report_05-05.pdf") && new File(path[0]).isFile());
        PdfReader reader = new PdfReader(path[0]);
        String text = allText(reader);
        assertTrue(text, text.contains("Ann") && text.contains("PR bpm") && text.contains("%SpO2") && text.contains("PI"));
        List<int[]> images = images(reader);
        assertEquals(3, images.size());
        // Each of these three colours must appear in exactly one of the three charts, so every
        // chart is told apart by its own line colour.
        int[] colours = {Color.rgb(0xBB, 0x27, 0xCF), Color.rgb(0xF7, 0xAA, 0x0F), Color.rgb(0x2A, 0xB0, 0x15)};
        for (int colour : colours) {
            int charts = 0;
            for (int[] image : images) {
                charts += has(image, colour) ? 1 : 0;
            }
            assertEquals(1, charts);
        }
        // With no oximeter type selected there is no chart and no report.
        path[0] = null;
        new OximeterPdfRenderer(main.get()).render(u, dp, new ArrayList<>(Arrays.asList(0)), day(5, 8),
                new Date(day(5, 8).getTime() + 290000L), filepath -> path[0] = filepath == null ? "failed" : filepath);
        // No waitFor here: the test expects render to report null through the callback before it
        // returns.
        assertEquals("failed", path[0]);
    }

    // --- helpers

    /** DateFormatUtil keeps the numeric patterns of the locale it first met. */
    static void resetDateFormats() throws Exception {
        // The three static caches are set to null through reflection; the oximeter test calls this
        // before and after its en-US report.
        for (String name : new String[] {"shortDateFormatString", "dateFormatStrings", "dateFormats"}) {
            Field f = DateFormatUtil.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static void waitFor(String[] path) throws InterruptedException {
        // Polls for up to 30 s; each round runs what the main looper holds, and the sleep leaves
        // the worker time to run. If nothing arrives, assertNotNull fails the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (path[0] == null && System.currentTimeMillis() < deadline) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        assertNotNull(path[0]);
    }

    static String allText(PdfReader reader) throws Exception {
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        // PdfReader numbers pages from 1.
        for (int p = 1; p <= reader.getNumberOfPages(); p++) {
            text.append(extractor.getTextFromPage(p)).append('\n');
        }
        return text.toString();
    }

    /** The RGB pixels of each image in the file, in the order they are stored. */
    static List<int[]> images(PdfReader reader) throws Exception {
        List<int[]> images = new ArrayList<>();
        // PDF object 0 is the free list head, so object numbers start at 1.
        for (int i = 1; i < reader.getXrefSize(); i++) {
            PdfObject o = reader.getPdfObject(i);
            if (o instanceof PRStream && PdfName.IMAGE.equals(((PRStream) o).get(PdfName.SUBTYPE))) {
                PRStream s = (PRStream) o;
                // getStreamBytes returns the decoded pixel data. Only 3 bytes per pixel is read as
                // RGB: a 100x50 chart has 15000 bytes, while a 5000-byte single-channel mask is
                // skipped.
                byte[] bytes = PdfReader.getStreamBytes(s);
                int n = ((PdfNumber) s.get(PdfName.WIDTH)).intValue() * ((PdfNumber) s.get(PdfName.HEIGHT)).intValue();
                if (bytes.length != 3 * n) {
                    continue; // an alpha mask
                }
                int[] pixels = new int[n];
                for (int k = 0; k < n; k++) {
                    // The & 0xff turns Java's signed bytes into channel values 0..255.
                    pixels[k] = Color.rgb(bytes[3 * k] & 0xff, bytes[3 * k + 1] & 0xff, bytes[3 * k + 2] & 0xff);
                }
                images.add(pixels);
            }
        }
        return images;
    }

    /**
     * Whether a few pixels of the upper half (the plot, above the axis title and the legend) are of
     * about this colour (the chart keeps 5-6 bits a channel).
     */
    static boolean has(int[] pixels, int colour) {
        int count = 0;
        // Pixels are stored row by row from the top, so the first half of the array is the upper
        // half of the image.
        for (int i = 0; i < pixels.length / 2; i++) {
            int p = pixels[i];
            // Each channel must lie within 11 of the target, since a reduced-depth channel cannot
            // match exactly; at least 10 such pixels are required, so a few stray pixels of a
            // similar colour do not count.
            if (Math.abs(Color.red(p) - Color.red(colour)) < 12 && Math.abs(Color.green(p) - Color.green(colour)) < 12
                    && Math.abs(Color.blue(p) - Color.blue(colour)) < 12) {
                count++;
            }
        }
        return count >= 10;
    }
}

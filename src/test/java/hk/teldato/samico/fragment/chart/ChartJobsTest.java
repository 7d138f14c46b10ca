/*
 * Robolectric tests that drive the Chart tab through MainActivity the way a user would. Each test
 * saves readings for a new user with the static builders at the end of the class, enters the chart
 * tab, and then clicks type buttons or sends synthetic touches. It then checks the info rows, the
 * chart's dataset and renderer, and the text or pixels that get drawn. Every click and touch is
 * followed by AppTestSupport.idle, so queued UI work runs before the next assertion. One test sets
 * the static Model.isGNC flag to reach the older ChartFragment and clears it in a finally block.
 */
package hk.teldato.samico.fragment.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hk.teldato.samico.AppTestSupport;
import hk.teldato.samico.activity.MainActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.ToothbrushSession;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Chart tab (ChartFragment2 on SamicoChart2), driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ChartJobsTest {
    /**
     * Milliseconds in one day, used against renderer axis bounds, which the pan test compares with
     * Date.getTime values.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Weight readings on days 1, 5 and 9 give a nine-day span whose middle is day 5. The other
     * types each have one reading on day 5, so every assertion reads that same day whichever types
     * are picked.
     */
    @Test
    public void typeButtonsShowAtMostTwoTypesAndTheExclusiveOnesAlone() throws Exception {
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        weight(u, day(1, 8), 60f, 22f);
        DataPoint body = point(u, DataPoint.TYPE_WEIGHT, day(5, 8));
        // The body-fat weight type carries the Bone, Fat, Muscle and Water values that appear once
        // ChartButton2 is picked.
        body.setWeightType(DataPoint.WEIGHT_TYPE_BODY_FAT);
        body.setWeight(62f);
        body.setBone(2.5f);
        body.setFat(20f);
        body.setMuscle(40f);
        body.setWater(55f);
        body.save();
        weight(u, day(9, 8), 64f, 23.5f);
        pulse(u, day(5, 9), 120, 80, 70);
        DataPoint glu = point(u, DataPoint.TYPE_GLUCOSE, day(5, 10));
        glu.setGlucoseType(DataPoint.GLUCOSE_TYPE_FASTING);
        glu.setGlucose(5.5f);
        glu.save();
        DataPoint ox = point(u, DataPoint.TYPE_OXIMETER, day(5, 11));
        ox.setBpmAvg(70f);
        ox.setSpo2Avg(97f);
        ox.setPiAvg(2.5f);
        ox.save();
        ChartFragment2 f = openChart(main, u);

        // Weight is shown first; the line in the middle of 1..9 May falls on the 5th.
        assertInfo(f, "2024", "05/05", "Weight", "62.0");
        // Blood pressure joins weight, and its one pulse reading adds three rows: SYS, DIA and
        // Pulse.
        click(f, R.id.ChartButton3);
        assertInfo(f, "2024", "05/05", "Weight", "62.0", "SYS", "120.0", "DIA", "80.0", "Pulse", "70.0");
        // A third type takes the place of the one added last.
        click(f, R.id.ChartButton4);
        // Glucose displaces blood pressure, the type added last, rather than weight, so only two
        // series remain.
        assertInfo(f, "2024", "05/05", "Weight", "62.0", "GLU", Utils.convertedGlucoseString(5.5));
        assertEquals(Arrays.asList("Weight", "Glucose"), titles(f.mDataSet));
        // Weight with body detail, oximeter and toothbrush stand alone.
        click(f, R.id.ChartButton2);
        // ChartButton2 drops every other type and shows the day-5 body-fat reading with its four
        // extra rows.
        assertInfo(f, "2024", "05/05", "Weight", "62.0", "Bone", "2.5", "Fat", "20.0", "Muscle", "40.0", "Water", "55.0");
        click(f, R.id.ChartButton3);
        // After the exclusive body view, blood pressure comes up alone instead of pairing with
        // weight.
        assertInfo(f, "2024", "05/05", "SYS", "120.0", "DIA", "80.0", "Pulse", "70.0");
        click(f, R.id.ChartButton7);
        // Oximeter stands alone with three rows and three series. The backgrounds show its button
        // on and the blood-pressure button off.
        assertInfo(f, "2024", "05/05", "PR bpm", "70.0", "%SpO2", "97.0", "PI", "2.5");
        assertEquals(3, f.mDataSet.getSeriesCount());
        assertEquals(R.drawable.btn_on_2x, shadowOf(f.getView().findViewById(R.id.ChartButton7).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_off_2x, shadowOf(f.getView().findViewById(R.id.ChartButton3).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingTheLoneWeightButtonTogglesBmi() throws Exception {
        // Weight is the only type at first, so a tap on its own button switches it to BMI instead
        // of removing it.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        weight(u, day(1, 8), 60f, 22f);
        weight(u, day(5, 8), 62f, 22.8f);
        weight(u, day(9, 8), 64f, 23.5f);
        ChartFragment2 f = openChart(main, u);

        click(f, R.id.ChartButton1);
        assertInfo(f, "2024", "05/05", "BMI", "22.8");
        assertEquals(Arrays.asList("BMI"), titles(f.mDataSet));
        // The series maximum equals the largest saved BMI, 23.5 from day 9, which proves the
        // series holds BMI values and not kilograms. The left axis title is blank while BMI is
        // shown.
        assertEquals(23.5, f.mDataSet.getSeriesAt(0).getMaxY(), 1e-3);
        assertEquals("", f.chart.yTitleLeft.getText().toString());
        ImageView weightButton = (ImageView) f.getView().findViewById(R.id.ChartButton1);
        assertEquals(R.drawable.weight_bmi_2x, shadowOf(weightButton.getDrawable()).getCreatedFromResId());
        // A second tap restores the weight series, its Weight row and the "kg" axis title.
        click(f, R.id.ChartButton1);
        assertInfo(f, "2024", "05/05", "Weight", "62.0");
        assertEquals(Arrays.asList("Weight"), titles(f.mDataSet));
        assertEquals("kg", f.chart.yTitleLeft.getText().toString());
    }

    @Test
    public void tappingTheLoneGlucoseButtonSplitsFastingAndPostprandial() throws Exception {
        // Postprandial readings are 7.0 on day 1 and 7.5 on day 5; fasting readings are 5.0 on day
        // 4 and 5.2 on day 9. Day 5 stays the middle of the 1..9 span.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        glucose(u, day(1, 8), DataPoint.GLUCOSE_TYPE_POSTPRANDIAL, 7.0f);
        glucose(u, day(4, 8), DataPoint.GLUCOSE_TYPE_FASTING, 5.0f);
        glucose(u, day(5, 8), DataPoint.GLUCOSE_TYPE_POSTPRANDIAL, 7.5f);
        glucose(u, day(9, 8), DataPoint.GLUCOSE_TYPE_FASTING, 5.2f);
        ChartFragment2 f = openChart(main, u);
        // Glucose joins the (empty) weight chart; weight then goes to BMI and off again.
        click(f, R.id.ChartButton4);
        // The two weight-button taps go weight, then BMI, then off. That leaves glucose as the
        // only type, which the split below depends on.
        click(f, R.id.ChartButton1);
        click(f, R.id.ChartButton1);
        // As a single line, glucose shows day 5's own reading, 7.5, whatever its kind.
        assertInfo(f, "2024", "05/05", "GLU", Utils.convertedGlucoseString(7.5));

        // Tapping the glucose button while it is alone splits it in two. FAS shows 5.0 from day 4,
        // since day 5 has only a postprandial reading.
        click(f, R.id.ChartButton4);
        assertInfo(f, "2024", "05/05", "FAS", Utils.convertedGlucoseString(5.0), "PP", Utils.convertedGlucoseString(7.5));
        // The fasting series keeps the title "Glucose". Each series holds only the two readings of
        // its kind, so the fasting maximum is 5.2 and the postprandial minimum is 7.0.
        XYSeries fasting = series(f.mDataSet, "Glucose"), post = series(f.mDataSet, "Postprandial");
        assertEquals(2, fasting.getItemCount());
        assertEquals(5.2, fasting.getMaxY(), 1e-3);
        assertEquals(2, post.getItemCount());
        assertEquals(7.0, post.getMinY(), 1e-3);
        ImageView glucoseButton = (ImageView) f.getView().findViewById(R.id.ChartButton4);
        assertEquals(R.drawable.glu_2lines_2x, shadowOf(glucoseButton.getDrawable()).getCreatedFromResId());
        // A further tap merges the two back into one GLU row.
        click(f, R.id.ChartButton4);
        assertInfo(f, "2024", "05/05", "GLU", Utils.convertedGlucoseString(7.5));
    }

    @Test
    public void panZoomAndTheLineShowTheValuesNearestTheLine() throws Exception {
        // Readings fall every four days from day 1 to day 17, each weighing 60 kg plus its day
        // number: 61, 65, 69, 73 and 77. The span is 16 days, so the middle line lands on day 9
        // and shows 69.0.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        for (int d = 1; d <= 17; d += 4) {
            weight(u, day(d, 8), 60f + d, 22f);
        }
        ChartFragment2 f = openChart(main, u);
        XYMultipleSeriesRenderer r = f.mRenderer;
        int w = f.chart.getWidth();
        assertInfo(f, "2024", "09/05", "Weight", "69.0");

        // A drag to the right by a quarter of the width shows four days earlier (16 days wide).
        touch(f.chart, MotionEvent.ACTION_DOWN, w / 8f);
        touch(f.chart, MotionEvent.ACTION_MOVE, w * 3 / 8f);
        touch(f.chart, MotionEvent.ACTION_UP, w * 3 / 8f);
        // The axis minimum must be within 1000 ms of four days before day 1.
        assertEquals(day(1, 8).getTime() - 4 * DAY, r.getXAxisMin(), 1000);
        assertInfo(f, "2024", "05/05", "Weight", "65.0");

        // Spreading two fingers about the middle to twice their gap halves the days shown.
        touch(f.chart, MotionEvent.ACTION_DOWN, w * 3 / 8f);
        // The second finger's pointer index, 1, is shifted into the action's high bits. The
        // fingers start w/4 apart at 3w/8 and 5w/8 and end w/2 apart at w/4 and 3w/4. The gap
        // doubles, so 16 days become 8, and the middle stays on day 5 because both moves are
        // symmetric about w/2.
        touch(f.chart, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 3 / 8f, w * 5 / 8f);
        touch(f.chart, MotionEvent.ACTION_MOVE, w / 4f, w * 3 / 4f);
        touch(f.chart, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 4f, w * 3 / 4f);
        // The first finger lifts last, ending the gesture after the second pointer's up event.
        touch(f.chart, MotionEvent.ACTION_UP, w / 4f);
        assertEquals(8 * DAY, r.getXAxisMax() - r.getXAxisMin(), 1000);
        assertInfo(f, "2024", "05/05", "Weight", "65.0");

        // The line dragged to an eighth of the width (2 May) shows the reading of 1 May.
        touch(f.chart, MotionEvent.ACTION_DOWN, w / 2f);
        touch(f.chart, MotionEvent.ACTION_MOVE, w / 8f);
        touch(f.chart, MotionEvent.ACTION_UP, w / 8f);
        assertInfo(f, "2024", "02/05", "Weight", "61.0");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toothbrushIsShownAsStackedBarsWithMinuteAndSecondLabels() throws Exception {
        // Sessions last 120 s on day 1, 70 s and 20 s on day 2 at hours 8 and 20, and 40 s on day
        // 3. The middle line of days 1..3 lands on day 2.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        session(u, day(1, 8), 120);
        session(u, day(2, 8), 70);
        session(u, day(2, 20), 20);
        session(u, day(3, 8), 40);
        ChartFragment2 f = openChart(main, u);

        click(f, R.id.ChartButton8);
        // The toothbrush button switches the chart to bars and replaces the info rows with the
        // toothbrush panel.
        assertEquals(SamicoChart2.ChartType.BarChart, f.chart.chartType);
        View info = f.getView();
        assertEquals(View.VISIBLE, info.findViewById(R.id.toothbrushView).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.infoLabelsContainer).getVisibility());
        // The line in the middle of 1..3 May falls on the 2nd: its two sessions, 90 s of 120 s.
        assertEquals("02/05", text(info, R.id.ChartDate));
        // Each session of day 2 gets one row, titled with its hour and valued as minutes:seconds;
        // 70 s becomes 1:10.
        ViewGroup rows = (ViewGroup) info.findViewById(R.id.toothbrushInfoContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("08:00", text(rows.getChildAt(0), R.id.toothbrushTitle));
        assertEquals("1:10", text(rows.getChildAt(0), R.id.toothbrushValue));
        assertEquals("20:00", text(rows.getChildAt(1), R.id.toothbrushTitle));
        assertEquals("0:20", text(rows.getChildAt(1), R.id.toothbrushValue));
        // For day 2 the test expects star01 on the first four stars and star03 on the fifth.
        int[] stars = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        for (int i = 0; i < 5; i++) {
            ImageView star = (ImageView) info.findViewById(stars[i]);
            assertEquals(i < 4 ? R.drawable.star01 : R.drawable.star03, shadowOf(star.getDrawable()).getCreatedFromResId());
        }

        // The canvas subclass records every string drawn and still passes it on, so the bitmap
        // keeps its pixels for the scan below.
        final List<String> texts = new ArrayList<>();
        View bars = f.chart.graphicalView;
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        bars.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        // The axis labels for 0, 50 and 100 seconds are written in minutes and seconds.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("0m0s", "0m50s", "1m40s")));
        assertEquals("sec", f.chart.yTitleLeft.getText().toString());
        // The bar of the 2nd, bottom up: the 70 s session (half done), then the 20 s one on top.
        List<Integer> seen = new ArrayList<>();
        List<Integer> barColors = Arrays.asList(Color.parseColor("#56DF6F"), Color.parseColor("#FFD200"), Color.parseColor("#FF3360"));
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            int c = bitmap.getPixel(bitmap.getWidth() / 2, y);
            if (barColors.contains(c) && (seen.isEmpty() || seen.get(seen.size() - 1) != c)) {
                seen.add(c);
            }
        }
        // Bottom up, the bar shows the second listed colour and then the third. The first listed
        // colour never appears in that column.
        assertEquals(Arrays.asList(barColors.get(1), barColors.get(2)), seen);
    }

    @Test
    public void legacyChartTabWhenGnc() throws Exception {
        // isGNC is static and shared by every test in the process, so the finally block clears it
        // even when an assertion fails.
        Model.isGNC = true;
        try {
            ActivityController<MainActivity> main = AppTestSupport.startMain();
            User u = AppTestSupport.newUser("Ann");
            weight(u, day(1, 8), 60f, 22f);
            weight(u, day(5, 8), 62f, 22.8f);
            weight(u, day(9, 8), 64f, 23.5f);
            pulse(u, day(5, 9), 120, 80, 70);
            glucose(u, day(3, 8), DataPoint.GLUCOSE_TYPE_FASTING, 5.0f);
            session(u, day(5, 8), 100);
            AppTestSupport.enter(main, u, "chart");
            // With the flag set, the tab holds ChartFragment. Its chart is built behind a progress
            // dialog while the tab bar is disabled.
            ChartFragment f = (ChartFragment) main.get().getSupportFragmentManager().findFragmentByTag("chart");
            assertTrue(f.mProgressDialog.isShowing());
            assertFalse(main.get().mTabHost.getTabWidget().isEnabled());
            // The chart is built off the dialog's thread; the first frame drawn closes the dialog.
            waitForLegacyChart(main, f);
            // The tab bar is enabled again once the dialog has closed.
            assertTrue(main.get().mTabHost.getTabWidget().isEnabled());
            View v = f.getView();
            // The expected date uses the same pattern the app reads from DateFormatUtil, so it
            // matches whatever pattern is configured. Day 5 is the middle of the span here too.
            String shortDate = new SimpleDateFormat(DateFormatUtil.getInstance().getShortDateFormatString()).format(day(5, 8));
            // The empty second title shows that weight fills only one row.
            assertEquals(Arrays.asList("2024", shortDate, "Weight", "62.0", ""),
                    Arrays.asList(text(v, R.id.ChartDateYear), text(v, R.id.ChartDate), text(v, R.id.ChartValueType1), text(v, R.id.ChartValue1), text(v, R.id.ChartValueType2)));

            // Pinched out to over a year, the time axis is labelled by year.
            View plot = f.mSamicoChart.getChildAt(0) instanceof GraphicalView ? f.mSamicoChart.getChildAt(0) : f.mSamicoChart.getChildAt(1);
            int w = plot.getWidth();
            // The fingers start 0.75w apart at w/8 and 7w/8 and close to 0.02w apart at 0.49w and
            // 0.51w. The gap shrinks 37.5-fold, zooming the time axis out.
            touch(plot, MotionEvent.ACTION_DOWN, w / 8f);
            touch(plot, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 8f, w * 7 / 8f);
            touch(plot, MotionEvent.ACTION_MOVE, w * 0.49f, w * 0.51f);
            touch(plot, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w * 0.49f, w * 0.51f);
            touch(plot, MotionEvent.ACTION_UP, w * 0.49f);
            final List<String> texts = new ArrayList<>();
            // This canvas only records text and draws nothing, because the assertion needs just
            // the labels.
            plot.draw(new Canvas(Bitmap.createBitmap(w, plot.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                }
            });
            assertTrue(texts.toString(), texts.contains("Year") && texts.contains("2024"));

            // Blood pressure joins weight on the right.
            click(v, R.id.ChartButton3);
            // Blood pressure joins weight, giving four rows in the order weight, SYS, DIA, Pulse.
            assertEquals(Arrays.asList("Weight", "62.0", "SYS", "120.0", "DIA", "80.0", "Pulse", "70.0"),
                    Arrays.asList(text(v, R.id.ChartValueType1), text(v, R.id.ChartValue1), text(v, R.id.ChartValueType2), text(v, R.id.ChartValue2),
                            text(v, R.id.ChartValueType3), text(v, R.id.ChartValue3), text(v, R.id.ChartValueType4), text(v, R.id.ChartValue4)));
            assertEquals(R.drawable.btn_on_2x, shadowOf(v.findViewById(R.id.ChartButton3).getBackground()).getCreatedFromResId());
            // Fasting readings alone open the glucose chart.
            assertTrue(v.findViewById(R.id.ChartButton4).isEnabled());
            // The toothbrush chart takes weight's place; its row has its own title and colour.
            click(v, R.id.ChartButton8);
            assertEquals("Toothbrush", text(v, R.id.ChartValueType4));
            assertEquals(ChartFragment.COLOR_TOOTHBRUSH, ((TextView) v.findViewById(R.id.ChartValueType4)).getCurrentTextColor());

            // A user with no readings at all is told so.
            User bob = AppTestSupport.newUser("Bob");
            AppTestSupport.clickTab(main, "home");
            AppTestSupport.enter(main, bob, "chart");
            f = (ChartFragment) main.get().getSupportFragmentManager().findFragmentByTag("chart");
            waitForLegacyChart(main, f);
            assertEquals(View.GONE, f.mSamicoChart.getVisibility());
            // The "No Data" label is the container's last child, and the chart itself is hidden.
            assertEquals("No Data", ((TextView) f.mContainer.getChildAt(f.mContainer.getChildCount() - 1)).getText().toString());
        } finally {
            Model.isGNC = false;
        }
    }

    @Test
    public void eachTypeKeepsItsColourAndAxisWhicheverWasPickedFirst() throws Exception {
        // The clicks add weight second, after blood pressure, so the assertions can check that
        // weight still takes axis 0 and SYS axis 1.
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        weight(u, day(1, 8), 60f, 22f);
        weight(u, day(9, 8), 64f, 23.5f);
        pulse(u, day(5, 9), 120, 80, 70);
        ChartFragment2 f = openChart(main, u);
        // Oximeter clears the weight chart, blood pressure replaces it, then weight is added.
        click(f, R.id.ChartButton7);
        click(f, R.id.ChartButton3);
        click(f, R.id.ChartButton1);

        Map<String, Integer> colours = new HashMap<>();
        colours.put("Weight", SamicoChart2.ChartConstants.COLOR_WEIGHT);
        colours.put("SYS", SamicoChart2.ChartConstants.COLOR_SYS);
        colours.put("DIA", SamicoChart2.ChartConstants.COLOR_DIA);
        colours.put("Pulse", SamicoChart2.ChartConstants.COLOR_PULSE);
        assertEquals(4, f.mDataSet.getSeriesCount());
        // For each of the four series, its renderer colour must match the constant for its title.
        // Its values must also lie inside the y range of the axis named by its scale number.
        for (int i = 0; i < 4; i++) {
            XYSeries s = f.mDataSet.getSeriesAt(i);
            assertEquals(s.getTitle(), (int) colours.get(s.getTitle()), f.mRenderer.getSeriesRendererAt(i).getColor());
            int scale = s.getScaleNumber();
            assertTrue(s.getTitle() + " on axis " + scale, f.mRenderer.getYAxisMin(scale) <= s.getMinY() && s.getMaxY() <= f.mRenderer.getYAxisMax(scale));
        }
        assertEquals(0, series(f.mDataSet, "Weight").getScaleNumber());
        assertEquals(1, series(f.mDataSet, "SYS").getScaleNumber());
    }

    @Test
    public void theToothbrushPanelHasOneRowPerSessionOfTheDayAtTheLine() throws Exception {
        // One 100 s session falls on day 1, three on day 2 (60 to 62 s at hours 8 to 10) and six
        // on day 3 (30 to 35 s at hours 8 to 13).
        ActivityController<MainActivity> main = AppTestSupport.startMain();
        User u = AppTestSupport.newUser("Ann");
        session(u, day(1, 8), 100);
        for (int i = 0; i < 3; i++) {
            session(u, day(2, 8 + i), 60 + i);
        }
        for (int i = 0; i < 6; i++) {
            session(u, day(3, 8 + i), 30 + i);
        }
        ChartFragment2 f = openChart(main, u);
        // Open databases are counted before the toothbrush click, so the click can be checked to
        // open none that it leaves open.
        int open = AppTestSupport.openDatabases();
        click(f, R.id.ChartButton8);
        assertTrue("the chart's queries close their databases", AppTestSupport.openDatabases() <= open);
        ViewGroup rows = (ViewGroup) f.getView().findViewById(R.id.toothbrushInfoContainer);
        // The line starts mid-span on day 2, giving three rows; the third session, 62 s, shows as
        // 1:02.
        assertEquals(3, rows.getChildCount());
        assertEquals("1:02", text(rows.getChildAt(2), R.id.toothbrushValue));

        // The line to the 3rd: three more rows (six, one more than the value rows of other types).
        int w = f.chart.getWidth();
        // The height is kept to prove that the taller panel does not resize the chart.
        int h = f.chart.getHeight();
        // Dragging the line to w - 1 reaches day 3. That gives six rows, the last being the 13:00
        // session of 35 s.
        touch(f.chart, MotionEvent.ACTION_DOWN, w / 2f);
        touch(f.chart, MotionEvent.ACTION_MOVE, w - 1);
        touch(f.chart, MotionEvent.ACTION_UP, w - 1);
        assertEquals(6, rows.getChildCount());
        assertEquals("13:00", text(rows.getChildAt(5), R.id.toothbrushTitle));
        assertEquals("0:35", text(rows.getChildAt(5), R.id.toothbrushValue));
        // The longer panel leaves the chart's size alone, so the drawn line stays where it was put.
        assertEquals(h, f.chart.getHeight());
        // The left edge of the line path's bounds must still be at w - 1, within one pixel.
        RectF line = new RectF();
        f.chart.mLineView.getPath().computeBounds(line, true);
        assertEquals(w - 1, line.left, 1);

        // Dragging to x = 1 reaches day 1, whose single 100 s session shows as 1:40.
        touch(f.chart, MotionEvent.ACTION_DOWN, w - 1);
        touch(f.chart, MotionEvent.ACTION_MOVE, 1);
        touch(f.chart, MotionEvent.ACTION_UP, 1);
        assertEquals(1, rows.getChildCount());
        assertEquals("1:40", text(rows.getChildAt(0), R.id.toothbrushValue));
    }

    // --- helpers

    static void waitForLegacyChart(ActivityController<MainActivity> main, ChartFragment f) throws InterruptedException {
        // The loop polls for up to 20 s. Each pass sleeps 20 ms, runs queued main-thread work and
        // draws the whole window into a bitmap, since the dialog closes only after the chart's
        // first frame is drawn. The assertion fails if the deadline passes with the dialog still
        // open.
        View decor = main.get().getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        long deadline = System.currentTimeMillis() + 20000;
        while (f.mProgressDialog.isShowing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            AppTestSupport.idle();
            decor.draw(new Canvas(frame));
        }
        assertFalse(f.mProgressDialog.isShowing());
    }

    /**
     * Enters the chart tab for the user and returns the fragment tagged "chart" as a
     * ChartFragment2, the class seen in every test here that runs with isGNC off.
     */
    static ChartFragment2 openChart(ActivityController<MainActivity> main, User u) {
        AppTestSupport.enter(main, u, "chart");
        return (ChartFragment2) main.get().getSupportFragmentManager().findFragmentByTag("chart");
    }

    static void click(ChartFragment2 f, int id) {
        click(f.getView(), id);
    }

    /**
     * Clicks the view with this id, then runs queued main-thread work so the chart is rebuilt
     * before the caller asserts.
     */
    static void click(View v, int id) {
        v.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    /** The year and date shown, then the title and value of each row shown, in order. */
    static void assertInfo(ChartFragment2 f, String year, String date, String... rows) {
        // Slots 1 to 5 are looked up by resource name. Only rows whose title is visible are
        // collected, so the expected list also fixes how many rows are shown and their order.
        View v = f.getView();
        List<String> shown = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            TextView title = (TextView) v.findViewById(v.getResources().getIdentifier("ChartValueType" + i, "id", v.getContext().getPackageName()));
            TextView value = (TextView) v.findViewById(v.getResources().getIdentifier("ChartValue" + i, "id", v.getContext().getPackageName()));
            if (title.getVisibility() == View.VISIBLE) {
                shown.add(title.getText().toString());
                shown.add(value.getText().toString());
            }
        }
        assertEquals(Arrays.asList(year, date), Arrays.asList(text(v, R.id.ChartDateYear), text(v, R.id.ChartDate)));
        assertEquals(Arrays.asList(rows), shown);
    }

    /**
     * Collects the series titles in dataset order, which series uses to look up an index by title.
     */
    static List<String> titles(XYMultipleSeriesDataset dataset) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            titles.add(dataset.getSeriesAt(i).getTitle());
        }
        return titles;
    }

    /**
     * The title must be present in the dataset, because it is found through indexOf.
     */
    static XYSeries series(XYMultipleSeriesDataset dataset, String title) {
        return dataset.getSeriesAt(titles(dataset).indexOf(title));
    }

    static void touch(View view, int action, float... xs) {
        // Sends one event with a finger at each x, all at half the view's height. The event is
        // recycled after dispatch, and the idle lets redraws and listeners settle before the next
        // event.
        MotionEvent event = fingers(action, view.getHeight() / 2f, xs);
        view.dispatchTouchEvent(event);
        event.recycle();
        AppTestSupport.idle();
    }

    /** A touch event with a finger at each x, all at height y. */
    public static MotionEvent fingers(int action, float y, float... xs) {
        // Pointer ids run from 0 in the order of xs, so the second finger is index 1, matching the
        // pointer actions the callers build. The obtain call passes time 0, no meta or button
        // state, precision 1 on both axes, and zero for device, edge flags, source and flags.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns day d of the class's fixed month and year in the default time zone at the given
     * hour. Minutes, seconds and milliseconds are zeroed, so equal arguments always give the same
     * instant.
     */
    public static Date day(int d, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, d, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Returns an unsaved reading with user, type and time set; callers fill in values and then
     * save it.
     */
    public static DataPoint point(User u, int type, Date date) {
        DataPoint dp = new DataPoint();
        dp.setUser(u);
        dp.setType(type);
        dp.setDateCreate(date);
        return dp;
    }

    public static void weight(User u, Date date, float kg, float bmi) {
        // The BMI is stored as given and is not derived from the weight.
        DataPoint dp = point(u, DataPoint.TYPE_WEIGHT, date);
        dp.setWeight(kg);
        dp.setBmi(bmi);
        dp.save();
    }

    public static void pulse(User u, Date date, int sys, int dia, int pulse) {
        // Systolic, diastolic and pulse are saved together as one blood-pressure reading.
        DataPoint dp = point(u, DataPoint.TYPE_PULSE, date);
        dp.setSys(sys);
        dp.setDia(dia);
        dp.setPulse(pulse);
        dp.save();
    }

    static void glucose(User u, Date date, int kind, float mmol) {
        // kind is one of DataPoint's glucose-type constants, fasting or postprandial.
        DataPoint dp = point(u, DataPoint.TYPE_GLUCOSE, date);
        dp.setGlucoseType(kind);
        dp.setGlucose(mmol);
        dp.save();
    }

    public static void session(User u, Date date, long seconds) {
        // Saves a session of the given length in seconds through saveWithUser, always with mode
        // "1".
        ToothbrushSession s = new ToothbrushSession();
        s.setDateCreated(date);
        s.setDuration(seconds);
        s.setMode("1");
        s.saveWithUser(u);
    }
}

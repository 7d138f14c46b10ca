/*
 * Tests how XYChart draws Y labels. The chart is drawn onto a canvas that records every drawText
 * string instead of painting. X labels and the legend are off, so the recorded strings are only
 * the Y labels of the 0..120 axis. The test also checks that the chart-did-draw listener fires
 * only on the first draw.
 */
package org.achartengine.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class XYChartTest {

    @Test
    public void yLabelsComeFromTheLabelFormatterOrArePlainNumbersWithoutOne() {
        // The renderer is built with two scales. Only scale 0 is given a Y range and used by the
        // series.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        renderer.setXLabels(0);
        renderer.setShowLegend(false);
        renderer.setYAxisMin(0, 0);
        renderer.setYAxisMax(120, 0);
        renderer.addSeriesRenderer(new XYSeriesRenderer());
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries seconds = new XYSeries("", 0);
        seconds.add(0, 100);
        dataset.addSeries(seconds);
        int[] drawn = new int[1];
        GraphicalView view = new GraphicalView(RuntimeEnvironment.getApplication(), new TimeChart(dataset, renderer));
        // A null listener is registered before the real one, and drawing still works.
        view.addChartDidDrawListener(null);
        view.addChartDidDrawListener(() -> drawn[0]++);
        view.layout(0, 0, 400, 300);

        // ChartFragment2's toothbrush formatter: seconds as minutes and seconds.
        renderer.setYLabelFormatter(value -> String.format("%dm%ds", (int) (value / 60), (int) (value % 60)));
        // The labels fall at 0, 50 and 100 seconds. For example, 100 s gives 100 / 60 = 1 and 100
        // % 60 = 40, so "1m40s".
        assertEquals(Arrays.asList("0m0s", "0m50s", "1m40s"), texts(view));
        renderer.setYLabelFormatter(null);
        // With no formatter, the label values are drawn as plain integers.
        assertEquals(Arrays.asList("0", "50", "100"), texts(view));
        // Only the first draw is reported; ChartFragment repaints from it.
        assertEquals(1, drawn[0]);
    }

    private static List<String> texts(GraphicalView view) {
        final List<String> texts = new ArrayList<>();
        // The overridden drawText collects strings in draw order instead of painting. The 400×300
        // bitmap matches the view's layout.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }
}

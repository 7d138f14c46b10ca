package hk.teldato.samico.chartaddtion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackBarChartTest {

    @Test
    public void eachStackedBarTakesItsPointsColor() {
        int green = Color.parseColor("#56DF6F"), yellow = Color.parseColor("#FFD200"), red = Color.parseColor("#FF3360");
        // As SamicoChart2.setupToothbrushPlots builds it: series j holds each day's running total
        // up to session j, and the series are added last to first.
        MultiColorXYSeries first = new MultiColorXYSeries("");
        MultiColorXYSeries second = new MultiColorXYSeries("");
        first.add(1, 60, green);
        second.add(1, 150, red);
        first.add(2, 120, yellow);
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        // Each series and its renderer go in at index 0, so the later-added second series ends up
        // first. This matches the last-to-first order described above.
        dataset.addSeries(0, first);
        renderer.addSeriesRenderer(0, new XYSeriesRenderer());
        dataset.addSeries(0, second);
        renderer.addSeriesRenderer(0, new XYSeriesRenderer());
        // With zero margins and no labels, axes or legend, the plot fills the whole 300x200
        // bitmap. x 0..3 then maps to 100 px per unit, and y 0..200 maps to 1 px per unit, counted
        // from the bottom. For example, value 60 lands at y 200 - 60 = 140.
        renderer.setMargins(new int[] {0, 0, 0, 0});
        renderer.setShowLabels(false);
        renderer.setShowLegend(false);
        renderer.setShowAxes(false);
        renderer.setBarWidth(30);
        renderer.setXAxisMin(0);
        renderer.setXAxisMax(3);
        renderer.setYAxisMin(0, 0);
        renderer.setYAxisMax(200, 0);

        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        new StackBarChart(dataset, renderer, BarChart.Type.STACKED).draw(new Canvas(bitmap), 300, 200, new Paint());

        // Day 1 at x = 100 px: session 1 up to 60 (y 140 px), session 2 on top up to 150 (y 50 px).
        assertEquals(green, bitmap.getPixel(100, 170));
        assertEquals(red, bitmap.getPixel(100, 100));
        // Above the top of a stack, nothing is drawn and the pixel stays fully transparent (0).
        assertEquals(0, bitmap.getPixel(100, 30));
        // Day 2 at x = 200 px: one session up to 120 (y 80 px).
        assertEquals(yellow, bitmap.getPixel(200, 120));
        assertEquals(0, bitmap.getPixel(200, 60));
        // x 150 lies halfway between the two days, outside both 30 px bars.
        assertEquals(0, bitmap.getPixel(150, 170));
    }
}

/*
 * Tests touch handling in GraphicalView on a time chart. Only the X axis can pan and zoom, panning
 * is limited to −200..1200, zooming to 0..1000, and no zoom span can be narrower than 600.
 * Synthetic touch events are fed straight to onTouchEvent, and then the renderer's X range is
 * checked. The listeners count their calls in calls[], which shows which events each gesture
 * reports.
 */
package org.achartengine;

import android.view.MotionEvent;

import hk.teldato.samico.fragment.chart.ChartJobsTest;

import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GraphicalViewTest {
    private XYMultipleSeriesRenderer renderer;
    private GraphicalView view;
    /**
     * calls[] holds the counts: 0 for pans, 1 for zooms applied, 2 for fingers down and 3 for all
     * fingers up.
     */
    private final int[] calls = new int[4];

    @Before
    public void setUp() {
        // Set up as OximeterSessionFragment does: X pan and zoom only, limits around the data.
        renderer = new XYMultipleSeriesRenderer();
        // With zero margins and no labels, the plot spans the whole 400 px. One pixel is then 1000
        // / 400 = 2.5 X units, which the worked values below rely on.
        renderer.setMargins(new int[] {0, 0, 0, 0});
        renderer.setShowLabels(false);
        renderer.setPanEnabled(true, false);
        renderer.setZoomEnabled(true, false);
        renderer.setXAxisMin(0);
        renderer.setXAxisMax(1000);
        renderer.setYAxisMin(60);
        renderer.setYAxisMax(100);
        // The arrays are xMin, xMax, yMin, yMax. The Y bounds match the Y range, so Y cannot move.
        renderer.setPanLimits(new double[] {-200, 1200, 60, 100});
        renderer.setZoomLimits(new double[] {0, 1000, 60, 100});
        renderer.setZoomInLimitX(600);
        renderer.addSeriesRenderer(new XYSeriesRenderer());
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(new TimeSeries(""));
        view = new GraphicalView(RuntimeEnvironment.getApplication(), new TimeChart(dataset, renderer));
        view.layout(0, 0, 400, 300);
        view.addPanListener(() -> calls[0]++);
        view.addZoomListener(new ZoomListener() {
            @Override
            public void zoomApplied(ZoomEvent e) {
                calls[1]++;
            }

            @Override
            public void zoomReset() {
            }
        }, true, true);
        view.addOnTouchListener(new GraphicalView.TouchListener() {
            @Override
            public void onFingerDown() {
                calls[2]++;
            }

            @Override
            public void onAllFingerUp() {
                calls[3]++;
            }
        });
    }

    @Test
    public void panMovesTheXRangeWithTheFingerUpToThePanLimits() {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 150); // 50 px of 400 = 125 earlier
        assertRange(-125, 875);
        // The 200 px move is another 500 units. The range keeps its span of 1000 and is clamped to
        // −200..800.
        touch(MotionEvent.ACTION_MOVE, 350); // would reach -625: stops at the limit
        assertRange(-200, 800);
        // Dragging left moves the range right. It stops at the right limit 1200 with the span
        // kept, giving 200..1200.
        touch(MotionEvent.ACTION_MOVE, -250); // would reach 1600: stops at the limit
        touch(MotionEvent.ACTION_UP, -250);
        assertRange(200, 1200);
        assertEquals(60, renderer.getYAxisMin(0), 0);
        assertEquals(100, renderer.getYAxisMax(0), 0);
        // Each of the three moves reports a pan, and the up event does not.
        assertEquals(3, calls[0]);
        assertEquals(1, calls[2]);
        assertEquals(1, calls[3]);
    }

    @Test
    public void pinchZoomsTheXRangeBetweenTheZoomInLimitAndTheZoomLimits() {
        touch(MotionEvent.ACTION_DOWN, 150);
        // The second finger goes down at 250, so the fingers start 100 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 250);
        // The gap grows from 100 to 200 px, which would halve the span to 500. The minimum of 600
        // applies instead, centred on 500, giving 200..800.
        touch(MotionEvent.ACTION_MOVE, 100, 300); // twice the gap: half the span, but not below 600
        assertRange(200, 800);
        touch(MotionEvent.ACTION_MOVE, 190, 210); // a tenth of the gap: no wider than the limits
        assertRange(0, 1000);
        // Each pinch move reports a zoom, and no pan is reported. Both the first and the second
        // finger going down count as a finger down.
        assertEquals(2, calls[1]);
        assertEquals(0, calls[0]);
        assertEquals(2, calls[2]);
    }

    private void assertRange(double min, double max) {
        assertEquals(min, renderer.getXAxisMin(), 1e-6);
        assertEquals(max, renderer.getXAxisMax(), 1e-6);
    }

    private void touch(int action, float... xs) {
        // The event is recycled after the view handles it, which returns it to MotionEvent's pool.
        MotionEvent event = ChartJobsTest.fingers(action, 100, xs);
        view.onTouchEvent(event);
        event.recycle();
    }
}

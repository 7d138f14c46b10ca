package hk.teldato.samico.chartaddtion;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The toothbrush bar chart: each day is a stack whose series j ends at the running total of the
 * day's sessions up to j, and each bar takes its own point's color from its MultiColorXYSeries.
 */
public class StackBarChart extends BarChart {

	public StackBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer, type);
	}

	@Override
	protected int getBarColor(XYSeries series, XYSeriesRenderer renderer, int index) {
		// Every series in the dataset must be a MultiColorXYSeries, or the cast throws. The index
		// is the point's place in that series.
		return ((MultiColorXYSeries) series).getColor(index);
	}
}

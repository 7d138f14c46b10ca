/*
 * An achartengine XYSeries that also keeps a color for each added point in a parallel list, in
 * insertion order. Points added without a color get black, and getColor(i) returns the i-th color
 * added.
 */
package hk.teldato.samico.chartaddtion;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;

import android.graphics.Color;

public class MultiColorXYSeries extends XYSeries {
	
	List<Integer> colors;
	List<Double> xVals;
	
	public MultiColorXYSeries(String title) {
		super(title);
		colors = new ArrayList<Integer>();
		xVals = new ArrayList<Double>();
	}
	
	public MultiColorXYSeries(String title, int scaleNumber) {
		super(title, scaleNumber);
		colors = new ArrayList<Integer>();
		xVals = new ArrayList<Double>();
	}

	public synchronized void add(double x, double y) {
		add(x, y, Color.BLACK);
	}
	
	public synchronized void add(double x, double y, int color) {
		super.add(x, y);
		colors.add(color);
		xVals.add(x);
	}

	public int getColor(int i) {
		// An index past the recorded colors returns 0 instead of throwing.
		return i < colors.size() ? colors.get(i) : 0;
	}
}

package org.achartengine.model;

import org.junit.Test;

import java.util.Arrays;
import java.util.SortedMap;

import static org.junit.Assert.assertEquals;

public class XYSeriesTest {

    @Test
    public void getRangeKeepsThePointsInRangeAndOptionallyTheirNeighbours() {
        // Added out of order, as a series may be; the map is sorted by x.
        XYSeries series = new XYSeries("s");
        series.add(30, 3);
        series.add(10, 1);
        series.add(20, 2);
        series.add(40, 4);
        series.add(0, 0);

        // Only the keys from 15 to 35 are kept, which are 20 and 30.
        SortedMap<Double, Double> inner = series.getRange(15, 35, false);
        assertEquals(Arrays.asList(20.0, 30.0), Arrays.asList(inner.keySet().toArray()));
        assertEquals(2.0, inner.get(20.0), 0);

        // The nearest point on each side outside the range is added, which are 10 and 40.
        SortedMap<Double, Double> bounded = series.getRange(15, 35, true);
        assertEquals(Arrays.asList(10.0, 20.0, 30.0, 40.0), Arrays.asList(bounded.keySet().toArray()));

        // The whole span, as SamicoChart and OximeterSessionFragment ask for it.
        assertEquals(5, series.getRange(series.getMinX(), series.getMaxX(), true).size());
        // A range between two points holds only the neighbours.
        assertEquals(Arrays.asList(10.0, 20.0), Arrays.asList(series.getRange(12, 18, true).keySet().toArray()));
        // Without the neighbours, a range that falls between points is empty.
        assertEquals(0, series.getRange(12, 18, false).size());
    }
}

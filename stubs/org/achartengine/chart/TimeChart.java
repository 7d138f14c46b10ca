/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: a line chart whose x values are times in milliseconds, with its automatic X labels at
 * round times and written in a date format.
 */
package org.achartengine.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TimeChart extends XYChart {
    private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /** Label steps from a second to a year, each aligned to local time. */
    private static final long[] STEPS = {SECOND, 2 * SECOND, 5 * SECOND, 10 * SECOND, 15 * SECOND,
            30 * SECOND, MINUTE, 2 * MINUTE, 5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE, HOUR,
            2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR, DAY, 2 * DAY, 7 * DAY, 14 * DAY, 30 * DAY,
            91 * DAY, 182 * DAY, 365 * DAY};

    private String mDateFormat;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(dataset, renderer);
    }

    /** A SimpleDateFormat pattern for the X labels; null picks one from the visible span. */
    public void setDateFormat(String format) {
        mDateFormat = format;
    }

    @Override
    protected List<Double> getXLabelValues(double min, double max, int count) {
        long step = STEPS[STEPS.length - 1];
        for (int i = STEPS.length - 1; i >= 0 && (max - min) / STEPS[i] <= count; i--) {
            step = STEPS[i];
        }
        long offset = TimeZone.getDefault().getOffset((long) min);
        List<Double> values = new ArrayList<Double>();
        for (double x = Math.ceil((min + offset) / step) * step - offset; x <= max; x += step) {
            values.add(x);
        }
        return values;
    }

    @Override
    protected String getXLabelText(double x) {
        DateFormat format;
        if (mDateFormat != null) {
            format = new SimpleDateFormat(mDateFormat);
        } else if (mRenderer.getXAxisMax() - mRenderer.getXAxisMin() < 2 * DAY) {
            format = new SimpleDateFormat("HH:mm");
        } else {
            format = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        return format.format(new Date((long) x));
    }
}

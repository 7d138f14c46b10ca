/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: an XYSeries whose x values are times in milliseconds.
 */
package org.achartengine.model;

import java.util.Date;

public class TimeSeries extends XYSeries {

    public TimeSeries(String title) {
        super(title);
    }

    public synchronized void add(Date x, double y) {
        add(x.getTime(), y);
    }
}

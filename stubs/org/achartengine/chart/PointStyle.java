/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: the marker drawn at each point of a series.
 */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * Unlike achartengine, this stub has no X point style.
     */
    CIRCLE, TRIANGLE, DIAMOND, SQUARE, POINT
}

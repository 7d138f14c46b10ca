/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: told by GraphicalView after a pinch has changed the chart's visible range.
 */
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}

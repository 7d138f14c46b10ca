/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: told by GraphicalView after a drag has moved the chart's visible range.
 */
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}

/*
 * Replacement for the achartengine chart library as this app uses it, written from the app's call
 * sites: the event handed to ZoomListener.zoomApplied. The app reads nothing from it; the new range
 * is in the renderer.
 */
package org.achartengine.tools;

public class ZoomEvent {
}

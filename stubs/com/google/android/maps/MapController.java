/*
 * Stand-in for the Google Maps add-on's MapController (not served by any registry): moves the
 * centre and sets the span of its MapView. The centre jumps instead of sliding.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/**
	 * Level 1 shows the whole world across; each level up halves both spans.
	 */
	public void setZoom(int zoomLevel) {
		// Any level is taken here unclamped; the Maps add-on keeps the zoom within its supported
		// range.
		zoomToSpan((int) (180000000 / Math.pow(2, zoomLevel - 1)), (int) (360000000 / Math.pow(2, zoomLevel - 1)));
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.latSpanE6 = latSpanE6;
		mapView.lonSpanE6 = lonSpanE6;
		mapView.postInvalidate();
	}
}

/*
 * Stand-in for the Google Maps add-on's Projection (not served by any registry): converts between
 * GeoPoints and view pixels for the MapView's current centre and span, with an equirectangular
 * mapping (north up, the centre in the middle of the view).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = Math.round(mapView.getWidth() / 2f + (float) (in.getLongitudeE6() - mapView.center.getLongitudeE6())
				* mapView.getWidth() / mapView.lonSpanE6);
		out.y = Math.round(mapView.getHeight() / 2f - (float) (in.getLatitudeE6() - mapView.center.getLatitudeE6())
				* mapView.getHeight() / mapView.latSpanE6);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		int width = Math.max(1, mapView.getWidth());
		int height = Math.max(1, mapView.getHeight());
		return new GeoPoint(
				mapView.center.getLatitudeE6() + Math.round((height / 2f - y) * mapView.latSpanE6 / height),
				mapView.center.getLongitudeE6() + Math.round((x - width / 2f) * mapView.lonSpanE6 / width));
	}
}

/*
 * Stand-in for the Google Maps add-on's Overlay (not served by any registry): a layer that a
 * MapView draws over the map and offers touches and taps to, topmost first.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * True consumes the event, so lower overlays and the tap check do not see it.
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * True consumes the tap at point.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}

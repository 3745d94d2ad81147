/*
 * Stand-in for the Google Maps add-on's OverlayItem (not served by any registry): a marker's
 * point and title. The snippet is not shown by this stand-in, so it is not kept.
 */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}

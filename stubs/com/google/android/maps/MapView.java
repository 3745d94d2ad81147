/*
 * Stand-in for the Google Maps add-on's MapView (not served by any registry): a plain view that
 * keeps the centre, span, map type and overlays. It fetches no map tiles (so the API key is not
 * used): it fills itself with a flat colour for the map type and draws each overlay on top. Touch
 * events go to the overlays, topmost first; a touch that none consumes and that ends where it began
 * is offered to them as a tap at that point.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int STREET_COLOR = 0xFFE8E4D8;
	private static final int SATELLITE_COLOR = 0xFF3B5A3A;

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = 180000000;
	int lonSpanE6 = 360000000;
	private boolean satellite;
	private boolean traffic;
	private boolean builtInZoomControls;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX;
	private float downY;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/**
	 * Kept only: this stand-in has no traffic layer.
	 */
	public void setTraffic(boolean on) {
		traffic = on;
	}

	/**
	 * Kept only: this stand-in shows no zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : STREET_COLOR);
		// Each overlay is drawn once, with shadow false; the add-on's MapView also makes a first
		// pass with shadow true.
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A copy, since an overlay's action may rebuild the list.
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTouchEvent(event, this))
				return true;
		}
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) <= slop
				&& Math.abs(event.getY() - downY) <= slop) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = current.size() - 1; i >= 0; i--) {
				if (current.get(i).onTap(point, this))
					return true;
			}
		}
		return isClickable();
	}
}

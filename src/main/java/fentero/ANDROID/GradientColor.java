/*
 * Builds one GradientDrawable from colour strings. Each string is converted by MANAGER.getColor,
 * and the stops keep the given order.
 */
package fentero.ANDROID;

import android.graphics.drawable.GradientDrawable;

/**
 * A button's "gradientColor" stops: "r,g,b,a" colour strings spread evenly along one direction.
 */
public class GradientColor {
	private int direction;
	private Object[] colors;

	/**
	 * direction 1 runs left to right; 0 and any other value run top to bottom, like the other
	 * gradients of the runtime.
	 */
	public GradientColor(int direction, Object[] colors) {
		this.direction = direction;
		this.colors = colors;
	}

	/**
	 * Null when no colours are given. A single colour fills the shape evenly.
	 */
	public GradientDrawable getDrawable() {
		if (colors == null || colors.length == 0)
			return null;
		// There are always at least two stops, because GradientDrawable takes two or more colours.
		// One colour is repeated, so {"1,0,0,1"} gives two equal red stops.
		int[] stops = new int[Math.max(2, colors.length)];
		for (int i = 0; i < stops.length; i++)
			stops[i] = MANAGER.getColor((String) colors[Math.min(i, colors.length - 1)]);
		return new GradientDrawable(direction == 1 ? GradientDrawable.Orientation.LEFT_RIGHT
				: GradientDrawable.Orientation.TOP_BOTTOM, stops);
	}
}

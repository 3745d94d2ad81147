/*
 * A mutable float pair; the empty constructor leaves both at 0, and toString of (1.5, 2) is
 * "1.5,2.0" because floats print with a decimal part.
 */
package fentero.ANDROID;

/**
 * A point in floats. toString gives "x,y", the form that path commands and effect tables store
 * and MANAGER reads back as a float array.
 */
public class CGPoint {
	public float x;
	public float y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return x + "," + y;
	}
}

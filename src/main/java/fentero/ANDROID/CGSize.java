/*
 * A mutable pair of floats; the empty constructor leaves both at 0, and CGRect appends its
 * toString after the origin.
 */
package fentero.ANDROID;

/**
 * A width and height in floats. toString gives "width,height".
 */
public class CGSize {
	public float width;
	public float height;

	public CGSize() {
	}

	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "," + height;
	}
}

/*
 * A mutable rectangle made of its own CGPoint origin and CGSize size. toArray gives the four
 * values in the order the float[] constructor reads, so each converts back into the other.
 */
package fentero.ANDROID;

/**
 * A frame: origin (top-left) and size. toString gives "x,y,width,height", the form that effect
 * tables store as startPos/endPos and MANAGER reads back as a frame.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect() {
		this(0, 0, 0, 0);
	}

	public CGRect(float x, float y, float width, float height) {
		origin = new CGPoint(x, y);
		size = new CGSize(width, height);
	}

	/**
	 * r holds x, y, width and height.
	 */
	public CGRect(float[] r) {
		// An array shorter than four elements throws ArrayIndexOutOfBoundsException.
		this(r[0], r[1], r[2], r[3]);
	}

	public float[] toArray() {
		return new float[] { origin.x, origin.y, size.width, size.height };
	}

	@Override
	public String toString() {
		return origin + "," + size;
	}
}

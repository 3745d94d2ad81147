/*
 * Holds a bitmap decoded from a drawable resource together with an x/y position and an integer id,
 * for drawing and moving a knob image. The bitmap is decoded once in the constructor and is final,
 * so it is never replaced.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class Knob {

	private int id;
	private int x = 0;
    private int y = 0;
	private final Bitmap bitmap;
	
	/**
     * Constructs a Knob object at the given position
     * @param knobImage resource id of the knob image
     * @param point initial position
     */
    public Knob(final Context con, final int knobImage, final Point point) {        
		BitmapFactory.Options bmpfo = new BitmapFactory.Options();
		bmpfo.inJustDecodeBounds = true;

		// The resource is decoded in full on the calling thread during construction.
		bitmap = BitmapFactory.decodeResource(con.getResources(), knobImage);
		x = point.x;
		y = point.y;
    }
 
    /**
     * Without a point the knob starts at (0, 0), the field defaults.
     */
    public Knob(final Context con, final int knobImage) {        
		BitmapFactory.Options bmpfo = new BitmapFactory.Options();
		bmpfo.inJustDecodeBounds = true;
		
		bitmap = BitmapFactory.decodeResource(con.getResources(), knobImage);
    }
    
    /**
     * Package-private, so only classes in this package can move the knob, and only horizontally; y
     * is set only by the constructor.
     */
    final void setX(final int xNew) {
    	x = xNew;
    }

    /**
     * Get the current x-offset
     */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
    
    /**
     * Assigns an ID for this knob
     * @param newId
     */
    public void setID(final int newId) {
        id = newId;
    }
    
    /**
     * Get the ID for this knob
     */
    public int getID() {
        return id;
    }

    ////////////////////////////////////////////////////////
    // Get an assigned knobimage
    ////////////////////////////////////////////////////////
    public Bitmap getBitmap() {
        return bitmap;
    }   

}

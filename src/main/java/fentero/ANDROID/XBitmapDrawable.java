/*
 * Draws a bitmap stretched to the drawable's bounds by scaling single pixel lines, like a simple
 * nine-patch. The column at splitX fills the extra width, and when splitY is not negative the row
 * at splitY fills the extra height, while the parts on either side keep their own size. A negative
 * splitX means the middle column. The stretched pieces are rebuilt on every draw.
 */
package fentero.ANDROID;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class XBitmapDrawable extends Drawable {
	private Bitmap bitmap;
	private int splitX;
	private int splitY;
	
	/**
	 * sX and sY are pixel positions in bmp; a negative sY turns off vertical stretching.
	 */
	public XBitmapDrawable(Bitmap bmp, int sX, int sY)
	{
		bitmap = bmp;
		splitX = sX;
		splitY = sY;
	}
  public void draw(Canvas canvas)   {
      Bitmap bitmapOrig = bitmap;

      if (bitmapOrig == null)
      	return;
      
      Rect rect = this.getBounds();

      int w = bitmapOrig.getWidth();
      int h = bitmapOrig.getHeight();

      int wd = rect.right - rect.left;
      int hd = rect.bottom - rect.top;
      
      int splitX = this.splitX;
      int splitY = this.splitY;
      
      if (splitX < 0)
    	  splitX = w / 2;
      
      if (splitX < 0)
    	  return;
      
      // stretch the one-pixel column at splitX to fill the bounds' width
      Bitmap b1 = Bitmap.createBitmap(bitmapOrig, 0, 0, splitX, h);
      Bitmap b2 = Bitmap.createBitmap(bitmapOrig, splitX, 0, 1, h);
      // The column fills the extra width, one pixel at least. For example, a bitmap 30 wide in
      // bounds 100 wide gives 15 + 70 + 15 = 100.
      b2 = Bitmap.createScaledBitmap(b2, Math.max(wd - w, 1), h, true);
      // The right part keeps its own width and is drawn at splitX + wd - w, so it ends at the
      // right edge of the bounds.
      Bitmap b3 = Bitmap.createBitmap(bitmapOrig, splitX, 0, w - splitX, h);
      
      Bitmap mBitmap = Bitmap.createBitmap(wd, h, Bitmap.Config.ARGB_8888);
      
      if (splitY >= 0)
      {
     // then stretch the one-pixel row at splitY to fill the bounds' height
     Canvas canvas2 = new Canvas(mBitmap);
     canvas2.drawBitmap(b1, 0, 0, null);
     canvas2.drawBitmap(b2, splitX, 0, null);
     canvas2.drawBitmap(b3, splitX + wd - w, 0, null);
     // The horizontally stretched image is split again at splitY, and its bottom part is drawn at
     // splitY + hd - h so it ends at the bottom edge.
     b1 = Bitmap.createBitmap(mBitmap, 0, 0, wd, splitY);
     b2 = Bitmap.createBitmap(mBitmap, 0, splitY, wd, 1);
     b2 = Bitmap.createScaledBitmap(b2, wd, Math.max(hd - h, 1), true);
     b3 = Bitmap.createBitmap(mBitmap, 0, splitY, wd, h - splitY);
     
     mBitmap = Bitmap.createBitmap(wd, hd, Bitmap.Config.ARGB_8888);
     
        if (mBitmap != null)
        {
       canvas.drawBitmap(b1, 0, 0, null);
       canvas.drawBitmap(b2, 0, splitY, null);
       canvas.drawBitmap(b3, 0, splitY + hd - h, null);
       return;
        }
      }
      else if (mBitmap != null)
      {
     // Without vertical stretching the result keeps the bitmap's own height h.
     canvas.drawBitmap(b1, 0, 0, null);
     canvas.drawBitmap(b2, splitX, 0, null);
     canvas.drawBitmap(b3, splitX + wd - w, 0, null);
     return;
      }

       }

@Override
public void setAlpha(int arg0) {
	
}

@Override
public void setColorFilter(ColorFilter arg0) {
	
}

@Override
public int getOpacity() {
	// Every size method here returns 0, so the drawable asks for no intrinsic height or minimum
	// size.
	return 0;
}

public int getIntrinsicHeight() {
	return 0;
}

public int getMinimumWidth() {
	return 0;
}

@Override
public int getMinimumHeight() {
	return 0;
}   	
}

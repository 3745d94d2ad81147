/*
 * Finger-drawing surface: touches are smoothed into quadratic curves whose sample points are
 * stamped with a brush alpha mask into an offscreen ARGB bitmap, and onDraw copies that bitmap to
 * the screen. onTouchEvent drives moveTo and curveTo, which share lastPoint, lastPathPoint and one
 * paint object. curveTo calls the three-argument lineTo once per sample and then invalidates only
 * the segment's box. Stroke width comes from touch size or pressure, reduced as recent speed
 * grows. clear replaces the buffer and its canvas, and setColor changes the colour of every later
 * stamp.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Hashtable;

public class XCanvas extends XAbsLayout {
	
	/**
	 * Layout rectangle from the "pos" entry; its size, scaled by MANAGER, sets the buffer
	 * dimensions in the constructor and in clear.
	 */
	private CGRect bounds;
	/**
	 * Holds every stroke; canvas draws into it and onDraw copies it unscaled at the view origin.
	 */
	private Bitmap buffer;
	public int fillColor=0xffffffff;
	public int strokeColor=0xffffffff;
	public int lineWidth;
	public int normalLineWidth;
	public int highlightLineWidth;
	public int normalFillColor;
	public int highlightFillColor;
	public int normalStrokeColor;
	public int highlightStrokeColor;
	/**
	 * Pen position for straight segments; only moveTo and the two-argument lineTo use it.
	 */
	private float lastX, lastY;
	/**
	 * Start point for the next curve; curveTo replaces it with its control point after each
	 * segment.
	 */
	private CGPoint lastPoint;
	private Paint paint;
	private Canvas canvas=null;
    /**
     * Alpha-only copy of brush.png, stamped once per curve sample; stays null if loading fails.
     */
    private Bitmap brushMask = null;   
	
	protected void onDraw(Canvas g) {
		super.onDraw(g);
		
        try {
            if (buffer==null) return;
            Paint paint = new Paint();
            g.drawBitmap(buffer, 0, 0, paint);
            
        } catch (Exception e) {
            // A failure while copying the buffer is logged rather than thrown out of the draw
            // pass.
            MANAGER.log("XShape onDraw exception "+e.toString());
        }
		        
	}
	
	/**
	 * Only strokes drawn after this call take the new colour; pixels already in the buffer keep
	 * theirs.
	 */
	public void setColor(String color) {		
		fillColor=MANAGER.getColor(color);
		paint.setColor(fillColor);		
	}
	
	/**
	 * Drops all strokes by swapping in a fresh transparent bitmap of the same scaled size; the
	 * canvas is rebuilt because the old one still targets the recycled bitmap.
	 */
	public void clear() {
		buffer.recycle();
		buffer =
            Bitmap.createBitmap((int) MANAGER.scaleX(bounds.size.width),
							    (int) MANAGER.scaleY(bounds.size.height),
							    Bitmap.Config.ARGB_8888);
		canvas=new Canvas(buffer);
		
		invalidate();		
	}
	
	public void moveTo(float x, float y) {
		lastX=x;
		lastY=y;
		lastPoint=new CGPoint(x,y);
	}
	
	
	/**
	 * Draws a plain line from the pen position with the shared paint and moves the pen; the touch
	 * path uses the three-argument form instead.
	 */
	public void lineTo(float x, float y) {
        canvas.drawLine(lastX,lastY,x,y,paint);
		
		lastX=x;
		lastY=y;
		invalidate();
	}
	
	private Rect dirtyRect=new Rect();
	
	/**
	 * Stamps brushMask, tinted by the paint colour, into a size-by-size square centred on (x, y);
	 * e.g. x=100, y=50, size=10 gives 95,45 to 105,55. dirtyRect is reused for every stamp and
	 * there is no invalidate here, since curveTo invalidates once per segment.
	 */
	public void lineTo(float x, float y,float size) {
		
		dirtyRect.left=(int)(x-size/2);
		dirtyRect.top=(int)(y-size/2);
		dirtyRect.right=(int)(x+size/2);
		dirtyRect.bottom=(int)(y+size/2);
		
		canvas.drawBitmap(brushMask, null, dirtyRect, paint);
	}
	
	/**
	 * Draws a quadratic curve from the midpoint of lastPoint and a, with a as control point, to
	 * the midpoint of a and b, so consecutive calls join at shared midpoints.
	 */
	public void curveTo(CGPoint a,CGPoint b,float w) {
		CGPoint mid1=midPoint(lastPoint,a);
		CGPoint mid2=midPoint(a,b);
        // plot each point 
        int step=(int)Math.max(Math.ceil(Math.sqrt((mid2.x - mid1.x)*(mid2.x-mid1.x)+(mid2.y- mid1.y)*(mid2.y-mid1.y))),1);
        
        for (int i = 0; i <= step; i++) {
            float t = (float)i / (float)step;
			
			float x, y, tt = 1 -t;

			// quadratic bezier from mid1 through a to mid2
			x = tt*(tt* mid1.x + t * a.x) + t*(tt* a.x + t * mid2.x);
			y = tt*(tt* mid1.y + t * a.y) + t*(tt* a.y + t * mid2.y);
            lineTo(x,y,w);
        }
		
		Rect rect=new Rect();
		
		// Redraws only the box spanned by the two midpoints, widened by the brush width w on each
		// side.
		rect.left=Math.min((int)mid1.x, (int)mid2.x)-(int)w;
		rect.top=Math.min((int)mid1.y, (int)mid2.y)-(int)w;
		rect.right=Math.max((int)mid1.x, (int)mid2.x)+(int)w;
		rect.bottom=Math.max((int)mid1.y, (int)mid2.y)+(int)w;
		
		invalidate(rect);
		
		lastPoint=a;
	}
	
	
	public CGPoint midPoint(CGPoint a, CGPoint b) {
		return new CGPoint((float)((a.x + b.x) * 0.5), (float)((a.y + b.y) * 0.5));
	}
	
	/**
	 * setWillNotDraw(false) lets onDraw run for this layout; the buffer and paint are built before
	 * any drawing, with fill from MANAGER's "0.2,0.2,0.2,1" and background from "backgroundcolor"
	 * with a fallback.
	 */
	public XCanvas(Context con, Hashtable data,XAdapter adapter) {
		super(con,adapter);
		this.setWillNotDraw(false);
		bounds=MANAGER.getRect(data,"pos");
		buffer =
			Bitmap.createBitmap((int) MANAGER.scaleX(bounds.size.width),
							   (int) MANAGER.scaleY(bounds.size.height),
								Bitmap.Config.ARGB_8888);
		
		canvas=new Canvas(buffer);
		
		paint = new Paint();
        paint.setAntiAlias(true);
		
		fillColor=MANAGER.getColor("0.2,0.2,0.2,1");
		paint.setStyle(Paint.Style.FILL_AND_STROKE);		
		// A fill equal to -1 (0xffffffff) leaves the paint's own colour in place.
		if(fillColor!=-1)paint.setColor(fillColor);
		
		this.setBackgroundColor(
                                MANAGER.getColor(data, "backgroundcolor", MANAGER.getColor("1,0.9,0.9,0")));
		
		lineWidth = 2;
		
		if(strokeColor!=-1) {
			paint.setStrokeWidth(lineWidth);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
		
		try {
            // If fetching or converting brush.png throws, the error is logged and brushMask stays
            // null.
            Bitmap sample = ((BitmapDrawable)
							 MANAGER.getAppDel().getImage("brush.png")).getBitmap();
            int width = sample.getWidth();
            int height = sample.getHeight();
			
            Paint p = new Paint();
            
            Bitmap copy = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas can = new Canvas(copy);
			
            brushMask = sample.extractAlpha();
            
		} catch (Exception e) {
            MANAGER.log("BITMAP EXCEPTION "+e.toString());
		}
		    
		
	}
	
	
    /**
     * Set on ACTION_DOWN so the first ACTION_MOVE only clears it instead of drawing.
     */
    private boolean drawing=false;
    /**
     * Ring of the last 20 squared speeds, recreated on each ACTION_DOWN.
     */
    private float pressureHistory[];
    private int hindex=0;
	/**
	 * Previous touch point, used as the next curve's control point; null until the first curve of
	 * a stroke.
	 */
	private CGPoint lastPathPoint;
	
	private VelocityTracker velocityTracker;
	public boolean onTouchEvent(MotionEvent event) {
		float x=event.getX();
		float y=event.getY();
		
		// The tracker is obtained once and reused across gestures.
		if(velocityTracker==null)velocityTracker = VelocityTracker.obtain(); 
		velocityTracker.addMovement(event);
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				drawing=true;
				lastPathPoint=null;
				lastPoint=new CGPoint(x,y);
				moveTo(x,y);
                pressureHistory=new float[20];
                hindex=0;
			}break;
			case MotionEvent.ACTION_UP:{
				if(drawing) {
					CGPoint point=new CGPoint(x,y);
					if(lastPathPoint==null)lastPathPoint=lastPoint;
					// Ends the stroke with a curve to the lift point at width 8+6*pressure, with
					// no speed adjustment.
					curveTo(lastPathPoint,point,(8f+event.getPressure()*6f));
					lastPathPoint=point;
				}
				
				drawing=true;
			}break;
            case MotionEvent.ACTION_MOVE:{
                // A unit of 1 gives velocities in pixels per millisecond, so the stored value is
                // squared pixels per millisecond.
                velocityTracker.computeCurrentVelocity(1);
                float vx=velocityTracker.getXVelocity();
                float vy=velocityTracker.getYVelocity();
                
                float vel=(vx*vx+vy*vy);                
                pressureHistory[hindex%20]=(vx*vx+vy*vy);
                hindex++;
                
                vel=0;
                // Until 20 moves have arrived only filled slots count; after that all 20, holding
                // the latest samples.
                for(int i=0;i<20;i++) {
                    if(i  < hindex)vel+=pressureHistory[i];
                }
                
                if(event.getSize()>0) {
                    // use Size for Touch pressure
                    float bs=7.5f-vel/15f;
                    if(bs < 4) bs=4;
                    
                    if(drawing) {
                        drawing=false;
                    } else {
                        CGPoint point=new CGPoint(x,y);
                        if(lastPathPoint==null)lastPathPoint=lastPoint;
                        curveTo(lastPathPoint,point,(bs+event.getSize()*12f));
                        lastPathPoint=point;
                    }
                } else {
                    // use pressure for touch
                    float bs=vel/15f;
                    if(bs > 3) bs=3;
                    
                    if(drawing) {
                        drawing=false;
                    } else {
                        CGPoint point=new CGPoint(x,y);
                        if(lastPathPoint==null)lastPathPoint=lastPoint;
                        curveTo(lastPathPoint,point,(8f+event.getPressure()*6f)-bs);
                        lastPathPoint=point;
                    }
                }
            }break;
		}
		
		// Returning true consumes every event, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}
    
}

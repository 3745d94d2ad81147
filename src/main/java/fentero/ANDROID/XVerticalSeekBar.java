/*
 * A SeekBar that is laid out and drawn on its side, so it fills from bottom to top. onMeasure and
 * onSizeChanged give the parent swapped width and height, and onDraw rotates the canvas to match.
 * onTouchEvent replaces the parent's touch handling, maps the touch's y position to progress and
 * calls the listener kept here.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class XVerticalSeekBar extends SeekBar 
	{
   	public XVerticalSeekBar(Context context) 
   		{
   		super(context);
   		}
   	
	public XVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) 
		{
		super(context, attrs, defStyle);
		}
	
	public XVerticalSeekBar(Context context, AttributeSet attrs) 
		{
		super(context, attrs);
		}
	
	// width and height are swapped because the bar is drawn rotated
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{	
		super.onSizeChanged(h, w, oldh, oldw);
		}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		}
	    
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l)
		{
		// Kept here instead of being passed to SeekBar, so the parent never calls it; only
		// onTouchEvent does.
		listener = l;
		}
	
	private OnSeekBarChangeListener listener; 
	
	@Override
	protected void onDraw(Canvas c)
		{
		c.rotate(-90);
		// After the -90 degree turn the drawing lies above the view, and shifting by -getHeight()
		// along the rotated x axis brings it back inside.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	    }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event)
		{
		if (!isEnabled())
		    {
		    return false;
		    }
		switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				if (listener!=null) listener.onStartTrackingTouch(this);
		    	break;
		    
		    case MotionEvent.ACTION_UP:
		    	if (listener!=null) listener.onStopTrackingTouch(this);
		    	break;
		    
		    case MotionEvent.ACTION_CANCEL:
		    	break;
		       
		    case MotionEvent.ACTION_MOVE:
		    	// The top edge gives getMax() and the bottom edge 0; with max 1000, height 400 and
		    	// y 100, progress is 1000 - 250 = 750.
		    	setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
		        onSizeChanged(getWidth(), getHeight(), 0, 0);
		        if (listener!=null) listener.onProgressChanged(this, getProgress(), true);
		        break;
		    }
	    return true;
	    }
	 
	}

/*
 * A ViewFlipper whose pages change on horizontal swipes or a gotoPage command, and which runs each
 * page's "onSelected" action through protocol once that page is current. Touches on the flipper go
 * to TouchListener, and touches on the pages' descendants go through gestureDetector to
 * MyGestureDetector. Both install slide animations, and AnimationListener reports when the slide
 * ends. views is indexed like the children, and every action is posted to handler, which passes it
 * to protocol.doAction on the thread that built the flipper.
 */
package fentero.ANDROID;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.Hashtable;

public class XViewFlipper extends ViewFlipper implements XEventReceiver
		{
		/**
		 * Per-page settings from the action's "views" entry, matched to children by index; its
		 * length, not the child count, limits swiping.
		 */
		Hashtable[] views=null;
		Context context;
		PROTO protocol;
		@Override
		protected void onDetachedFromWindow()
			{
			try
				{
				super.onDetachedFromWindow();
				}
			catch (IllegalArgumentException e)
				{
				// If the parent throws IllegalArgumentException while detaching, flipping is
				// stopped and the exception is dropped.
				stopFlipping();
				}
			}
		
		/**
		 * Created with the flipper, so actions run on the constructing thread; errors from
		 * doAction are swallowed.
		 */
		Handler handler = new Handler() 
			{
			@Override
			public void handleMessage(Message msg)
				{
				try
					{
					MANAGER.log("OnAnimationEnd " +getCurrentIndex());
					Hashtable action=(Hashtable)msg.obj;
					protocol.doAction(context, action);
					}
				catch (Exception e) {}
				}
			};
			
		/**
		 * Leaves the fields context, protocol, views and gestureDetector null.
		 */
		public XViewFlipper(Context context) throws Exception
			{
			super(context);
			}
		
		private GestureDetector gestureDetector;
		
		public int getCurrentIndex()
			{
			View current=this.getCurrentView();
			// Returns -1 when no child is shown, for example before any view is added.
			if (current!=null) return this.indexOfChild(current);
			else return -1;
			}
		
		public XViewFlipper(Context context, AttributeSet attrs)
			{
			super(context, attrs);
			this.context=context;
			gestureDetector = new GestureDetector(new MyGestureDetector());
			setOnTouchListener(new TouchListener(context));
			}
		
		// forwards touches of all nested children to the gesture detector
		public void setTouchListener(View v)
			{
			if (MANAGER.isKindOfClass(v,"ViewGroup"))
				{
				int childCount=((ViewGroup)v).getChildCount();
				for (int i=0;i<childCount;i++)
					{
					View child=((ViewGroup)v).getChildAt(i);
					// Each child gets the listener before the recursion, so children that are not
					// ViewGroups get it too and end the recursion there. Touches the detector does
					// not consume return false, so the child still handles them itself.
					child.setOnTouchListener(new View.OnTouchListener()
						 {
						 public boolean onTouch(View v, MotionEvent event)
							 {
							 if (gestureDetector.onTouchEvent(event)) { return true; }
							 return false;
							 }
						 });
					setTouchListener(child);
					}
				}
			}
		
		public XViewFlipper(Context context, Object[] subViews,Hashtable action,Hashtable view, PROTO protocol) throws Exception
			{
			super(context);
			this.context=context;
			this.protocol=protocol;
			
			boolean repeat=MANAGER.getBool(action, "repeat", true);
			this.views=MANAGER.getDictArray(action, "views");
			// pos[2] and pos[3] are each page's width and height, passed through MANAGER.scaleX
			// and scaleY; without "pos", both are -1 before scaling.
			int pos[]=MANAGER.getIntArray(action, "pos");
		  	if (pos==null) pos=new int[]{0,0,-1,-1};
		  	
			gestureDetector = new GestureDetector(new MyGestureDetector());
			
			for (int i=0;i<subViews.length;i++)
				{
				// Each sub-view must be a ViewGroup or this cast throws; a page's child index is
				// its position in subViews, which is also its index in views.
				setTouchListener((ViewGroup)subViews[i]);	
				addView((View) subViews[i],new FrameLayout.LayoutParams(MANAGER.scaleX(pos[2]), MANAGER.scaleY(pos[3])));	
				}
			setOnTouchListener(new TouchListener(context));
			
			}
		
		
		/**
		 * gotoPage takes the index as a string. The index must also be valid in views, or the
		 * lookup throws. onSelected is queued at once, not after an animation, so a swipe's out
		 * animation loses its listener first.
		 */
		public boolean sendEvent(Hashtable action) throws Exception
			{
			String cmd=(String) action.get("command");
			if (cmd==null) return false;
		
			if ((cmd!=null) && (cmd.equals("gotoPage")))
				{
				String value=(String) action.get("value");
				boolean smoothScroll=MANAGER.getBool(action, "smoothScroll",true);
				if (value!=null)
					{
					int v=Integer.parseInt(value);
					if (getOutAnimation()!=null) getOutAnimation().setAnimationListener(null);
					this.setDisplayedChild(v);
					
					Hashtable data= views[v];
					if (data!=null) 
						{
						Hashtable onSelected=(Hashtable)data.get("onSelected");
						if (onSelected!=null)
							{
							try
								{
								Message msg = Message.obtain();
								msg.obj=onSelected;
								handler.sendMessage(msg);
								}
							catch (Exception e) {MANAGER.log("onAnimationEnd action error "+context+":"+e.toString());}
							}
						}
					}
				}
			// The event is always reported as unhandled.
			return false;
			}	
		
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
			{
			private XViewFlipper flipper;
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
				{
				System.out.println("onFling");
				// A drag that moves more than 250 px vertically is not treated as a page swipe.
				if (Math.abs(e1.getY() - e2.getY()) > 250) return false;
		
				try
					{
					int current=flipper.getCurrentIndex();
					
					// A left swipe needs more than 120 px of travel and more than 200 px/s of
					// horizontal speed; a swipe from x 400 to x 250 at 500 px/s shows the next
					// page, unless the current page is the last in views.
					if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
						{
						if (current<flipper.views.length-1)
							{
							// The new page enters from one parent width to the right while the old
							// one leaves to the left, both over 250 ms. Only the out animation
							// carries an AnimationListener, so onSelected runs when the slide
							// ends.
							Animation rInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							rInAnim.setDuration(250);
							rInAnim.setInterpolator(new AccelerateInterpolator());
							flipper.setInAnimation(rInAnim);   
							
							Animation rOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							rOutAnim.setDuration(250);
							rOutAnim.setInterpolator(new AccelerateInterpolator());
							rOutAnim.setAnimationListener(flipper.new AnimationListener(flipper));
							flipper.setOutAnimation(rOutAnim);
							flipper.showNext();
							}
						} 
					else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
						{
						if (current>0)
							{
							Animation lInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							lInAnim.setDuration(250);
							lInAnim.setInterpolator(new AccelerateInterpolator());
							flipper.setInAnimation(lInAnim);
						
							
							Animation lOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							lOutAnim.setDuration(250);
							lOutAnim.setInterpolator(new AccelerateInterpolator());
							lOutAnim.setAnimationListener(flipper.new AnimationListener(flipper));
							flipper.setOutAnimation(lOutAnim);
							flipper.showPrevious();
							}
						}
					}
				catch (Exception e)
					{
					}
				// The fling is reported as consumed even when no page changed or an exception was
				// swallowed.
				return true;
				}
			
			
			MyGestureDetector()
				{
				flipper=XViewFlipper.this;
				}

			}
		
		public class AnimationListener implements Animation.AnimationListener 
			{
			private XViewFlipper flipper;
			
			public AnimationListener(XViewFlipper viewFlipper) 
				{
		    	// The argument is ignored; the listener always reports for the enclosing flipper,
		    	// which is the same flipper in every call here.
		    	flipper=XViewFlipper.this;
				}

			public void onAnimationEnd(Animation animation)
				{
				if (views!=null)
					{
					// When the out animation ends, the flipper already shows the new page, so this
					// index selects the new page's entry in views.
					int current=flipper.getCurrentIndex();
					Hashtable data=views[current];
					if (data!=null)
						{
						Hashtable onSelected=(Hashtable)data.get("onSelected");
						if (onSelected!=null)
							{
							try
								{
								Message msg = Message.obtain();
								msg.obj=onSelected;
								// Posted rather than run directly, so the action starts after this
								// animation callback returns.
								handler.sendMessage(msg);
								}
							catch (Exception e) {MANAGER.log("onAnimationEnd action error "+flipper.context+":"+e.toString());}
							}
						}
					}
				}

			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {}
			}
		
		
		public class TouchListener implements View.OnTouchListener 
			{
			/**
			 * Only horizontal positions are kept; the sign of their difference decides the page
			 * change.
			 */
			private float downX, upX;
			private XViewFlipper flipper;

			public TouchListener(Context context)
				{
				flipper=XViewFlipper.this;
				}
			
			
			public boolean onTouch(View v, MotionEvent event) 
				{
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
					{
					downX = event.getX();
					} 
				else if (event.getAction() == MotionEvent.ACTION_UP) 
					{
					upX = event.getX();
					
					int current=flipper.getCurrentIndex();
					// Unlike onFling there is no distance or speed threshold: any leftward
					// movement, even one pixel, shows the next page, and equal positions do
					// nothing.
					if (upX< downX) 
						{
						if (current<flipper.views.length-1)
							{
							System.out.println("SET IN");
							Animation rInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							rInAnim.setDuration(250);
							rInAnim.setInterpolator(new AccelerateInterpolator());
							flipper.setInAnimation(rInAnim);   
							
							Animation rOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							rOutAnim.setDuration(250);
							rOutAnim.setInterpolator(new AccelerateInterpolator());
							rOutAnim.setAnimationListener(flipper.new AnimationListener(flipper));
							flipper.setOutAnimation(rOutAnim);
						
							
							
							flipper.showNext();
							}
						} 
					
					else if (upX > downX) 
						{
						if (current>0)
							{
							System.out.println("SET OUT");
							Animation lInAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							lInAnim.setDuration(250);
							lInAnim.setInterpolator(new AccelerateInterpolator());
							flipper.setInAnimation(lInAnim);
						
							
							Animation lOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
							lOutAnim.setDuration(250);
							lOutAnim.setInterpolator(new AccelerateInterpolator());
							lOutAnim.setAnimationListener(flipper.new AnimationListener(flipper));
							flipper.setOutAnimation(lOutAnim);
							
							flipper.showPrevious();
							}
						}
					}
					// Returns false for every event, so this listener never consumes a touch.
					return false;
				}
			}
		}

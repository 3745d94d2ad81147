/*
 * Manages a stack of screen controllers inside one Android activity, showing each controller's
 * view as a page of an XViewFlipper below a navigation bar that holds a back button, a title, a
 * prompt label and optional left and right header views. Push and modal calls save the current
 * controller on the controllers stack, append the new view at position index and flip forward.
 * Back, dismiss and pop calls lower index and flip backward with an animation, and
 * AnimationListener finishes the work when the animation ends, removing the top view and popping
 * the stack in closeLastView or removeLastView. The methods treat index as the number of pages in
 * contentView, with page i belonging to stack entry i and the top page to currentController.
 * setTitle redraws the bar from the current controller and copies its state into shared MANAGER
 * flags that setTitle2 reads back.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XNavigationController {

	public XLayout background = null;
	public XController currentController, lastController;
	/**
	 * Controllers below the current one, pushed by push and modal calls and popped when a page is
	 * closed; entry i owns page i of contentView.
	 */
	public Stack controllers;
	public Context act = null;
	public XViewFlipper contentView = null;
	public XAbsLayout navigationBar = null;
	public View toolBar = null;
	public LinearLayout linearView = null;
	/**
	 * Root view handed to the activity: a vertical LinearLayout below API level 12, otherwise an
	 * XAbsLayout that centers linearView.
	 */
	public ViewGroup view = null;
	/**
	 * Threshold for going back: goBack, closeActivity and popViewController flip back only while
	 * index is at least rootIndex - 1, and popToRootViewController trims the stack down to this
	 * value.
	 */
	public int rootIndex = 2;
	public XButton backButton = null;
	public TextView promptLabel = null;
	public boolean isPortrait = true;
	/**
	 * Header views currently placed in the navigation bar, remembered so setTitle can remove them
	 * before adding the next controller's.
	 */
	public XLayout currentHeaderRight = null, currentHeaderLeft=null;
	public XLayout headerLayout =null;
	
	private TextView titleLabel;
	
	/**
	 * Set when a backward transition starts and cleared by closeLastView or removeLastView; while
	 * it is set, back calls return at once, so a second tap cannot start another pop.
	 */
	public boolean duringAnimation=false; 
	/**
	 * index is the number of pages in contentView; it is also the position where the next view is
	 * inserted, one past the visible page.
	 */
	public int objId = 0, index;
	public Hashtable objects, objIds;
	
	/**
	 * Controller most recently popped, kept for one step: its drawables are unbound at the next
	 * push, pop or close rather than at the moment of removal.
	 */
	public XController lastRemovedController;
	public Activity _activity = null;
	public Context _context = null;
	/**
	 * Set by makeViewAsFirst, popToRootViewController and gogoBack, and reset at the end of every
	 * AnimationListener callback.
	 */
	public boolean goHome = false;
	/**
	 * 0 while touches are enabled, 1 while the activity indicator covers the view.
	 */
	private int touchDisableDepth = 0;
	
	private XButton activityIndicator;
	
	
	/**
	 * Back-button touch handler: shows image level 1 while a finger is down or moving inside the
	 * view and level 0 otherwise, and goes back on release.
	 */
	public class TouchListener implements View.OnTouchListener {
		private XNavigationController navigationController;
		
		public TouchListener(XNavigationController controller) {
			navigationController = controller;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int act = event.getAction();
			boolean repaint = false;
			boolean touchMyself = false;
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final View view = v;
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
		
			// Strict bounds: a touch on the very edge, such as x equal to 0 or to the width,
			// counts as outside.
			if (x > 0 && x < w && y > 0 && y < h) {
				touchMyself = true;
			}
				
			switch (act) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (touchMyself) {
						((ImageButton) v).setImageLevel(1);
					} else {
						((ImageButton) v).setImageLevel(0);
					}
					
					repaint = true;
					break;
				// goBack runs on any release, even one outside the view, and its failures are
				// ignored.
				case MotionEvent.ACTION_UP:
					((ImageButton) v).setImageLevel(0);
					repaint = true;
					try {
						navigationController.goBack();
					} catch (Exception e) {
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					((ImageButton) v).setImageLevel(0);
					repaint = true;
					break;
				case MotionEvent.ACTION_OUTSIDE:
					((ImageButton) v).setImageLevel(0);
					repaint = true;
					break;
			}
			
			// The result is true for these five actions and false for any other, such as
			// multi-touch pointer events.
			if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE || 
					act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_OUTSIDE) {
				repaint = true;
			}
			
			return repaint;
		}
	}

	/**
	 * Finishes a transition when its animation ends, with animationType choosing the follow-up. A
	 * null type removes the top view via removeLastView, and pushActivity runs a pending load on
	 * the new controller. Any other value closes the top view via closeLastView, after which modal
	 * or closeActivity hands extraData to the controller that is now on top.
	 */
	public class AnimationListener implements Animation.AnimationListener {
		
		private boolean refreshData = false;
		private XNavigationController navigationController;
		private String animationType = null;
		private Hashtable extraData = null;
		
		public AnimationListener(XNavigationController controller, boolean animated) {
			refreshData = animated;
			navigationController = controller;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// tag records how far the method got, so the log line in the catch shows which step
			// failed; for example 02b means closeLastView threw.
			String tag = "01";
			try {
				System.out.println("setDone:" + extraData + ":" + animationType + ":" + currentController.plistUrl);	
				
				if (animationType != null) {
					tag = "02";
					if (animationType.equals("pushActivity")) {
						// A controller pushed with animation defers its default did-load work
						// until the slide finishes.
						if(((PROTO) currentController).loadPending) {
							tag = "02a";
							((PROTO) currentController).runDefaultOnDidLoad(null);
						}
					}
					else {
						tag="02b";
						MANAGER.log("closeLastView");
						navigationController.closeLastView(refreshData);
					}
				}
				else {
					tag = "03";
					MANAGER.log("removeLastView");
					navigationController.removeLastView(refreshData);
				}
				tag = "04";
				if (currentController != null) {		
					// Extra data is delivered only after the pop, so it reaches the controller
					// that was underneath; it is then cleared so that the same listener object
					// cannot deliver it twice.
					if (extraData != null) {
						if (animationType != null && animationType.equals("modal")) {
							tag="05";
							((PROTO) currentController).processExtra(extraData);
						}
						else if (animationType != null && animationType.equals("closeActivity")) {
							tag="06";
							((PROTO) currentController).processActivityResult(extraData);
						}
						extraData = null;
					}
				}
				// A go-home flag set by popToRootViewController, makeViewAsFirst or gogoBack is
				// cleared once the transition has settled.
				goHome = false;
			} catch (Exception e) {
				System.out.println("onAnimationEnd:" + tag + ":" + e.toString());
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

	    public AnimationListener(XNavigationController controller, boolean animated, String aname, Hashtable other) {
	    	refreshData = animated;
			navigationController = controller;
			animationType = aname;
			extraData = other;
		}
	}

	
	/**
	 * Only checks lastController when its animation ends; both constructors bind it to the
	 * enclosing navigation controller whatever arguments are passed.
	 */
	public class unloadAnimationListener implements Animation.AnimationListener {
		
		private XNavigationController navigationController;
		public unloadAnimationListener(XNavigationController controller, boolean animated) {
			navigationController = XNavigationController.this;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				if (navigationController.lastController == null) {
					return;
				}
			} catch (Exception e) {
				System.out.println("onAnimationEnd:" + e.toString());
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}

		public unloadAnimationListener(XNavigationController controller, boolean animated, String aname, Hashtable other) {
	    	navigationController = XNavigationController.this;
		}
	}
	
	/**
	 * Ends a pushFirstController transition by calling makeViewAsFirst, which removes every page
	 * between the root and the new one.
	 */
	public class firstAnimationListener implements Animation.AnimationListener {
		
		private XNavigationController navigationController;
		public firstAnimationListener(XNavigationController controller, boolean animated) {
			navigationController = controller;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				navigationController.makeViewAsFirst();
			} catch (Exception e) {
				System.out.println("onAnimationEnd:" + e.toString());
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	}
	
	
	/**
	 * Inflates an animation resource directly, using the application context from MANAGER. XML or
	 * IO errors become Resources.NotFoundException naming the id in hex, and the parser is closed
	 * on every path.
	 */
	public static Animation loadAnimation(int resID) throws Resources.NotFoundException {
		Context context = MANAGER.getAppDel();
		XmlResourceParser parser = null;
		
		try {
			try {
				parser = context.getResources().getAnimation(resID);
				return createAnimationFromXml(context, parser,  null, Xml.asAttributeSet(parser));
			} catch (XmlPullParserException ex) {
				Resources.NotFoundException rnf = new Resources.NotFoundException("Can't load animation resource ID #0x" +
						Integer.toHexString(resID));
						rnf.initCause(ex);
				throw rnf;
			} catch (IOException ex) {
				Resources.NotFoundException rnf = new Resources.NotFoundException("Can't load animation resource ID #0x" +
						Integer.toHexString(resID));
				rnf.initCause(ex);
				throw rnf;
			}
		} finally {
			if (parser != null) parser.close();
		}
	}
	
	private static Animation createAnimationFromXml(Context context, XmlPullParser parser,
	    AnimationSet parent, AttributeSet attrs) throws XmlPullParserException,
	            IOException {
		Animation
		animation = null;
		
		int
		type,
		depth = parser.getDepth();
		
		// Reads sibling elements until the end tag at the starting depth or the end of the
		// document, so a nested set consumes only its own children.
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
			&& type != XmlPullParser.END_DOCUMENT) {
			
			if (type != XmlPullParser.START_TAG) continue;
			
			String name = parser.getName();
			
			// A set recurses with itself as the parent, so its child elements are added into it
			// rather than returned.
			if (name.equals("set")) {
				animation = new AnimationSet(context, attrs);
				createAnimationFromXml(context, parser, (AnimationSet) animation, attrs);
			}
			else if (name.equals("alpha")) {
				animation = new AlphaAnimation(context, attrs);
			} 
			else if (name.equals("scale")) {
				animation = new ScaleAnimation(context, attrs);
		    }
			else if (name.equals("rotate")) {
				animation = new RotateAnimation(context, attrs);
			} 
			else if (name.equals("translate")) {
				animation = new TranslateAnimation(context, attrs);
			} 
			else {
				// Only set, alpha, scale, rotate and translate are accepted; any other tag aborts
				// the load.
				throw new RuntimeException("Unknown animation name: " + parser.getName());
			}
			if (parent != null) parent.addAnimation(animation);
		}
		// The last top-level element read gets MANAGER.activityDuration, overriding any duration
		// given in the XML.
		animation.setDuration(MANAGER.activityDuration);
		return animation;

	}
	
	/**
	 * Incoming animation for backward transitions: the resource MANAGER.pushRightIn when it is 0
	 * or more, otherwise a slide from one view width to the left into place.
	 */
	private static Animation createPushInAnimation() {
		Animation animation = null;
		
		if (MANAGER.pushRightIn>=0) {
			animation = loadAnimation(MANAGER.pushRightIn);
		}
		else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
					0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(MANAGER.activityDuration);
			animation.setInterpolator(new AccelerateInterpolator());
		}
		return animation;
	}
	
	
	/**
	 * Outgoing animation for backward transitions, either the pushRightOut resource or a slide of
	 * one view width to the right. Its listener has type closeActivity, so at its end
	 * closeLastView pops the stack and any extras go to processActivityResult.
	 */
	private Animation createCloseAnimation(boolean refreshData, Hashtable extras) {
		Animation animation = null;
		
		if (MANAGER.pushRightOut>=0) {
			animation = loadAnimation(MANAGER.pushRightOut);
			animation.setAnimationListener(new AnimationListener(this, refreshData, "closeActivity", extras));
		}
		else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 
					0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(MANAGER.activityDuration);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new AnimationListener(this, refreshData, "closeActivity", extras));
		}
		return animation;
	}
	
	public String getTitle() {
		return (String) titleLabel.getText();
	}
	
	/**
	 * Also stores the title on the current controller, so setTitle shows the same text when it
	 * redraws the bar.
	 */
	public void setTitle(String title) {
		if (currentController != null) {
			currentController.title = title;
		}
		
		titleLabel.setText(title);
	}
	

	/**
	 * Unlike setTitle(), this does not update MANAGER.promptShown.
	 */
	public void setPrompt(String title) {
		promptLabel.setText(title);
		promptLabel.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Rebuilds the navigation bar from currentController and records the result in MANAGER
	 * (navigationBarShown, backButtonShown, navigationTitle, promptShown) for setTitle2 to read.
	 * It does nothing while index is 0 or less, that is, before any controller view sits in
	 * contentView.
	 */
	public void setTitle() {
		if (index <= 0) {
			return;
		}

		XController controller = currentController;
		
		int backWidth =0;
		int headerRightWidth =0;
		
		if (controller != null && controller.tintColor != null) {
			setTintColor(controller.tintColor);
		}
		
		// Only the exact string YES hides the bar; null or any other value shows it.
		if (controller != null && controller.hidenavbar != null && controller.hidenavbar.equals("YES")) {
			navigationBar.setVisibility(View.GONE);
			MANAGER.navigationBarShown = false;
		}
		else {
			navigationBar.setVisibility(View.VISIBLE);
			MANAGER.navigationBarShown = true;
		}
		
		if (controller != null && controller.hidebackbtn != null && controller.hidebackbtn.equals("YES")) {
			backButton.setVisibility(View.GONE);
			MANAGER.backButtonShown = false;
		}
		else {
			backButton.setVisibility(View.VISIBLE);
			// backWidth stays 0 when the button is hidden. Together with headerRightWidth it is
			// the space moveView keeps free when placing the title.
			backWidth= backButton.getWidth();
			MANAGER.backButtonShown = true;
		}

		// The previous controller's header view is removed first, so header views do not pile up
		// across pages.
		if (currentHeaderRight != null) {
			navigationBar.removeView((View) currentHeaderRight);
		}
		if (controller != null && controller.headerRight != null ) {
			currentHeaderRight = controller.headerRight;
			navigationBar.addViewToRight((View)currentHeaderRight, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0,6, 0, 6);
			headerRightWidth = ((View)currentHeaderRight).getMeasuredWidth();
		}
		else {
			currentHeaderRight = null;
		}
		
		if (currentHeaderLeft != null) {
			navigationBar.removeView((View) currentHeaderLeft);
		}
		
		if (controller != null && controller.title != null) {
			String title = controller.title;
			titleLabel.setText(title);
			MANAGER.navigationTitle=title;
		}
		else {
			titleLabel.setText("");
			MANAGER.navigationTitle="";
		}

		if (controller != null && controller.prompt != null) {
			String title = controller.prompt;
			promptLabel.setText(title);
			promptLabel.setVisibility(View.VISIBLE);
			MANAGER.promptShown=true;
		}
		else {
			promptLabel.setText("");
			promptLabel.setVisibility(View.GONE);
			MANAGER.promptShown=false;
		}
		
		if (controller != null && controller.headerLeft != null ) {
			currentHeaderLeft = controller.headerLeft;
			navigationBar.addViewToLeft((View) currentHeaderLeft, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0,6, 0, 6);
			
		}
		else {
			currentHeaderLeft = null;
		}
		
		//realign title
		if (controller != null && controller.titleFrame != null) {
			// titleFrame is read as x, y, width, height: for example {60, 5, 200, 30} places the
			// label 60 pixels from the left and 5 from the top, with a size of 200 by 30.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(controller.titleFrame[2], controller.titleFrame[3]);
			layoutParams.setMargins(controller.titleFrame[0], controller.titleFrame[1], 0, 0);
			navigationBar.updateViewLayout(titleLabel, layoutParams);
		}
		else {
			navigationBar.moveView(titleLabel, MANAGER.vWidth, backWidth, headerRightWidth);
		}
	}

	
	
	/**
	 * Restores bar visibility from the flags the last setTitle left in MANAGER, without reading
	 * any controller. The back button text becomes the last navigation title, or Back when that
	 * title is null or empty.
	 */
	public void setTitle2() {
		if (MANAGER.backButtonShown) {
			backButton.setVisibility(View.VISIBLE);

			if (MANAGER.navigationTitle != null && MANAGER.navigationTitle.length()>0) {
				setBackButtonTitle(MANAGER.navigationTitle);
			}
			else {
				setBackButtonTitle("Back");
			}
			
			navigationBar.setVisibility(View.VISIBLE);
		}
		else {
			backButton.setVisibility(View.VISIBLE);
		}
		
		if (MANAGER.navigationBarShown) {
			navigationBar.setVisibility(View.VISIBLE);
		}
		else {
			navigationBar.setVisibility(View.GONE);
		}
		
		if (MANAGER.promptShown) {
			promptLabel.setVisibility(View.VISIBLE);
		}
		else {
			promptLabel.setVisibility(View.GONE);
		}
		
		promptLabel.setVisibility(View.VISIBLE);
	}

	
	//Button Listener
	public class ButtonListener  implements android.view.View.OnClickListener {
		private XNavigationController navigationController;
		public ButtonListener(XNavigationController controller) {
			navigationController = controller;
		}
		
		/**
		 * Every click on the back button calls goBack; failures are ignored.
		 */
		public void onClick(View v) {
			try {
				navigationController.goBack();
			} catch (Exception e) {
			}
		} 
	}

	/**
	 * Builds the back button from MANAGER's back-button colour, font size, background image and
	 * default text, ellipsized at the start, with a click listener that calls goBack. Any failure
	 * is logged and yields null, which callers check before placing the button.
	 */
	public XButton createBackButton() throws Exception {
		XButton button = null;
		
		Drawable backimage = null;
		double size = 0;
		int color = 0;
		String backgroundImage = null;

		try {
			button=new XButton(_context, (XController) null);

			color = MANAGER.backButtonTextColor;
			button.setTextColor(color);
			size = MANAGER.backButtonFontSize;
			button.setEllipsize(TextUtils.TruncateAt.START);
			backgroundImage = MANAGER.backButtonBackground;
			backimage = MANAGER.loadDrawable(backgroundImage);
			button.setTextSize((float) size);
			button.setBackgroundDrawable(backimage);
			
			ButtonListener bs= new ButtonListener(this);

			button.setText(MANAGER.backButtonDefaultText);
			button.setOnClickListener(bs);
			
		} catch (Exception e) {
			System.out.println("createTextButton error" + e.toString());
			return null;
		}
		
		return button;
	}
	
	/**
	 * Replaces the bar background with a vertical gradient through the given colours, with the
	 * first colour at the top.
	 */
	public void setTintColor(int[] tints) {
		  GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,tints);
		  navigationBar.setBackgroundDrawable(gradientDrawable);
	}
	
	/**
	 * Resizes linearView to device width by device height minus deviceHeightGap, then has the
	 * current controller and every stacked controller apply their portrait layout. With 720 by
	 * 1280 and a gap of 50, linearView becomes 720 by 1230.
	 */
	public void movePortrait() {
		int width ;
		int height;
		
		try {		
			MANAGER.isPortrait = true;	
			
			//move linear view
			android.widget.RelativeLayout.LayoutParams layoutParams;
			
			width = MANAGER.deviceWidth;
			height = MANAGER.deviceHeight;
			
			layoutParams = new RelativeLayout.LayoutParams(width,height - MANAGER.deviceHeightGap);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			view.updateViewLayout(linearView, layoutParams);
			
			if (currentController != null) {
				currentController.applyPortraitLayout();
				MANAGER.log("PORTRAIT:" + currentController);
				
				Object[] ctrs = controllers.toArray();
				for (int i = 0; i < ctrs.length; i++) {
					MANAGER.log("PORTRAIT01:" + ctrs[i]);
					((XController) ctrs[i]).applyPortraitLayout();
				}
			}
		} catch (Exception e) {
			System.out.println("MovePortrait error:" + e.toString());
		} 
	}
	
	
	/**
	 * Same as movePortrait with width and height swapped, so 720 by 1280 with a gap of 50 gives
	 * 1280 by 670; it calls applyStyles on the controllers instead.
	 */
	public void moveLandscape() {
		int width ;
		int height;
		
		try {		
			MANAGER.isPortrait = false;	
			
			//move linear view
			android.widget.RelativeLayout.LayoutParams layoutParams;

			width = MANAGER.deviceHeight;
			height = MANAGER.deviceWidth;
			
			layoutParams = new RelativeLayout.LayoutParams(width,height - MANAGER.deviceHeightGap);
			
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			view.updateViewLayout(linearView, layoutParams);
			
			if (currentController != null) {
				currentController.applyStyles();
				
				Object[] ctrs = controllers.toArray();
				for (int i = 0; i < ctrs.length; i++) {
					((XController) ctrs[i]).applyStyles();
				}
			}
		} catch (Exception e) {
			System.out.println("MovePortrait error:" + e.toString());
		} 
	}
	
	/**
	 * Does not nest: while touches are already disabled it returns at once, and a single
	 * enableTouchEvent call clears the state and removes the indicator.
	 */
	public void disableTouchEvent() {
		try {
			if (touchDisableDepth>0) {
				return;
			}
			
			touchDisableDepth=1;
			showActivityIndicator(null);
		} catch (Exception e) {
			System.out.println("disableTouchEvent " + e.toString());
		}
	}
	
	public void enableTouchEvent() {
		if (touchDisableDepth>1) {
			touchDisableDepth--;
		}
		else {
			touchDisableDepth=0;
			hideActivityIndicator();
		}
	}
	
	/**
	 * Covers view with a full-size child showing the current controller's activityindicator image.
	 * The background colour is read from the activity table's backgroundcolor entry when a table
	 * is given. Errors are swallowed, so the cover may simply not appear.
	 */
	protected final void showActivityIndicator(Hashtable activity) {
		
		try {
			activityIndicator = new XButton(act, (XController) null);
			int bgcolor = 0xffdddd;
			
			if (activity != null) {
				bgcolor = MANAGER.getColor(activity,"backgroundcolor",0xffdddd);
			}
			
			activityIndicator.setBackgroundColor(bgcolor);
			activityIndicator.setBackgroundDrawable(currentController.getImage("activityindicator"));
			((XAbsLayout) view).addViewToCenter(activityIndicator, RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0,0, 0, 0);			
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the cover if one exists; a second call has no effect.
	 */
	protected final void hideActivityIndicator() {
		if (activityIndicator != null) {
			view.removeView(activityIndicator);	
		}
		activityIndicator = null;
	}

	

	/**
	 * Builds the bar, prompt label and content flipper around controller's view, which becomes
	 * page 0 and leaves index at 1. Below API level 12 the three rows stack directly in a
	 * LinearLayout view. Otherwise they go into linearView, which is centred at the top of an
	 * XAbsLayout at device width by device height minus deviceHeightGap.
	 */
	public void InitNavigationController(XController controller) {
		Drawable navigationImage = null;
		index = 0;
		
		DELEGATE activity = (DELEGATE) _activity;
		
		if (Build.VERSION.SDK_INT < 12) {
			try {
				view =new LinearLayout(activity);
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
				
				Hashtable proto = new Hashtable();
				proto.put("align", "center");
				proto.put("valign", "center");
				proto.put("truncate", "end");
				proto.put("fontsize", new Double(12));
				proto.put("backgroundimage", "promptbg.xml");
				promptLabel = MANAGER.createLabel(activity, proto);
		
				contentView = new XViewFlipper(activity);
				contentView.setAnimationCacheEnabled(true);
				
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				
				// The root view is page 0; index moves to 1.
				contentView.addView((View) controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				MANAGER.log("INIT " + controller.plistUrl);

				navigationBar = new XAbsLayout(activity);
				titleLabel = new TextView(activity);
				titleLabel.setTextColor(Color.WHITE);
				titleLabel.setTextSize(MANAGER.scaleFont(MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		
				navigationImage = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navigationImage == null) {
					navigationImage = MANAGER.loadDrawable("titlebar.png");
				}
				
				navigationBar.setBackgroundDrawable(navigationImage);
				
				// The title label is added to the bar before the back button.
				navigationBar.addViewToLeft(titleLabel, 0, 0, 0, 0);
				backButton = createBackButton();
				
			    if (backButton != null) {
		    		float[] insets = null;
		    		
		    		if (MANAGER.backButtonMargin != null) {
		    			insets = MANAGER.getRealArray(MANAGER.backButtonMargin);
		    		}
		    		
		    		// backButtonMargin must supply at least four numbers, used in order as the
		    		// four margins. Otherwise the button gets top and bottom margins of a sixth of
		    		// the bar height each, for example 8 pixels for a height of 48.
		    		if (insets != null && insets.length >= 4) {
					    navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, (int) insets[0], (int) insets[1], (int) insets[2],(int) insets[3]);
		    		}
		    		else {
		    			navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0, MANAGER.navigationBarHeight/6, 0,MANAGER.navigationBarHeight/6);
		    		}
		    		// Hidden until a page is pushed on top of the root.
		    		backButton.setVisibility(View.INVISIBLE);
			    }
			    
			    if ((controller).backTitle != null && controller.backTitle.length()>0) {
					setBackButtonTitle(controller.backTitle);
				}
			    
				headerLayout = new XAbsLayout((Context)activity, (Hashtable) null);
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				// Rows from top to bottom are the prompt, the navigation bar, then the content
				// filling the rest.
				view.addView(promptLabel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.promptHeight)));
				view.addView(navigationBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.navigationBarHeight)));
				view.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				
				int bc = MANAGER.getColor(MANAGER.frameBgColor);
				view.setBackgroundColor(bc);
				
				setTitle();
				setTitle();
				
			} catch (Exception e) {
				System.out.println("InitNavigationController init error " + e.toString());
			}
		} 
		else {
			try {
				view =new XAbsLayout(activity, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linearView =new LinearLayout(activity);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
				
				Hashtable proto = new Hashtable();
				proto.put("align", "center");
				proto.put("valign", "center");
				proto.put("truncate", "end");
				proto.put("fontsize", new Double(12));
				proto.put("backgroundimage", "promptbg.xml");
				promptLabel = MANAGER.createLabel(activity, proto);
		
				contentView = new XViewFlipper(activity);
				contentView.setAnimationCacheEnabled(true);
				
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				contentView.addView((View) controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				MANAGER.log("INIT " + controller.plistUrl);

				navigationBar = new XAbsLayout(activity);
				titleLabel = new TextView(activity);
				titleLabel.setTextColor(Color.WHITE);
				titleLabel.setTextSize(MANAGER.scaleFont(MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		
				navigationImage = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navigationImage == null) {
					navigationImage = MANAGER.loadDrawable("titlebar.png");
				}
				
				navigationBar.setBackgroundDrawable(navigationImage);
				
				navigationBar.addViewToLeft(titleLabel, 0, 0, 0, 0);
				backButton = createBackButton();
				
			    if (backButton != null) {
		    		float[] insets = null;
		    		
		    		if (MANAGER.backButtonMargin != null) {
		    			insets = MANAGER.getRealArray(MANAGER.backButtonMargin);
		    		}
		    		
		    		if (insets != null && insets.length >= 4) {
					    navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, (int) insets[0], (int) insets[1], (int) insets[2],(int) insets[3]);
		    		}
		    		else {
		    			navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0, MANAGER.navigationBarHeight/6, 0,MANAGER.navigationBarHeight/6);
		    		}
		    		backButton.setVisibility(View.INVISIBLE);
			    }
			    
			    if ((controller).backTitle != null && controller.backTitle.length()>0) {
					setBackButtonTitle(controller.backTitle);
				}
			    
				headerLayout = new XAbsLayout((Context)activity, (Hashtable) null);
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
	
				linearView.addView(promptLabel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.promptHeight)));
				linearView.addView(navigationBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.navigationBarHeight)));
				linearView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				
				int bc = MANAGER.getColor(MANAGER.innerFrameBgColor);
				linearView.setBackgroundColor(bc);
				
				((XAbsLayout) view).addViewToCenterTopReal(linearView, MANAGER.deviceWidth, MANAGER.deviceHeight - MANAGER.deviceHeightGap);
				
				bc = MANAGER.getColor(MANAGER.frameBgColor);
				view.setBackgroundColor(bc);
				
				setTitle();
				
			} catch (Exception e) {
				System.out.println("InitNavigationController init error " + e.toString());
			}
		}
	}
	
	/**
	 * Takes controller as the root. When MANAGER.useVirtualActivity is off, or the controller has
	 * an actionTable, the full bar and flipper are built. Otherwise only view and an empty
	 * linearView are created, and contentView, navigationBar and the labels stay null.
	 */
	public XNavigationController(DELEGATE act, XController controller) {
		this.act = act;
		
		_activity = act;
		_context = this.act;
		
		try {
			currentController = controller;
			controllers = new Stack();
			
			controller.navigationController = this;
			
			if (!MANAGER.useVirtualActivity || controller.actionTable != null) {
				InitNavigationController(controller);
			}
			else {
				view = new XAbsLayout(this.act, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linearView =new LinearLayout((Context) act);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
				controller.navigationController = this;
			}
		} 
		
		catch (Exception e) {
			System.out.println("XNavigationController init error " + e.toString());
		}
	}
	
	
	/**
	 * Restarts page numbering with controller as page 0. It detaches controller.view from any
	 * parent, which clears that parent of all its children, inserts the view at position 0 and
	 * refreshes the bar. contentView must already exist, as built by the DELEGATE-only
	 * constructor.
	 */
	public void InitNavigationController2(XController controller) {
		index = 0;
		currentController  = controller;
		
		ViewParent pview = ((View) controller.view).getParent();
		
		if (pview != null) {
			((ViewGroup) pview).removeAllViews();
		}
		
		contentView.addView((View) controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		if ((controller).backTitle != null && controller.backTitle.length()>0) {
			setBackButtonTitle(controller.backTitle);
		}

		setTitle();
	}
	
	/**
	 * Builds the bar and flipper without any controller, so index stays 0 and currentController
	 * stays null until InitNavigationController2 supplies a root page. Here API level 12 itself
	 * also takes the LinearLayout layout. setTitle2 is used because setTitle returns early while
	 * index is 0.
	 */
	public XNavigationController(DELEGATE act) {
		Drawable navigationImage = null;
		String tag = "01";
		this.act = act;
		_activity = act;
		_context = this.act;
		
		controllers = new Stack();
		
		if (Build.VERSION.SDK_INT <= 12) {
			try {
				view =new LinearLayout(act);
				view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
				
				Hashtable proto = new Hashtable();
				proto.put("align", "center");
				proto.put("valign", "center");
				proto.put("truncate", "end");
				proto.put("fontsize", new Double(12));
				proto.put("backgroundimage", "promptbg.xml");
				tag="02";
				promptLabel = MANAGER.createLabel(act, proto);
		
				contentView = new XViewFlipper(act);
				contentView.setAnimationCacheEnabled(true);
				
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));
				
				navigationBar = new XAbsLayout(act);
				titleLabel = new TextView(act);
				titleLabel.setTextColor(Color.WHITE);
				titleLabel.setTextSize(MANAGER.scaleFont(MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		
				navigationImage = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navigationImage == null) {
					navigationImage = MANAGER.loadDrawable("titlebar.png");
				}
				
				navigationBar.setBackgroundDrawable(navigationImage);
				
				navigationBar.addViewToLeft(titleLabel, 0, 0, 0, 0);
				backButton = createBackButton();
				
			    if (backButton != null) {
		    		float[] insets = null;
		    		
		    		if (MANAGER.backButtonMargin != null) {
		    			insets = MANAGER.getRealArray(MANAGER.backButtonMargin);
		    		}
		    		
		    		if (insets != null && insets.length >= 4) {
					    navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, (int) insets[0], (int) insets[1], (int) insets[2],(int) insets[3]);
		    		}
		    		else {
		    			navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0, MANAGER.navigationBarHeight/6, 0,MANAGER.navigationBarHeight/6);
		    		}
		    		backButton.setVisibility(View.INVISIBLE);
			    }
				headerLayout = new XAbsLayout((Context)act, (Hashtable) null);
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				view.addView(promptLabel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.promptHeight)));
				view.addView(navigationBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.navigationBarHeight)));
				view.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				int bc  = MANAGER.getColor(MANAGER.frameBgColor);
				view.setBackgroundColor(bc);
				setTitle2();
			} catch (Exception e) {
				System.out.println("InitNavigationController01 init error " + tag + ":" +  e.toString());
			}
		}
		else {
			try {
				view =new XAbsLayout(act, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				linearView =new LinearLayout((Context) act);
				linearView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				linearView.setOrientation(LinearLayout.VERTICAL);
				
				Hashtable proto = new Hashtable();
				proto.put("align", "center");
				proto.put("valign", "center");
				proto.put("truncate", "end");
				proto.put("fontsize", new Double(12));
				proto.put("backgroundimage", "promptbg.xml");
				promptLabel = MANAGER.createLabel(act, proto);
		
				contentView = new XViewFlipper(act);
				contentView.setAnimationCacheEnabled(true);
				
				contentView.setBackgroundColor(MANAGER.getColor(MANAGER.contentBgColor));

				navigationBar = new XAbsLayout(act);
				titleLabel = new TextView(act);
				titleLabel.setTextColor(Color.WHITE);
				titleLabel.setTextSize(MANAGER.scaleFont(MANAGER.titleFontSize));
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				titleLabel.setSingleLine(true);
				titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		
				navigationImage = MANAGER.loadDrawable(MANAGER.navigationBackground);
				
				if (navigationImage == null) {
					navigationImage = MANAGER.loadDrawable("titlebar.png");
				}
				
				navigationBar.setBackgroundDrawable(navigationImage);
				
				navigationBar.addViewToLeft(titleLabel, 0, 0, 0, 0);
				backButton = createBackButton();
				
			    if (backButton != null) {
		    		float[] insets = null;
		    		
		    		if (MANAGER.backButtonMargin != null) {
		    			insets = MANAGER.getRealArray(MANAGER.backButtonMargin);
		    		}
		    		
		    		if (insets != null && insets.length >= 4) {
					    navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, (int) insets[0], (int) insets[1], (int) insets[2],(int) insets[3]);
		    		}
		    		else {
		    			navigationBar.addViewToLeft((View)backButton, RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT, 0, MANAGER.navigationBarHeight/6, 0,MANAGER.navigationBarHeight/6);
		    		}
		    		backButton.setVisibility(View.INVISIBLE);
			    }
				headerLayout = new XAbsLayout((Context)act, (Hashtable) null);
				navigationBar.setPadding(3, 0, 3, 0);
				promptLabel.setVisibility(View.INVISIBLE);
				linearView.addView(promptLabel,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.promptHeight)));
				linearView.addView(navigationBar,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MANAGER.scaleY(MANAGER.navigationBarHeight)));
				linearView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
				
				int bc = MANAGER.getColor(MANAGER.innerFrameBgColor);
				linearView.setBackgroundColor(bc);
				
				((XAbsLayout) view).addViewToCenterTopReal(linearView, MANAGER.deviceWidth, MANAGER.deviceHeight - MANAGER.deviceHeightGap);
				
				bc = MANAGER.getColor(MANAGER.frameBgColor);
				view.setBackgroundColor(bc);
				
				setTitle2();
				
			} catch (Exception e) {
				System.out.println("InitNavigationController02 init error " + e.toString());
			}
		} 
	}
	
	
	public XController getTopController() {
		return currentController;
	}
	
	
	
	public void pushViewController(XController controller) {
		pushViewController(controller, true);
	}
	
	public void pushViewController(XController controller, boolean animated) {
		pushViewController(controller, animated, null);
	}
	
	
	/**
	 * Returns how many leading characters of text fit within a third of MANAGER.deviceWidth in the
	 * view's paint, dropping one character per step. Once the count falls below 4 the search
	 * stops, so the result can be 3 even if the text is still too wide. With a device width of 720
	 * the limit is 240 pixels; empty text returns 0.
	 */
	public int getProperTextLength(TextView view, String text) {
		Rect bounds = new Rect();
		
		Paint textPaint = view.getPaint();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		
		int textWidth = bounds.width();
		int maxWidth = text.length(); 
		
		// shorten the text until it fits into a third of the screen width
		while(textWidth > (MANAGER.deviceWidth/3)){
			if (maxWidth < 4) {
				break;
			}
			maxWidth -= 1;
			textPaint.getTextBounds(text, 0, maxWidth, bounds);
			textWidth = bounds.width();
		}
		
		return maxWidth;
	}
	
	
	/**
	 * Cuts the title to the fitting length and marks a cut with ..., so a 30-character title of
	 * which 12 characters fit becomes those 12 characters plus the dots.
	 */
	public void setBackButtonTitle(String title) {
		int len = getProperTextLength(backButton, title);
		String backTitle = title.substring(0, len);
		
		if (len < title.length()) {
			backTitle += "...";
		}
		
		backButton.setText(backTitle);
 	} 	 
	
	
	/**
	 * Runs in order: the outgoing PROTO controller is paused and its title becomes the new page's
	 * back title; the current controller goes on the stack; the new view is appended at index; the
	 * flipper gets its in and out animations; then setTitle and showNext reveal the page. The
	 * pushActivity listener is attached only when pushAnimation is null, so an animation passed in
	 * by the caller brings its own listener.
	 */
	public void pushViewController(XController controller, boolean animated, Animation pushAnimation) {
		System.out.println("controlers size0 " + index + ":" + controllers.size() + ":" + currentController);
		
		if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
			currentController.viewWillDisappear();
			((PROTO) currentController).pauseView();
			String title = null;
			
			// The back title is stored on the pushed controller; removeLastView and closeLastView
			// read it back when returning to that page.
			if ((title = currentController.title) != null) {
				int len = getProperTextLength(backButton, title);
				String backTitle = title.substring(0, len);
									
				if (len < title.length()) {
					backTitle += "...";
				}
				
				backButton.setText(backTitle);
				controller.backTitle = backTitle;
			}
			else {
				backButton.setText(MANAGER.backButtonDefaultText);
				controller.backTitle = "";
			}
		}
		
		// The new controller shares the modal owner of the page it covers.
		controller.modalManager = currentController.modalManager;
		lastController = currentController;
		controllers.push(currentController);
		currentController = controller;
		controller.navigationController = this;
		
		if (controller.propertyTable != null) {
			String contentSize = (String) MANAGER.getProp(controller.propertyTable, "contentsize");
			
			// A contentsize property wraps the view in an XScrollLayout, and the wrapper becomes
			// the flipper page.
			if (contentSize != null) {
				XScrollLayout svw = new XScrollLayout(_activity);		
				svw.addView((ViewGroup) controller.view);
				contentView.addView(svw,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
				System.out.println("push scrollable view");
			}
			else if (MANAGER.isKindOfClass(controller, "XLIST")) {
				// XLIST pages get the flipper's current measured size, which is 0 by 0 if the
				// flipper has not been laid out yet.
				contentView.addView((View)controller.view,index++, new ViewGroup.LayoutParams(contentView.getMeasuredWidth(),contentView.getMeasuredHeight()));
			}
			else {
				contentView.addView((View)controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		else {
			contentView.addView((View)controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		if (animated) {
			if (pushAnimation == null) {
				if (MANAGER.pushLeftIn >= 0) {
					pushAnimation = loadAnimation(MANAGER.pushLeftIn);
					pushAnimation.setAnimationListener(new AnimationListener(this, false, "pushActivity", null));
				}
				else {
					// Default push: the new page slides in from one width to the right while the
					// old page slides out to the left.
					pushAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
							0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
					pushAnimation.setDuration(MANAGER.activityDuration);
					pushAnimation.setInterpolator(new AccelerateInterpolator());
					pushAnimation.setAnimationListener(new AnimationListener(this, false, "pushActivity", null));
				}
			}
			
			contentView.setInAnimation(pushAnimation);
			
			Animation slideLeftOut;
			
			if (MANAGER.pushLeftOut >= 0) {
				slideLeftOut = loadAnimation(MANAGER.pushLeftOut);
			}
			else {
				slideLeftOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 
						0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
				slideLeftOut.setDuration(MANAGER.activityDuration);
				slideLeftOut.setInterpolator(new AccelerateInterpolator());
			}
			
			contentView.setOutAnimation(slideLeftOut);
		}
		else {
			contentView.setInAnimation(null);
			contentView.setOutAnimation(null);
			
			try {
				// Without an animation no pushActivity listener will run, so a pending load runs
				// here; a controller that is not a PROTO throws, and the step is skipped.
				if (((PROTO) currentController).loadPending) {
					((PROTO) currentController).runDefaultOnDidLoad(null);
				}
			} catch (Exception e) {

			}
		}
	
		// created but never started
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					sleep(10);
					Message msg = Message.obtain();
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		};
		
		backButton.setVisibility(1);	
		setTitle();
		contentView.showNext();
	}

	/**
	 * Advances the flipper one page for each message, on the thread that created this controller.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				contentView.showNext();
			} catch (Exception e) {
				MANAGER.log("==================================Form init fail " + e.toString());
			}
		}
	};
	
	
	/**
	 * Pushes with an animation whose listener calls makeViewAsFirst at its end, leaving only the
	 * root and the new page. With animated false the flipper gets no animation, and nothing is
	 * collapsed.
	 */
	public void pushFirstController(XController controller, boolean animated) {
		Animation slideLeftIn;
		
		if (MANAGER.pushLeftIn >= 0) {
			slideLeftIn = loadAnimation(MANAGER.pushLeftIn);
			slideLeftIn.setAnimationListener(new firstAnimationListener(this, false));
		
		}
		else {
			slideLeftIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
					0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
			slideLeftIn.setDuration(MANAGER.activityDuration);
			slideLeftIn.setInterpolator(new AccelerateInterpolator());
			slideLeftIn.setAnimationListener(new firstAnimationListener(this, false));
		}
		pushViewController(controller, animated, slideLeftIn);
		
	}

	/**
	 * Swaps the top page in place. The new controller inherits modalManager and modalRoot, the old
	 * one is unbound, and its view at index - 1 is replaced by the new view, shown without
	 * animation. The stack and index are unchanged, so going back still returns to the same page
	 * below.
	 */
	public void replaceViewController(XController controller) {
		String tag="01";
		try {
			if (currentController != null) {
				controller.modalManager = currentController.modalManager;
				controller.modalRoot =  currentController.modalRoot;
				tag="02";
				((PROTO) controller).navigationController = this;
				MANAGER.log("unbind at replaceViewController");
				currentController.unbindDrawables();
				tag="03";
				currentController=controller;
				
				if (contentView != null) {
					contentView.removeViewAt(index - 1);
					tag="04";

					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);
					tag="05";

					if(controller.view != null) {
						contentView.addView((View) controller.view, index-1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						contentView.showNext();
					}

					tag="06";
					System.out.println("current.navigator:" + ((PROTO)currentController).plistUrl + ":" + index + ":" + controllers.size());
				}
				
				setTitle();
				
			} else {
				System.out.println("currentController no assigned:");
			}
		} catch (Exception e) {
			System.out.println("replaceViewController:" + tag + ":" + controller.plistUrl + ":" + e.toString());
		}
	}

	
	public void modalViewController(XController controller) {
		modalViewController(controller, null);
		
	}
	
	/**
	 * Presents controller as a modal root. The current controller becomes its modalManager and
	 * goes on the stack, and hidebackbtn YES hides the back button. The new view slides in from
	 * the bottom while the old one slides out to the top; an animationFlag of NO shows it without
	 * animation. dismissModal later unwinds back to the page below.
	 */
	public void modalViewController(XController controller, String animationFlag) {
		currentController.viewWillDisappear();
		
		if (lastRemovedController != null) {
			lastRemovedController.unbindDrawables(); 
			lastRemovedController = null;
		}
		
		controller.modalManager = currentController;
		controllers.push(currentController);
		controller.modalRoot=true;
		controller.hidebackbtn = "YES";
		currentController = controller;
		controller.navigationController = this;
		
		if (controller.propertyTable != null) {
			String contentSize = (String) MANAGER.getProp(controller.propertyTable, "contentsize");
			
			if (contentSize == null) {
				// Modal pages use wrap-content size, unlike pushed pages.
				contentView.addView((View)controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			else {

				XScrollLayout svw = new XScrollLayout(_activity);		
				svw.addView((ViewGroup) controller.view);
				contentView.addView(svw,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));	
			}
		}
		else {
			contentView.addView((View)controller.view,index++, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		System.out.println("controolers size " + index + ":" + controllers.size());	
		
		if (animationFlag != null && animationFlag.equals("NO")) {
			contentView.setInAnimation(null);
			contentView.setOutAnimation(null);
		}
		else {
			Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
					1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			slideIn.setDuration(MANAGER.inFromBottomDuration);
			slideIn.setInterpolator(new AccelerateInterpolator());
			contentView.setInAnimation(slideIn);
			
			Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
					0.0f,Animation.RELATIVE_TO_SELF, -1.0f);
			slideOut.setDuration(MANAGER.outToTopDuration);
			slideOut.setInterpolator(new AccelerateInterpolator());
			contentView.setOutAnimation(slideOut);
		}

		contentView.showNext();
		
		backButton.setVisibility(View.GONE);	
		setTitle();
	}
	
	public void removeLastView() throws Exception {
		removeLastView(false);
	}
	
	/**
	 * Completes a backward flip for a listener with null type or an unanimated pop. It expects
	 * index already lowered to the position of the outgoing view, removes that view, pops the
	 * stack into currentController and refreshes the bar. Example: with pages 0 and 1 and index
	 * lowered from 2 to 1, page 1 is removed and the root becomes current. Errors are logged with
	 * the step tag and rethrown.
	 */
	public void removeLastView(boolean refreshData) throws Exception {
		String tag = "01";
		
		try {
			duringAnimation = false;
			contentView.removeViewAt(index);

			// The back button stays shown while another page lies below the one now shown.
			if (index > 1) {
				backButton.setVisibility(1);	
			}
			else {
				backButton.setVisibility(View.INVISIBLE);	
			}
			tag+="02";
			
			if (lastRemovedController != null) {
				MANAGER.log("unbind at removeLastView");
				lastRemovedController.unbindDrawables(); 
			}
			lastRemovedController = currentController;
			MANAGER.log("REMOVELAST " + controllers.size());
			currentController = (XController) controllers.pop();
			
			// In virtual-activity mode the revealed controller is told it is appearing again.
			if (MANAGER.useVirtualActivity) {
				currentController.doViewWillAppear(true);
			}
			
			tag+="03";
			
			if (currentController.backTitle != null && currentController.backTitle.length()>0) {
				tag+="04";
				backButton.setText(currentController.backTitle);
			}
			else {
				tag+="05";
				backButton.setText(MANAGER.backButtonDefaultText);
			}
			
			setTitle();
			
			// refreshData reloads a form or list page that is being returned to.
			if (refreshData) {
				System.out.println("refresh data");
				
				if (MANAGER.isKindOfClass(currentController, "XFORM")) {
					((XFORM) currentController).refreshForm();
				}
				else if (MANAGER.isKindOfClass(currentController, "XLIST")) {
					((XLIST) currentController).refreshData();
				}
			}
		} catch (Exception e) {
			System.out.println("removeLastView Error :" + tag + ":" + e.toString());
			throw e;
		}
	}
	
	
	/**
	 * Works like removeLastView, with four differences. The stack is popped before the view at
	 * index is removed. A failed removal is only logged. A null popped controller is logged
	 * instead of refreshed. The revealed controller's onReturn is called with refreshData.
	 */
	public void closeLastView(boolean refreshData) throws Exception {
		String tag = "01";
		try {
			duringAnimation = false;
			System.out.println("Close And Unbind " + currentController);
			
			if (lastRemovedController != null) {
				MANAGER.log("unbind at closeLastView");
				lastRemovedController.unbindDrawables(); 
			}
			
			lastRemovedController = currentController;
			currentController = (XController) controllers.pop();
			
			try {
				contentView.removeViewAt(index);
			
				if (index > 1) {
					backButton.setVisibility(1);	
				}
				else {
					backButton.setVisibility(View.INVISIBLE);	
				}
			} catch (Exception e) {
				System.out.println("close last view error:" + e.toString());
			}
			
			if (currentController != null) {
				tag+="03";
				
				if (currentController.backTitle != null && currentController.backTitle.length()>0) {
					tag+="04";
					backButton.setText(currentController.backTitle);
				}
				else {
					tag+="05";
					backButton.setText(MANAGER.backButtonDefaultText);
				}
				
				setTitle();
				
				if (refreshData) {
					System.out.println("refresh data");
					
					if (MANAGER.isKindOfClass(currentController, "XFORM")) {
						((XFORM) currentController).refreshForm();
					}
					else if (MANAGER.isKindOfClass(currentController, "XLIST")) {
						((XLIST) currentController).refreshData();
					}
				}

				((PROTO) currentController).onReturn(refreshData);
			}
			else {
				System.out.println("close last view error:-currentController not defiend");
			}
		} catch (Exception e) {
			System.out.println("closeLastView Error :" + tag + ":" +  e.toString());
			throw e;
		}
	}
	
	/**
	 * Unwinds to the page below the most recent modal root. Stacked controllers are popped and
	 * unbound until one with modalRoot is reached or index falls to 2, and their views are removed
	 * at once. A final downward slide then reveals the modal's manager, and the modal listener's
	 * closeLastView pops it and passes extraTable to processExtra. Example: root c0 on page 0,
	 * modal m1 on page 1, c2 pushed on page 2 and index 3. m1 is popped and unbound and page 1
	 * removed, index drops to 1, and the slide ends with c0 current and c2's view removed.
	 */
	public void dismissModal(Hashtable extraTable) throws Exception {	
		if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
			currentController.viewWillDisappear();
			((PROTO) currentController).pauseView();
			int count= 0;
			
			System.out.println("dismiss " + index + ":" +  currentController.plistUrl + ":" + controllers.size());
			
			if (!currentController.modalRoot) {
				XController previous = (XController) controllers.pop();
				index--;
				count++;
				
				// The walk also stops when index reaches 2, leaving the bottom stack entries in
				// place.
				while (!previous.modalRoot && index >2) {
					index--;
					count++;
					System.out.println("dismissController:" + index + ":" + previous.plistUrl);	
					previous.unbindDrawables();
					previous = (XController) controllers.pop();
				}
				previous.unbindDrawables();
			}
			
			// Each removal uses index - 1 after the decrements, so the views of the popped
			// controllers, which sit just below the top page, are removed one after another from
			// that same position.
			for (int i = 0; i < count; i++) {
				try {
					if (contentView != null) {
						contentView.removeViewAt(index - 1);
					}
				}
				catch (Exception e) {
					System.out.println("dismissView fail " + (index+ i-1));	
				}
			}
			
			if (index > 1 ) {
				index--;
				Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
						-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
				slideIn.setDuration(MANAGER.inFromTopDuration);
				slideIn.setInterpolator(new AccelerateInterpolator());
				contentView.setInAnimation(slideIn);
				
				Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 
						0.0f,Animation.RELATIVE_TO_SELF, 1.0f);

				slideOut.setDuration(MANAGER.outToBottomDuration);
				slideOut.setInterpolator(new AccelerateInterpolator());
				// This listener closes the top page and passes extraTable to the revealed
				// controller's processExtra.
				slideOut.setAnimationListener(new AnimationListener(this, false, "modal", extraTable));
				contentView.setOutAnimation(slideOut);
				contentView.showPrevious();
			}
			System.out.println("dismissed " + index + ":" + currentController.plistUrl + ":" +  controllers.size());
		} else {
			System.out.println("current controller not defined.");
		}
	}
	
	
	public String getCurrentPlistName() {
		if (currentController != null) {
			return ((PROTO) currentController).plistUrl;
		}
		
		return null;
	}
	

	public boolean goBack() {
		return goBack(false);
	}
	
	/**
	 * Goes back one page at once with no animation: index is lowered, the flipper shows the
	 * previous page and closeLastView finishes the pop. It also returns true when a transition is
	 * already running, and false if anything fails.
	 */
	public boolean popup() {
		currentController.viewWillDisappear();

		try {
			if (lastRemovedController != null) {
				MANAGER.log("unbind at popup");
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}

			if (duringAnimation) {
				return true;
			}
			
			duringAnimation=true;
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).pauseView();
			}
				
			index--;
			contentView.setInAnimation(null);
			contentView.setOutAnimation(null);	
			contentView.showPrevious();
			
			closeLastView(false);
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}
	
	/**
	 * Pops without moving the flipper, and only while index is above rootIndex, so at least
	 * rootIndex pages remain.
	 */
	public void goBackIfPossible() {
		if (index > rootIndex) {
			index--;
			
			try {
				closeLastView(false);
			} catch (Exception e) {
				System.out.println("goBackException " + e.toString());
			}
		}
	}
	
	
	/**
	 * In virtual-activity mode this unwinds more than one level. One stacked controller is popped
	 * and unbound right away, the view at index - 1 is removed, and index drops by 2. A backward
	 * slide then runs, and its close listener pops the next controller. Outside that mode the
	 * request goes to MANAGER.gogoBack.
	 */
	public void gogoBack(boolean refresh){

		try {
			if (MANAGER.useVirtualActivity) {
				currentController.viewWillDisappear();
				
				if (lastRemovedController != null) {
					lastRemovedController.unbindDrawables();
					lastRemovedController = null;
				}
				
				lastRemovedController = (XController) controllers.pop();
				
				if (lastRemovedController != null) {
					lastRemovedController.unbindDrawables();
					lastRemovedController=null;
				}
				
				goHome=true;
				
				// With the default rootIndex of 2 this bound is 0, so the branch runs whenever any
				// page is present.
				if ( index > (rootIndex-2)) {
					if (contentView != null) {
						contentView.removeViewAt(index-1);
					}
					
					if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
						((PROTO) currentController).prepareGoHome();
					}
					
					if ( index > (rootIndex-2)) {
						index = index - 2;
					}
					else {
						return;
					}
					
					contentView.setInAnimation(createPushInAnimation());
					contentView.setOutAnimation(createCloseAnimation(refresh,null));
					contentView.showPrevious();	
				}
			}
			else {
				MANAGER.gogoBack();
			}
		}
		
		catch (Exception e) {
			System.out.println("popToRootViewController " + e.toString());
		}
	}
	
	/**
	 * Same as goBack except that it flips back while index is above rootIndex - 2. With the
	 * default rootIndex of 2 it therefore also flips back from the root page instead of finishing
	 * the activity.
	 */
	public boolean gogoBack1(boolean refreshData) {
		MANAGER.log("gogoback " + refreshData);
		
		if (MANAGER.goBackHandler!= null) {
			Message msg = Message.obtain();
			msg.what = 0;
			MANAGER.goBackHandler.sendMessage(msg);
		}
		
		currentController.viewWillDisappear();
		
		try {
			if (lastRemovedController != null) {
				MANAGER.log("unbind at goback");
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			
			if (duringAnimation) {
				return true;
			}
			
			duringAnimation = true;
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).pauseView();
			}
			
			if (index > rootIndex - 2) {
				index--;
				contentView.setInAnimation(createPushInAnimation());
				contentView.setOutAnimation(createCloseAnimation(refreshData,null));
				contentView.showPrevious();
				return true;
			} 
			else {
				duringAnimation = false;
				_activity.finish();

				if (MANAGER.pushRightIn >= 0 && MANAGER.pushRightOut >= 0) {
					_activity.overridePendingTransition(MANAGER.pushRightIn, MANAGER.pushRightOut);	
				}
				
				return false;
			}
		} catch (Exception e) {
			System.out.println("goBAck error " + e.toString() + ":" + refreshData + ":" + duringAnimation + ":" + index); 
		}
		
		return false;
	}
	
	/**
	 * Starts an animated pop. It sends message 0 to MANAGER.goBackHandler, unbinds any earlier
	 * removed controller and pauses the current PROTO. If index is at least rootIndex - 1 it
	 * lowers index and flips back, and the close listener finishes the pop. On the root page it
	 * finishes the activity instead, using the pushRightIn and pushRightOut transitions when both
	 * are set, and returns false. Example: pages 0 and 1 with index 2 flip back to page 0; with
	 * only page 0 and index 1, the activity finishes.
	 */
	public boolean goBack(boolean refreshData) {
		MANAGER.log("goback " + refreshData);
		
		if (MANAGER.goBackHandler!= null) {
			Message msg = Message.obtain();
			msg.what = 0;
			MANAGER.goBackHandler.sendMessage(msg);
		}
		
		currentController.viewWillDisappear();
		
		try {
			if (lastRemovedController != null) {
				MANAGER.log("unbind at goback");
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			
			MANAGER.log("goback:" + index + ":" + rootIndex);
			
			// A tap during a running transition is absorbed and reported as handled.
			if (duringAnimation) {
				return true;
			}
			
			duringAnimation = true;
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).pauseView();
			}
			
			if (index > rootIndex - 1) {
				index--;
				contentView.setInAnimation(createPushInAnimation());
				contentView.setOutAnimation(createCloseAnimation(refreshData,null));
				contentView.showPrevious();
				return true;
			} 
			else {
				duringAnimation = false;
				_activity.finish();
				
				if (MANAGER.pushRightIn >= 0 && MANAGER.pushRightOut >= 0) {
					_activity.overridePendingTransition(MANAGER.pushRightIn, MANAGER.pushRightOut);	
				}

				return false;
			}
		} catch (Exception e) {
			System.out.println("goBAck error " + e.toString() + ":" + refreshData + ":" + duringAnimation + ":" + index); 
		}
		
		return false;
	}
	
	/**
	 * Works like goBack but carries a result. Above the root, extraTable reaches the revealed
	 * controller through the close listener's processActivityResult. On the root page the activity
	 * finishes with resultCode parsed as an integer, defaulting to 0. Any table under extra is
	 * serialised by MANAGER.plistToXml into the intent extra named extra.
	 */
	public boolean closeActivity(Hashtable extraTable) {
		try {
			if (lastRemovedController != null) {
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			
			if (duringAnimation) {
				return true;
			}
			
			String resultCode = (String) extraTable.get("resultCode");
			duringAnimation = true;
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).pauseView();
			}
			
			if (index > rootIndex - 1) {
				index--;
				contentView.setInAnimation(createPushInAnimation());
				contentView.setOutAnimation(createCloseAnimation(false, extraTable));
				contentView.showPrevious();
				return true;
			} 
			else {
				if (resultCode == null) {
					resultCode = "0";
				}
				
				if (extraTable != null) {
					Hashtable extraData = (Hashtable) extraTable.get("extra");
					
					Intent data = new Intent();
					
					try {
						if (extraData != null) {
							data.putExtra("extra", MANAGER.plistToXml(extraData));
						}
					}
					catch (Exception e) {
						System.out.println("Launch activity error:" + e.toString());
					}
					
					// A resultCode that is not a number makes parseInt throw; the catch below logs
					// it, returns false, and the activity stays open.
					_activity.setResult(Integer.parseInt(resultCode), data);
				}
				
				duringAnimation = false;
				_activity.finish();
				
				if (MANAGER.pushRightIn >= 0 && MANAGER.pushRightOut >= 0) {
					_activity.overridePendingTransition(MANAGER.pushRightIn, MANAGER.pushRightOut);	
				}
				
				return false;
			}
		} catch (Exception e) {
			System.out.println("goBAck error " + e.toString()); 
		}
		
		return false;
	}
	
	/**
	 * Pops one page if index is at least rootIndex - 1. With refreshData it animates and lets the
	 * close listener finish, passing false for refresh. Without it the flip is immediate and
	 * removeLastView runs at once. Returns false on the root page, and true when a pop ran or a
	 * transition was already in progress.
	 */
	public boolean popViewController(boolean refreshData) throws Exception {
		if (!duringAnimation) {
			duringAnimation = true;
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).pauseView();
			}
			
			if (index > rootIndex - 1) {
				index--;
			
				if (refreshData) {
					contentView.setInAnimation(createPushInAnimation());
					contentView.setOutAnimation(createCloseAnimation(false, null));
					contentView.showPrevious();
				}
				else {
					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);	
					contentView.showPrevious();
					removeLastView(false);
				}
				
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
	
	public void popToRootViewController(){
		popToRootViewController(false);
	}
	
	/**
	 * Releases the drawables of the pending removed controller, the current one and every stacked
	 * controller, emptying the stack; a null entry on the stack ends the walk early.
	 */
	public void unbindAllDrawables() {
		//unbind last
		if (lastRemovedController != null) {
			MANAGER.log("unbind at unbinfall");
			lastRemovedController.unbindDrawables();
			lastRemovedController = null;
		}
		
		if (currentController != null) {
			currentController.unbindDrawables();
		}
		
		//unbind all
		if (controllers != null) {
			if (!controllers.empty()) {
				XController controller = (XController) controllers.pop();
				
				while (controller != null) {
					controller.unbindDrawables();
					
					if (!controllers.empty()) {
						controller = (XController) controllers.pop();
					}
					else {
						return;
					}
				}
			}
		}
	}
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Keeps page 0 and the top page, drops every page in between with its stack entry, then sets
	 * index to 2. Example: pages 0 to 3 with index 4 run the loop for i = 1 and 2, each time
	 * removing page 1 and stack entry 1. That leaves the root and the former page 3.
	 */
	public void makeViewAsFirst() {
		try {
			XController previous = null;
			goHome = true;
			
			if (index > 1) {
				int i = 1;

				for (;i < index -1; i++) {
					contentView.setInAnimation(null);
					contentView.setOutAnimation(null);	
					
					if (contentView != null) {
						contentView.removeViewAt(1);
					}
					
					previous = (XController) controllers.remove(1);
					MANAGER.log("unbind at makeViewAsFirst");
					previous.unbindDrawables();	
				}
				
				index = 2;
			}
		}
		catch (Exception e) {
			System.out.println("popToRootViewController " + e.toString());
		}	
	}
	
	/**
	 * Returns to the root. Pages from position rootIndex - 1 up to the one below the top are
	 * removed, and index is walked down to rootIndex, popping and unbinding one stacked controller
	 * per step. The current PROTO is then told prepareGoHome, and a final backward slide removes
	 * the top page through closeLastView. Example: pages 0 to 3 with index 4 lose pages 1 and 2
	 * and pop two controllers, then slide from the old page 3 to the root.
	 */
	public void popToRootViewController(boolean refreshData){
		try {
			XController previous = null;
			
			if (lastRemovedController != null) {
				lastRemovedController.unbindDrawables();
				lastRemovedController = null;
			}
			
			goHome = true;
			
			if ( index > rootIndex) {
				// This makes index - rootIndex removals, all at position rootIndex - 1, since each
				// removal shifts the later pages down.
				for (int i = rootIndex; i < index; i++) {
					if (contentView != null) {
						contentView.removeViewAt(rootIndex-1);
					}
				}
			}
			
			while ( index > rootIndex ) {
				index--;
				
				if (controllers != null) {
					previous = (XController) controllers.pop();
					previous.unbindDrawables();
				}
			}
			
			if (currentController != null && MANAGER.isKindOfClass(currentController, "PROTO")) {
				((PROTO) currentController).prepareGoHome();
			}
		
			if (index > rootIndex - 1) {
				index--;
				contentView.setInAnimation(createPushInAnimation());
				contentView.setOutAnimation(createCloseAnimation(refreshData,null));
				contentView.showPrevious();
			}
		} catch (Exception e) {
			System.out.println("popToRootViewController " + e.toString());
		}	
	}
}

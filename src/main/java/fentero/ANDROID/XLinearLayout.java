/*
 * A LinearLayout that the framework's builders fill through addView overloads that take an options
 * table. Each added child takes the next sequence number, starting at 100, and a child added with
 * a "name" option has that number recorded under its name. Orientation comes from the options
 * table in initXLinearLayout. The sized overloads scale width, height and margins through MANAGER
 * and center the child. The layout handles no events itself, since sendEvent returns false.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Hashtable;

public class XLinearLayout extends LinearLayout implements XEventReceiver,
		XLayout {
	private Hashtable viewIndexes;
	/**
	 * Number given to the next added child; it starts at 100 and each options-taking addView
	 * overload raises it by one, so the third child added this way gets 102.
	 */
	private int nextViewIndex;

	public boolean sendEvent(Hashtable event) throws Exception {
		boolean result = false;

		return result;
	}

	public XLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	public XLinearLayout(Context parent) {
		super(parent);
		this.viewIndexes = new Hashtable();
		this.nextViewIndex = 100;
		//when default 
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(llp);
	}
	public XLinearLayout(Context parent, Hashtable options) {
		super(parent);
		initXLinearLayout(parent, options);
	}
	public void initXLinearLayout(Context parent,Hashtable options){
		this.viewIndexes = new Hashtable();
		this.nextViewIndex = 100;
		//when default
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(llp);
		if(options!=null){
			String tData = null;
			tData = (String)options.get("orientation");
			// Any value other than exactly "horizontal", including a missing one, gives a vertical
			// layout.
			if(tData!=null && tData.equals("horizontal")){
				setOrientation(HORIZONTAL);
			}else{
				setOrientation(VERTICAL);
			}
		}else{
			setOrientation(VERTICAL);//when there are no data
		}
	}

	public void addView(View newView, Hashtable options) {
		Integer newIndex = new Integer(nextViewIndex);
		if (options != null) {
			String siblingName = (String) options.get("name");
			if (siblingName != null)
				viewIndexes.put(siblingName, newIndex);
		}
		// Both sides wrap their content, with no scaling, margins or gravity.
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(newView,llp);
		nextViewIndex++;
	}

	public void addView(View view, Hashtable options, int width, int height) {
		Integer newIndex = new Integer(nextViewIndex);
		if (options != null) {
			String siblingName = (String) options.get("name");
			if (siblingName != null)
				viewIndexes.put(siblingName, newIndex);
		}
		// Width and height pass through MANAGER scaling before use, and the child is centered in
		// its slot.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MANAGER.scaleWidth(width), MANAGER.scaleHeight(height));
		lp.gravity=Gravity.CENTER;
		addView(view, lp);
		nextViewIndex++;
	}

	/**
	 * Parameters arrive as left, right, top, bottom, but setMargins takes left, top, right,
	 * bottom, so they are reordered when passed on.
	 */
	public void addView(View view, Hashtable options, int width, int height,
			int marginLeft, int marginRight, int marginTop, int marginBottom) {
		Integer newIndex = new Integer(nextViewIndex);
		if (options != null) {
			String siblingName = (String) options.get("name");
			if (siblingName != null)
				viewIndexes.put(siblingName, newIndex);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MANAGER.scaleWidth(width), MANAGER.scaleHeight(height));
		lp.gravity = Gravity.CENTER;
		lp.setMargins(MANAGER.scaleWidth(marginLeft), MANAGER.scaleHeight(marginTop), MANAGER.scaleWidth(marginRight), MANAGER.scaleHeight(marginBottom));
		addView(view, lp);
		nextViewIndex++;
	}
}

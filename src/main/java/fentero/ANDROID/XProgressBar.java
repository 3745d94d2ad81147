/*
 * Horizontal-style progress bar with its maximum fixed at 100. The props and client passed to
 * initXProgressBar are not read.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Hashtable;

public class XProgressBar extends ProgressBar {
	
	public XProgressBar(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public XProgressBar(Context context, Hashtable props, PROTO client) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		
		initXProgressBar(context, props, client);
	}
	
	public void initXProgressBar(Context context, Hashtable props, PROTO client)
	{
		setMax(100);
	}
}

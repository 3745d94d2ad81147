/*
 * Contract for code that sets up a given view from its parameter table.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;

import java.util.Hashtable;

public interface XViewController
	{
	void initialize(Context context,View view,Hashtable view_param);
	}

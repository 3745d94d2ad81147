package fentero.ANDROID;

import android.view.View;

import java.util.Hashtable;

// all container based object must inherit below interface.
public interface XLayout {
	/**
	 * Containers take each child together with its option table; XLinearLayout reads a "name"
	 * entry from it.
	 */
	public void addView(View view,Hashtable parameter);
}

/*
 * Base plugin whose methods are no-op defaults: initWithDict returns the plugin itself, getData
 * and getView return null, and applyCommand does nothing.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;

import java.util.Hashtable;

public class XPlugin {
	
	public XPlugin(Context context) {
	}
	
	public Object initWithDict(Hashtable plugInNode, PROTO client) {
		return this;
	}

	public Object getData(Object[] params) {
		return null;
	}

	public void applyCommand(Hashtable node, PROTO client) {
		
	}
	
	public View getView()
	{
		return( null );
	}
	
}

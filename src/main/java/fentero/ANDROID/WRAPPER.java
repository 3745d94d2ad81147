/*
 * Activity that shows the view of a controller named by the "class" intent extra, built through
 * MANAGER.createController. Without extras it shows a "NOINTENT" info view, and any exception is
 * shown as an "ERROR:" info view instead of propagating.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

public class WRAPPER extends Activity {
	@Override
	public void onCreate(Bundle savedBundle)
	{
		super.onCreate(savedBundle);
		try
		{
			Bundle extras = getIntent().getExtras(); 
			if( extras != null )
			{
				String theClass = extras.getString("class");
				ViewGroup vg = (ViewGroup) MANAGER.createController(theClass,this, null, null).view;
	            setContentView(vg);
			}
			else
			{
				setContentView(MANAGER._createInfo(this,"NOINTENT"));
			}
		}
		catch( Exception e ){
			setContentView(MANAGER._createInfo(WRAPPER.this, "ERROR:" + e.toString()));			
		}
	}
}

/*
 * Base activity that registers itself on MANAGER's sub-activity stack when created and pops it
 * when destroyed. It keeps the Drawables registered with it so their callbacks can be cleared on
 * destroy. It can also finish with a Hashtable result, turned to XML by MANAGER.plistToXml under
 * the "extra" key.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Enumeration;
import java.util.Hashtable;

public class DunamisActivity extends Activity {
	private Hashtable drawables;
	private int drawableCount = 0;
	/**
	 * Each call stores under key plus "_" and a running count, so the same key twice keeps both; a
	 * null drawable is not stored and null is returned.
	 */
	public Drawable registDrawable(String key, Drawable d) throws Exception {
		if(drawables == null) drawables = new Hashtable();
		if(d != null) {
			drawables.put(key + "_" + drawableCount, d);
			drawableCount++;
			return d;
		}
		return null;
	}
	public void unbindDrawables() {
	
		if(drawables != null) {
			Enumeration enumer = drawables.keys();
			
			while(enumer.hasMoreElements()) {
				Object k = enumer.nextElement();
				Drawable d = (Drawable)drawables.get(k);
				
				if(d != null) {
					System.out.println("unbind " + k + ":" + d);
					// Clearing the callback stops the drawable from calling back into its view.
					d.setCallback(null);	
				}
			}
			System.gc();
		}
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	MANAGER.popSubActivity();
    	unbindDrawables();
    	super.onDestroy();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MANAGER.pushSubActivity(this);
	}	
	public void finish(Hashtable data, int resultCode) {
		Intent i = new Intent();
		// The caller reads the result as the "extra" string of the returned intent.
		i.putExtra("extra" , MANAGER.plistToXml(data) );
		setResult(resultCode, i);
		finish();
	}
}

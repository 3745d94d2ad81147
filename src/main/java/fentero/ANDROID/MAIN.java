/*
 * Activity whose screen is built from a plist named in the launch intent. The plist extra is
 * parsed with XMLPROP, any gStyle table is published to MANAGER.gStyle, and the view of an XFORM
 * built from the plist becomes the content view.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.Hashtable;

public class MAIN extends Activity {
	
	public  String	plistUrl = null;
	public  String	entityUrl = null;
	public  String	xmlData  = null;
	public  String	parameter = null;  


	public MAIN() {
		
	}
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
	        final Bundle extras = getIntent().getExtras();

            if (extras != null) {
            	plistUrl = extras.getString("plist");
            	xmlData = extras.getString("xmlData");
        	}
            // Without a plist extra, setContentView is never called and the window stays empty.
            if (plistUrl == null) {
        		return;
        	}
        
        	XMLPROP parser = new XMLPROP(plistUrl);
        	Hashtable plist = parser.getPlist();
        	Hashtable styleTable = (Hashtable)plist.get("gStyle");
        	// gStyle is replaced only when the plist has one; otherwise the earlier style table
        	// stays.
        	if (styleTable != null) MANAGER.gStyle = styleTable;
 
        	XFORM xform = new XFORM(this, plist,null);
        	setContentView((View) xform.view);
        
        } catch (Exception e) {
        	// startup failures are ignored
        }
    }
}

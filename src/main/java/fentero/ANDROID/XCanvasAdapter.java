/*
 * Builds an XCanvas from the widget's data table, taking the parent's activity as context when
 * none is set, and returns the canvas from getView.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;

import java.util.Hashtable;

public class XCanvasAdapter extends XAdapter {
    	
	private XCanvas canvas;

	public Object initWithDict(Hashtable data, PROTO parent) {
		this.parameter=data;
		this.parent=parent;
		if(context==null)context=parent.act;
		MANAGER.getCGRect(data, "pos");
		canvas = new XCanvas(context,data,this);
		
		return this;
	}
	
	public Object initWithDict(Context con ,Hashtable data, PROTO parent) {
		this.parameter=data;
		this.parent=parent;
		context=con;
		MANAGER.getCGRect(data, "pos");
		canvas = new XCanvas(context,data,this);
		
		return this;
	}
	
	/**
	 * "CLEAR" wipes the drawing; "COLOR" joins key[1] to key[4] with commas into the string
	 * setColor parses, so it needs five entries.
	 */
	public Object getData(Object key[]) {
		if(key.length>0) {
			if( key[0].equals("CLEAR") ) canvas.clear();
            else if( key[0].equals("COLOR") ) canvas.setColor(""+key[1]+","+key[2]+","+key[3]+","+key[4]);
		}		
		return this;
	}
	
	public View getView() {
		return canvas;
	}
}

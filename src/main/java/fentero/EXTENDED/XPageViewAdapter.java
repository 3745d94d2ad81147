/*
 * Wraps an XViewPager built from the definition and forwards appearance and page-change requests
 * to it. getData with "goto" sends a gotoPage command carrying object[1] to the pager;
 * applyCommand only records the parent.
 */
package fentero.EXTENDED;

import android.content.Context;
import android.view.View;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XViewPager;

import java.util.Hashtable;

public class XPageViewAdapter extends XAdapter {

	private XViewPager pager = null;

	public Object initWithDict(Context context,Hashtable dparams, PROTO _proto) 
		{
			this.parameter = dparams;
			this.parent = _proto;
			this.context = context;
			try {
					// If construction throws, pager stays null and the error is only logged.
					pager = new XViewPager(context,null,dparams,null,_proto);
				}	catch (Exception ex) { 
					MANAGER.log("XPageViewAdapter exception:"+ex.toString()); }				
				
			return this;
		}

	public void viewWillAppear() {
		pager.viewWillAppear(); 
		}

	 
	public View getView() {
				return pager;
			}

	 
	public Object getData(Object object[]) {
			try {
				if (object.length>0)
					{
					String keyword=(String)object[0];
					if (keyword.equals("goto")) {
						Hashtable cmd=new Hashtable();
						cmd.put("command","gotoPage");
						cmd.put("value",object[1]);
						pager.sendEvent(cmd);
						}
					}
			} catch (Exception ex) { MANAGER.log("getData exception "+ex.toString()); }
		return currentData;
		};

	public void applyCommand(Hashtable command, PROTO _proto) {
			parent=_proto;			
		};
}

/*
 * Answers data queries; only the "today" key is handled, returning the current date formatted with
 * the pattern in pars[1], or with "yy/MM/dd" when that is null, and returning null for anything
 * else.
 */
package fentero.EXTENDED;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;

import java.util.Date;
import java.util.Hashtable;

public class SystemInfo extends XAdapter
	{
	public Object initWithDict(Hashtable parameter,PROTO _proto) 
		{			
	 	super.initWithDict(parameter,_proto);
		return this;
		}

	public Object getData(Object[] pars) 
		{
			if (pars!=null) {
			if (pars[0].equals("today")) {
				if (pars[1]!=null) {
							return MANAGER.getStringFromDate(new Date(),(String)pars[1]);
						} else {
								return MANAGER.getStringFromDate(new Date(),"yy/MM/dd");
						}
				} else { return null; }
			} else { return null; }
		 }
	}

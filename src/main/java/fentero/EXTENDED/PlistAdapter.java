/*
 * Runs a command by POSTing its parameters as a text/xml body to a URL on a new thread, parsing
 * the reply into a property-list Hashtable and handing it, with the original command, to
 * afterLoadData. applyCommand picks the address and parameters and starts the worker. loadData
 * then runs the request through postToUrl, which returns the reply text or null on any error.
 */
package fentero.EXTENDED;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XMLPROP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class PlistAdapter extends XAdapter	
	{
	/**
	 * Worker for one request; plist is set only when the reply parses, and stays null otherwise.
	 */
	public class loadData implements Runnable {
		private String url;
		private String body;
		private Hashtable command;
		private PlistAdapter adapter;
		public Hashtable plist=null;
		
		public loadData(String _url, String _body, Hashtable _command) { 
			adapter=PlistAdapter.this;
			this.body=_body;
			this.url=_url;
			command=_command;
		}
		public void run() 
		{ 						
			try { 
			try {
				// A null reply from postToUrl makes getBytes throw here, so afterLoadData is
				// skipped and the inner catch prints the error.
				String xmlData=adapter.postToUrl(url, body);
				plist = new XMLPROP(new ByteArrayInputStream(xmlData.getBytes()) ).getPlist();
				adapter.afterLoadData(plist, command);    
			} catch (Exception exx) { 
			System.out.println("loadData run0 "+exx.toString()); }
				
			} catch (Exception ex) { 
			System.out.println("loadData run1 "+ex.toString()); }
		}
	}
	
	public String postToUrl(String _url, String _body) { 
	try { 
		URL url = new URL(_url);
		URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type","text/xml");
		OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		wr.write(_body);
		wr.flush();
	   BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuffer bff=new StringBuffer(2048);			 
		String line;
		// readLine drops line breaks, so a reply of the two lines "<a>" and "</a>" becomes
		// "<a></a>".
		while ((line = rd.readLine()) != null) {			
			bff.append(line);
		}
		rd.close();
		wr.close();
		System.out.println("ADAPTER RECEIVE "+bff.toString());
		return bff.toString();			
		
	} catch (Exception ex) { 
	System.out.println("postToUrl error "+ex.toString()); }
	return null;
	}
	
	public void applyCommand(Hashtable command,PROTO _proto) 
		{ parent=_proto;
		try {
		Hashtable parameter=(Hashtable)command.get("parameter");
		Hashtable extra=(Hashtable)command.get("extra");
		// A top-level parameter table wins; the one inside extra is used only when it is absent.
		if (parameter==null && extra!=null) parameter=(Hashtable)extra.get("parameter");
		String url=(String)command.get("xmlData");
			// xmlData takes precedence over url as the request address.
			if (url==null) url=(String)command.get("url");
		String params=MANAGER.makeParameter(parameter);
		
		loadData ref=new loadData(url,params,command);
		Thread t=new Thread(ref);
		t.start();
		} catch (Exception ex) { MANAGER.log("applyCommand exception:"+ex.toString()); }
		}
	}

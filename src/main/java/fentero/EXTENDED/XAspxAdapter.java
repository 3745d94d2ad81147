/*
 * Loads a form-encoded request on a background thread and parses the reply through
 * getPlistFromAspx into a Hashtable that goes, with the command, to afterLoadData. applyCommand
 * picks the address and parameters, makeDictParameter builds the URL-encoded body, and loadData
 * runs postToUrl and the parse. postToUrl sends an HTTP POST when the address starts with "http".
 * Otherwise it reads the address as an asset or, failing that, as a local file, and ignores the
 * body.
 */
package fentero.EXTENDED;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XMLPROP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class XAspxAdapter extends XAdapter	
	{
	public class loadData implements Runnable {
		private String url;
		private String body;
		private Hashtable command;
		private XAspxAdapter adapter;
		public Hashtable plist=null;
		
		public loadData(String _url, String _body, Hashtable _command) { 
			adapter=XAspxAdapter.this;
			this.body=_body;
			this.url=_url;
			command=_command;
		}
		
		public void run() 
		{ 						
			try { 
			String xmlData=null;	
			try {
				xmlData=adapter.postToUrl(url, body);				
				// A null reply makes getBytes throw, so afterLoadData is skipped when a load
				// fails.
				plist = new XMLPROP(new ByteArrayInputStream(xmlData.getBytes()) ).getPlistFromAspx();
				adapter.afterLoadData(plist, command);    
			} catch (Exception exx) { 
				System.out.println("loadData run0 "+exx.toString()+":"+xmlData.toString()); 
				}
				
			} catch (Exception ex) { 
			System.out.println("loadData run1 "+ex.toString()); }
		}
	}
	
	public String postToUrl(String _url, String _body) { 
	try {
		// Any address beginning with "http", including "https", takes the network path.
		if (_url.startsWith("http")) //HTTP LOADER
			{
				System.out.println("SENDDATA "+_url+"?"+_body);
				URL url = new URL(_url);
				URLConnection conn = url.openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(_body);
				wr.flush();
			   BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer bff=new StringBuffer(2048);			 
				String line;
				while ((line = rd.readLine()) != null) {			
					bff.append(line);
				}
				rd.close();
				wr.close();
				return bff.toString();
			} else { //FILE LOADER
				// The asset lookup comes first; a FileInputStream is tried only when no asset
				// stream is returned, and if opening it fails the method returns null.
				InputStream ins=MANAGER.getAssetStream(_url);
					try { if (ins==null) ins=new FileInputStream(_url); } catch (Exception ex) { }
				if (ins!=null)	{
					BufferedReader rd = new BufferedReader(new InputStreamReader(ins));
					StringBuffer bff=new StringBuffer(2048);			 
					String line;
					while ((line = rd.readLine()) != null) {			
						bff.append(line);
					}
					rd.close();
					return bff.toString();
				} else return null;
			}		
	} catch (Exception ex) { 
	System.out.println("postToUrl error "+ex.toString()); }
	return null;
	}
	
	/**
	 * Builds key=value& pairs from String values only, skipping null or non-String values, keys
	 * starting with "order" or "_tagId", and values containing "@". For example {name: "a b",
	 * order1: "x"} gives "name=a+b&". Every pair, the last included, ends with "&", and Hashtable
	 * enumeration decides the pair order.
	 */
	public String makeDictParameter(Hashtable pars) throws Exception 
			{
			String content="";
			Enumeration enumeration = pars.keys();
			String ch="";
			while (enumeration.hasMoreElements()) {
 				String key = (String)enumeration.nextElement();
				Object val=pars.get(key);
				if (val!=null && MANAGER.isKindOfClass(val,"String")) { 
				if (key.toString().indexOf("order")!=0 && key.toString().indexOf("_tagId")!=0)				
					{
					String vals=(String)val;
					if (vals.indexOf("@")<0) 							
						content+=ch+key+"="+URLEncoder.encode(vals,"utf-8")+"&";
					}
				}
			}
		MANAGER.log("PARAM:"+content);
		return content;
		}
	
	public void applyCommand(Hashtable command,PROTO _proto) 
		{ parent=_proto; 
		try {
		Hashtable parameter=(Hashtable)command.get("parameter");
		Hashtable extra=(Hashtable)command.get("extra");
		if (parameter==null && extra!=null) parameter=(Hashtable)extra.get("parameter");
		String url=(String)command.get("xmlData");
			if (url==null) url=(String)command.get("url");
		// A null parameter table makes makeDictParameter throw; the catch below logs it and no
		// thread starts.
		String params=makeDictParameter(parameter);
		loadData ref=new loadData(url,params,command);
		Thread t=new Thread(ref);
		t.start();
		} catch (Exception ex) { MANAGER.log("applyCommand exception:"+ex.toString()); }
		}
	}

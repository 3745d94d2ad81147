/*
 * Loads a property list into the public plist table from an http or https URL, an Android asset, a
 * local file or a given stream. Every path ends in parsePlist, which runs a namespace-aware SAX
 * parse with PLISTHANDLER and keeps the handler's result. When key/value parameters come with an
 * address containing "http", XmlProp(String, Object[]) posts them as a post_params XML body and
 * parses the reply. Otherwise XmlProp(String) fetches or opens the source directly. The palette
 * constructors first look up parameter values that start with '@' in a palette table or Bundle.
 */
package fentero.ANDROID;

import android.os.Bundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XMLPROP3 {
	
	/**
	 * Holds the parsed result. It stays null until a parse succeeds, and a failed or skipped parse
	 * leaves the previous value in place.
	 */
	public Hashtable plist;
	public Hashtable getPlist(){return( plist );}
	
	/**
	 * Only the part after a '?' found past index 0 is split on '=' and '&'. Keys are kept as they
	 * are and each value is encoded as EUC-KR, so "a?x=1&y=2" gives "a?x=" + encoded "1" + "&y=" + encoded
	 * "2". A piece after '&' with no '=' is dropped, so "a?x=1&z" gives "a?x=1&". Without such a
	 * '?', the whole string is UTF-8 encoded.
	 */
	public String urlEncode(String encode) throws Exception
	{
		String encoded = new String();
		
		int pos = encode.indexOf("?");
		if (pos>0)
		{
			encoded = encode.substring(0, pos+1);
			
			// 뒤쪽만 urlEncode를 수행 
			encode = encode.substring(pos+1, encode.length());
			int n = encode.indexOf("=");
			
			while( n >=0 )
			{
				String key = encode.substring( 0, n+1 );
				
				encoded += key;
				
				encode = encode.substring(n+1,encode.length());				
				
				n = encode.indexOf("&");
				if ( n >= 0 )
				{					
					String value = encode.substring(0, n);					
					encoded += URLEncoder.encode(value, "euckr")+"&";	
					encode = encode.substring(n+1,encode.length());	
					n = encode.indexOf("=");
				}
				else
				{
					String value = encode;
					
					encoded += URLEncoder.encode(value, "euckr");	
					encode = "";	
					n = -1;
				}				
			}
		}
		else encoded = URLEncoder.encode(encode, "utf-8");
				
		return( encoded );
	}
	
	public XMLPROP3(String xml, Hashtable parameters, Hashtable palette) throws Exception
	{
	    try {
	    	if (parameters!=null)
	    	{
			    	Enumeration en = parameters.keys();
			    	Vector params = new Vector();
			    	while(en.hasMoreElements())
			    	{
			    		String k = (String)en.nextElement();
			    		String v = (String)parameters.get(k);
			    		
			    		params.add(k);
			    		if (v.indexOf("@")==0 && palette!=null) params.add((String)palette.get(v.substring(1)));
			    		else params.add(v);
			    	}
			    	
	    		
			    	XmlProp(xml, params.toArray());
	    	}
	    	else XmlProp(xml, null);
	    	    	
		} catch (Exception e) {
	    	throw new Exception( xml+":"+parameters+":"+e.toString() );
	    }
	}
	
	/**
	 * Flattens the parameters the same way as the Hashtable-palette constructor, but looks up an
	 * '@' value with palette.getString on the name after the '@'.
	 */
	public XMLPROP3(String xml, Hashtable parameters, Bundle palette) throws Exception
	{
	    try {
	    	if (parameters!=null)
	    	{
			    	Enumeration en = parameters.keys();
			    	Vector params = new Vector();
			    	while(en.hasMoreElements())
			    	{
			    		String k = (String)en.nextElement();
			    		String v = (String)parameters.get(k);
			    		
						params.add(k);
			    		if ( v.indexOf("@")==0 ) params.add(palette.getString(v.substring(1)));
			    		else params.add(v);
			    	}
			    	
	    		
			    	XmlProp(xml, params.toArray());
	    	}
	    	else XmlProp(xml, null);
	    	    	
		} catch (Exception e) {
	    	throw new Exception( xml+":"+parameters+":"+e.toString() );
	    }
	}
	
	
	/**
	 * Flattens the parameters without any palette lookup and does not wrap exceptions. With no
	 * parameters it goes straight to the plain fetch.
	 */
	public XMLPROP3(String xml, Hashtable parameters) throws Exception
	{
	    	if (parameters!=null)
	    	{
			    	Enumeration en = parameters.keys();
			    	Vector params = new Vector();
			    	while(en.hasMoreElements())
			    	{
			    		String k = (String)en.nextElement();
			    		String v = (String)parameters.get(k);
			    		
			    		params.add(k);
			    		params.add(v);
			    	}
			    	
	    		
			    	XmlProp(xml, params.toArray());
	    	}
	    	else XmlProp(xml);
	}
	
	/**
	 * The array must alternate key and value. It is posted only when the address contains "http".
	 * Otherwise it is ignored and the source is read directly.
	 */
	public XMLPROP3(String xml, Object[] array) throws Exception
	{
	    	if (array!=null && xml.indexOf("http")>=0)
	    	{
	    		XmlProp(xml, array);
	    	}
	    	else XmlProp(xml);
	}
	
	/**
	 * A null stream returns at once. Parse failures are logged rather than thrown, so callers see
	 * only an unchanged plist.
	 */
	public void parsePlist(InputStream is)
	{
    	try {    		
    		if (is==null) return;
    		
    		InputSource inputSource = new InputSource(new InputStreamReader(is, "utf-8")); // 입력스트림을 컨버트하여 인풋소스에 저장
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the handler reads each element's local name, which only a namespace-aware parser gives
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            // external entities and DTDs are never loaded
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
    		
    		PLISTHANDLER handler = new PLISTHANDLER();
    		reader.setContentHandler(handler);
    		reader.parse(inputSource);
    		plist = handler.getPList();
    		
        	
	    } catch (Exception e) {
	    	MANAGER.log("Parsing Error in XMLPROP:"+e.toString());
	    }
	}
	
	/**
	 * Builds the body as "<post_params>", then key=value& for each pair, then a closing
	 * "X=T</post_params>". Keys and values each go through urlEncode, so {"id","7"} gives
	 * "<post_params>id=7&X=T</post_params>". A null value is replaced by "" in the caller's own
	 * array.
	 */
	public void XmlProp(String xml, Object[] params) throws Exception
	{				
    	if (params!=null && xml.indexOf("http")>=0)
    	{
	    	// The address is passed through MANAGER.getNewPath, and its result is what gets
	    	// opened.
	    	xml = MANAGER.getNewPath(xml);
    		
			String p = "<post_params>";
			if (params!=null)
			{
				for(int i=0, n=params.length;i<n; i+=2)
				{
					Object k = params[i];
					if (params[i+1]==null) params[i+1] = "";
					Object v = params[i+1];
					
					p+= urlEncode((String)k)+"="+urlEncode((String)v)+"&";
				}
			}
			
			p += "X=T</post_params>";
			
			MANAGER.log("PARAMETER:"+p);			
	    	
			StringBuffer sb = new StringBuffer();
			
	        URL url = new URL(xml);    
	        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	        httpConn.setDoOutput(true);  
	        httpConn.setRequestProperty("Content-Type", "text/xml");  
	        // The writer uses the platform default charset. It is flushed but not closed before
	        // the response stream is read.
	        OutputStreamWriter writer = new OutputStreamWriter(httpConn.getOutputStream());
	        writer.write(p);
	        writer.flush();
	        
           InputStream is = httpConn.getInputStream();
           
	    		parsePlist(is);
    	}
    	else XmlProp(xml);
	}
	
	
    // XMLPROP3("URL") : get props from a URL, an asset or a file
	public XMLPROP3(String xml) throws Exception
	{		
		MANAGER.log("PLIST:"+xml);
		XmlProp(xml);
	}
    // reads props from an http URL, else from an asset or a file
	public void XmlProp(String xml) throws Exception
	{
    	if (xml.indexOf("http://")>=0 || xml.indexOf("https://")>=0)
    	{    	    
    		HttpURLConnection urlConn = null;
    		
    	    URL url = new URL(xml);
    	    
    	    urlConn = (HttpURLConnection) url.openConnection();
    		
    		InputStream is = urlConn.getInputStream();
    		
            parsePlist(is);
    	}
    	else
    	{
    	    	// An asset with this name takes precedence. Only when MANAGER.getAssetStream
    	    	// returns null is the name opened as a file path, and FileInputStream throws if no
    	    	// such file exists.
    	    	InputStream inputStream = MANAGER.getAssetStream(xml);
    	    	if (inputStream==null) inputStream = new FileInputStream(xml);
    	    	
    	    	parsePlist(inputStream);
    	}
	}
	

	
	public XMLPROP3(java.net.URL url) throws Exception
	{
    	
        
	    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
        
		InputStream is = httpConn.getInputStream();
		
		parsePlist(is);
	}
	
	public XMLPROP3(InputStream is) throws Exception
	{
		parsePlist(is);
	}
}

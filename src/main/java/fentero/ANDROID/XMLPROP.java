/*
 * Loads an XML document from a local cache, an app asset, a file, a URL, a POST request or a
 * stream, then answers path queries and converts plist-style dict/array trees and diffgram-style
 * results into Hashtable, Object[] and Vector values. Every named-source constructor funnels into
 * the XmlProp methods, which set document, rootNode and currentNode together; if no source yields
 * a stream those fields stay null and later queries fail. Path lookups go through getNode, which
 * moves the shared currentNode cursor as a side effect. getNode2 and the no-argument getters read
 * that cursor, so their results depend on which lookup ran last. Filters of the form
 * tag[@attr=value] are checked by testNode for getRecordList, getNodeList and getNode(path,
 * filter).
 */
package fentero.ANDROID;

import android.os.Bundle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLPROP {
	private Document  document;
	/**
	 * Shared cursor, set to rootNode on load and moved by getNode and getNode2;
	 * getNodeAttribute(String), getNodeValues(), getNodeNames() and getNodeAttributes(String) read
	 * it.
	 */
	private Node	currentNode;
	private Node	rootNode;
	/**
	 * Source name as handed to XmlProp, after any MANAGER.map alias but before resolveNewPath. It
	 * stays null for the URL and InputStream constructors, which makes getPlist tag the root dict
	 * as plist.
	 */
	private String dataPath=null;
	/**
	 * Filled only by getNodeAttributes(Enumeration, String), one node:name entry per node visited,
	 * and read back by showLog.
	 */
	private Vector logs=new Vector();
	
	public Node getRoot() {
		return rootNode;
	}

	@SuppressWarnings("deprecation")
	public String urlEncode(String str) throws Exception {
		String outStr=new String();
 		int oP=0;
		// The test is > 0, so a "?" at index 0 sends the whole string to the plain UTF-8 branch
		// below.
		if ((oP=str.indexOf("?")) >0){
			String Param;
			outStr=str.substring(0,oP+1);
			str=str.substring(oP+1, str.length());
			oP=str.indexOf("=");
			while(oP>=0){
				outStr+=str.substring(0,oP+1);
				Param=str.substring(oP+1, str.length());
				// A value runs up to the next "&"; text after the last "=" with no "&" is the
				// final value, and setting oP to -1 ends the loop.
				if ((oP=Param.indexOf("&"))>=0){
					outStr+=URLEncoder.encode(Param.substring(0,oP), "euckr")+"&";
					str=Param.substring(oP+1, Param.length());
					oP=str.indexOf("=");
				} else {
					outStr+=URLEncoder.encode(Param, "euckr");
					str="";
					oP=-1;
				}
			}
		} else {
			// Without a query part the whole string is encoded, slashes included, so "a b/c"
			// becomes "a+b%2Fc".
			outStr=URLEncoder.encode(str,"utf-8");
		}
		return outStr;
	}

	/**
	 * Flattens one level: each child's name maps to its direct text as built by
	 * getNodeValue(Node), and a later child with the same name overwrites an earlier one. Any
	 * failure is rethrown with a parseRecord: prefix.
	 */
	public Hashtable parseRecord(Node node ) throws Exception {
		Hashtable record;
		try{
			NodeList children;
			record=new Hashtable();
			children=node.getChildNodes();
			int size=children.getLength();
			
			for (int i=0;i<size;i++ ){
				String fieldName=children.item(i).getNodeName();
				String nodeValue=getNodeValue(children.item(i));	
				// Hashtable rejects null values, so this keeps the put from throwing.
				if (nodeValue==null) nodeValue="";
				record.put(fieldName, nodeValue);
			}
			return record;
		} catch (Exception e) {
			throw   new Exception("parseRecord:"+e.toString());
		}
	}
	
	public Object [] getRecordList (String path, String filter) throws Exception {
		try {
			Node node=getNode(path, rootNode);
			if (filter==null) filter="";
			Vector records=new Vector();
			NodeList children=node.getChildNodes();
			int oP,oP2;
			if ((oP=filter.indexOf("["))<0){
				for (int i=0;i<children.getLength();i++) {
					if (filter.length()==0 || children.item(i).getNodeName().equals(filter))
						records.add(parseRecord(children.item(i)));
				}
			} else {
				// A "[" with no "]" after it matches nothing, so the result is an empty array
				// rather than an error.
				if ((oP2=filter.indexOf("]",oP))>0){
					String tagName=filter.substring(0,oP);
					String exeCond=filter.substring(oP+1,oP2);		
					for (int i=0;i<children.getLength();i++) {
						if (children.item(i).getNodeName().equals(tagName) || tagName.length()==0) {
							if (testNode(children.item(i),exeCond)) 
								records.add(parseRecord(children.item(i)));
						}
					}
				}
			}
		    return records.toArray();
		} catch (Exception e) {
			// A path that resolves to no node fails at getChildNodes and surfaces here with a
			// getRecordList: prefix.
			throw   new Exception("getRecordList:"+e.toString());
		}
	}

	/**
	 * Shorthand for the tr children under /tabledata/resultlist, returned as DOM nodes, not as the
	 * Hashtables that getPlist stores.
	 */
	public Enumeration parseTableData() {
		String name="/tabledata/resultlist";
		String filter="tr";
		return getNodeList(name, filter);
	}
	
	/**
	 * Converts a plist array element into Object[] by the tag of each child: string, real,
	 * integer, nested dict and nested array. Any other child, such as a whitespace text node or an
	 * unknown tag, is dropped. tagid grows by ".index" for each nested level and is passed on to
	 * makePlist.
	 */
	public Object[] makeArray(Node node, String tagid) throws Exception {
		NodeList children;
		Object _array[];

		children=node.getChildNodes();
		_array=new Object[children.getLength()];
		int nElem=0;
		for (int i=0;i<children.getLength();i++){
			String nodeName=children.item(i).getNodeName();
			if (nodeName.equals("string")) {
				String s=getNodeValue(children.item(i));
				// A string starting with "#{" or "#[" holds JSON after the leading "#". For
				// example, "#[1,2]" is parsed as [1,2] through MANAGER.parseJSONArray and stored
				// as an Object[].
				if (s.indexOf("#{")==0) {
					JSONObject plist=new JSONObject(s.substring(1));
					@SuppressWarnings("rawtypes")
					Hashtable h=MANAGER.parseJSON(plist);
					_array[nElem++]=h;
				} else
				if (s.indexOf("#[")==0) {
					JSONArray plist=new JSONArray(s.substring(1));
					Object A[]=MANAGER.parseJSONArray(plist);
					_array[nElem++]=A;
				} else
					_array[nElem++]=s;
			} else
			if (nodeName.equals("real")) {
				// A malformed real or integer throws NumberFormatException out of this method.
				Double n=new Double(Double.parseDouble(getNodeValue(children.item(i))));
				_array[nElem++]=n;
			} else
			if (nodeName.equals("dict")) {
				@SuppressWarnings("rawtypes")
				Hashtable plist=makePlist(children.item(i), tagid+"."+i);
				_array[nElem++]=plist;
			} else 
			if (nodeName.equals("integer")) {
				Integer n=new Integer(Integer.parseInt(getNodeValue(children.item(i))));
				_array[nElem++]=n;
			} else
			if (nodeName.equals("array")) {
				Object plist[]=makeArray(children.item(i),tagid+"."+i);
				_array[nElem++]=plist;
			}
		}
		Object _array2[];
		// The first array was sized for every child, including dropped ones, so it is copied down
		// to the nElem filled slots.
		_array2=new Object[nElem];
		for (int i=0;i<nElem;i++){
			_array2[i]=_array[i];
		}
		return 	_array2;	
	}

	
	@SuppressWarnings("rawtypes")
	public Hashtable getPlist() throws Exception {
		Object [] tableData;
		String tagid="plist";
		if (dataPath!=null)
			tagid="["+dataPath+"]";
		Node dict=getNode("dict", rootNode);
		Hashtable plist=makePlist(dict,tagid);
		try {
		  // makePlist always sets order unless the dict has its own "order" key, so an empty
		  // string means no keys were parsed. Any exception here, such as a non-string order
		  // value, is swallowed and the dict is returned as is.
		  String order=(String)plist.get("order");
		  if (order.length()==0) {
			if ((tableData=getRecordList("/tabledata/resultlist", "tr")) !=null) 
				plist.put("tabledata", tableData );
			plist.put("order","tabledata");
		  }
		} catch (Exception e) {}
		return plist;
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable getPlistFromAspx() throws Exception {
		// Without a leading slash, getNode2 searches the children of currentNode. That is rootNode
		// right after construction, but an earlier lookup may have moved it.
		Node diffgram=getNode2("diffgr:diffgram",rootNode);
		if (diffgram!=null) {
			return makePlistFromAspx(diffgram);
		}
		Node dict=getNode("dict", rootNode);
		if (dict!=null) {
			MANAGER.log("PARSEPLIST:"+dict);
			return getPlist();
		}
		Hashtable plist=new Hashtable();
		plist.put("value", getNodeValue(rootNode).trim());
		return plist;
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable getPair() {
		Hashtable ht=new Hashtable();
		NodeList children=rootNode.getChildNodes();
		String order="";
		for (int i=0;i<children.getLength();i++){
			Node child=children.item(i);
			String key=child.getNodeName();
			ht.put(key, getNodeValue(child));
			order+=key+",";
		}
		ht.put("order",order);
		return ht;
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable makePlistFromAspx(Node dict) throws Exception {
		if (dict==null) return null;
		Hashtable plist=new Hashtable();
		String nodeName=null;
		Node child=dict.getFirstChild();
		while (child!=null){
			// stage records how far the current child got, so the log line in the catch shows
			// where parsing failed.
			String stage="00";
			try {
				nodeName=child.getNodeName();
				// Skips over text siblings such as indentation. If only text remains, child
				// becomes null and the loop ends after this pass.
				while (nodeName!=null && nodeName.equals("#text") && (child=child.getNextSibling())!=null){
					nodeName=child.getNodeName();
				}
				stage="01";
				if (child!=null) {
					stage="01a";
					String nodeValue=getNodeValue(child);
					if (nodeValue!=null) nodeValue=nodeValue.trim();
					// Direct text decides leaf or branch, so an element with both text and child
					// elements is stored as its trimmed text alone.
					if (nodeValue!=null && nodeValue.length()>0) {
						stage="02";
						Object x;
						// The first value under a name is stored plainly, and a second one turns
						// the entry into a Vector. For example, two <Table> children yield "Table"
						// holding both values.
						if ((x=plist.get(nodeName))==null)  {
							plist.put(nodeName,nodeValue);
						} else if (MANAGER.isKindOfClass(x, "Vector")){
							((Vector)x).add(nodeValue);
							plist.put(nodeName, x);
						} else 	{
							Vector v=new Vector();
							v.add(x); v.add(nodeValue);
							plist.put(nodeName, v);
						}
					} else {
						stage="03 a "+child.getNodeName();
						// Recursion runs before the name check, so a nested element with no usable
						// content is simply omitted.
						Hashtable h=makePlistFromAspx(child);
						stage="04";
						Object x;
						if (h!=null && h.size()>0) 
							if (nodeName!=null && nodeName.length()>0)
								if ((x=plist.get(nodeName))==null) {
									plist.put(nodeName,h);
								} else  if (MANAGER.isKindOfClass(x, "Vector")){
									((Vector)x).add(h);
									plist.put(nodeName, x);
								} else 	{
									Vector v=new Vector();
									v.add(x); v.add(h);
									plist.put(nodeName, v);
								}
					}
				}
			} catch (Exception e) {
				// A failure in one child is logged and the loop moves on to the next sibling, so
				// one bad child does not abort the whole parse.
				MANAGER.log("Parse exception:"+stage+":"+child.getNodeName()+":"+e.toString());
			}
			if (child!=null) 
				child=child.getNextSibling();
		}
		// Replaces every collected Vector with an array, so callers see Object[] for repeated
		// names. Each recursive call does this for its own level.
		Enumeration keys=plist.keys();
		while (keys.hasMoreElements()) {
			Object key=keys.nextElement();
			Object x;
			if (MANAGER.isKindOfClass(x=plist.get(key), "Vector"))
				plist.put(key,((Vector)x).toArray());
		}
		return plist;
	}

	@SuppressWarnings("unchecked")
	public Hashtable makePlist(Node dict, String tagid) throws Exception {
		String order="";
		if (dict==null) return null;
		Hashtable plist=new Hashtable();
		if (MANAGER.debug==10000) 
			plist.put("_tagId", tagid);
		NodeList children=dict.getChildNodes();
		for (int i=0;i<children.getLength();i++){
			String nodeName=children.item(i).getNodeName();
			if (nodeName.equals("key")) {
				String key=getNodeValue(children.item(i));
				// Keys with a target attribute are kept only when it contains "android" or
				// MANAGER.targetDevice. A skipped key leaves its value element to the outer loop,
				// which ignores non-key tags.
				Node   target=children.item(i);
				// keys whose "target" attribute names neither android nor the target device are skipped
				if (target.hasAttributes()){
					String targetValue=target.getAttributes().getNamedItem("target").getNodeValue();
					if (targetValue.indexOf("android")<0) {
						if (MANAGER.targetDevice==null || targetValue.indexOf(MANAGER.targetDevice)<0) {
							key=null;
						}
					}
				}
				// Advances i past the key to the next recognised value tag, skipping text and
				// other nodes. The outer loop then resumes after the value, so each value is
				// consumed once.
				if (key!=null) while (i<children.getLength()) {
					String value;
					if ((nodeName=children.item(++i).getNodeName())!=null) {
						 if (nodeName.equals("string")) {
							value=getNodeValue(children.item(i)).trim();
							order+=key+",";
							// Same "#" JSON prefix rule as makeArray: "#{...}" becomes a Hashtable
							// and "#[...]" an Object[].
							if (value.indexOf("#{")==0) {
								JSONObject plist2=new JSONObject(value.substring(1));
								Hashtable h=MANAGER.parseJSON(plist2);
								plist.put(key, h);
							} else
							if (value.indexOf("#[")==0) {
								System.out.println("PARSEJSON "+value.substring(1));
								JSONArray plist2=new JSONArray(value.substring(1));
								Object h[]=MANAGER.parseJSONArray(plist2);
								plist.put(key, h);
							} else {
								plist.put(key, value);
							}
							break;
						} else  if (nodeName.equals("real")) {
									Double n=new Double(Double.parseDouble(getNodeValue(children.item(i))));
									order+=key+",";
									plist.put(key, n);
									break;
						} else  if (nodeName.equals("dict")) {
									Hashtable h=makePlist(children.item(i),tagid+"."+key);
									order+=key+",";
									plist.put(key, h);
									break;
						} else if (nodeName.equals("integer")) {
									Integer n;
									value=getNodeValue(children.item(i)).trim();
									// A "0x" prefix parses the rest as hex, so "0x1f" gives 31.
									// Without the prefix the value is decimal.
									if (value.indexOf("0x") == 0)
										n = new Integer(Integer.parseInt(value.substring(2).toUpperCase(),16));
									else
										n=new Integer(Integer.parseInt(value));
									order+=key+",";
									plist.put(key, n);
									break;
						} else if (nodeName.equals("long")) {
									Long n;
									value=getNodeValue(children.item(i)).trim();
									if (value.indexOf("0x") == 0)
										 n = new Long(Long.parseLong(value.substring(2).toUpperCase(),16));
									else n = new Long(Long.parseLong(value));
									order+=key+",";
									plist.put(key, n);
									break;
						} else if (nodeName.equals("array")){
									Object plist2[]=makeArray(children.item(i),tagid+"."+key);
									order+=key+",";
									plist.put(key, plist2);
									break;
						} else if (nodeName.equals("true") || nodeName.equals("false")) {
									// kept as YES or NO, as the booleans of JSON values are
									order+=key+",";
									// Booleans are stored as the strings "YES" and "NO", not as
									// Boolean objects.
									plist.put(key, nodeName.equals("true") ? "YES" : "NO");
									break;
						}
					}
				}
			}
		}
		// A literal "order" key in the dict wins over the generated list.
		if (plist.get("order")==null) 
			plist.put("order", order);
		return plist;
	}
	
	
	/**
	 * Joins the logs entries, each followed by "<br>"; empty when nothing was logged.
	 */
	public String showLog(){
		Enumeration errors=logs.elements();
		String error=new String();
		while (errors.hasMoreElements()){ 
			error+=(String)errors.nextElement()+"<br>";
		}
		return error;
	}
	
	@SuppressWarnings("unchecked")
	public XMLPROP(String dPath, Hashtable specialVars, Hashtable vars) throws Exception
	{
		String name=dPath;
		try {
			if (MANAGER.map.get(name)!=null) name=(String)MANAGER.map.get(name);
			if (specialVars!=null) {
				Enumeration keys=specialVars.keys();
				Vector params=new Vector();
				while (keys.hasMoreElements()) {
					String key=(String)keys.nextElement(); 
					String value=(String)specialVars.get(key); 
					params.add(key);
					if (value.indexOf("@")==0 && vars!=null ) {
						value=(String)vars.get(value.substring(1));
					}
					params.add(value);
				}
				// The pair order follows Hashtable enumeration, which is unspecified, so parameter
				// order in the request is not fixed.
				XmlProp(name,params.toArray());
			} else XmlProp(name,null);
		} catch (Exception e) {
			throw new Exception(name+":"+specialVars.toString()+":"+e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public XMLPROP(String dPath, Hashtable specialVars, Bundle vars) throws Exception
	{
		String name=dPath;
		try {
		  if (MANAGER.map!=null && MANAGER.map.get(name)!=null) name=(String)MANAGER.map.get(name);
		  if (specialVars!=null) {
				Enumeration keys=specialVars.keys();
				Vector params=new Vector();
				while (keys.hasMoreElements()) {
					String key=(String)keys.nextElement(); 
					String value=(String)specialVars.get(key); 
					params.add(key);
					if (value.indexOf("@")==0) {
						value=vars.getString(value.substring(1));
					}
					params.add(value);
				}
				XmlProp(name,params.toArray());
		  } else XmlProp(name,null);
		} catch (Exception e) {
			throw new Exception(name+":"+specialVars.toString()+":"+e.toString());
		}
	}
	
	@SuppressWarnings("unchecked")
	public XMLPROP(String name, Hashtable specialVars) throws Exception
	{
	  if (MANAGER.map!=null && MANAGER.map.get(name)!=null) name=(String)MANAGER.map.get(name);
	  if (specialVars!=null) {
			Enumeration keys=specialVars.keys();
			Vector params=new Vector();
			while (keys.hasMoreElements()) {
				String key=(String)keys.nextElement(); 
				String value=(String)specialVars.get(key); 
				params.add(key);
				params.add(value);
			}
			XmlProp(name,params.toArray());
	  } else XmlProp(name);
	}
	
	/**
	 * The parameter list is used only when the name contains "http"; otherwise it is ignored and
	 * the named source is loaded through the cache path.
	 */
	public XMLPROP(String name, Object[] paramList) throws Exception
	{
		  if (MANAGER.map!=null && MANAGER.map.get(name)!=null) name=(String)MANAGER.map.get(name);
		  if (paramList!=null && name.indexOf("http")>=0){
			XmlProp(name, paramList);
		  } else XmlProp(name);
	  }
	
	/**
	 * POSTs paramList, read as key/value pairs, to MANAGER.getNewPath(name) and parses the XML
	 * response into document, rootNode and currentNode. Non-http names or a null list fall through
	 * to the cache/asset/file path.
	 */
	public void XmlProp(String name, Object paramList[]) throws Exception
	  {
		 
		 dataPath=name;
		 
		 if (paramList!=null && name.indexOf("http")>=0){
			String name2=MANAGER.getNewPath(name);
			// The body is XML-wrapped form text with a trailing X=T pair, e.g. {"id","7"} becomes
			// "<post_params>id=7&X=T</post_params>". Keys and values both pass through urlEncode.
			String param="<post_params>";
			if (paramList!=null) 
				for (int i=0;i<paramList.length;i+=2) {
					// A null value is sent as an empty string and written back into the caller's
					// array.
					if (paramList[i+1]==null) paramList[i+1]="";
					param+=urlEncode(((String)paramList[i]))+"="+urlEncode(((String)paramList[i+1]))+"&";
				}
			param+="X=T</post_params>";
			StringBuffer sb=new StringBuffer();
			String line=new String();
			 URL url = new URL(name2);

		     HttpURLConnection connection =
		         (HttpURLConnection) url.openConnection();
		  
		     connection.setDoOutput(true);
		     connection.setRequestProperty("Content-Type", "text/xml");
		     
		     OutputStreamWriter wr =
		          new OutputStreamWriter(connection.getOutputStream());
		     wr.write(param);
		     wr.flush();
		     
		     InputStream is = connection.getInputStream();
		     BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		     // readLine drops line breaks, so the response is parsed as one joined line.
		     while((line = rd.readLine()) != null) {
		
		    	   sb.append(line);		
		     }
		     rd.close();
		     String str=sb.toString();
			 ByteArrayInputStream bais=new ByteArrayInputStream(str.getBytes());
			 try {
				 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				 factory.setIgnoringElementContentWhitespace(true);
				 factory.setValidating(false);
		
				 DocumentBuilder parser = factory.newDocumentBuilder();
				 document =parser.parse(bais);
				 rootNode=document.getDocumentElement();
				 currentNode=rootNode;
			 } catch (Exception e) {
				 // Prints the raw response before rethrowing, so unparsable server output is
				 // visible in the console.
				 System.out.println("XMLERRORDATA:"+sb.toString());
				 throw e;
			 }
			 wr.close();
		 } else {
			 XmlProp(name);
		 }	 
	}
	
	public XMLPROP (String name, boolean delCache) throws Exception {
		XmlProp(name,delCache);
	}
	
	public XMLPROP (String name) throws Exception
    {
		XmlProp(name);
    }
	
	public void XmlProp(String name) throws Exception
   {
		try {
		  XmlProp(name,true);
		} catch (Exception e){
		  throw e;
        }
   }
	
	/**
	 * Tries sources in this order: cached XML under the unresolved name, then the name resolved by
	 * MANAGER.resolveNewPath. A resolved http or https URL is fetched directly. Otherwise the name
	 * is loaded from an app asset, then a local file, then the cache under the resolved name. Any
	 * failure is printed with dataPath and rethrown.
	 */
	public void XmlProp(String name, boolean delCache) throws Exception
	   {
			try {
				dataPath=name;
				String xmlString=MANAGER.dbAdapter.getCachedXml(name);
				if (xmlString!=null){
					ByteArrayInputStream bais=new ByteArrayInputStream(xmlString.getBytes());
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setIgnoringElementContentWhitespace(true);
					factory.setValidating(false);
					DocumentBuilder parser = factory.newDocumentBuilder();
					document =parser.parse(bais);
					rootNode=document.getDocumentElement();
					currentNode=rootNode;
					bais.close();
					// In debug mode 10000 the loaded XML is posted to MANAGER.debugServer under
					// the source name.
					if (MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, xmlString, name);
				} else {
					name=MANAGER.resolveNewPath(name,delCache);
					if (name.indexOf("http://")>=0 || name.indexOf("https://")>=0) {
						URL url=new URL(name);
					    
					    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					    
					    InputStream inputStream = connection.getInputStream();
					    			    
					    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					    factory.setIgnoringElementContentWhitespace(true);
					    factory.setValidating(false);
					    DocumentBuilder parser = factory.newDocumentBuilder();
					    document =parser.parse(inputStream);
					    rootNode=document.getDocumentElement();
					    currentNode=rootNode;
						if (MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, MANAGER.stringNamed(dataPath), dataPath);
						
					} else {
						// The name is marked loaded before any stream is opened, so it is marked
						// even when no source is found.
						MANAGER.markLoaded(dataPath);
						InputStream inputStream=MANAGER.getAssetStream(name);
						if (inputStream==null) try {
							// A missing file is not an error here; the exception is swallowed and
							// the cache is tried next.
							FileInputStream fi=new FileInputStream(name);
							inputStream=fi;
						} catch (Exception e) {};
						if (inputStream==null) {
							xmlString=MANAGER.dbAdapter.getCachedXml(name);
							if (xmlString!=null)
								inputStream=new ByteArrayInputStream(xmlString.getBytes());
						}
						// When no source exists the method returns quietly, leaving document,
						// rootNode and currentNode null, so later lookups fail.
						if (inputStream==null) return;		
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						factory.setIgnoringElementContentWhitespace(true);
						factory.setValidating(false);
						DocumentBuilder parser = factory.newDocumentBuilder();
						document =parser.parse(inputStream);
						rootNode=document.getDocumentElement();
						currentNode=rootNode;
						inputStream.close();				
						if (MANAGER.debug==10000) MANAGER.postData(MANAGER.debugServer, MANAGER.stringNamed(dataPath), dataPath);
					}			
				}
		    } catch (Exception e)
			{ 
				System.out.println("PARSING ERROR=:" + e.toString()+":"+dataPath);
				throw e;
		    }
	   }

	/**
	 * Fetches and parses the URL directly with no cache, alias or dataPath, so getPlist tags the
	 * result as plist.
	 */
	public XMLPROP (URL url) throws Exception
	    {
		   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		   InputStream inputStream = connection.getInputStream();
	      	   
		   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		   factory.setIgnoringElementContentWhitespace(true);
		   factory.setValidating(false);
		   DocumentBuilder parser = factory.newDocumentBuilder();
		   document =parser.parse(inputStream);
		   rootNode=document.getDocumentElement();
		   currentNode=rootNode;
	    }
	
	/**
	 * Parses the caller's stream as is; dataPath stays null, and the stream is not closed here.
	 */
	public XMLPROP (InputStream is) throws Exception
    {
	      	   
	   DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	   factory.setIgnoringElementContentWhitespace(true);
	   factory.setValidating(false);
	   DocumentBuilder parser = factory.newDocumentBuilder();
	   document =parser.parse(is);
	   rootNode=document.getDocumentElement();
	   currentNode=rootNode;
    }
	
	/**
	 * Despite the name, the cursor moves only as a side effect of getNode; the matched node, or
	 * null, is returned.
	 */
	public Node setCurrentNode(String path){
		return getNode(path, rootNode);
	}
	
	/**
	 * Finds a node by path starting from currentNode. A leading "/" first resets the cursor to
	 * node. For a single segment like "diffgr:diffgram" it returns the first direct child with
	 * that name under currentNode, or null. Unlike getNode it does not recurse.
	 */
	public Node getNode2(String path, Node node) {
		Node matchingNode=null;
		if (path.indexOf("/")==0) {
			currentNode=node;
			path=path.substring(1);
		}
		int oP;
		while ((oP=path.indexOf("/"))>0) {
			String parentNode=path.substring(0,oP);
			int i;
			NodeList children=currentNode.getChildNodes();
			matchingNode=null;
			for (i=0;i<children.getLength();i++)
				if (children.item(i).getNodeName().equals(path)) {
					matchingNode=children.item(i);		
					break;
				}
			if (matchingNode==null) break;
			currentNode=matchingNode;
			path=path.substring(oP+1);
		}
		matchingNode=null;
		if (currentNode!=null){
			NodeList children=currentNode.getChildNodes();
			for (int i=0;i<children.getLength();i++)
			if (children.item(i).getNodeName().equals(path)) {
				matchingNode=children.item(i);		
				break;
			}
		}
		return (matchingNode);
	}
	
	/**
	 * Resolves a slash path against node, moving currentNode as it goes. A single segment returns
	 * the first direct child with that name, or null. "/" alone returns node itself. For a path
	 * with slashes, the second segment is looked up among the current node's children, and the
	 * call recurses on the rest of the path from the match.
	 */
	public Node getNode(String path, Node node)
	{
		Node matchingNode=null;
		if (path.indexOf("/")==0) {
			matchingNode=node;
			currentNode=node;
			path=path.substring(1);
		}
		int oP;
		if ((oP=path.indexOf("/"))>0) {
			String parentNode=path.substring(0,oP);
			String nextPath=path.substring(oP+1);
			Node parent=currentNode;
			if (nextPath.length()>0) {
				int oP2;
				if ((oP2=nextPath.indexOf("/"))<0){
					parentNode=nextPath;
				} else parentNode=nextPath.substring(0,oP2);
				NodeList children=parent.getChildNodes();
				for (int i=0;i<children.getLength();i++)
					if (children.item(i).getNodeName().equals(parentNode)) {
						currentNode=matchingNode=children.item(i);	
						break;
					}
			} else 
				if (parentNode.equals(node.getNodeName())) 
					matchingNode=node;
		} else{
			// A plain name resets the cursor to node before searching, so a failed lookup leaves
			// the cursor on node.
			currentNode=node;
			if (node!=null){
				NodeList children=node.getChildNodes();
				for (int i=0;i<children.getLength();i++)
					if (children.item(i).getNodeName().equals(path)) {
						currentNode=matchingNode=children.item(i);	
						break;
					}
			}
		}
		if (matchingNode==null)
			return null;
		if (path.length()==0)
			return matchingNode;
		// oP still holds the slash position found above; -1 means no slash, so the match is
		// returned as is.
		if (oP>=0) 
			return getNode(path.substring(oP+1),matchingNode);
		return (matchingNode);
	}
	
	
	public boolean testNode(Node node, String execCond)
	{
		String foundValue;
		execCond=replaceStr(execCond,"@","");
		int opPos=execCond.indexOf("=");
		String attribute=execCond.substring(0,opPos).trim();
		String value=execCond.substring(opPos+1).trim();	
		if (((foundValue=getNodeAttribute(node,attribute))!=null)
				&& value.equals(foundValue))
				return true;
		return false;
	}
	
	
	/**
	 * Same filter forms as getRecordList but returns the matching DOM nodes themselves. A path
	 * that resolves to nothing throws NullPointerException.
	 */
	public Enumeration getNodeList(String path, String filter)
	{
		int i;
		Node node=getNode(path, rootNode);
		if (filter==null) filter="";
		Vector records=new Vector();
		NodeList children=node.getChildNodes();
		int oP,oP2;
		if ((oP=filter.indexOf("["))<0){
			for (i=0;i<children.getLength();i++) {
				if (filter.length()==0 || children.item(i).getNodeName().equals(filter)) 
					records.add(children.item(i));
			}
		} else {
			if ((oP2=filter.indexOf("]",oP))>0){
				String tagName=filter.substring(0,oP);
				String exeCond=filter.substring(oP+1,oP2);		
				for (i=0;i<children.getLength();i++) {
					if (children.item(i).getNodeName().equals(tagName) || tagName.length()==0) {
						if (testNode(children.item(i),exeCond)) 
							records.add(children.item(i));
					}
				}
			}
		}
		return records.elements();
	}
	
	public Node getNode(String path, String filter)
	{
		int i;
		Node node=getNode(path, rootNode);
		if (filter==null) filter="";
		Vector records=new Vector();
		NodeList children=node.getChildNodes();
		int oP,oP2;
		if ((oP=filter.indexOf("["))<0){
			if (filter.length()>0) {
				for (i=0;i<children.getLength();i++) {
					if (children.item(i).getNodeName().equals(filter)) 
						return children.item(i);
				}
			} else return (node);
		} else {
			if ((oP2=filter.indexOf("]",oP))>0){
				String tagName=filter.substring(0,oP);
				String exeCond=filter.substring(oP+1,oP2);		
				for (i=0;i<children.getLength();i++) {
					if (children.item(i).getNodeName().equals(tagName) || tagName.length()==0) {
						if (testNode(children.item(i),exeCond)) 
							return children.item(i);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Resolves a path the way getNode does but never moves currentNode. A leading "/" is just
	 * stripped, so lookups start from node.
	 */
	public Node getTempNode(String path, Node node)
	{
		Node matchingNode=null;
		int oP;
		if ((oP=path.indexOf("/"))==0) {
			path=path.substring(1);
		}
		if ((oP=path.indexOf("/"))>0) {
			String parentNode=path.substring(0,oP);
			String nextPath=path.substring(oP+1);
			matchingNode=node;
			if (nextPath.length()>0) {
				int oP2;
				if ((oP2=nextPath.indexOf("/"))<0){
					parentNode=nextPath;
				} else parentNode=nextPath.substring(0,oP2);
				NodeList children=matchingNode.getChildNodes();
				for (int i=0;i<children.getLength();i++)
					if (children.item(i).getNodeName().equals(parentNode)) {
						matchingNode=children.item(i);	
						break;
					}
			} else 
				if (parentNode.equals(node.getNodeName())) 
					matchingNode=node;
		} else{
			matchingNode=node;
			if (node!=null){
				NodeList children=matchingNode.getChildNodes();
				for (int i=0;i<children.getLength();i++)
					if (children.item(i).getNodeName().equals(path)) {
						matchingNode=children.item(i);	
						break;
					}
			}
		}
		if (matchingNode==null)
			return null;
		if (path.length()==0)
			return matchingNode;
		if (oP>=0) 
			return getTempNode(path.substring(oP+1),matchingNode);
		return (matchingNode);
	}
	
	/**
	 * Concatenates only the direct text children of the node at path; element children have null
	 * node values and add nothing, so <a>x<b>y</b>z</a> gives "xz". Returns null when the path
	 * matches no node.
	 */
	public String getNodeValue(String path){
		Node node=getNode(path, rootNode);
		String value= new String();
		if (node!=null) {
			NodeList children=node.getChildNodes();
			for (int i=0;i<children.getLength();i++){
				if (children.item(i).getNodeValue()!=null)
					value+=children.item(i).getNodeValue();
			}
		} else return null;
		return(value);
	}
	
	/**
	 * Both a missing node and empty text yield the caller's default.
	 */
	public String getValue(String path, String nullValue) {
		String value;
		if ((value=getNodeValue(path))==null || value.length()==0) 
			return nullValue;
		return value;
	}
	
	public String getValue(String path){
		return getNodeValue(path);
	}
	
	/**
	 * A null node yields the literal string "NULL", not null, unlike the path-based overload
	 * above.
	 */
	public String getNodeValue(Node node){
		String value= new String();
		if (node!=null) {
			NodeList children=node.getChildNodes();
			for (int i=0;i<children.getLength();i++){
				if (children.item(i).getNodeValue()!=null)
					value+=children.item(i).getNodeValue();
			}
		} else return ("NULL");
		return(value);
	}
	
	/**
	 * Uses getTextContent, so descendant text is included, unlike getNodeValue(String). The texts
	 * of all matching nodes are joined with no separator.
	 */
	public String getNodeValue(String path, String filter)
	{
		String value=new String();
		Node currentNode;
		Enumeration elements;
		if ((elements=getNodeList(path,filter))!=null) {
			while (elements.hasMoreElements()) {
				currentNode=(Node)elements.nextElement();
				value+=currentNode.getTextContent();
			}
			return value;
		}
		return null;
	}
	
	public Enumeration getNodeValues(String path, String filter)
	{
		Node currentNode;
		Enumeration elements;
		Vector valuesV= new Vector();
		elements=getNodeList(path,filter);
		if (elements!= null) {
			while (elements.hasMoreElements()) {
				currentNode=(Node)elements.nextElement();
				String val=currentNode.getTextContent();
				valuesV.add(val);
			}
			return valuesV.elements();
		}
		return null;
	}
	
	/**
	 * Resolves path and filter with getNode(String, String), so a missing path throws before the
	 * attribute lookup.
	 */
	public String getNodeAttribute(String path, String filter, String attributeName)
	{
		return(getNodeAttribute(getNode(path, filter),attributeName));
	}

	public String getNodeAttribute(String path, String attributeName){
		return(getNodeAttribute(getNode(path, ""),attributeName));
	}
	
	/**
	 * A missing or empty attribute gives nullString. An exception during lookup leaves value null,
	 * so null is returned instead of nullString.
	 */
	public String getAttributeValue(String path, String attributeName, String nullString) {
		String value=null;
		try {
		  if ((value=getNodeAttribute(getNode(path, ""),attributeName))==null || value.length()==0)
			return nullString;
		}catch (Exception e) {};
		return value;
	}
	
	public String getAttributeValue(String path, String attributeName) {
		return(getNodeAttribute(getNode(path, ""),attributeName));
	}
	
	/**
	 * A name of the form "tag@attr" reads attr from node itself; the tag part is split off but
	 * never checked. Any exception, as well as a null node or attribute, yields null.
	 */
	public String getNodeAttribute(Node node, String attributeName) {
		try {
		NamedNodeMap attributes;
		String tagName=null;
		Node x;
		int oP;
		if ((oP=attributeName.indexOf("@"))<0){
		  if (node!=null) {
			if ((attributes=node.getAttributes())==null) return null;
			if ((x=attributes.getNamedItem(attributeName))==null) return null;
			return(x.getNodeValue());
		  } else return null;
		} else {
			tagName=attributeName.substring(0,oP);
			attributeName=attributeName.substring(oP+1);
		}
		if (node!= null){
			if ((attributes=node.getAttributes())==null) return (null);
			if ((x=attributes.getNamedItem(attributeName))==null) return null;
			return(x.getNodeValue());
		} else return (null);
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * One entry per child of currentNode, text nodes included; children without attributes add
	 * null entries, so positions line up with the child list.
	 */
	public Enumeration getNodeAttributes(String attributeName){
		Node node=currentNode;
		Vector retVector=new Vector();
		if (node!= null){
		  NodeList children=node.getChildNodes();
		  for (int i=0;i<children.getLength();i++) {
			retVector.add(getNodeAttribute(children.item(i),attributeName));
		  }
		  return (retVector.elements());
		} else return (null);
	}
	
	public String getNodeAttribute(String attributeName){
		Node node=currentNode;
		if (node!= null){
		  return(getNodeAttribute(node,attributeName));
		} else return (null);
	}
	
	public Enumeration getNodeAttributes(String path, String attributeName){
		return getNodeAttributes(getNodeList(path, ""),attributeName);
	}
	
	public Enumeration getNodeAttributes(String path, String filter, String attributeName){
		return getNodeAttributes(getNodeList(path, filter),attributeName);
	}
	
	/**
	 * Each visited node also adds a node:name line to logs, so showLog grows with every call.
	 */
	public Enumeration getNodeAttributes(Enumeration nodeList, String attributeName){
		Vector retVector=new Vector();
		while (nodeList!= null && nodeList.hasMoreElements()){
		  Node node=(Node)nodeList.nextElement();
		  logs.add("node:"+node.getNodeName());
		  retVector.add(getNodeAttribute(node,attributeName));
		} 
		return (retVector.elements());
	}
	
	/**
	 * Lists the direct text values under the node at path, skipping element children; null when
	 * the path matches nothing.
	 */
	public Enumeration getNodeValues(String path){
		Node node=getNode(path, rootNode);
		Vector retVector=new Vector();
		if (node!= null){
			NodeList children=node.getChildNodes();
			for (int i=0;i<children.getLength();i++) {
				if (children.item(i).getNodeValue()!=null)
					retVector.add(children.item(i).getNodeValue());
			}
			return (retVector.elements());
		} else return (null);
	}
	
	public Enumeration getNodeValues(){
		Node node=currentNode;
		Vector retVector=new Vector();
		if (node!= null){
			  NodeList children=node.getChildNodes();
			  for (int i=0;i<children.getLength();i++) {
				if (children.item(i).getNodeValue()!=null)
					retVector.add(children.item(i).getNodeValue());
			}
			return (retVector.elements());
		} else return (null);
	}
	/**
	 * Lists the names of element children only, skipping text and comment nodes; null when the
	 * path matches nothing.
	 */
	public Enumeration getNodeNames(String path){
		Node node=getNode(path, rootNode);
		Vector retVector=new Vector();
		if (node!= null){
			NodeList children=node.getChildNodes();
			for (int i=0;i<children.getLength();i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE)	
					retVector.add(children.item(i).getNodeName());
			}
			return (retVector.elements());
		} else return (null);
	}
	public Enumeration getNodeNames(){
		Node node=currentNode;
		Vector retVector=new Vector();
		if (node!= null){
			  NodeList children=node.getChildNodes();
			  for (int i=0;i<children.getLength();i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE)	
					retVector.add(children.item(i).getNodeName());
			}
			return (retVector.elements());
		} else return (null);
	}
	
	public String replaceStr(String p_szSource, String p_szFrom, String p_szTo) {
		if (p_szSource == null)
			return "";
		int   szResultSize   =p_szSource.length() << 1;
		StringBuffer result = new StringBuffer(szResultSize);
		int k=0;
		String m_szBuf;
		m_szBuf=p_szSource;
			boolean flag = false;
			while (k < p_szSource.length() && !flag) {
				int l = m_szBuf.indexOf(p_szFrom, k);
				if (l != -1) {
					result.append(p_szSource.substring(k, l) + p_szTo);
					k = l + p_szFrom.length();
				} else flag = true;
			}
			if (k < p_szSource.length())
				result.append(p_szSource.substring(k));
		return result.toString();
	}
}

/*
 * Base adapter linking a data source to a PROTO parent: it stores the configuration dictionary,
 * parent and context, and forwards data and actions to the parent. setData keeps the data and, for
 * data adapters only, calls afterLoadData, which posts the data and parameter table to
 * messageHandler. The handler parses plist text if needed and passes it to processXmlData only
 * when the parameter table has an entry for the data's state. Errors on these paths are printed or
 * logged, not thrown.
 */
package fentero.ANDROID;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

public class XAdapter {
	public Context context;
	public boolean isDataAdapter = false;
	public XAdapter(Context context){this.context = context;isDataAdapter = false; }
	public void freeData(){}
	public XAdapter(){isDataAdapter = false;}
	public Hashtable parameter ;
	public PROTO parent;
	public Object initWithDict(Context context,Hashtable aDictionary, PROTO aParent){
		parameter = aDictionary;parent = aParent;this.context = context;return this;
	}
	public Object initWithDict(Hashtable aDictionary, PROTO aParent)
	{
		// Takes the context from the parent's act field, so aParent must not be null.
		parameter = aDictionary;parent = aParent;context = aParent.act;return this;
	}
	/**
	 * A String is parsed as plist text into a Hashtable first; values of any other type are
	 * ignored.
	 */
	public void processXmlData(Object xml,Hashtable action)throws Exception { if( MANAGER.isKindOfClass(xml,"String") ){ ByteArrayInputStream bis = new ByteArrayInputStream(((String)xml).getBytes()); XMLPROP plistParser = new XMLPROP(bis); Hashtable plist =  plistParser.getPlist(); processXmlData(plist, action); return; }else{ if( MANAGER.isKindOfClass(xml,"Hashtable") ) processXmlData((Hashtable) xml,action); } }
	public void processXmlData(Hashtable xml,Hashtable action)throws Exception { try { parent.processXmlData(xml, action); }catch(Exception e) { System.out.println("Adapter.processXmlData error:" + e.toString()); } }
	public void processAction(Hashtable xml,Hashtable action)throws Exception {  try { parent.handleEvent(context, xml, action); }catch(Exception e) { System.out.println("Adapter.processAction error:" + e.toString()); } }
	/**
	 * Variant that passes a delay in milliseconds to parent.doAction.
	 */
	public void processAction(Hashtable xml,long miliSec)throws Exception {  try { parent.doAction(context, xml,miliSec); }catch(Exception e) { System.out.println("Adapter.processAction error:" + e.toString()); } }
	
	/**
	 * Created on the constructing thread, so afterLoadData may be called from any thread while
	 * processing runs on this one; a null parameter table or data throws inside and is only
	 * printed.
	 */
	private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) { 
        	try{
        		
        	if( msg.what == 0 ){
	        	// Expects the "plist" and "dataProvider" entries built by afterLoadData. Plist text is
	        	// parsed first, as processXmlData parses it.
	        	Object plist = ((Hashtable) msg.obj).get("plist");
	        	Hashtable data = MANAGER.isKindOfClass(plist,"String") ? new XMLPROP(new ByteArrayInputStream(((String) plist).getBytes())).getPlist() : (Hashtable) plist; 
	        	Hashtable parameter = (Hashtable) ((Hashtable) msg.obj).get("dataProvider");
	        	// Example: data without "_state_" selects "onDidLoad", and if the parameter table
	        	// has no "onDidLoad" key nothing is processed.
	        	String execString = (String) data.get("_state_");
	        	if( execString == null ) execString = "onDidLoad";
	        	Object inAction = parameter.get(execString);
	        	if( inAction == null ) return; 
	        	processXmlData(data,parameter);
	        	return;
        		}
        	}catch( Exception e){ System.out.println("Handle Error :" + e.toString()); };
        }
    };
	public void viewWillAppear(){} 
	public void afterLoadData(Object dataWillLoad,Object action) throws Exception { try { { Message message = Message.obtain(); Hashtable tempHash = new Hashtable(); tempHash.put("plist", dataWillLoad); tempHash.put("dataProvider", action); message.what = 0; message.obj = tempHash; messageHandler.sendMessage(message); } }catch(Exception e) { System.out.println("Adapter.afterLoadData error:" + e.toString()); } }
	public View getView(){return null;}
     public Object currentData;
     /**
      * indexPath is ignored; every path returns the whole current data.
      */
     public Object getData(Object[] indexPath){ return currentData; }
     /**
      * currentData is updated on every call, but isDataAdapter is false after both constructors,
      * so loading only starts once it is set to true.
      */
     public void setData(Object newData){ try{ currentData = newData; if( ! isDataAdapter ) return; afterLoadData(newData, parameter); }catch(Exception e) { MANAGER.log("setData Exception:"+e.toString()); }; }
     public void applyCommand(Hashtable command,PROTO aParent){ parent = aParent;}
}

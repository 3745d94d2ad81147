/*
 * A PROTO controller for form pages. initWithPlist builds a root layout when none was given,
 * parses the entity, lays out the page and starts a "loadData" request with the page's or entity's
 * data provider. afterLoadData takes a loaded response, optionally mapped through the action's
 * "template", and makes it the page variables. Against those variables it resolves the title,
 * prompt, local variables and landscape layout, then draws the components. afterReloadData only
 * reapplies template data to the components already drawn.
 */
package fentero.ANDROID;

import android.content.Context;

import java.util.Hashtable;

public class XFORM extends PROTO
{
	public XFORM(XAbsLayout view, Context context, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav, Hashtable launch) throws Exception
	{
		super(view, context, plistUrl, extra, plistData, nav, launch);
	}
	public XFORM(Context context, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav, Hashtable launch) throws Exception
	{
		super(context, plistUrl, extra, plistData, nav, launch);
	}

	public XFORM(Context context, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav) throws Exception
	{
		super(context, plistUrl, extra, plistData, nav);
	}

	public XFORM(Context context, String plistUrl, Hashtable extra, Hashtable plistData) throws Exception
	{
		super(context, plistUrl, extra, plistData);
	}
	public XFORM(XAbsLayout view, Context context, String plistUrl, Hashtable extra, Hashtable plistData) throws Exception
	{
		super(view, context, plistUrl, extra, plistData);
	}
	public XFORM(Context context, String plistUrl, Hashtable extra) throws Exception
	{
		super(context, plistUrl, extra);
	}
	public XFORM(Context context, Hashtable data, Hashtable parent) throws Exception
	{
		super(context, data);
	}
	
	@Override
	public void afterLoadData(Object data, Hashtable action) throws Exception
	{
		responseData = (Hashtable)data;
		// action may be null; only its "template" entry changes how the response is mapped.
		Hashtable tmp = (Hashtable)(action!=null?action.get("template"):null);
		if(tmp!=null)
		{
			responseData = (Hashtable)applyAllVariables(tmp, responseData);
		}
		// A null response leaves the previous variables in place.
		if(responseData!=null) 
			variables = responseData;
		title = (String)MANAGER.getProp(plist, "title");
		titleFrame = MANAGER.getIntArray(plist, "titlePos");
		if(title!=null)
		{			
			title = (String)resolveVariables(variables, title);
			title = expandInlineVariables(title);
		}
		setTitle();
		prompt = (String)MANAGER.getProp(plist, "prompt");
		// Falls back to the global style's prompt only when the page has none; the value "$page"
		// means the page's plist URL.
		if(prompt==null && MANAGER.gStyle!=null)
		{
			prompt = (String)MANAGER.gStyle.get("prompt");
			if(prompt!=null && prompt.equals("$page")==true)
			{
				prompt = plistUrl;
			}
		}
		if(prompt!=null)
		{
			prompt = (String)resolveVariables(variables, prompt);	         	
		}
		// "none" and "" are checked after resolution, so a variable that resolves to "" also
		// removes the prompt.
		if(prompt!=null && (prompt.equals("none") || prompt.length()==0))
		{
			prompt = null;
		}
        if(plist!=null)
        {
        	Object localVar = plist.get("localVariables");         	
        	if(localVar!=null)
    		{
        		// localVariables may be an XML string, which is parsed first, or already a table;
        		// either way it is resolved against variables.
        		if(MANAGER.isKindOfClass(localVar, "String")==true)
        		{
    	         	XMLPROP parser = new XMLPROP((String)localVar);
    	         	lData = (Hashtable)applyAllVariables(parser.getPlist(), variables);
        		}
        		else
        		{
	            	lData = (Hashtable)applyAllVariables((Hashtable)localVar, variables);
        		}
    		}

	        layoutTable = (Hashtable)applyAllVariables((Hashtable)plist.get("landscapeLayout"), variables);
        }
        // Components are drawn from responseData, which is the templated response even when it
        // came back null.
        objects = drawComponents(act, view, plist, entityPlist, responseData);
	}
	@Override
	public void initWithPlist() throws Exception 
	{
			MANAGER.log("initWithPlist");
		    if(view == null)
		    {
				view = new XAbsLayout(act, plist, this);
		    }
	        if(plist!=null)
	        {
	        	// An entity already set takes precedence over the plist's "entity".
	        	if(entity==null)
	        		entity = (String)plist.get("entity");
	 	        if(entity!=null)
	 	        {
	 	        	XMLPROP parser = new XMLPROP(entity);
	               entityPlist = parser.getPlist();
	 	        }
		        initLayout();
		        Hashtable dataProp = (Hashtable)plist.get("dataProvider");
		        // The page's own dataProvider wins; the entity's is only a fallback, and the load
		        // starts even when both are null.
		        if(dataProp==null && entityPlist!=null)
		        {
		           dataProp = (Hashtable)entityPlist.get("dataProvider");
		        }
		        MANAGER.log("--initWithPlist "+plistUrl+":"+dataProp);
		        loadWithAction(dataProp, "loadData"); 
	        }            
	}
	@Override
	public void afterReloadData(Object data, Hashtable info) throws Exception
	{
		MANAGER.log("AFTER RELOAD FORM DATA "+this.plistUrl+":"+info+":"+data);
		Hashtable res = (Hashtable)data;
		responseData = res;
		// Unlike action in afterLoadData, info must be non-null here.
		Hashtable tmp = (Hashtable)info.get("template");
		if(tmp!=null)
		{
			res = (Hashtable)applyAllVariables(tmp, res);
			responseData = res;
			MANAGER.log("TEMPLATE "+tmp+":"+res);
		}
		// variables is replaced even when data is null.
		variables = res;
		applyTemplateData(variables);
	}
}

package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class XController
{
	public XNavigationController navigationController;
	public XLayout background = null;
	public XLayout view = null;
	public XLayout tableView = null;
	
	public Hashtable objects;
	public Hashtable objIds;
	protected Hashtable pendingParams;

	public String plistUrl = null;
	protected String currentKey = null;

	// action table
	protected Hashtable actionTable = null;
	protected Hashtable extraData = null;
	protected Hashtable propertyTable = null;
	protected Hashtable outletTable = null;
	protected Hashtable variables = null;
	protected Hashtable data = null;

	protected Hashtable layoutTable = null;
	protected Hashtable portraitFrames = null;

	protected Hashtable drawableCache;
	protected Vector sensorListeners;
	protected int drawableCount;
	public MediaPlayer mediaPlayer;
	
	private String identifier = null;
	Object [] items;
	
	public String myHashKey;
	public boolean isCaching;

	/**
	 * Wraps the header fields (variables applied, prefix I_HEADER_), the given params (prefix I_)
	 * and the UUID in a single <post_params> element.
	 */
	protected final String buildPostParams(Hashtable post_params) throws Exception
	{
		Hashtable ui_header = null;
		String params = "<post_params>";
		if (MANAGER.gStyle != null)
		{
			ui_header = (Hashtable) MANAGER.gStyle.get("header");
			if (ui_header != null)
			{
				ui_header = (Hashtable) applyAllVariables(ui_header, null);

				String theParams = buildQueryString(ui_header, "I_HEADER");
				params += theParams;
			}
		}

		if (post_params != null)
		{
			String theParams = buildQueryString(post_params, "I");
			params += theParams;
		}
		
		if(MANAGER.UUID != null){
			params += "I__UUID=" + URLEncoder.encode(MANAGER.UUID) + "&";
		}
		params += "</post_params>";
		return params;
	}
	
	/**
	 * Produces "tag_key=value&" pairs, each ending in "&", in the table's enumeration order. For
	 * example, tag "I" with name "a b" gives "I_name=a+b&". Null values and the keys "_tagId",
	 * "order" and "_" are skipped. Strings containing "@" are left out, tables are sent as plist
	 * XML, and arrays of tables become concatenated "<dict>…</dict>" blocks. Any other type is
	 * ignored.
	 */
	protected static String buildQueryString(Hashtable dict, String tag) throws Exception
	{

		String str = "";
		String key;

		Object obj;
		String theTag;
		String strObj;
		String inputStr;
		String plistStr;

		Enumeration keys = dict.keys();

		if (tag == null)
		{
			theTag = "";
		}
		else
		{
			theTag = tag + "_";
		}
		while (keys.hasMoreElements())
		{

			key = (String) keys.nextElement();

			obj = (Object) dict.get(key);
			if (obj != null && !key.equals("_tagId") && !key.equals("order") && !key.equals("_"))
			{
				if (MANAGER.isKindOfClass(obj, "String"))
				{
					strObj = (String) obj;
					if (strObj.indexOf("@") < 0)
					{
						str += theTag + key + "=" + URLEncoder.encode(strObj, "utf-8") + "&";
					}
				}
				else
				{
					if (MANAGER.isKindOfClass(obj, "Hashtable"))
					{
						plistStr = MANAGER.plistToXml((Hashtable) obj);
						str += theTag + key + "=" + URLEncoder.encode(plistStr, "utf-8") + "&";
					}
					else
					{
						if (MANAGER.isKindOfClass(obj, "Ljava"))
						{
							Object[] items = (Object[]) obj;
							plistStr = "";
							for (int i = 0; i < items.length; i++)
							{
								inputStr = MANAGER.plistToXml((Hashtable) items[i]);
								plistStr += "<dict>" + inputStr + "</dict>";
							}
							str += theTag + key + "=" + URLEncoder.encode(plistStr, "utf-8") + "&";
						}
					}
				}
			}

		}

		return str;
	}

	// reuses an existing switch view or creates a new one
	protected static View obtainSwitch(View orgView, Context activity, Hashtable props, PROTO current_proto, Object item)
	{
		View swControl = null;
		if(orgView != null && orgView instanceof XSwitch){
			swControl = (XSwitch)orgView;
			
			XSwitch xSwitch= (XSwitch)swControl;			
			xSwitch.initXSwitch(activity, props, current_proto, item);	
		} else {
			swControl = new XSwitch(activity, props, current_proto, item);			
		}
		return swControl;
	}
	
	/**
	 * Stores each component's margins and size as a frame of {x, y, width, height}, used later by
	 * applyPortraitLayout. portraitFrames must already exist. A failing entry is logged and
	 * skipped, and the remaining entries are still processed.
	 */
	protected final void recordPortraitFrames(Hashtable components)
	{
		try
		{
			if (components != null)
			{
				String key;
				View view;
				Hashtable myFrames;
				Enumeration enumKeys;
				Object viewObj;
				Double[] theFrame;

				enumKeys = components.keys();

				while (enumKeys.hasMoreElements())
				{
					key = (String) enumKeys.nextElement();
					viewObj = components.get(key);

					myFrames = new Hashtable();

					try
					{
						if (MANAGER.isKindOfClass(viewObj, "PROTO"))
						{
							view = (View) ((PROTO) viewObj).view;
							RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();

							theFrame = new Double[4];
							theFrame[0] = new Double(PSX(layout.leftMargin));
							theFrame[1] = new Double(PSY(layout.topMargin));
							theFrame[2] = new Double(PSX(layout.width));
							theFrame[3] = new Double(PSY(layout.height));

							myFrames.put("frame", theFrame);

							portraitFrames.put(key, myFrames);
						}
						else if (MANAGER.isKindOfClass(viewObj, "View"))
						{
							view = (View) viewObj;
							RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();

							theFrame = new Double[4];
							theFrame[0] = new Double(PSX(layout.leftMargin));
							theFrame[1] = new Double(PSY(layout.topMargin));
							theFrame[2] = new Double(PSX(layout.width));
							theFrame[3] = new Double(PSY(layout.height));

							myFrames.put("frame", theFrame);

							portraitFrames.put(key, myFrames);
						}
					}
					catch (Exception e)
					{
						MANAGER.log("can not apply portrait:" + key + ":" + viewObj);
					}
				}

			}
		}
		catch (Exception e)
		{
			MANAGER.log("portraitLayout:" + e.toString());
		}

	}

	/**
	 * Order matters here. Child views are removed from view and its background is cleared before
	 * view is set to null, so view must still be set when this runs.
	 */
	protected void resetState()
	{
		// stop notifications
		if (sensorListeners != null && sensorListeners.size() > 0)
		{
			Object [] listeners = sensorListeners.toArray();
			for (int i = 0; i < listeners.length; i++)
				MANAGER.mSensorManager.unregisterListener((SensorEventListener) listeners[i]);
			sensorListeners.clear();
		}

		drawableCache = null;
		layoutTable = null;
		portraitFrames = null;
		data = null;
		variables = null;
		outletTable = null;
		propertyTable = null;
		extraData = null;
		actionTable = null;
		currentKey = null;
		plistUrl = null;
		pendingParams = null;
		
		if(mediaPlayer != null)
			mediaPlayer.stop();
		
		if (objects != null)
		{
			Enumeration enumerate = objects.elements();
			Object object;
			while (enumerate.hasMoreElements())
			{
				object = (Object) enumerate.nextElement();
				if (MANAGER.isKindOfClass(object, "WebView"))
					((WebView) object).loadData("<html></html>", "text/html", "utf-8");
				else if (MANAGER.isKindOfClass(object, "XAdapter"))
					((XAdapter) object).freeData();
				else if (MANAGER.isKindOfClass(object, "XController"))
				{
					((XController) object).unbindDrawables();
					((ViewGroup) view).removeView((View) ((XController) object).view);
				}
				else if (MANAGER.isKindOfClass(object, "View"))
				{
					((ViewGroup) view).removeView((View) object);
				}
			}
		}

		objects = null;
		objIds = null;

		((View)view).setBackgroundDrawable(null);
		
		view = null;
		tableView = null;
	}

	/**
	 * Does nothing without a layout table. It needs frames recorded earlier by
	 * recordPortraitFrames.
	 */
	protected final void applyPortraitLayout() throws Exception
	{
		if (layoutTable != null)
		{
			if (portraitFrames != null)
			{
				MANAGER.log("PORTRAIT");
				MANAGER.moveLayoutUnordered(view, objects, portraitFrames);
			}
			else
			{
				MANAGER.log("PORTRAIT FAIL");
			}
		}
	}

	protected final void applyStyles() throws Exception
	{
		if (layoutTable != null)
			MANAGER.moveLayoutOrdered(view, objects, layoutTable);
	}

	// those functions must be implemented
	protected abstract void initComponents(Hashtable objects, Hashtable properties, Hashtable extra, Hashtable layout) throws Exception;

	public abstract Hashtable drawComponents(Context activity, XLayout mView, Hashtable objects, Hashtable actionIds, Hashtable extraIds) throws Exception;

	protected abstract boolean handleEvent(final Context mView, Hashtable action, Hashtable params) throws Exception;

	public abstract boolean doAction(Context mView, Hashtable action) throws Exception;

	protected final void dispatchAction(Context mView, Hashtable action) throws Exception
	{
		runAction(mView, action);
	}

	// process all variables
	public String replaceToken(String in_string, Hashtable mapping)
	{
		if (in_string == null || in_string.indexOf("{$") < 0)
			return in_string;
		// replace strings
		StringBuffer buffer = new StringBuffer((in_string.length() << 1));
		String tmp = in_string;
		int ptr = 0;
		boolean isDone = false;

		int index_start, index_end;
		String my_id;
		String value;
		String result;

		while (ptr < in_string.length() && !isDone)
		{
			if ((index_start = tmp.indexOf("{$", ptr)) != -1)
			{
				index_end = in_string.indexOf("}", index_start);
				my_id = in_string.substring(index_start + 2, index_end);

				if ((value = (String) mapping.get(my_id)) != null)
				{
					result = value;
				}
				else
				{
					result = "{$" + my_id + "}";
				}
				buffer.append(in_string.substring(ptr, index_start) + result);
				// Skips past the token: 2 characters for "{$", the id, and 1 for "}".
				ptr = index_start + my_id.length() + 3;
			}
			else
			{
				isDone = true;
				continue;
			}
		}
		if (ptr < in_string.length()) buffer.append(in_string.substring(ptr));
		return buffer.toString();
	}

	/**
	 * Splits on "|" only at bracket depth zero, counting both () and {}. For example, "a|f(b|c)|d"
	 * gives ["a", "f(b|c)", "d"]. A trailing empty segment is dropped ("a|" gives ["a"]), a
	 * leading one is kept ("|a" gives ["", "a"]), and "" gives an empty array.
	 */
	public String [] parseOption(String optionStr)
	{
		Vector vOptions = new Vector();
		String str = "";
		String ch;
		int size = optionStr.length();
		int braket = 0;
		int tmp = 0;
		for (int i = 0; i < size; i++)
		{
			ch = optionStr.substring(i, i + 1);
			if (ch.equals("|") && braket <= 0)
			{
				vOptions.add(str);
				str = "";
				tmp = 0;
			}
			else
			{
				if (ch.equals("("))
					braket++;
				else if (ch.equals(")"))
					braket--;
				else if (ch.equals("{"))
					braket++;
				else if (ch.equals("}")) 
					braket--;
				
				str += ch;
				tmp++;
			}
		}
		// tmp counts the characters in the current segment, so the last segment is added only if
		// it is non-empty.
		if (tmp > 0)
			vOptions.add(str);
		
		Object [] options = vOptions.toArray();				
		String [] result = new String[options.length];
		 
		for(int i =0; i < options.length; i++)        	      		
			result[i] = (String)options[i];
		
		return result;
	}

	/**
	 * Builds a new table and leaves obj untouched. In keys and String values, "{$sequence}"
	 * becomes seq. Then "{$value}" becomes data when data is a String, or else tokens are filled
	 * from data as a table. Nested tables and arrays are handled recursively. Array elements that
	 * are neither String nor Hashtable are dropped.
	 */
	public Object processMacro(Object obj, Object data, int seq)
	{
		String key;
		Object value;
		Hashtable mType = (Hashtable) obj;
		Enumeration keys = mType.keys();

		Hashtable rType = new Hashtable();

		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			value = mType.get(key);
			try
			{
				if (key.indexOf("{$") >= 0)
				{
					key = MANAGER.replaceStr(key, "{$sequence}", "" + seq);
					if (MANAGER.isKindOfClass(data, "String"))
					{
						key = MANAGER.replaceStr(key, "{$value}", (String) data);
					}
					else
					{
						key = replaceToken(key, (Hashtable) data);
					}
				}
				if (MANAGER.isKindOfClass(value, "String"))
				{
					value = MANAGER.replaceStr((String) value, "{$sequence}", "" + seq);
					if (MANAGER.isKindOfClass(data, "String"))
					{
						value = MANAGER.replaceStr((String) value, "{$value}", (String) data);
					}
					else
					{
						value = replaceToken((String) value, (Hashtable) data);
					}
				}
				else if (MANAGER.isKindOfClass(value, "Ljava"))
				{
					Object[] tmpArr = (Object[]) value;
					Vector vList = new Vector();
					for (int i = 0; i < tmpArr.length; i++)
					{
						Object obj1 = tmpArr[i];
						if (MANAGER.isKindOfClass(obj1, "String"))
						{
							String values = (String) obj1;
							values = MANAGER.replaceStr((String) values, "{$sequence}", "" + seq);
							if (MANAGER.isKindOfClass(data, "String"))
							{
								values = MANAGER.replaceStr((String) values, "{$value}", (String) data);
							}
							else
							{
								values = replaceToken((String) values, (Hashtable) data);
							}
							vList.add(values);
						}
						else if (MANAGER.isKindOfClass(obj1, "Hashtable"))
						{
							obj1 = processMacro((Hashtable) obj1, data, seq);
							vList.add(obj1);
						}
					}
					value = vList.toArray();
				}
				else if (MANAGER.isKindOfClass(value, "Hashtable"))
				{
					value = processMacro((Hashtable) value, data, seq);
				}
			}
			catch (Exception e)
			{
				// A failing entry is still stored, under whatever key and value were reached
				// before the exception.
				MANAGER.log("exception:" + key + ":" + value + ":" + e.toString());
			}
			rType.put(key, value);
		}

		return rType;
	}

	/**
	 * A table action is copied and macro-expanded with params at sequence 0. Array actions are
	 * only copied, with no macro expansion. A String action is resolved as an import and run
	 * through doAction instead of handleEvent. clone() copies only the top level of a Hashtable.
	 */
	protected final void executeNamedAction(Context mView, String actionStr, Hashtable params) throws Exception
	{
		if (actionTable != null)
		{
			Object action = getTargetObject(actionStr, actionTable);
			Object result;

			if (MANAGER.isKindOfClass(action, "Hashtable"))
			{
				result = processMacro((((Hashtable) action).clone()), params, 0);
				if (result != null) handleEvent(mView, (Hashtable) result, params);
			}
			else if (MANAGER.isKindOfClass(action, "Ljava"))
			{
				Object[] actions = (Object[]) action;
				for (int i = 0; i < actions.length; i++)
				{
					result = ((Hashtable) actions[i]).clone();
					if (result != null)
					{
						handleEvent(mView, (Hashtable) result, params);
					}
				}
			}
			else
			{
				if (MANAGER.isKindOfClass(action, "String"))
				{
					result = resolveImport((String) action, params, true);
					if (result != null) doAction(mView, (Hashtable) result);
				}
			}
		}
	}

	protected final void executePropAction(Context mView, Hashtable props, Hashtable params) throws Exception
	{
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) handleEvent(mView, action, params);
	}

	protected final void runAction(Context mView, Hashtable props) throws Exception
	{
		Hashtable action = (Hashtable) MANAGER.getProp(props, "action");
		if (action != null) doAction(mView, action);
	}

	/**
	 * Prefers the manager's top activity and falls back to the navigation controller's activity.
	 */
	protected final Activity getActivity()
	{
		Activity ac = MANAGER.getTopActivity();
		if(ac == null)
			if (navigationController != null)
				ac = (DELEGATE)navigationController._activity;
		
		return ac;
	}
		
	protected final DELEGATE getAppDelegate()
	{
		DELEGATE ac = MANAGER.getAppDel();
		if(ac == null)
			if (navigationController != null)
				ac = (DELEGATE)navigationController._activity;
		
		return ac;
	}
	
	protected final Context getThemeContext(String scheme)
	{
		if(navigationController != null)
			return ((DELEGATE)navigationController._activity).getThemeWrapper(scheme);
		return MANAGER.getAppDel().getThemeWrapper(scheme);
	}
	
	/**
	 * Keyed by value alone, so loading the same path again replaces the earlier cache entry. The
	 * counter is still advanced.
	 */
	protected final Drawable loadCachedImage(String value) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		
		Object imgDrawable;
		if ((imgDrawable = (Drawable) MANAGER.loadDrawable(value)) != null)
		{
			drawableCache.put(value, imgDrawable);
			drawableCount++;
			return (Drawable) imgDrawable;
		}
		return null;
	}

	/**
	 * The counter suffix keeps every loaded drawable in the cache, even repeated loads of the same
	 * path.
	 */
	public Drawable getImage(String value) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		
		Object imgDrawable;
		if ((imgDrawable = (Drawable) MANAGER.loadDrawable(value)) != null)
		{
			drawableCache.put(value + "_" + drawableCount, imgDrawable);
			drawableCount++;
			return (Drawable) imgDrawable;
		}
		return null;
	}
	
	/**
	 * A String is loaded directly; key picks getImage over loadCachedImage. A table supplies
	 * "path" and the caps, each defaulting to -1.
	 */
	protected final Drawable resolveDrawable(Object data, boolean key) throws Exception
	{
		String path;
		int value;

		Hashtable t;
		Bitmap bMap;
		int resID;
		int lCap;
		int rCap;

		if (MANAGER.isKindOfClass(data, "String"))
		{
			if(key)
				return (Drawable) getImage((String) data);
			return (Drawable) loadCachedImage((String) data);
		}
		
		t = (Hashtable) data;

		path = (String) t.get("path");
		value = MANAGER.getInt(t, "leftCap", -1);
		lCap = value;
		value = MANAGER.getInt(t, "topCap", -1);
		rCap = value;

		if (drawableCache == null) drawableCache = new Hashtable();

		// with caps, build a stretchable drawable; otherwise load the image as is
		if (path != null)
		{
			if (lCap >= 0 || rCap != 0)
			{
				Object imgDrawable = (Drawable) MANAGER.loadDrawable(path);

				if (MANAGER.isKindOfClass(imgDrawable, "BitmapDrawable"))
					bMap = ((BitmapDrawable) imgDrawable).getBitmap();
				else
				{
					// When the drawable is not a BitmapDrawable, the bitmap is decoded from the
					// app resource with the same name instead.
					resID = MANAGER.getResourceIdOf(path);
					bMap = BitmapFactory.decodeResource(getAppDelegate().getResources(), resID);
				}
				if (bMap != null)
				{
					((Drawable)imgDrawable).setCallback(null);
					imgDrawable = new XBitmapDrawable(bMap, lCap, rCap);
				}

				if (imgDrawable != null)
				{
					if(key)
						drawableCache.put(path + "_" + drawableCount, imgDrawable);
					else
						drawableCache.put(""+drawableCount, imgDrawable);

					drawableCount++;
					return (Drawable) imgDrawable;
				}		
				return null;
			}

			return (Drawable) getImage(path);
		}
		
		return null;
	}

	protected final void cacheBackground(View bgd, String key) throws Exception
	{
		if (bgd != null)
		{
			if (drawableCache == null) drawableCache = new Hashtable();
			Drawable drawableObj = bgd.getBackground();
			// The counter is not advanced here, so the next cached entry can share the same
			// suffix.
			if (drawableObj != null) drawableCache.put(key + "_" + drawableCount, drawableObj);
		}
	}
	
	/**
	 * The target size is first converted with MANAGER.scaleX/scaleY, then the bitmap is resampled
	 * with filtering.
	 */
	protected final Drawable scaleImage(String path, int width, int height) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		Object imgDrawable;
		Bitmap bMap;

		imgDrawable = (Drawable) MANAGER.loadDrawable(path);
		if (MANAGER.isKindOfClass(imgDrawable, "BitmapDrawable"))
			bMap = ((BitmapDrawable) imgDrawable).getBitmap();
		else
		{
			int resID = MANAGER.getResourceIdOf(path);
			bMap = BitmapFactory.decodeResource(getAppDelegate().getResources(), resID);
		}

		if (bMap != null)
		{
			int oldWidth = bMap.getWidth();
			int oldHeight = bMap.getHeight();
			width = MANAGER.scaleX(width);
			height = MANAGER.scaleY(height);
			
			Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale((float) width / oldWidth, (float) height
                    / oldHeight);
            
            bMap = Bitmap.createScaledBitmap(bMap, width, height, true);
			
			if (bMap != null)
			{
				((Drawable) imgDrawable).setCallback(null);
				imgDrawable = new BitmapDrawable(bMap);
			}
		}

		if (imgDrawable != null)
		{
			drawableCache.put(path + "_" + drawableCount, imgDrawable);
			drawableCount++;
			return (Drawable) imgDrawable;
		}		
		return null;
	}
	
	public void unbindDrawables()
	{
		unbindDrawables(false);
	}
	
	/**
	 * Only detaches the drawable's callback; the bitmap itself is left as it is.
	 */
	public void recycleBitmap(ImageView img)
	{		
		Drawable oddDrawable = (Drawable)img.getDrawable();
		oddDrawable.setCallback(null);			
	}
	
	/**
	 * Does nothing while this controller or the manager is caching, unless force is set. Otherwise
	 * it detaches every cached drawable from its view and then resets all state.
	 */
	public void unbindDrawables(boolean force)
	{
		try
		{
			if(isCaching && !force)
				return;
			
			if(MANAGER.controllerCaching && !force)
				return;
			
			// release image
			if (drawableCache != null)
			{
				Enumeration keys = drawableCache.keys();
				if (keys != null)
				{
					Object key;
					Drawable value;

					while (keys.hasMoreElements())
					{
						key = keys.nextElement();

						if (key != null)
						{
							value = (Drawable) drawableCache.get(key);
							if (value != null)
							{
								value.setCallback(null);
							}
						}
					}
				}
			}
			MANAGER.log("release data :");
			resetState();
		}
		catch (Exception e)
		{
			MANAGER.log("Unbind exception:" +myHashKey+":" + e.toString());
			// Any failure during release ends the app delegate activity.
			MANAGER.getAppDel().finish();
		}
	}
}

/*
 * Abstract base for plist-driven screens: it holds a screen's tables (actionTable, variables,
 * objects), builds buttons, labels, dialogs and pickers from attribute tables, and runs actions
 * through the subclass's doAction and handleEvent. applyVariables expands {@...} references via
 * replaceVariables, which calls getTargetValue; that splits ':' filters off for filterValue and
 * hands dotted paths to getTargetObject, which walks from this controller, its objects, its
 * variables or a data table and also performs operations such as _setText. Loaded drawables are
 * kept in drawableCache so unbindDrawables can release them before resetState drops tables and
 * views. Worker threads post to the Handler fields so their results run on the constructing
 * thread.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import java.net.URLEncoder;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.Toast;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.Date;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.util.Linkify;
import android.view.Gravity;
import android.text.method.SingleLineTransformationMethod;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import org.json.JSONObject;
import android.net.ConnectivityManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import java.util.Stack;
import org.json.JSONArray;

public abstract class XController {


	/**
	 * Read by the subfolders path step in getTargetObject when the target is an XTREE; a null
	 * value there makes that lookup return null.
	 */
	Hashtable folderData;

	/**
	 * Row data read by the selected, lastRowNum and tabledata path steps and by getTargetValue for
	 * XLIST targets; the selected step indexes it with getSelectedRowNum.
	 */
	Object[] items;

	public String htmlUrl;

	public String html;

	public XWebView webView;

	/**
	 * checkClassLoad counts a controller as loaded only once this flag is true.
	 */
	protected boolean suspended = false;

	/**
	 * Maps names to this screen's widgets, child controllers and adapters. getTargetObject
	 * resolves unknown path steps here; viewWillAppear, processBackButton and hideInputMethods
	 * walk it; resetState removes its views from the root view before dropping it.
	 */
	public Hashtable objects;

	/**
	 * Returned by the this path step, and by local when the current target is not a PROTO.
	 */
	public Hashtable lData;

	public Hashtable objIds;

	/**
	 * Returned by the leftNavigationItem and rightNavigationItem path steps.
	 */
	public XLayout headerRight=null,headerLeft=null;
	
	/**
	 * view is the root layout: applyBackground paints it, applyStyles and applyPortraitLayout move
	 * objects inside it, and resetState removes children from it and then sets it to null.
	 */
	public XLayout background = null,
					view = null,
					tableView = null;		
	
	/**
	 * Context handed to doAction by the handlers, the back-button, appear and pause callbacks and
	 * ActionSheetClickListener.
	 */
	public Context act = null;
	public int objId = 0;
	public String prompt = null;
	public int[] titleFrame = null;
	public String title = null, 
				 backTitle = null,
				  hidenavbar = null, hidebackbtn = null;
	/**
	 * Checked first by getNavigationController; createController copies the controller it finds
	 * into each controller it makes.
	 */
	public XNavigationController navigationController;

	/**
	 * Followed by the parent path step, and by getNavigationController when this controller has no
	 * navigation controller of its own.
	 */
	public XController parentController;
	
	public XController modalManager; 
	public long lastViewAppear=0;
	
	public boolean modalRoot;

	public int [] tintColor = null;

	protected Hashtable pendingParams;

	public String plistUrl = null;

	protected String appearKey = null;

	protected String screenKey = null;
	/**
	 * actionTable holds the loaded plist: named actions for executeNamedAction, lifecycle entries
	 * (viewWillAppear, viewWillDisappear, onPause, onBackButtonPressed) and background settings.
	 * variables is the current record, the default store for setVariable and the fallback table in
	 * getTargetValue. resetState sets these tables to null.
	 */
	protected Hashtable actionTable = null, 
						imageTable = null, 
					     extraData = null,
					    propertyTable = null,
					    outletTable = null, 
					    variables = null,
					    data = null,
					    configTable = null,
					    layoutTable = null,
					    portraitFrames = null,
					    titleTable =null;
	
	private String identifier=null;
	
	protected String backIcon = null;
	
	protected String templatePath = null;
	
	/**
	 * Holds every drawable this controller loads so unbindDrawables can clear their callbacks.
	 * Most keys end in an underscore plus drawableCount, so loading one path twice keeps both
	 * entries; loadCachedImage uses the bare path instead.
	 */
	protected Hashtable drawableCache = null;
	
	/**
	 * Sensor listeners that resetState unregisters from MANAGER.mSensorManager before clearing the
	 * list.
	 */
	protected Vector sensorListeners = null;
	protected int[] sizes = null; 

	/**
	 * Suffix counter for drawableCache keys; every caching path except cacheBackground increments
	 * it after its put. With the counter at 4, getImage on a.png stores a.png_4 and leaves the
	 * counter at 5.
	 */
	protected int drawableCount = 0;
    String lastKey = null;
	boolean loaded = false;
	/**
	 * Action that resignFirstResponder and hideInputMethods run before hiding the soft keyboard;
	 * both null it during the run and put it back only if doAction returns normally.
	 */
	protected Hashtable pendingAction = null;
	/**
	 * When set with a non-empty type, processBackButton runs this instead of the plist's
	 * onBackButtonPressed entry.
	 */
	protected Hashtable backAction = null;
	/**
	 * -1 means no row is selected; getSelectedRowNum returns the value as is.
	 */
	int selectedRow = -1;
    boolean appearing = false;
    /**
     * Set by doViewWillAppear and cleared by viewWillDisappear.
     */
    boolean appearPending = false;
    public MediaPlayer mediaPlayer;
    /**
     * Cache key assigned by createController; it also appears in the unbind error log.
     */
    public String myHashKey;
    /**
     * When true, unbindDrawables without force returns at once and keeps every table and view.
     */
    public boolean isCaching = false;
    public boolean secondHome = false;
    public Vector animations;

	/**
	 * Created while the controller is constructed, so it runs on the Looper of the constructing
	 * thread; workers such as checkClassLoad post an action table as the message object to have it
	 * run there.
	 */
	Handler actionHandler =new Handler() {
		
		public void handleMessage(Message m) {	
			try {
			// A message with a null object skips doAction, but touch events are still re-enabled
			// below; an exception from doAction is logged and also skips that re-enable.
			if (m.obj!=null)
			     doAction(act,(Hashtable)m.obj);
	        enableTouchEvent();
			}catch(Exception e) {
				MANAGER.log("Handle Error :"+e.toString());
			}
		}
	};

	/**
	 * Only message 0 is handled. It runs viewWillAppear(true).
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message m) {
			if (m.what ==0) {
				try
			    {
					viewWillAppear(true);
			    }
			    catch (Exception e)
			    {
			        MANAGER.log("doViewWillAppear:"+e.toString());
			    }
			}
		}

	};
	
	/**
	 * Runs the plist's viewWillDisappear action if one exists. Exceptions are printed to standard
	 * output rather than rethrown, so a failing action never stops the disappear.
	 */
	public void viewWillDisappear(){
		appearPending = false;
        try{
        	Hashtable action = (Hashtable)MANAGER.getProp(actionTable,"viewWillDisappear");
            if (action == null) {
                return; 
            }
            doAction(act,action);
        }
        catch (Exception e)
        {
            System.out.print("doViewWillAppear "+e.toString());
        }
	}
	
	

	public int getSelectedRowNum() {
		return selectedRow;
	}

	/**
	 * This and the next five helpers forward to the MANAGER methods of the same name so subclasses
	 * and inner classes can call them unqualified; the controller adds nothing to the results.
	 */
	public int sx(int i) {
		return MANAGER.sx(i);
	}

	public int sy(int i) {
		return MANAGER.sy(i);
	}

	public float psx(float f) {
		return MANAGER.psx(f);
	}

	public float psy(float f) {
		return MANAGER.psy(f);
	}

	public float PSX(float f) {
		return MANAGER.PSX(f);
	}

	public float PSY(float f) {
		return MANAGER.PSY(f);
	}
	
	/**
	 * Runnable that waits for a set of controllers to finish loading and then reports the outcome
	 * as one action on actionHandler: onEveryClassLoaded, onTimeOut or onException, each read from
	 * the params table.
	 */
	public class checkClassLoad implements Runnable {
		private Hashtable controllers;
		private Hashtable params;
		private int timeout=10;
		private XController controller;
		
		/**
		 * params may override the wait with timeout, given in seconds; without it the default of
		 * 10 stays.
		 */
		public checkClassLoad( Hashtable con, Hashtable pars) {
			controller = XController.this;
			controllers =con;
			params = pars;
			
			timeout = MANAGER.getInt(params, "timeout", timeout);
		}
		/**
		 * Sleeps between polls for up to the whole timeout, so it belongs on a worker thread
		 * rather than the UI thread.
		 */
		public void run() {
			try {
				boolean allDone=true;
				long startTime =	System.currentTimeMillis();
				// With a null table the loop is skipped and allDone is still true, so
				// onEveryClassLoaded is posted right away.
				if (controllers !=null) {
				   // wait until every controller is flagged, or the timeout runs out
				   while (System.currentTimeMillis() - startTime < ( timeout* 1000)) {
					   // Reset on each pass; any XController that is not yet suspended makes the
					   // pass fail, and entries of other types are ignored. Two controllers, one
					   // suspended and one not, give false and another poll 100 ms later.
					   allDone = true;
					   for(Enumeration e=controllers.elements();e.hasMoreElements();) {
						   Object xc = e.nextElement();
						   if (MANAGER.isKindOfClass(xc,"XController")) {
							   if ( allDone && ((XController)xc).suspended)
								  allDone = true;
							   else
								   allDone = false;
						   }
					  
					   }
					   // The sleep comes before the allDone test, so even a first successful pass
					   // waits 100 ms, and another 100 ms follow after the loop ends.
					   Thread.sleep(100);
					   if (allDone)
						   break;
				   } 
				   Thread.sleep(100);
				}
				
				// The chosen action goes to actionHandler so doAction runs on that handler's
				// thread, not this worker. If params lacks the key, the object is null and the
				// handler only re-enables touch.
				Message m = Message.obtain();
				if (allDone) {
				
					m.obj = params.get("onEveryClassLoaded");
					controller.actionHandler.sendMessage(m);
				}
				else {
					
					m.obj = params.get("onTimeOut");
					controller.actionHandler.sendMessage(m);
				}
			    
				
			} catch (Exception e) {
				// Any failure, including an interrupted sleep, sends onException instead.
				Message m = Message.obtain();
				m.obj = params.get("onException");
				controller.actionHandler.sendMessage(m);
			}
			
		}
	}
	
	
	
	/**
	 * Returns the variables table itself, so changes made by the caller show up in later lookups.
	 */
	public Hashtable getCurrentRecord() {
		return variables;
	}

	/**
	 * Returns actionTable, the loaded plist.
	 */
	public Hashtable getPlist() {
		return actionTable;
	}


	/**
	 * Forwards to the navigation controller found by getNavigationController and does nothing when
	 * none is found; enableTouchEvent below works the same way.
	 */
	public void disableTouchEvent()
    {
        XNavigationController n = getNavigationController();
        if (n != null) {
            n.disableTouchEvent();
        }
    }

    public void enableTouchEvent()
    {
        XNavigationController n = getNavigationController();
        if (n != null)
            n.enableTouchEvent();
    }

	/**
	 * Shows or, in hideIndicator below, hides the navigation controller's activity indicator; both
	 * are no-ops without one.
	 */
	protected final void showIndicator(Hashtable action) 
	{
		XNavigationController n = getNavigationController();
		if (n != null)
		{
			n.showActivityIndicator(action);
		}
	}

	protected final void hideIndicator() 
	{
		XNavigationController n = getNavigationController();
		if (n != null)
		{
			n.hideActivityIndicator();
		}
	} 
	
	

	

	protected final String evaluateViewConditions(String viewport, Hashtable hp)
	{
		try {
			String[] se =  viewport.split(",");
			for(int y=0;y< se.length;y++) {
				if (se[y]!=null&&se[y].length()>0) {
					boolean b = testViewCondition(se[y],hp);
					if (!b)
						return "NO";
				}
			}
			return "YES";
		}catch(Exception e) {
			MANAGER.log("testViewCondition error:"+e.toString()+":"+viewport+":"+hp);
			return "YES";
		}
	}

	
	/**
	 * Input filter that caps a field's length and runs the params action, with the controller's
	 * variables applied, whenever an edit reaches or passes the cap.
	 */
	public class MaxLengthFilter implements InputFilter { 
		private int maxLength;
		private Hashtable params;
		private Context context;
		private XController controller;
		
		public MaxLengthFilter(int maxLength, Context context, Hashtable  params) {
			controller = XController.this;
			this.maxLength = maxLength;
			this.params = params;
			this.context = context;
		}        

		/**
		 * Follows the InputFilter contract: null keeps the proposed text, an empty string rejects
		 * it, and a shorter sequence replaces it.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			 // Room left once the replaced range is taken out of the current text. With maxLength
			 // 5, dest abcd and an insertion of xyz at the end, keep is 5 - (4 - 0) = 1, so only x
			 // is kept and the action fires.
			 int keep = maxLength - (dest.length() - (dend - dstart));
			 // No room at all: the insertion is dropped and the action runs. Failures in the
			 // action are swallowed so typing never breaks.
			 if (keep <= 0) {
				 try {
					 if (params!= null) {
						 Hashtable h = (Hashtable)	controller.applyAllVariables(params,controller.variables);
							controller.doAction(context,h);
					 }
				 }catch(Exception e) {
					 
				 }
				 return "";
			 } else if (keep >= end - start) {
				 try {
					 if (keep == end - start  && params!= null) {
						 Hashtable h = (Hashtable)	controller.applyAllVariables(params,controller.variables);
							controller.doAction(context,h);
					 }
				 }catch(Exception e) {
					 
				 }
				 return null; 
			 } else  {
				 try {
					 if (params!= null) {
						 Hashtable h = (Hashtable)	controller.applyAllVariables(params,controller.variables);
							controller.doAction(context,h);
					 }
				 }catch(Exception e) {
					 
				 }
				 return source.subSequence(start, start + keep);
			 }
		}
	}



	/**
	 * Posts postvalues as the request body with Content-Type text/xml and returns the response
	 * lines joined together; any failure is logged and returns null.
	 */
	protected static String postToUrl(String url, String postvalues) {
		try {
			  URL myurl = new URL(url);
			
			  URLConnection connection = myurl.openConnection();
			  // setDoOutput has to be set before getOutputStream opens the body for writing.
			  connection.setDoOutput(true);
			  connection.setRequestProperty("Content-Type", "text/xml");
			
			  OutputStreamWriter out = new OutputStreamWriter(
			                 connection.getOutputStream());
			  out.write(postvalues);
			  out.flush();
			
			  BufferedReader in = new BufferedReader(
			                          new InputStreamReader(
			                          connection.getInputStream()));
			  String decodedString;
		      StringBuffer sB = new StringBuffer(2048 );
			  // readLine strips line terminators, so a multi-line response comes back as a single
			  // line.
			  while ((decodedString = in.readLine()) != null) {
				sB.append(decodedString);
			  }
			  in.close();
			  out.close();
			  return sB.toString();
		}
		   catch(Exception e)
		   		{
			  MANAGER.log("postToUrl error "+e.toString());
			  return null;
		   	}
	}


	
	/**
	 * Projects and filters records. dataFilter is a comma list of key or key=text terms. A record
	 * keeps only the keys named; a key=text term also requires the value to contain text, or the
	 * record is dropped. Filter name,type=A on {name:n,type:AB,id:1} gives {name:n,type:AB}; with
	 * type B the record is dropped.
	 */
	protected static Object[] filterList(Object[] rawList,String dataFilter) {

		try {
		  // A null list or filter returns the list unchanged; so does any exception, such as a
		  // non-table record or a non-string value under a key=text term.
		  if (rawList != null && dataFilter != null)
		  {
	  		String[] values = dataFilter.split(",");
	  		Vector v = new Vector();
	  		for (int i = 0;i<rawList.length;i++)
	  		{
	  			// The record is copied before reading, leaving the caller's tables untouched.
	  			Hashtable rec = new Hashtable( (Hashtable)rawList[i]);
	  			Hashtable v1 = new Hashtable();
	  			boolean f = true;
	  			for(int t=0;t<values.length;t++) {
	  				String h = values[t];
	  				String[] pp = h.split("=");
	  				Object o;
	  				if (pp.length <2) {
	  					o = rec.get(pp[0]);
	  					if (o!=null) 
	  						v1.put(pp[0],o);
	  				}
	  				else {
	  					o = rec.get(pp[0]);
	  					if (o !=null && ((String)o).indexOf(pp[1])>=0)  
	  						v1.put(pp[0],o);
	  					else
	  						f=false;
	  				}
	  			}
	  			if (f)
	  				v.add(v1);

	  		}
	  		return v.toArray();
		  }
		  else
	  		return rawList;
		}catch(Exception e) {
	  	MANAGER.log("FilterList exception " + e.toString());
		return rawList;
		}
	}
	
	/**
	 * Like filterList but keeps whole records and recurses into subfolders. A record stays when
	 * every key=text term matches, or when any descendant matches; then its subfolders are
	 * replaced by the pruned list. Terms without = are ignored here.
	 */
	private Object[] filterTree(Object[] rawList,String dataFilter) {

		try {
		  if (rawList != null && dataFilter != null)
		  {
			  boolean found;
	  		String[] values = dataFilter.split(",");
	  		Vector v = new Vector();
	  		for (int i = 0;i<rawList.length;i++)
	  		{
	  			// Copy so that writing the pruned subfolders does not alter the input tree.
	  			Hashtable rec = new Hashtable( (Hashtable)rawList[i]);
	  			found = true;
	  			for(int t=0;t<values.length;t++) {
	  				String h = values[t];
	  				String[] pp = h.split("=");
	  				Object o;
	  				if (pp.length >=2) {
	  					o = rec.get(pp[0]);
	  					if (o ==null || ((String)o).indexOf(pp[1])<0)
	  						found = false;
	  				}
	  				
	  			}
	  			// A folder that fails its own terms survives only through matching descendants; a
	  			// subfolders value that is not an array throws and the whole call falls back to
	  			// rawList.
	  			if (!found ) {
	  				Object o = (Object[])rec.get("subfolders");
	  				if (o!=null) {
	  					Object[] g= filterTree((Object[])o,dataFilter);
	  					if (g!=null&&g.length>0) {
	  						found = true;
	  						rec.put("subfolders",g);
	  					}

	  				}	
	  			}
	  			if (found)
	  				v.add(rec);

	  		}
	  		return v.toArray();
		  }
		  else
	  		return rawList;
		}catch(Exception e) {
	  	MANAGER.log("FilterList exception " + e.toString());
		return rawList;
		}
	}
	
	/**
	 * Hides the keyboard, then builds a dialog whose content is a row of buttons: okbutton,
	 * cancelbutton, then each morebuttons entry, in that order. Each is sized from its size array
	 * or the default pair -1 and 90.
	 */
	protected final AlertDialog createAlertDialog(Context cx, Hashtable ob) throws Exception {
		resignFirstResponder();
		AlertDialog alertDialog;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cx);
		alertDialog = alertDialogBuilder.create();
		String t;
		if ((t=(String)MANAGER.getProp(ob,"title"))!=null)
			alertDialog.setTitle(t);
		
		XLinearLayout ll = new XLinearLayout(cx);
		View v; 
		int [] zr = new int [2];
		zr[0]=-1;
		zr[1]=90;
		int[]zf;
		Hashtable hr = (Hashtable)MANAGER.getProp(ob, "okbutton");
		if (hr!=null) {
			// The dialog is passed on so the button's listener can dismiss it after its action.
			v=createDialogView(cx ,hr,alertDialog);
				zf=MANAGER.getIntArray(hr, "size");
		    ll.addView(v, hr,zf==null?zr[0]:zf[0],zf==null?zr[1]:zf[1]);
		}
		hr = (Hashtable)MANAGER.getProp(ob, "cancelbutton");
		if (hr!=null) {
			v=createDialogView(cx ,hr,alertDialog);
			zf=MANAGER.getIntArray(hr, "size");
			ll.addView(v, hr,zf==null?zr[0]:zf[0],zf==null?zr[1]:zf[1]);
		}
		Object[] bb = (Object[]) MANAGER.getProp(ob, "morebuttons");
		if (bb != null)
			for (int i=0;i<bb.length;i++) {
				Hashtable ht = (Hashtable)bb[i];
				v=createDialogView(cx ,ht,alertDialog);
				zf=MANAGER.getIntArray(ht, "size");
			    ll.addView(v, ht,zf==null?zr[0]:zf[0],zf==null?zr[1]:zf[1]);
			}
		
		alertDialog.setView(ll);
		
		return alertDialog;
	}
	

	/**
	 * Builds a message dialog: title, then text from msg or message; without text, a label built
	 * from the label table becomes the content, padded by spacing (four numbers) when given.
	 */
	protected final AlertDialog createMessageDialog(Context cx, Hashtable ob, Hashtable params) {
		resignFirstResponder();
		AlertDialog alertDialog = new AlertDialog.Builder(cx).create();			

		String t,t1;
		if ((t=(String)MANAGER.getProp(ob,"title"))!=null)
			alertDialog.setTitle(t);
		t= (String)MANAGER.getProp(ob,"msg","message");
		Hashtable label = (Hashtable) MANAGER.getProp(ob, "label");
		if (t!=null)
			alertDialog.setMessage(t);
		else {
			// A failure while building the label is swallowed, leaving the dialog with no body.
			try {
				TextView v = createLabel(null,cx,label,null);
				double[] rr = MANAGER.getRealArray(ob, "spacing");
				if (rr != null)
					alertDialog.setView(v,(int)rr[0],(int)rr[1],(int)rr[2],(int)rr[3]);
				else
					alertDialog.setView(v);
			}catch(Exception ee) {
				
			}
		}
		
		
		// The main button needs a title; without one it is left out.
		Hashtable b1 = (Hashtable)MANAGER.getProp(ob, "button", "cancelbutton");
		if (b1!=null && (t1=(String)MANAGER.getProp(b1, "title"))!=null) {
			
			alertDialog.setButton(
								t1, 
									new DialogClickListener(cx,b1));
		}
		
		
		// Only the first two morebuttons entries are used, as the second and third dialog buttons;
		// the loop breaks at the third.
		Object[] os = (Object[])MANAGER.getProp(ob,"morebuttons");
		if (os != null)
			for (int i=0;i<os.length;i++)
			{
				if (i==0 )
				{
					b1 = (Hashtable)os[0];
					alertDialog.setButton2(
											(String)MANAGER.getProp(b1, "title"), 
											new DialogClickListener(cx,b1));
					
				}
				else if (i==1)
				{
					b1 = (Hashtable)os[1];
					alertDialog.setButton3(
											(String)MANAGER.getProp(b1, "title"), 
											new DialogClickListener(cx,b1));
					
				}
				else
					break;
			}
		return alertDialog;
	}


	/**
	 * Returns the index of the first element matching selection: strings compare directly, tables
	 * by their dataCol value. A null selection or data, or no match, returns 0, so the first row
	 * is chosen.
	 */
	protected static int findRowIndex(Object[] data, String selection, String dataCol)  {

		if (selection == null || data == null  )
			return 0;
		if (dataCol != null )  {
			for (int i=0;i<data.length;i++) {
				Object o = data[i];

				if (MANAGER.isKindOfClass(o,"String")) {
					if (selection.equals((String)o)) 
						return i;
				}
				else if (MANAGER.isKindOfClass(o,"Hashtable")) {

					String w = (String)((Hashtable)o).get(dataCol);
					if (w!= null && w.equals(selection)) 
						return i;
				}
			}
		}
		else  {
			// Without dataCol only string elements can match; table elements are only logged.
			for (int i=0;i<data.length;i++) {
				Object o = data[i];
				if (MANAGER.isKindOfClass(o,"String")) {
					if (selection.equals((String)o)) 
						return i;
				}
				else 
				{
					MANAGER.log("CustomPicker error:no dataColumnName:"+selection+":"+o);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Loads a background drawable for a view on a worker thread and sets it on the UI thread when
	 * done. The view is held weakly, so a view dropped before loading ends is not kept alive and
	 * the result is discarded.
	 */
	class BgLoader extends AsyncTask<String, Void, Drawable>{
		   private final WeakReference<View> viewRef;
		   private String name;
		   private int width = -1, height = -1;
		   private XController controller;   
		   public BgLoader(View view) {
		   controller=XController.this;
			viewRef = new WeakReference<View>(view);
				// For an XAbsLayout with a pos entry, its width and height are taken so the image
				// can be decoded at that size.
				if (MANAGER.isKindOfClass(view,"XAbsLayout")) {
					Hashtable p0;
					if ((p0=((XAbsLayout)view).config)!=null
							&&p0.get("pos")!=null) {
								CGRect p1 = MANAGER.getRect(p0,"pos");
								width = (int)p1.size.width;
								height = (int)p1.size.height;
					}
				}
			
		   }
		   /**
		    * Runs on the worker thread from doInBackground. With MANAGER.RESIZE_IMAGE set and a
		    * known size, a sampled drawable is loaded; otherwise full size. Exceptions are printed
		    * and give a null result.
		    */
		   private Drawable loadInBackground(String... params) {
			    Drawable  drawable= null;
			    name = params[0];
			   try {
				   if (MANAGER.RESIZE_IMAGE && width>0 && height >0) {
					   MANAGER.log("GET01 "+name+":"+width+","+height);
					   drawable=MANAGER.loadSampledDrawable(name,width, height);
				}
				   else {
					   MANAGER.log("GET02 "+name+":"+width+","+height);
					   drawable=MANAGER.loadDrawable(name);	
				   }
			   }
			   catch(Exception e1) {
				   e1.printStackTrace();
			   }

			    
			    return drawable;
			   }
		   @Override
		   protected void onPreExecute() {
		           final View view = viewRef != null ? viewRef.get() : null;
		   }
		   /**
		    * Runs on the UI thread. The drawable is set and cached under name_count so
		    * unbindDrawables can release it later.
		    */
		   @Override
		   protected void onPostExecute(Drawable result) {
			      if (viewRef != null) {
			           final View view = viewRef.get();
			           if (view != null) {
			        		   view.setBackgroundDrawable(result);
						    if (controller.drawableCache == null)
						    	controller.drawableCache = new Hashtable();
						    controller.drawableCache.put(this.name+"_"+controller.drawableCount,result);
						    controller.drawableCount++;
			           }
			        }
		   }


		   @Override
		   protected Drawable doInBackground(String... params) {
			    return loadInBackground(params);
		   }
	}
	
	/**
	 * Downloads a bitmap for an ImageView on a worker thread and shows it on the UI thread,
	 * holding the view weakly as BgLoader does.
	 */
	class ImgLoader extends AsyncTask<String, Void, Bitmap>{
		   private final WeakReference<ImageView> viewRef;
		   private String name;
		   private int width = -1, height = -1;
		   private XController controller;   
		   public ImgLoader(ImageView bgView) {
			   controller=XController.this;
			   viewRef = new WeakReference<ImageView>(bgView);
			   ViewParent xas;
				// Width and height come from the parent XAbsLayout's getPosition indexes 3 and 4,
				// the same indexes the width and height path steps read; without such a parent
				// they stay -1 and no resizing happens.
				if (MANAGER.isKindOfClass(xas = ((View)bgView).getParent(),"XAbsLayout")) {

								width = (int)((XAbsLayout)xas).getPosition(bgView,3);
								height = (int)((XAbsLayout)xas).getPosition(bgView,4);
					}
				
		   }
		   /**
		    * Downloads the bytes first. With resizing on and a known size they are decoded sampled
		    * to that size; otherwise the URL stream is decoded at full size. Failures print a
		    * stack trace and yield null.
		    */
		   private Bitmap loadInBackground(String... params) {
			   Bitmap  bitmap= null;
			   byte[] b;
			    name = params[0];
			   try {
				   b = MANAGER.downloadBytes(name);
				   if (MANAGER.RESIZE_IMAGE && width>0 && height >0) {
						ByteArrayInputStream bi = new ByteArrayInputStream(b);
						bitmap = MANAGER.decodeSampledBitmapFromStream(bi,width, height);
				   }
				   else {
						bitmap = BitmapFactory.decodeStream(new URL(name).openConnection().getInputStream());
				   }
			   }
			   catch(Exception e1) {
				   e1.printStackTrace();
			   }
			    return bitmap;
			   }
		   @Override
		   protected void onPreExecute() {
		           final View view = viewRef != null ? viewRef.get() : null;
		   }
		   /**
		    * On the UI thread: sets the bitmap, clears the drawable's callback and caches it under
		    * name_count for unbindDrawables.
		    */
		   @Override
		   protected void onPostExecute(Bitmap result) {
			      if (viewRef != null) {
			           final ImageView view = viewRef.get();
			           if (view != null) {
			        	   
			               view.setImageBitmap(result);
			               Drawable d = view.getDrawable();
			               d.setCallback(null);
			               if (controller.drawableCache == null)
			            	   controller.drawableCache = new Hashtable();
			               controller.drawableCache.put(this.name+"_"+controller.drawableCount,d);
			               controller.drawableCount++;
			           }
			        }
		   }

		   @Override
		   protected Bitmap doInBackground(String... params) {
			    return loadInBackground(params);
		   }
	}

	

	protected String currentKey = null;

	// action table


	
	

	protected final String buildPostParams(Hashtable post_params) throws Exception
	{
		// Wraps a query string in post_params tags. The style header table, with variables
		// applied, comes first with prefix I_HEADER_, then post_params with prefix I_, then
		// I__UUID when MANAGER.UUID is set. With no header and no UUID, post_params {q:a b} gives
		// <post_params>I_q=a+b&</post_params>, since each pair ends in & and URLEncoder writes a
		// space as +.
		Hashtable ui_header = null;
		String params = "<post_params>";
		if (MANAGER.gStyle != null)
		{
			ui_header = (Hashtable) MANAGER.gStyle.get("header");
			if (ui_header != null)
			{
				ui_header = (Hashtable) applyAllVariables(ui_header, null);

				params += buildQueryString(ui_header, "I_HEADER");
			}
		}

		if (post_params != null)
		{
			params += buildQueryString(post_params, "I");
		}
		
		if(MANAGER.UUID != null){
			// Uses the one-argument URLEncoder.encode, which takes the platform default charset
			// instead of the utf-8 used for the other pairs.
			params += "I__UUID=" + URLEncoder.encode(MANAGER.UUID) + "&";
		}
		params += "</post_params>";
		return params;
	}
	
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

		// A null tag gives bare keys with no prefix.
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

			obj = dict.get(key);
			if (obj != null && !key.equals("_tagId") && !key.equals("order") && !key.equals("_"))
			{
				if (MANAGER.isKindOfClass(obj, "String"))
				{
					strObj = (String) obj;
					// A string containing @ anywhere is left out of the query.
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
						// Every element of the array is cast to a table; any other element throws
						// out of the method.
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
		// Reuse needs the old view to already be an XSwitch; it is re-initialized with the new
		// props and item so a recycled view shows current data.
		if(orgView != null && orgView instanceof XSwitch){
			swControl = (XSwitch)orgView;
			
			((XSwitch)swControl).initXSwitch(activity, props, current_proto, item);	
		} else {
			swControl = new XSwitch(activity, props, current_proto, item);			
		}
		return swControl;
	}
	
	/**
	 * Records each component's current frame in portraitFrames for applyPortraitLayout. For a
	 * PROTO its view is used, for a plain View the view itself. Left and top margins and width and
	 * height are converted with PSX and PSY and stored as {frame:[x,y,w,h]} under the component's
	 * key.
	 */
	protected final void recordPortraitFrames(Hashtable components)
	{
		try
		{
			// portraitFrames must already exist and the layout params must be RelativeLayout ones;
			// otherwise the inner catch logs that key and moves on to the next.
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
	 * Releases this controller's resources and state: sensor listeners, tables, media playback,
	 * child objects and the root view. unbindDrawables calls it; afterwards view is null, so the
	 * controller must be built again before any drawing or layout call.
	 */
	protected void resetState()
	{
		// stop notifications
		if (sensorListeners != null && sensorListeners.size() > 0)
		{
			// Copied to an array first so each listener can be unregistered before the list is
			// cleared.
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
		
		// Web views are emptied with a blank page, adapters free their data, child controllers
		// release their drawables and are removed from the root view, and other views are removed
		// from it.
		if (objects != null)
		{
			Enumeration enumerate = objects.elements();
			Object object;
			while (enumerate.hasMoreElements())
			{
				object = enumerate.nextElement();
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
	 * Moves objects back to the frames stored by recordPortraitFrames; it does nothing without a
	 * layoutTable and only logs when no frames were recorded.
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

	/**
	 * Applies layoutTable to the objects in order; nothing happens without one.
	 */
	protected final void applyStyles() throws Exception
	{
		if (layoutTable != null)
			MANAGER.moveLayoutOrdered(view, objects, layoutTable);
	}

	// those functions must be implemented
	protected abstract void initComponents(Hashtable objects, Hashtable properties, Hashtable extra, Hashtable layout) throws Exception;

	public abstract Hashtable drawComponents(Context activity, XLayout mView, Hashtable objects, Hashtable actionIds, Hashtable extraIds) throws Exception;

	/**
	 * Receives an action together with a params table; executeNamedAction, executePropAction and
	 * the button, dialog and picker listeners use it when call-time parameters exist.
	 */
	protected abstract boolean handleEvent(final Context mView, Hashtable action, Hashtable params) throws Exception;

	/**
	 * Receives an action alone; the handlers, lifecycle callbacks, runAction and several listeners
	 * call it.
	 */
	public abstract boolean doAction(Context mView, Hashtable action) throws Exception;

	/**
	 * Same as runAction: runs the props table's action entry through doAction, or nothing when it
	 * has none.
	 */
	protected final void dispatchAction(Context mView, Hashtable action) throws Exception
	{
		runAction(mView, action);
	}

	// process all variables
	public String replaceToken(String in_string, Hashtable mapping)
	{
		// Replaces each {$name} with mapping's value for name; names with no value stay literally.
		// id={$row}&x with row 5 becomes id=5&x. Strings without {$ return unchanged. mapping
		// values must be strings, and every {$ needs a closing brace.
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
				// Moves past the opening pair, the name and the closing brace, three characters
				// plus the name. For {$row} starting at 3, ptr becomes 3 + 3 + 3 = 9.
				ptr = index_start + my_id.length() + 3;
			}
			else
			{
				isDone = true;
				continue;
			}
		}
		// Text after the last token is appended as is.
		if (ptr < in_string.length()) buffer.append(in_string.substring(ptr));
		return buffer.toString();
	}

	/**
	 * Splits on | outside () and {} pairs, so a|f(b|c)|{x|y} gives a, f(b|c) and {x|y}. Empty
	 * middle parts are kept (a||b gives a, an empty part, b) but a trailing | adds nothing.
	 * filterValue uses this for value|then|else option lists.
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
		if (tmp > 0)
			vOptions.add(str);
		
		Object [] options = vOptions.toArray();				
		String [] result = new String[options.length];
		 
		for(int i =0; i < options.length; i++)        	      		
			result[i] = (String)options[i];
		
		return result;
	}

	/**
	 * Returns a deep copy of a table in which {$sequence} becomes seq, and {$value} becomes data
	 * when data is a string; when data is a table, other {$name} tokens are filled from it by
	 * replaceToken. Keys are rewritten only if they hold {$; values are rewritten in strings,
	 * nested tables and arrays. With seq 3, {title:Row {$sequence}} becomes {title:Row 3}.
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
						// {$sequence} is replaced first, so replaceToken then sees only the names
						// data supplies.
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
					// Array elements that are neither strings nor tables are dropped from the
					// copy.
					for (int i = 0; i < tmpArr.length; i++)
					{
						Object obj1 = tmpArr[i];
						if (MANAGER.isKindOfClass(obj1, "String"))
						{
							String values = (String) obj1;
							values = MANAGER.replaceStr(values, "{$sequence}", "" + seq);
							if (MANAGER.isKindOfClass(data, "String"))
							{
								values = MANAGER.replaceStr(values, "{$value}", (String) data);
							}
							else
							{
								values = replaceToken(values, (Hashtable) data);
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
				// A failing entry is logged, and whatever value it had reached is still stored
				// below, so one bad entry does not lose the rest.
				MANAGER.log("exception:" + key + ":" + value + ":" + e.toString());
			}
			rType.put(key, value);
		}

		return rType;
	}

	/**
	 * Looks up actionStr in actionTable as a path. A table is macro-expanded with params and
	 * passed to handleEvent; an array has each element cloned and passed as is; a string is
	 * treated as an #IMPORT: reference, resolved with params and run by doAction. Nothing happens
	 * without an actionTable. The system.call path step comes here.
	 */
	protected final void executeNamedAction(Context mView, String actionStr, Hashtable params) throws Exception
	{
		if (actionTable != null)
		{
			Object action = getTargetObject(actionStr, actionTable);
			Object result;

			if (MANAGER.isKindOfClass(action, "Hashtable"))
			{
				// clone is shallow, but processMacro builds new tables, so the stored action is
				// never changed.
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

	/**
	 * Runs the props table's action through handleEvent with params; runAction below does the same
	 * through doAction without params.
	 */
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
	 * Prefers MANAGER's top activity and falls back to the navigation controller's activity; null
	 * when neither exists.
	 */
	protected final Activity getActivity()
	{
		Activity ac = MANAGER.getTopActivity();
		if(ac == null)
			if (navigationController != null)
				ac = (DELEGATE)navigationController._activity;
		
		return ac;
	}
		
	/**
	 * Same fallback as getActivity, for the app delegate.
	 */
	protected final DELEGATE getAppDelegate()
	{
		DELEGATE ac = MANAGER.getAppDel();
		if(ac == null)
			if (navigationController != null)
				ac = (DELEGATE)navigationController._activity;
		
		return ac;
	}
	
	/**
	 * Theme context from the navigation controller's activity when one is set, else from MANAGER's
	 * app delegate.
	 */
	protected final Context getThemeContext(String scheme)
	{
		if(navigationController != null)
			return ((DELEGATE)navigationController._activity).getThemeWrapper(scheme);
		return MANAGER.getAppDel().getThemeWrapper(scheme);
	}
	
	/**
	 * Loads an image and caches it under its bare path, so loading the same path again replaces
	 * the older entry; getImage below keys by path_count and keeps every load. Returns null when
	 * nothing loads.
	 */
	protected final Drawable loadCachedImage(String value) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		
		Object imgDrawable;
		if ((imgDrawable = MANAGER.loadDrawable(value)) != null)
		{
			drawableCache.put(value, imgDrawable);
			drawableCount++;
			return (Drawable) imgDrawable;
		}
		return null;
	}

	public Drawable getImage(String value) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		
		Object imgDrawable;
		if ((imgDrawable = MANAGER.loadDrawable(value)) != null)
		{
			drawableCache.put(value + "_" + drawableCount, imgDrawable);
			drawableCount++;
			return (Drawable) imgDrawable;
		}
		return null;
	}
	
	/**
	 * Turns an image description into a drawable. A string goes to getImage when key is true, else
	 * to loadCachedImage. A table supplies path and optional leftCap and topCap (default -1); with
	 * a cap of 0 or more the bitmap is wrapped in a stretchable XBitmapDrawable, otherwise
	 * getImage(path) loads it. A table without path gives null.
	 */
	protected final Drawable resolveDrawable(Object data, boolean key) throws Exception
	{
		String path;

		Hashtable t;
		Bitmap bMap;
		int resID;
		int lCap;
		int tCap;

		if (MANAGER.isKindOfClass(data, "String"))
		{
			if(key)
				return getImage((String) data);
			return loadCachedImage((String) data);
		}
		
		t = (Hashtable) data;

		path = (String) t.get("path");
		lCap = MANAGER.getInt(t, "leftCap", -1);
		tCap = MANAGER.getInt(t, "topCap", -1);

		if (drawableCache == null) drawableCache = new Hashtable();

		// with caps, build a stretchable drawable; otherwise load the image as is
		if (path != null)
		{
			if (lCap >= 0 || tCap >= 0)
			{
				Object imgDrawable = MANAGER.loadDrawable(path);

				// A loaded drawable that is not a BitmapDrawable is replaced by decoding the
				// resource of the same name.
				if (MANAGER.isKindOfClass(imgDrawable, "BitmapDrawable"))
					bMap = ((BitmapDrawable) imgDrawable).getBitmap();
				else
				{
					resID = MANAGER.getResourceIdOf(path);
					bMap = BitmapFactory.decodeResource(getAppDelegate().getResources(), resID);
				}
				if (bMap != null)
				{
					((Drawable)imgDrawable).setCallback(null);
					imgDrawable = new XBitmapDrawable(bMap, lCap, tCap);
				}

				if (imgDrawable != null)
				{
					// key chooses the cache key: path_count when true, the bare count otherwise.
					if(key)
						drawableCache.put(path + "_" + drawableCount, imgDrawable);
					else
						drawableCache.put(""+drawableCount, imgDrawable);

					drawableCount++;
					return (Drawable) imgDrawable;
				}		
				return null;
			}

			return getImage(path);
		}
		
		return null;
	}

	/**
	 * Caches the view's current background under key_count; unlike the other caching paths it does
	 * not advance drawableCount, so the next cached drawable may reuse that suffix with a
	 * different prefix.
	 */
	protected final void cacheBackground(View bgd, String key) throws Exception
	{
		if (bgd != null)
		{
			if (drawableCache == null) drawableCache = new Hashtable();
			Drawable drawableObj = bgd.getBackground();
			if (drawableObj != null) drawableCache.put(key + "_" + drawableCount, drawableObj);
		}
	}
	
	/**
	 * Loads path, scales the bitmap to MANAGER.scaleX(width) by MANAGER.scaleY(height) with
	 * filtering, and caches the result under path_count. A drawable that is not a BitmapDrawable
	 * is first decoded from the resource of the same name.
	 */
	protected final Drawable scaleImage(String path, int width, int height) throws Exception
	{
		if (drawableCache == null) drawableCache = new Hashtable();
		Object imgDrawable;
		Bitmap bMap;

		imgDrawable = MANAGER.loadDrawable(path);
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
			// Callers pass sizes before scaling; they are mapped here.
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
	 * The ImageView must hold a drawable; its callback is cleared so it no longer refers to the
	 * view.
	 */
	public void detachDrawable(ImageView img)
	{		
		img.getDrawable().setCallback(null);			
	}
	
	/**
	 * Clears the callbacks of all cached drawables and then calls resetState. Unless force is true
	 * it returns without doing anything when this controller or MANAGER caches controllers. Any
	 * exception is logged and the app delegate is finished.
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
			MANAGER.getAppDel().finish();
		}
	}



	/**
	 * Asks the navigation controller, if any, to refresh the title; the overload below first
	 * stores newTitle in title.
	 */
	public void setTitle(){
		XNavigationController navigationController=getNavigationController();
		if(navigationController!=null)navigationController.setTitle();
	}

	public void setTitle(String newTitle){
		title=newTitle;
		setTitle();
	}

	/**
	 * The pushed page gets its own copy of the extra table, so it never writes into the action
	 * that launched it.
	 */
	protected Hashtable prepareExtra(Hashtable extra){
		return extra==null?null:new Hashtable(extra);
	}

	// walks up to four parent levels looking for a navigation controller
	protected final XNavigationController getNavigationController(){
		// A null link on the way throws and the catch returns null, so the result is the first
		// navigation controller found from this controller up to its fourth ancestor, as long as
		// every ancestor before it exists.
		try{
			if(navigationController!=null)return navigationController;
			if(parentController.navigationController!=null)return parentController.navigationController;
			if(parentController.parentController.navigationController!=null)return parentController.parentController.navigationController;
			if(parentController.parentController.parentController.navigationController!=null)return parentController.parentController.parentController.navigationController;
			if(parentController.parentController.parentController.parentController.navigationController==null)return null;
			return parentController.parentController.parentController.parentController.navigationController;
		}catch(Exception e){
			MANAGER.log("getNavigator error: not defined yet");
			return null;
		}
	}

	/**
	 * Click handler for XButton. After a click with an action, further clicks are ignored for
	 * lockclick seconds. Toggle buttons run the table for their current state; group buttons,
	 * whose unusedText lists member names, behave like radio buttons; other buttons run their
	 * action only when testIn is set. A click without an action dismisses the dialog and reports
	 * dismissCode to onItemSelected.
	 */
	public class ButtonListener implements View.OnClickListener {
		private Context context;
		private Hashtable config;
		private XController owner;
		private Hashtable extraParams;
		private AlertDialog dialog;
		private XButton button;
		private int dismissCode=-1;
		boolean locked=false; 
		/**
		 * Created with the listener on the UI thread, so the lock is released there when the timer
		 * thread posts.
		 */
		Handler unlockHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					locked=false;
				} catch (Exception e) {;}
			} 
		};


		public ButtonListener(Context c,Hashtable config,XButton button) {
			owner = XController.this;
			this.config = config;
			context = c;
			this.button=button;
		}
		/**
		 * Dialog variant: dlg is dismissed after the click, dismissCode goes to onItemSelected
		 * when there is no action, and extraParams makes actions run through handleEvent with
		 * those params.
		 */
		public ButtonListener(Context c,Hashtable config,AlertDialog dlg,XButton button,int dismissCode,Hashtable extraParams) {
			owner = XController.this;
			this.config = config;
			context = c;
			dialog = dlg;
			this.button=button;
			this.dismissCode=dismissCode;
			this.extraParams=extraParams;
		}

		public void onClick(View v) {
			// Progress marker written into the error log, naming the last step reached.
			String k="01";
			try {
				Hashtable action=(Hashtable)MANAGER.getProp(config,"action");
				// While locked every click is ignored, including those without an action.
				if(locked)return;
				if(action!=null){
					locked=true;
					k="02";
					// lockclick is in seconds, so 0.5 gives a 500 ms lock; without it
					// MANAGER.buttonLockTime is used.
					final long lockTime=(long) (1000*MANAGER.getReal(action,"lockclick",MANAGER.buttonLockTime));
					// releases the click lock once lockTime has passed
					Thread unlockTask = new Thread() {
						public void run() {
							try {  
								Thread.sleep(lockTime);
								unlockHandler.sendMessage(unlockHandler.obtainMessage());
							} catch (Exception e) {;}
						} 
					};
					unlockTask.start();
					String btnType=(String)action.get("type");
					// Toggle: action holds one table per state name. The table for the current
					// state is handled, nextState becomes the new state, and its own action entry,
					// if any, is handled too. With state on and action.on = {nextState:off,
					// action:{...}}, both run and the button then reads off.
					if(btnType!=null && btnType.equals("toggle")){
						action.get("sequence");
						String state=button.getBtnState();
						if(state!=null){
							Hashtable payload=(Hashtable)action.get(state);
							if(payload!=null){
								owner.handleEvent(context,payload,extraParams);
								String nextState=(String) payload.get("nextState");
								payload.get("buttonimage");
								payload.get("buttonimagepressed");
								if(nextState!=null)button.setBtnState(nextState);
								MANAGER.log("nextState:"+nextState);
								payload=(Hashtable)payload.get("action");
								if(payload!=null)owner.handleEvent(context,payload,extraParams);	
							}
						}
						// Toggle clicks return here, so a dialog is not dismissed.
						return;
					}
					// unusedText holds the comma-separated group member names set by createButton.
					String btns=button.unusedText;
					if(btns!=null){
						// The key is read under this exact spelling; by default a click on an
						// already pressed member of a group of two or more does nothing.
						boolean sel_disabled=MANAGER.getBool(action,"disbaleActionOnSelected",true);
						String tags[]=btns.split(",");k="03 "+button.controller;
						// Proceeds unless the button is pressed, the option is on and the group
						// has more than one member.
						if(!button.getBtnState().equals("pressed") || !sel_disabled || tags.length==1){
							k="03 a"+button.controller;
							Hashtable objects0=button.controller.objects;

							k="04";
							// Members are looked up in the owning controller's objects, then in
							// the parent XAbsLayout's stash, so the button's parent must be an
							// XAbsLayout.
							Hashtable stash=((XAbsLayout)button.getParent()).stash;
							for(int ii=0;ii<tags.length;ii++){
								Object obj=objects0.get(tags[ii]);
								k="04a";

								if(obj==null && stash!=null){
									obj=stash.get(tags[ii]);
								}

								// Every other pressed member runs its unselectAction and becomes
								// unpressed, so at most one listed member stays pressed.
								if(obj!=null){
									if(MANAGER.isKindOfClass(obj,"XButton")){
										if(((XButton)obj).getBtnState().equals("pressed")){
											if(!obj.equals(button)){
												if(((XButton)obj).unusedTable!=null){
													k="04B";
													owner.handleEvent(context,((XButton)obj).unusedTable,extraParams);
												}
												((XButton)obj).setBtnState("unpressed");
											}
										}
									}
								}
							}
							k="04C";
							// The clicked button flips: pressed to unpressed runs its
							// unselectAction, unpressed to pressed runs its action table.
							if(button.getBtnState().equals("pressed")){
								button.setBtnState("unpressed");
								if(button.unusedTable!=null){
									k="04D";
									owner.handleEvent(context,button.unusedTable,extraParams);
								}
							}else{
								button.setBtnState("pressed");
								if(button.stateTable!=null){
									k="04E";
									owner.handleEvent(context,button.stateTable,extraParams);
								}
							}
						}
					}else{

						// Plain button: the action runs only when the button's testIn flag is set,
						// through handleEvent when extraParams exist, else through doAction.
						if(((XButton)v).testIn){
							if(extraParams!=null){
								owner.executePropAction(context,config,extraParams);
							}else{
								owner.runAction(context,config);
							}
						}
					}
					if(dialog!=null){
						dialog.dismiss();
					}
					return;
				}
				if(dialog!=null){
					dialog.dismiss();
				}
				owner.onItemSelected(dismissCode);
			} catch (Exception e) {
				// Errors are logged with the progress marker and shown in a toast together with
				// the config.
				MANAGER.log("XController.ButtonListener:"+k+":"+e.toString());
				Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs an EditText's action when Enter goes down.
	 */
	public class KeyListener implements View.OnKeyListener {
		private Context context;
		private Hashtable config;
		private EditText input;
		private XController owner;

		public KeyListener(Context c,Hashtable config,EditText input) {
			owner = XController.this;
			this.config = config;
			context = c;
			this.input=input;
		}

		/**
		 * Only the key-down of Enter is handled, and it is consumed with or without an action;
		 * other keys pass through.
		 */
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {  
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Hashtable action=(Hashtable)MANAGER.getProp(config,"action");
					try {
						if(action!=null){
							// The field's text goes to extra.parameter.keyword, written into the
							// shared config, so each Enter replaces the previous extra. The stored
							// value is the field's Editable, not a String.
							Hashtable extra=new Hashtable();
							Hashtable param=new Hashtable();
							param.put("keyword",input.getText());
							extra.put("parameter",param);
							config.put("extra",extra);
						}
						owner.dispatchAction(context,config);
						return true;
					} catch (Exception e) {
						Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();			
						return false;
					}
				}   
			}
			return false;
		}
	}

	public class FocusListener implements View.OnFocusChangeListener {
		public FocusListener(Context c,Hashtable config){
		}

		/**
		 * Shows image level 1 while focused and 0 otherwise; a view that is not an ImageButton
		 * throws and is ignored.
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			try {
				if (hasFocus) {
					((ImageButton)v).setImageLevel(1);
				} else {
					((ImageButton)v).setImageLevel(0);
				}
			} catch (Exception e) {;}
		}
	}

	/**
	 * Click handler for dialogs. Without values or dataList in config it acts as a plain button:
	 * runs the action, cancels the dialog and runs closeAction. With a list it records the clicked
	 * index and, when selectOne is set, maps that row into variables through objectKey before
	 * cancelling and running closeAction.
	 */
	public class DialogClickListener implements DialogInterface.OnClickListener {
		private Context context;
		private Hashtable config;
		private XController owner;
		private Object items=null;
		public int selected=-1;
		public Hashtable closeAction=null;
		private Hashtable keyTarget=null;
		private String dataKey=null;
		public boolean selectOne=false;
		public Object[] listItem=null;
		public Object frecords=null;
		/**
		 * values wins over dataList; objectKey, dataName and closeAction are read once here.
		 */
		public DialogClickListener(Context c,Hashtable config) {
			owner = XController.this;
			this.config = config;
			context = c;
			items = config.get("values");
			if(items==null)items = config.get("dataList");
			closeAction=(Hashtable) config.get("closeAction");
			keyTarget=(Hashtable) config.get("objectKey");
			dataKey=(String) config.get("dataName");
		}
		public void onClick(DialogInterface dialog, int which) {
			try {
				if(items==null){
					Hashtable payload=(Hashtable)config.get("action");
					if(payload!=null){
						owner.dispatchAction(context,config);
					}
					dialog.cancel();
					if(closeAction!=null)owner.doAction(context,closeAction);
					return;
				}
				selected=which;
				// Without selectOne the index is only stored in selected for the caller to read
				// later.
				if(!selectOne)return;
				// Rows come from listItem when set, else from frecords, which must then be an
				// array.
				if(selected>=0 && keyTarget!=null){
					if(listItem!=null){
						owner.applyObjectKey(keyTarget,listItem[selected],dataKey);
					}else{
						owner.applyObjectKey(keyTarget,((Object[])frecords)[selected],dataKey);
					}
				}
				dialog.cancel();
				if(closeAction==null)return;				
				owner.doAction(context,closeAction);
			} catch (Exception e) {
				Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hook for subclasses, called by ButtonListener with the dismiss code when a dialog button has
	 * no action; does nothing here.
	 */
	protected void onItemSelected(int selected){}

	/**
	 * List adapter showing each row as one label: string rows as they are, table rows by their
	 * titleName value (title by default).
	 */
	public class DataAdapter extends BaseAdapter {

		private Context context;
		Object rows[]=null;
		Hashtable listConfig;
		public int rowHeight=ViewGroup.LayoutParams.WRAP_CONTENT;
		String titleKey="title";
		public DataAdapter(Context context,Hashtable listConfig,Object[] rows) {
			this.context = context;
			try{
				this.listConfig=listConfig;
				this.rows=rows;
				// Without titleName the constructor returns early and the default title key stays.
				if(listConfig.get("titleName")==null)return;
				titleKey=(String)listConfig.get("titleName");
			}catch(Exception ex){;}
		}
		/**
		 * Reuses convertView, which must be a CellRendererView from an earlier call; getView below
		 * does the same.
		 */
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {  
			CellRendererView view = null;
			if (convertView == null) {
				Object row = getItem(position);
				view = new CellRendererView(row);
			} else {
				view = (CellRendererView) convertView;
			}
			view.display(position, position == 0);
			return view;
		}  

		public View getView(int position, View convertView, ViewGroup parent) {
			CellRendererView view = null;
			if (convertView == null) {
				Object row = getItem(position);
				view = new CellRendererView(row);
			} else {
				view = (CellRendererView) convertView;
			}
			view.display(position, position == 0);
			return view;
		}  
		/**
		 * Null rows count as an empty list.
		 */
		public int getCount() {
			if(rows==null)return 0;
			return rows.length;
		}

		/**
		 * Out-of-range positions give null instead of throwing.
		 */
		public Object getItem(int position) {
			if(rows!=null && rows.length>position){
				return rows[position];
			}
			return null;
		}
		/**
		 * Black text at size 17.
		 */
		protected final XTextView createTextView(String text,float size){
			XTextView textView=new XTextView(context);
			textView.setTextColor(Color.BLACK);
			if(text!=null)textView.setText(text);
			textView.setTextSize(17.0F);
			return textView;
		}
		public long getItemId(int position) {
			return position;
		} 

		/**
		 * One row: a label, from listLabel when configured, inside an XAbsLayout.
		 */
		class CellRendererView extends TableLayout {
			private XTextView label;
			private DataAdapter adapter;

			public CellRendererView(Object row) {
				super(context);
				adapter=DataAdapter.this;
				try{
					XAbsLayout layout=new XAbsLayout(adapter.context,(Hashtable)null);
					Hashtable labelProp=null;
					if(adapter.listConfig!=null){
						labelProp=(Hashtable)adapter.listConfig.get("listLabel");
						if(labelProp!=null)label=MANAGER.createLabel(adapter.context,labelProp);
					}
					// Without a listLabel, a default label is used.
					if(label==null){
						label=adapter.createTextView("",17);
						layout.addViewToLeft(label,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,10,10,0,10);
					}else{
						layout.addViewToLeft(label,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,0);
					}
					addView(layout);
				}catch(Exception ex){;}
			}

			/**
			 * A table row without the title key sets null text; rows of other types leave the
			 * label as it was.
			 */
			public void display(final int position,boolean multiline) {
				Object row=adapter.rows[position];
				if(MANAGER.isKindOfClass(row,"String")){
					label.setText(row.toString());
				}else{
					if(adapter.titleKey!=null && MANAGER.isKindOfClass(row,"Hashtable")){
						label.setText((String)((Hashtable)row).get(adapter.titleKey));
					}
				}
			}
		}
	}

	/**
	 * Builds, or takes from the cache, the controller described by config; no view is given, so an
	 * XFORM gets a null layout.
	 */
	public XController makeController(Context act,Hashtable config,Hashtable parameterTable) throws Exception {
		return createController(null,act,config,parameterTable);
	}
	/**
	 * Controllers are cached under plist, plus a colon and the extra table's text when extra is
	 * present; plist home with no extra gives home, and a missing plist gives null. A cached
	 * controller's view is detached from its old parent so it can be added again.
	 */
	protected final XController createController(View view,Context act,Hashtable config,Hashtable parameterTable) throws Exception {
		XController controller=null;

		String cacheKey=config.get("plist")+"";
		if(config.get("extra")!=null)cacheKey+=":"+config.get("extra").toString();

		if((controller=MANAGER.GetCache(cacheKey))!=null){
			if(((ViewGroup)controller.view).getParent()!=null){
				((ViewGroup)((ViewGroup)controller.view).getParent()).removeView(((ViewGroup)controller.view));
			}
		}else{
			MANAGER.getProp(config,"type");
			String cls=(String)MANAGER.getProp(config,"class");
			String plistFile=(String)MANAGER.getProp(config,"plist");
			Hashtable extra=(Hashtable)MANAGER.getProp(config,"extra");
			Hashtable plistData=(Hashtable)MANAGER.getProp(config,"plistData");
			Hashtable k,plist=null;
			// When call parameters exist, extra.parameter is expanded against this controller's
			// variables; this writes into the caller's extra table before it is copied.
			if(parameterTable!=null && extra!=null){
				k=(Hashtable) extra.get("parameter");
				if(k!=null){
					extra.put("parameter",(Hashtable)applyAllVariables(k,variables));
				}
			}
			// Without class, the plist decides: its class entry, else XLIST when it has
			// cellLayout, else XFORM.
			if(cls==null){
				plist=MANAGER.loadPlist(plistFile,true);
				cls=(String)plist.get("class");
				if(cls==null){
					if(plist.get("cellLayout")!=null)cls="XLIST";
					else cls="XFORM";
				}
			}	
			if(cls!=null){
				extra=prepareExtra(extra);
				if(cls.equals("XFORM")){
					controller=new XFORM((XAbsLayout)view,act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XLIST")){
					controller=new XLIST(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XTREE")){
					controller=new XTREE(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XMAP")){
					controller=new XMAP(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XWEB")){
					controller=new XWEB(act,plistFile,extra,plistData,getNavigationController(),config);
				}else{
					// Other class names are built by the app delegate.
					DELEGATE app=getAppDelegate();
					controller=app.makeController(act,config,parameterTable);
				}
				controller.navigationController=getNavigationController();
			}

			controller.myHashKey=cacheKey;
			// The controller is added to the cache only when MANAGER.controllerCaching is on.
			if(MANAGER.controllerCaching)MANAGER.AddCache(cacheKey,controller);
		}
		return controller;
	}

	public void applyObjectKey(Object obj,Object data,String stash){
		Object all=null;
		if(obj!=null){
			if(MANAGER.isKindOfClass(obj,"String")){
				if(stash!=null){
					all=(String)((Hashtable)data).get(stash);
				}else{
					all=data;
				}
				if(all!=null){
					this.setVariable((String)obj,all);
					return;
				}
				return;
			}
			Hashtable k=null;
			if(MANAGER.isKindOfClass(obj,"Hashtable")){
				k=(Hashtable)obj;
			}
			if(k!=null){
				Enumeration enums=k.keys();
				while(enums.hasMoreElements()){
					// stash is reused here as the variable name from the mapping.
					stash=(String) enums.nextElement();
					String attrName=(String)k.get(stash);
					all=(String)replaceVariables((Hashtable)data,attrName,true);
					if(all!=null)this.setVariable(stash,all);
				}
			}
		}
	}

	/**
	 * These four all build a new button through createButton: null is passed as the view to reuse,
	 * dismissTag is -1 and there is no root table.
	 */
	protected final View inflateView(View view, android.content.Context act, Hashtable config) throws Exception{
		return createViewInDialog(null,act,config,null,false);
	}
	protected final View createView(android.content.Context act, Hashtable config) throws Exception{
		return createViewInDialog(null,act,config,null,false);
	}
	protected final View createDialogView(android.content.Context act, Hashtable config,AlertDialog dialog) throws Exception{
		return createViewInDialog(null,act,config,dialog,false);
	}
	private View createViewInDialog(View view,android.content.Context act, Hashtable config,AlertDialog dialog, boolean dialogFlag) throws Exception{
		return createButton(view,act,config,dialog,false,-1,null);
	}

	/**
	 * Expands the {@...} variables inside a path element or script against data.
	 */
	protected final Object resolveValue(Hashtable data,String key,boolean isDataAdapter) {
		return replaceVariables(data,key,true);
	}

	/**
	 * A key holding {@...} variables is expanded against data; any other key is a path into data.
	 */
	public Object resolveValue(Hashtable data,String key) {
		if(key!=null && key.indexOf("{@")>=0) return replaceVariables(data,key,true);
		return getTargetValue(key,data);
	}

	/**
	 * Keeps the elements that match pattern: tables in which the value of each "key=regex" term
	 * (terms split by commas) matches its regular expression, other elements whose text matches
	 * pattern.
	 */
	protected final Object[] matchItems(Object[] list,String pattern) {
		Vector matched=new Vector();
		String[] terms=pattern.split(",");
		for(int i=0;i<list.length;i++){
			boolean match=!MANAGER.isKindOfClass(list[i],"Hashtable")?String.valueOf(list[i]).matches(pattern):true;
			for(int t=0;t<terms.length && MANAGER.isKindOfClass(list[i],"Hashtable");t++){
				int eq=terms[t].indexOf("=");
				match&=eq>0 && String.valueOf(((Hashtable)list[i]).get(terms[t].substring(0,eq))).matches(terms[t].substring(eq+1));
			}
			if(match) matched.add(list[i]);
		}
		return matched.toArray();
	}

	/**
	 * Resolves data's entry for key. A string with #IMPORT: is resolved as an import; any other
	 * string is a path into actionTable. A table of type import loads its plist, expands
	 * extra.parameter against userVariables and applies it to the macro-expanded plist. Other
	 * values return as is; a failure logs and returns null.
	 */
	protected final Object resolveValue(Hashtable data,String key,Hashtable userVariables) {
		try {
			Object value = data.get(key);
			if(value != null && MANAGER.isKindOfClass(value,"String")) {
				if(value.toString().indexOf("#IMPORT:")<0){
					value=getTargetValue((String) value, actionTable);
				}else{
					value=resolveImport(value, data, false);
				}
			}else if(value != null && MANAGER.isKindOfClass(value,"Hashtable")){
				String type = (String)((Hashtable)value).get("type");
				if (type != null && type.equals("import")){
					type=(String)((Hashtable)value).get("plist");
					if(type!=null){
						Hashtable test=MANAGER.loadPlist(type,true);
						Hashtable extra = (Hashtable)((Hashtable)value).get("extra");
						Hashtable parameter = null;
						if(extra!=null){
							parameter = (Hashtable)extra.get("parameter");
						}
						if(parameter!=null){
							parameter=(Hashtable)applyVariables(parameter, userVariables,false);
						}
						value=applyAllVariables((Hashtable)processMacro(test,parameter,0),parameter);
					}
				}
			}
			return value;
		} catch(Exception e) {
			MANAGER.log("getDict:"+e.toString()+":"+key+":"+data);
		}
		return null;
	}

	/**
	 * Hides the soft keyboard for the window of each EditText in objects, running pendingAction
	 * before the first.
	 */
	protected final void hideInputMethods() {
		if(objects != null){
			boolean ran=false;
			Enumeration enums=objects.keys();
			while(enums.hasMoreElements()) {
				Object obj=objects.get(enums.nextElement());
				if(MANAGER.isKindOfClass(obj,"EditText")){
					EditText widget=(EditText)obj;
					if (pendingAction != null && !ran) {
						final Hashtable payload=pendingAction;
						pendingAction=null;
						ran=true;
						try {
							this.doAction(act,payload);
							// pendingAction is cleared while doAction runs, so a nested call here
							// does not run it again. It is put back only if doAction succeeds, and
							// runs once per call, not for every further EditText; if doAction
							// throws, it stays null.
							pendingAction = payload;
						} catch (Exception e) {
						}
					}
					// getActivity must return an activity here; otherwise the exception leaves
					// this method.
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
				}
			}
		}

	}




    //========
    // draw button
    //	
    protected final View createButton(View view, Context activity, Hashtable objectAttr, AlertDialog dialog, boolean showText, int dismissTag, Hashtable rootTable) throws Exception{
        // Builds or re-initializes a button from objectAttr: text, colors, font size, background,
        // click listener and state. showText makes the default background transparent; dialog and
        // dismissTag go to the listener.
        Object      image           = null;
        Object      imagePressed 	= null;
        Object      imageSelected 	= null;

        String s                    = (String)MANAGER.getProp(objectAttr, "title");
        
        if(s == null) {
            s = (String)MANAGER.getProp(objectAttr, "text");
        }
        
        Object pressed = MANAGER.getProp(objectAttr, "buttonPressed");
        
        image 			   = MANAGER.getProp(objectAttr, "buttonimage");
        imagePressed 	   = MANAGER.getProp(objectAttr, "buttonimagepressed");
        imageSelected 	   = MANAGER.getProp(objectAttr, "selectedimage");
        XButton xbutton ; 
        
        // XButtonEX is used only for droppable or draggable buttons on SDK levels above
        // HONEYCOMB_MR1; a view is reused only when it already has the class chosen.
        if((objectAttr.get("droppable") == null && objectAttr.get("draggable") == null) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1){
            if (view != null && view instanceof XButton) {
                xbutton = (XButton)view;
                xbutton.initXButton(activity, objectAttr, this, rootTable);
            } else
                xbutton = new XButton(activity, objectAttr, this, rootTable);
        } else {
            if (view != null && view instanceof XButtonEX) {
                xbutton = (XButtonEX)view;
                xbutton.initXButton(activity, objectAttr, this, rootTable);
            } else
                xbutton = new XButtonEX(activity, objectAttr, this, rootTable);
        }
        
        //==========
        // Apply title
        //==========
        applyLabelStyle(xbutton, objectAttr, null);
        if (s != null) {
            xbutton.setText(s);
        }
        
        // -1 from getColor is treated as not set.
        int tColor  = MANAGER.getColor(objectAttr, "textcolor");

        if (tColor != -1)
            xbutton.setTextColor(tColor);
        else 
        	xbutton.setTextColor(0xfffefefe);//white font
        
        //==========
        // Apply background
        //==========
        int backColor = MANAGER.getColor(objectAttr, "backgroundcolor");
        // With showText and no backgroundcolor, the background is set to 0, fully transparent.
        if (showText) {
        	if (backColor != -1)
        		xbutton.setBackgroundColor(backColor);
            else
                xbutton.setBackgroundColor(0);
        } else {
        	if (backColor != -1)
        		xbutton.setBackgroundColor(backColor);
        }
        
        //
        // apply font size
        //
        xbutton.setTextSize(MANAGER.getReal(objectAttr, "fontsize", MANAGER.defaultFontSize));
        
        //==========
        // Apply background image
        //==========
        Object imageResource = MANAGER.getProp(objectAttr, "backgroundimage");
        
        // a titled button without a pressed image uses its button image as the whole background
        if (imageResource == null && s != null && imagePressed == null) {
            imageResource = image;
        }
        
        if (imageResource != null) {
            xbutton.setBackgroundDrawable(resolveDrawable(imageResource, true));

        } else {
            // Missing images fall back: pressed to normal, selected to pressed.
            if (imagePressed == null)
                imagePressed = image;
        	
            if (imageSelected == null)
                imageSelected = imagePressed;
            
            Drawable draw_normal=null;
            
            if(image != null)
          	  draw_normal	= resolveDrawable(image, false);

            if(draw_normal != null){
            	try{
	                Drawable normalDraw		= null;                        
	                Drawable focused	= null;
                	Drawable focused1	= null;
	                Drawable pressedDraw	= null;
	                
	                //=== check group for background
	                Object group = MANAGER.getProp(objectAttr, "group");
	                // Group buttons keep separate unpressed and pressed state drawables for state
	                // changes to swap; each resolveDrawable call adds its own cache entry.
	                if (group != null){
	                    normalDraw	= resolveDrawable(image, false);
	                    focused	= resolveDrawable(image, false);
	                    pressedDraw	= resolveDrawable(image, false);
	                    
	                    xbutton.unpressedDrawable = MANAGER.makeStateDrawable(normalDraw, focused);
	                    
	                    normalDraw	= resolveDrawable(imagePressed, false);
	                    focused	= resolveDrawable(imagePressed, false);
	                    focused1= resolveDrawable(imagePressed, false);
	                    xbutton.pressedDrawable = MANAGER.makeStateDrawable(normalDraw, focused);
	                    
	                    xbutton.setBackgroundDrawable(xbutton.unpressedDrawable);
	                }else{                    	
	                
	                	// buttonPressed YES makes the normal state show the pressed image.
	                	if(pressed != null && pressed.equals("YES"))
	                		normalDraw		= resolveDrawable(imagePressed, false);
	                	else
	                		normalDraw		= resolveDrawable(image, false);
	                		
                        focused	= resolveDrawable(imagePressed, false);
                        pressedDraw	= resolveDrawable(imageSelected, false);                			
                
                        xbutton.setBackgroundDrawable(MANAGER.makeStateDrawable(normalDraw, focused));
                    }                
            	} catch(Exception e){
            		MANAGER.log("XController.createButton:"+e.toString());
            	}
            } else {
				// With no usable image, the gradientColor table may supply normal and highlight
				// gradients; highlight falls back to normal, and nothing is set when normal is
				// missing.
				Hashtable hashtable = MANAGER.getDict(objectAttr, "gradientColor");
				String strokeString = "0,0,0,1";
				int c = 0;
				float weight = 1, cornerRadius = 0;
				int direction = 0;

                if (hashtable != null) {
                	c = MANAGER.getColor(hashtable, "strokeColor", MANAGER.getColor(strokeString));
                	weight = MANAGER.getReal(hashtable, "strokeWeight", 1);
                	cornerRadius = MANAGER.getReal(hashtable, "cornerRadius", 0);
                	direction = MANAGER.getInt(hashtable, "gradientDirection", 0);
                	
                	GradientDrawable normalGradient = (new GradientColor(direction, MANAGER.getArray(hashtable, "normalGradientColors"))).getDrawable();
                	GradientDrawable selectedhighlightGradient = (new GradientColor(direction, MANAGER.getArray(hashtable, "highlightGradientColors"))).getDrawable();
                	
                	if (selectedhighlightGradient == null)
                		selectedhighlightGradient = normalGradient; 

                	if (normalGradient != null) {
                        if (MANAGER.getProp(objectAttr, "group") != null) {
                        	xbutton.unpressedDrawable = MANAGER.makeStateDrawable(normalGradient, normalGradient);
                        	xbutton.pressedDrawable =MANAGER.makeStateDrawable(selectedhighlightGradient, selectedhighlightGradient);
                        	xbutton.setBackgroundDrawable(xbutton.unpressedDrawable);
                        } else {
                            if (pressed != null && pressed.equals("YES")) {
                            }

                            Drawable selector=MANAGER.makeStateDrawable(normalGradient, selectedhighlightGradient);
                            xbutton.setBackgroundDrawable(selector);
                        }
                	}
                }
            }
        }

        // 버튼 이벤트 리스너 연결.
        ButtonListener btnListener = new ButtonListener(activity, objectAttr, dialog, xbutton, dismissTag, rootTable);
        // Also kept in the button's clickListener field.
        xbutton.setOnClickListener(btnListener);
        xbutton.clickListener = btnListener;


        // 버튼 상태 처리.(active/...)
        Hashtable btnAction =null;
        String btnState = null;
        
        // The starting state is action.currentState when non-empty, else action.defaultState, else
        // the attribute's currentState; the action table becomes stateTable, which ButtonListener
        // runs when a group button gets pressed.
        if ((btnAction = (Hashtable)MANAGER.getProp(objectAttr, "action")) != null){
            if((btnState = (String)MANAGER.getProp(btnAction, "currentState")) == null || btnState.length() == 0)
	          	  btnState = (String)MANAGER.getProp(btnAction, "defaultState");
            if(btnState == null) {
	            btnState = MANAGER.getStr(objectAttr, "currentState");
            }
            
            xbutton.btnState = btnState;
            xbutton.stateTable = btnAction;
        }
        
        // buttonPressed YES overrides that state with pressed.
        if (pressed != null && pressed.equals("YES"))
            xbutton.setBtnState("pressed");
        
        Hashtable unselectAction 	= (Hashtable)MANAGER.getProp(objectAttr, "unselectAction");
        String 	  group 			= (String)	 MANAGER.getProp(objectAttr, "group");
        
        // A non-null group makes ButtonListener treat the button as a group member.
        xbutton.unusedTable	= unselectAction;
        xbutton.unusedText	= group;
        
        return (View)xbutton;
    }
    
    /**
     * Runs the action of the tapped action-sheet entry; entries without one are ignored and errors
     * swallowed. setActions swaps the list for a reused sheet.
     */
    public class ActionSheetClickListener implements DialogInterface.OnClickListener {
        
        private Object[] actions;
        private XController controller;
        
        public ActionSheetClickListener(Object[] actions) {
        	controller = XController.this;
            this.actions = actions;
        }

        public void setActions(Object[] actions) {
        	this.actions = actions; 
        }

        public void onClick(DialogInterface dialog, int which) {
        	
        	try {
        		Hashtable  hash   = null;
        		Hashtable object = null;
        		
        		object = (Hashtable)actions[which];
        		hash = (Hashtable)object.get("action");

        		if (hash == null)
        			return;
        		
        		controller.doAction(controller.act, hash);
                
            } catch (Exception e) {

            }
        }
    }
    //==========================================================
    // Time & Data picker
    //==========================================================
    public class DatePickerListener implements DatePickerDialog.OnDateSetListener {

        private Hashtable params = null;
        private Context context = null;
        private XController controller;
        
        public DatePickerListener(Context context, Hashtable params) {
            controller = XController.this;
            this.params = params;
            this.context = context;
       }
        
        /**
         * monthOfYear is zero-based, so 1 is added. A string objectkey becomes one variable
         * holding yyyy /MM /dd; a table objectkey maps variable names to templates expanded
         * against year, month and date. closeAction then runs through handleEvent with those
         * values as params.
         */
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            try {
                StringBuilder date = new StringBuilder()
                    .append(String.valueOf(monthOfYear + 1) + " /")
                    .append(String.valueOf(dayOfMonth) + " /")
                    .append(String.valueOf(year));
                
                final String[]	keys = {"year", "month", "date"};
                Object key				= null;

                Hashtable vars	= null;
                
                vars = new Hashtable();

                // Year is zero-padded to four digits, month and day to two, so month index 0 gives
                // 01.
                vars.put(keys[0],  MANAGER.formatNumber(year, "0000"));
                vars.put(keys[1],  MANAGER.formatNumber(monthOfYear + 1, "00"));                
                vars.put(keys[2],  MANAGER.formatNumber(dayOfMonth, "00"));
                
                key = params.get("objectkey");
                
                if (MANAGER.isKindOfClass(key, "String")) {
                    date = new StringBuilder()
                        .append(MANAGER.formatNumber(year, "0000")+ " /")
                        .append(MANAGER.formatNumber(monthOfYear + 1, "00") + " /")
                        .append(MANAGER.formatNumber(dayOfMonth, "00"));
                    
                    controller.setVariable((String)key, date.toString());
                } else {
                    Hashtable hash = (Hashtable)key;

                    if (hash != null) {
                        Enumeration keys1 = hash.keys();
                        
                        while(keys1.hasMoreElements()) {
                            String key1 = (String)keys1.nextElement();
                            String key2 = (String)hash.get(key1);
                            String value = (String)controller.resolveVariables(vars, key2);

                            controller.setVariable(key1, value);
                        }
                    }
                }

                // Control ActionTable
                Hashtable actTbl = null;

                if ((actTbl = (Hashtable)params.get("closeAction")) == null)
                    return;
                
                controller.handleEvent(context, actTbl, vars);
            }
            catch (Exception e) {
                Toast.makeText(context, e.toString()+":"+params, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Time counterpart of DatePickerListener: a string objectkey gets HH:mm, a table maps names to
     * templates over hour and min, and closeAction runs with those values.
     */
    public class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

        private Hashtable params = null;
        private Context context = null;
        private XController controller;
        
        public TimePickerListener(Context context, Hashtable params) {
            controller = XController.this;
            this.params = params;
            this.context = context;
        }
        
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            try {
                final String[]	keys		=  {"hour", "min"};
                Hashtable vars				= null;
                
                vars = new Hashtable();

                vars.put(keys[0], MANAGER.formatNumber(hour,   "00"));
                vars.put(keys[1], MANAGER.formatNumber(minute, "00"));
                
                Object key = params.get("objectkey");
                
                if (MANAGER.isKindOfClass(key, "String")) {
                    StringBuilder date = new StringBuilder()
                    .append(MANAGER.formatNumber(hour, "00") + ":")
                    .append(MANAGER.formatNumber(minute, "00"));
                    controller.setVariable((String)key, date.toString());
                } else {
                    Hashtable hash = (Hashtable)key;

                    if (hash != null) {
                        Enumeration keys1 = hash.keys();
                        String value;
                        
                        while(keys1.hasMoreElements()) {
                            String key1 = (String)keys1.nextElement();
                            String key2 = (String)hash.get(key1);
                            
                            value = (String)controller.resolveVariables(vars, key2);

                            controller.setVariable(key1, value);
                        }
                    }
                }
                
                // Control ActionTable
                Hashtable actTbl = null;
                
                if ((actTbl = (Hashtable)params.get("closeAction")) == null)
                    return;
                
                controller.handleEvent(context, actTbl, vars);
            }
            catch (Exception e) {
                Toast.makeText(context, e.toString()+":"+params, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Opens a date picker on today's date, or on initDate parsed with initDateFormat (yyyy/MM/dd
     * by default); a null parse keeps today. The month is made zero-based for DatePickerDialog.
     */
    protected final void showDatePicker(Hashtable params) throws Exception {
        String	  initStr       = null;
        String	  initFormat    = null;

        int 	  y				= 0;
        int		  m				= 0;
        int		  d				= 0;

        Date	  date;
        Calendar  cal;

        
        initStr = (String)params.get("initDate");
        initFormat = (String)params.get("initDateFormat");
        
        cal = Calendar.getInstance();
        y	= cal.get(Calendar.YEAR);
        m	= cal.get(Calendar.MONTH);
        d	= cal.get(Calendar.DATE);
        
        if (initStr != null) {
            if (initFormat == null)
            	initFormat = "yyyy/MM/dd";
            date = MANAGER.getDateFromString(initStr, initFormat);
            if (date != null) {
                y = MANAGER.parseInt(MANAGER.getStringFromDate(date, "yyyy"));
                m = MANAGER.parseInt(MANAGER.getStringFromDate(date, "MM")) - 1;
                d = MANAGER.parseInt(MANAGER.getStringFromDate(date, "dd"));
            }
        }
        
        DatePickerListener listener = new DatePickerListener(getActivity(), params);
        DatePickerDialog pickerDlg;
        
        pickerDlg = new DatePickerDialog(getActivity(), listener, y, m, d);
        pickerDlg.show();
    }
    
    /**
     * Opens a time picker at the current time, or at initDate parsed with initDateFormat (HH:mm by
     * default). The false argument makes the dialog use the 12-hour display.
     */
    protected final void showTimePicker(Hashtable params) throws Exception {
        String	  initStr       = null;
        String	  initFormat    = null;
        
        int		  h				= 0;
        int		  m				= 0;
        Date	  date;        
        Calendar  cal;
        
        initStr = (String)params.get("initDate");
        initFormat = (String)params.get("initDateFormat");

        cal = Calendar.getInstance();
        h	= cal.get(Calendar.HOUR_OF_DAY);
        m	= cal.get(Calendar.MINUTE);
        
        TimePickerListener listener = new TimePickerListener(getActivity(), params);
        
        if (initStr != null) {
            if (initFormat == null)
            	initFormat = "HH:mm";
            date = MANAGER.getDateFromString(initStr, initFormat);
            if (date != null) {
                h = MANAGER.parseInt(MANAGER.getStringFromDate(date, "HH"));
                m = MANAGER.parseInt(MANAGER.getStringFromDate(date, "mm"));
            }
        }

        TimePickerDialog pickerDlg;
        
        pickerDlg = new TimePickerDialog(getActivity(), listener, h, m, false);
        pickerDlg.show();
    }
    //==========================================================
    // Radio Group
    //==========================================================
    protected static XRadioGroup createRadioGroup(
    		View view,
    		Context activity,
    		Hashtable objectAttr) {
        // A given view must be an XRadioGroup; its buttons are removed and rebuilt. One radio
        // button per entry of the button array, which must exist; no listeners are attached.
        XRadioGroup     g;

        if (view == null)
            g = new XRadioGroup(activity);
        else {
            g = (XRadioGroup)view;
            g.removeAllViews();
        }
        
    	g.setOrientation(RadioGroup.HORIZONTAL);

    	Object[]  array = (Object[])objectAttr.get("button");
     	Hashtable 		hashtable;
        RadioButton tmp;
        
        for (int idx = 0; idx < array.length; ++idx) {
            tmp = new RadioButton(activity);
            hashtable = (Hashtable)array[idx];
            tmp.setText((String)hashtable.get("title"));
            g.addView(tmp);
        }
        
        return g;
    }
    //==========================================================
    // Action
    //==========================================================
    protected final boolean resignFirstResponder() {
		// Runs pendingAction the same way hideInputMethods does, then hides the keyboard when the
		// focused view is an EditText. Returns true only in that case; errors are logged and give
		// false.
		try {
			if(pendingAction != null) {
				Hashtable temp = pendingAction;
				pendingAction = null;
				try {
					doAction(act, temp);
					pendingAction = temp;
				} catch (Exception e) {
				}
			}

			InputMethodManager mgr = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getActivity().getCurrentFocus();
			if (focus != null
					&& MANAGER.isKindOfClass((Object) focus, "EditText")) {
				mgr.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				return true;
			}
		} catch (Exception e) {
			MANAGER.log("resignFirstResponder "+e.toString());
		}
		
		return false;
	}
    	
    //==========================================================
    // View session
    //==========================================================
    protected static void checkLoadData() throws Exception {
    	MANAGER.log("checkLoadData");
    }
    
    /**
     * Waits 100 ms on its own thread, then posts message 0 so handler calls viewWillAppear(true)
     * on its thread.
     */
    public class viewThread implements Runnable{

        private XController controller;

        public viewThread() {
            controller = XController.this;
        }
    	
		public void run() {			
			try{
	    		Message     msg = null;
	            
				Thread.sleep(100);
				msg = Message.obtain();
				msg.what 	= 0;
				
		    	controller.handler.sendMessage(msg);
			} catch(Exception e){
				MANAGER.log("viewThread run1 "+e.toString());
			}
		}    	
    }
    
    /**
     * Returns at once; the appear work happens about 100 ms later through viewThread and handler.
     */
    public void doViewWillAppear(boolean animated) {
		try{
			appearPending = true;
			
	    	// delay appear..
	    	new Thread(new viewThread()).start();
	    	appearing=false; 
		} catch(Exception e){
			MANAGER.log("doViewWillAppear ERROR "+e.toString());
		}
    }
    
    protected void onAppear() {
    	
    }
    
    /**
     * Offers the back press to child PROTO objects first and stops at the first that handles it.
     * Then backAction runs when it has a type; when backAction is set without one, false returns
     * without consulting the plist. Last comes onBackButtonPressed from actionTable. Returns true
     * when something ran.
     */
    protected final boolean processBackButton() {
    	try{
			Enumeration keys = null;
			Object object = null;
			boolean processed=false;
			String key,response;
			PROTO vc = null;
			
			if(objects != null) {    		
				keys = objects.keys();
				while(keys.hasMoreElements()){
					key = (String)keys.nextElement();
					object = objects.get(key);
					
					if(MANAGER.isKindOfClass(object,"PROTO")){
						vc = (PROTO)object;
						processed=vc.processBackButton();
						if(processed) return true;
						else continue;
					}
					else continue;
				}
			}
			
			if (backAction != null) {
				if ((response = (String)backAction.get("type")) != null && response.length() > 0) {
						doAction(act, backAction);
					return true;
				}
				return false;
			}
			
			Hashtable hashtable = null;

			if ((hashtable = (Hashtable)MANAGER.getProp(actionTable, "onBackButtonPressed")) == null)
				return false;
			
			if ((response = (String)hashtable.get("type")) != null && response.length() > 0){
					doAction(act, hashtable);
				return true;
			}
		} catch(Exception e){
			System.out.print("processBackButtonAction "+e.toString());
		}
		return false;
    }
    
    /**
     * Ignored within 1000 ms of the last completed appear. Otherwise runs the plist's
     * viewWillAppear action and onAppear, then for each object: child PROTOs get doViewWillAppear
     * and onAppear, and adapters whose key lacks forRelease get viewWillAppear.
     */
    protected final void viewWillAppear(boolean animated) {    	
		try{
			Enumeration keys = null;
			Object object = null;
			PROTO vc = null; 
			String key;
			long elapsed;
			
			elapsed = (System.currentTimeMillis()-lastViewAppear); 
			if(elapsed <= (long)1000)
				return;
			
			appearing=false;	    	
		    	
			Hashtable hashtable;
			
			if ((hashtable = (Hashtable)MANAGER.getProp(actionTable, "viewWillAppear")) != null){
				doAction(act, hashtable);
			}	
	        onAppear();
	        
			if(objects!=null) {
				keys = objects.keys();
				while(keys.hasMoreElements()){
					key = (String)keys.nextElement();
					object = objects.get(key);
					
					if (MANAGER.isKindOfClass(object,"PROTO")){
						vc = (PROTO)object;
						vc.doViewWillAppear(animated);
						vc.onAppear();
					}
					else{
	                    if(MANAGER.isKindOfClass(object,"XAdapter") && key.indexOf("forRelease")<0){
	                        ((XAdapter)object).viewWillAppear();
	                    }
					}
				}
			}
			// Stamped only after everything succeeded, so an appear that threw is not throttled.
			lastViewAppear = System.currentTimeMillis();
		} catch(Exception e){
			System.out.print("viewWillAppear "+e.toString());
		}
    }
    
	/**
	 * Gaining focus triggers an appear; the 1000 ms throttle in viewWillAppear suppresses rapid
	 * repeats.
	 */
	public class focusChangeListener implements View.OnFocusChangeListener{

		private XController controller = XController.this;
		
		public void onFocusChange(View v, boolean hasFocus) {
			MANAGER.log("Focus Change "+hasFocus+":"+controller.plistUrl);
			if(hasFocus) {
				controller.viewWillAppear(true);
			}
		}
		
	}

    /**
     * Paints bgcolor, then the background image, which covers the color when both exist.
     */
    protected final void applyBackground() throws Exception {  	
        if (actionTable != null) {
        	Drawable draw;
        	int bgColor = MANAGER.getColor(actionTable, "bgcolor");
        	
        	if(bgColor != -1) {
        		((View)view).setBackgroundColor(bgColor);
            }
        
            String url = (String)MANAGER.getBackground(actionTable);
            
            if (url != null) {
                if ((draw = getImage(url)) != null) {
                    ((View)view).setBackgroundDrawable(draw);
                }
            }
        }
    }
    

    /**
     * Returns a copy of table in which $name strings are replaced by values read through
     * resolveReference, and nested tables and arrays are processed the same way unless
     * applyVariables is NO. Null results are stored as empty strings; in arrays, strings that
     * resolve to null are dropped.
     */
    protected final Hashtable applyObjectData(Hashtable table) {
    	Hashtable hashtable;
		Enumeration enumeration = table.keys();
		Hashtable	newTable	= new Hashtable();
		  
		String key;
		String value;
		Object object					= null;
		// Defaults to true; only NO switches recursion off.
		Boolean applyVariables			= true;
		
		try {
			if ((value = (String)table.get("applyVariables")) != null && value.equals("YES"))
				applyVariables = true;
			else if (value != null && value.equals("NO"))
				applyVariables = false;
        
			while(enumeration.hasMoreElements()) {
				key    = (String)enumeration.nextElement();
				object = table.get(key);
				
				if (MANAGER.isKindOfClass(object, "String")) {					
					value  = (String)object;
					object = resolveReference(value);
                } else if (MANAGER.isKindOfClass(object, "Hashtable")) {
                    if (applyVariables)
                        object = (Object)applyObjectData((Hashtable)object);
				} else if (MANAGER.isKindOfClass(object, "Ljava")) {
                    if (applyVariables) {
                        Object[] array = (Object[])object;
                        Vector 	a = new Vector();
                        Object   obj   = new Object();
        				for(int i=0;i<array.length;i++) {
        					object	= array[i];
        					if (MANAGER.isKindOfClass(object, "String")) {
        						obj	= resolveReference((String)object);
        						if (obj != null)
        							a.add(obj);				
            				} else if (MANAGER.isKindOfClass(object, "Hashtable")) {
            					hashtable	= (Hashtable)object;
            					if ((hashtable = applyObjectData(hashtable)) != null)
            						a.add(hashtable);	
            				}
        	    		}
        				
        				object = a.toArray();
                    }
				}
            
				if(object != null) 	newTable.put(key, object);
				else 				newTable.put(key, "");
			}
		} catch (Exception e){
			MANAGER.log("applyObjectData exception "+table);
		}			
		
		return newTable;
    }

	// ViewController


	
	
	

	// testViewCondition
	// variables start with "@"
	// IS:=
	// NOT:!=
	public boolean testViewCondition(String controlString, Hashtable data) {
		// Tests one left=right or left!=right condition, expanding any side that holds @. != is
		// checked first, so a!=b is not read as a! = b. With mode set to edit, @mode=edit is true.
		// No operator, an empty string or any exception gives true.
		try {
			if(controlString == null || controlString.length() <= 0) return true;
			
			int f = 0;
			String v1 = null;
			String v2 = null;
			
			f = controlString.indexOf("!=");
			if(f >= 0) {
				v1 = controlString.substring(0, f).trim();
				v2 = controlString.substring(f + "!=".length()).trim();
				
				if(v1.indexOf("@") >= 0) v1 = (String)replaceVariables(data, v1, true);
				if(v2.indexOf("@") >= 0) v2 = (String)replaceVariables(data, v2, true);

				if(v2.equals(v1) == false) return true;
				return false;
			} 
			
			f = controlString.indexOf("=");
			// f > 0 demands a non-empty left side; a string starting with = counts as no
			// condition.
			if(f > 0) {
				v1 = controlString.substring(0, f).trim();
				v2 = controlString.substring(f + 1).trim();
				
				if(v1.indexOf("@") >= 0) v1 = (String)replaceVariables(data, v1, true);
				if(v2.indexOf("@") >= 0) v2 = (String)replaceVariables(data, v2, true);

				if(v2.equals(v1) == false) return false;
				return true;
			}
			
			return true;
		}
		catch(Exception e) {
			MANAGER.log("testViewCondition error:" + e.toString() + ":" + controlString + ":" + data);
		}

		return true;
	}
	
	/**
	 * Only strings starting with #IMPORT: are imports: the rest names a plist, which is loaded and
	 * has conditions applied as variables. A missing plist gives null; anything else comes back
	 * unchanged, also on error.
	 */
	private Object resolveImport(Object data, Hashtable conditions, boolean conditionRead) throws Exception {
		try {
			if(MANAGER.isKindOfClass(data, "String") == false) return data;
			
			String str = (String) data;
			if(str.indexOf("#IMPORT:") != 0) return data;
			
			Hashtable importedData = MANAGER.loadPlist(str.substring("#IMPORT:".length()), true);
			if(importedData == null) return null;
			
			return (Hashtable) applyVariables(importedData, conditions, conditionRead);
		}
		catch(Exception e) {
			MANAGER.log("getImport error:" + e.toString() + ":" + data);
		}

		return data;
	}
	
	
	/** Puts the resolved value under key; an import whose plist is missing leaves the key out. */
	private void putImport(Hashtable table, String key, Object value, Hashtable conditions, boolean conditionRead) throws Exception {
		Object imported = resolveImport(value, conditions, conditionRead);
		if(imported != null) table.put(key, imported); else table.remove(key);
	}
	
	/**
	 * Expands variables in an action table or string against data without condition mode.
	 */
	public Object applyAllVariables(Object controlObj, Hashtable data) throws Exception {
		return applyVariables(controlObj, data, false);
	}
		
	/**
	 * Returns a copy of controlObj with variables expanded against data. Tables are processed key
	 * by key under rules that keep some keys raw; strings are expanded by replaceVariables;
	 * anything else returns unchanged. conditionRead, also turned on by applyVariables YES, forces
	 * expansion into parts otherwise kept raw.
	 */
	protected final Object applyVariables(Object controlObj, Hashtable data, boolean conditionRead) throws Exception {
		Object rvalue = null;
		String tryIndex = "01";
		String key = "";
		int applied = 0;
		int applyMode = 0;
		
		try {

			if(controlObj == null) return null;
			
			// variable list
			if(data == null) data = new Hashtable();
			
			if(controlObj == null) return null;

			if(MANAGER.isKindOfClass(controlObj, "Hashtable")) {
				// Works on a copy; keys left alone keep the copied value.
				Hashtable table = new Hashtable((Hashtable)controlObj);
				
				
				String applyValue = (String) table.get("applyVariables");
				if(applyValue != null && applyValue.equals("YES")) {
					// applyVariables값이 YES이면 하위 항목까지 변수대입한다.
					conditionRead = true;
					applyMode = 1;
					applied = 1;
				}
				else if(applyValue != null && applyValue.equals("NO")) {
					conditionRead = false;
					// NO keeps nested tables raw while applied is 0.
					applyMode = -1;
				}

				Enumeration controlKeyObj = ((Hashtable)controlObj).keys();
				String applyType = (String) (((Hashtable)controlObj).get("type"));
				
				// With MANAGER.saveParameterAtActionTime, any of these three keys keeps extra raw.
				String saveParamAs = (String) (((Hashtable)controlObj).get("saveParameterAs"));
				String saveParamToDB = (String) (((Hashtable)controlObj).get("saveParameterToDB"));
				String updateParamToDB = (String) (((Hashtable)controlObj).get("updateParameterToDB"));

				Object value = null;
				Hashtable selectedCase = null;
				
				if(applyType == null) applyType = "";
				
				while(controlKeyObj.hasMoreElements()) {
					tryIndex = "00";
					key = (String) controlKeyObj.nextElement();
					// case_ entries are never processed on their own; they only enter through
					// selectScript.
					if(key.indexOf("case_") == 0) continue;
					
					value = ((Hashtable)controlObj).get(key);
					rvalue = value;
					if(value == null) continue;
					
		
					// WARNING:: 변수등을 사용할수 없는 key들..
					
					if(key.equals("eachAction") || key.equals("sourceRecord") || key.equals("objectkey") || key.equals("sequence")) {
						table.put(key, value);
						continue;
					}
					
					// components stays raw except in an event action.
					if(key.equals("components") && applyType.equals("event") == false) {
						table.put(key, value);
						continue;
					}
					
					
					if(key.equals("itemLayout") || key.equals("actionSelector") || key.equals("layoutSelector") || key.equals("sectionLayoutSelector")) { // skip.
						table.put(key, value);
						continue;
					}
					
					if(key.equals("selector") || key.equals("iterator") || key.equals("target")) {
						table.put(key, value);
						continue;
					}
					
					
					// condition type의 extra는 건드리지 않음.
					if(applyType.equals("condition") && key.equals("extra")) {
						table.put(key, value);
						continue;
					}
					
					if(applyType.equals("callAction") && key.equals("name")) { // skip.
						table.put(key, value);
						continue;
					}					

					if(MANAGER.saveParameterAtActionTime && key.equals("extra") && (saveParamAs != null || saveParamToDB != null || updateParamToDB != null)) {
						table.put(key, value);
						continue;
					}					
					
					if(MANAGER.isKindOfClass(value, "String")) { // variable substitution
						
						// case_로 시작하는 값들은 selectScript아래 참조로 연결 시켜준다.
						if(((String)value).indexOf("{$") >= 0 || key.equals("sequence") || key.equals("target") || key.equals("arraySource") || key.equals("viewCondition") || key.equals("fieldName")) {
						}
						else {
							// Reached only for strings without {$ and keys other than sequence,
							// target, arraySource, viewCondition and fieldName; those are skipped
							// and keep their copied raw value.
							String s = (String)(((Hashtable)controlObj).get(key));
							// Inline {@...} references expand with useKeyIfNull, so unresolved
							// ones stay as text.
							if(s != null && s.indexOf("{@") >= 0) {
								Object ro = replaceVariables(data, s, true);

								// selectScript picks the table stored under "case_" plus the
								// resolved value, processes it and merges it in after the other
								// keys, so its keys overwrite same-named siblings. With no matching
								// case, nothing is merged and selectScript keeps its raw text.
								if(key.equals("selectScript")) {
									if(ro != null) {
										String selectCaseKey = "case_" + ro;
										Object caseObj = ((Hashtable)controlObj).get(selectCaseKey);
										
										if(caseObj != null) {
											selectedCase = (Hashtable) applyVariables((Hashtable) caseObj, data, conditionRead);
										}
									}
								}
								else {
									// A null expansion is stored as an empty string; other results
									// may still be #IMPORT: references.
									if(ro == null) {
										table.put(key, "");
									}
									else {
										putImport(table, key, ro, data, conditionRead);
									}
								}
							}
							else if(s != null && s.indexOf("@") == 0) {
								Object rvalue2 = getTargetValue(s, data); // 문장 전체가 변수의 값으로 대체됨.
								if(rvalue2 != null) {
									putImport(table, key, rvalue2, data, conditionRead);
								}
								else {
									table.put(key, resolveImport(value, data, conditionRead));	
								}
							}
							else {
								// Plain text is still checked for #IMPORT:.
								putImport(table, key, value, data, conditionRead);
							}
						}
					}
					else if(MANAGER.isKindOfClass(value, "Hashtable")) {
						// Nested tables stay raw when nothing forced expansion and either
						// applyVariables is NO, or MANAGER.applySubactionAtActionTime is on and
						// this is a manager, custom or useAdapter action whose key is not extra.
						if(applied == 0 && (applyMode == -1 || (MANAGER.applySubactionAtActionTime && key.equals("extra") == false && (applyType.equals("manager") || applyType.equals("custom") || applyType.equals("useAdapter"))))) {
							table.put(key, value);
						}
						else {
							// 외부 plist 삽입 처리.
							
							String subType = (String) (((Hashtable)value).get("type"));
							// A nested {type:import, plist:...} is replaced by that plist, with
							// extra.parameter expanded against data and used for both macros and
							// variables.
							if(subType != null && subType.equals("import")) {
								String subPlist = (String) ((Hashtable)value).get("plist");
								
								if(subPlist != null) {
									Hashtable subData = MANAGER.loadPlist(subPlist, true);
									
									Hashtable extraT = (Hashtable)((Hashtable)value).get("extra");
									Hashtable parameterP = null;
									
									if(extraT != null) parameterP = (Hashtable)extraT.get("parameter");
									
									
									if(parameterP != null) {
										parameterP = (Hashtable)applyAllVariables(parameterP, data); // parameter 설정 
									}
									
									value = applyAllVariables((Hashtable)processMacro(subData, parameterP, 0), parameterP);
								}
							}
							
							
							String xtype = "";
							
							if(subType != null) xtype = subType;
							
							String checkKey = key.toLowerCase();
								
							// 액션의 일부로 쓰이는 항목들은 아직 변수처리를 하지 않도록 함.
							if(applyMode == 0 && conditionRead == false) {
								// Keys containing objectkey or action in any case, the key
								// template, and tables typed custom, manager, alert or actionsheet
								// stay raw.
								if(checkKey.indexOf("objectkey") >= 0 || checkKey.indexOf("action") >= 0 ||  xtype.equals("custom") || xtype.equals("manager") || xtype.equals("alert") || xtype.equals("actionsheet") || key.equals("template")) {
									table.put(key, value);
								}
								else {
									// A table containing itself is copied rather than recursed
									// into, which stops endless recursion.
									if (value != controlObj) {
										table.put(key, applyVariables((Hashtable) value, data, conditionRead));
									} else {
										table.put(key, value);
									}
								}
							}
							else {
								if (value != controlObj) {
									table.put(key, applyVariables((Hashtable) value, data, conditionRead));
								} else {
									table.put(key, value);
								}
							}

						}
					}
					else if (MANAGER.isKindOfClass(value, "Ljava")) {
						tryIndex = "04";
						// Arrays follow the same deferral rule, and arrays under keys containing
						// action stay raw unless conditionRead; otherwise tables recurse, strings
						// expand, and other elements are kept.
						if (
							applied == 0 && 
							MANAGER.applySubactionAtActionTime && key.equals("extra") == false && 
							(applyType.equals("manager") || applyType.equals("custom") || applyType.equals("useAdapter"))
						) 
						{
							table.put(key, value);
						} else if(conditionRead == false && key.toLowerCase().indexOf("action") >= 0) {
							table.put(key, value);
						} else {
							Vector tempObj = new Vector();
							for(int i = 0; i < ((Object[])value).length; i++) {
								if(MANAGER.isKindOfClass(((Object[])value)[i], "Hashtable")) {
									tempObj.add(applyVariables((Hashtable)((Object[])value)[i], data, conditionRead));
								}
								else if(MANAGER.isKindOfClass(((Object[])value)[i], "String")) {
									tempObj.add(replaceVariables(data, (String)(((Object[])value)[i]), true));
								}
								else {
									tempObj.add(((Object[])value)[i]);
								}
							}
							
							
							table.put(key, tempObj.toArray());
						}
					}
					else {
						table.put(key, value);
					}
					
					// A Log key prints its expanded value to the console and is removed from the
					// result.
					if (key.equals("Log")) {
						MANAGER.logToConsole(table.get(key));
						table.remove(key);
					}
					
				}
				if(selectedCase != null) table.putAll(selectedCase);
				
				return table;
			}
			
			// Non-table, non-string values return unchanged.
			if(MANAGER.isKindOfClass(controlObj, "String") == false) return controlObj;

			return replaceVariables(data, (String)controlObj, true);
		}
		catch(Exception e) {
			// Rethrown with the key, step marker and value to locate the failing entry.
			throw(new Exception("applyAllVariables " + key + ":" + tryIndex + ":" + rvalue + ":" + e.toString()));
		}
	}
	
	
	/**
	 * Styles a label from parameter, reusing parent when given (it must be an XTextView). A
	 * rotateText array is handed to rotateText with rotateNum (default 1) and an interval taken in
	 * seconds, 1 by default; rotateInterval 2.5 gives 2500 ms.
	 */
	protected final TextView createLabel(View parent, Context context, Hashtable parameter, Hashtable data) {
		XTextView label = ((parent == null ? new XTextView(context) : (XTextView)parent));
		label.parameter = parameter;
			
		applyLabelStyle(label, parameter, data);
		
		int rotateInterval = 1000;
		if(parameter.get("rotateInterval") != null) rotateInterval = (int)(MANAGER.getDouble(parameter, "rotateInterval") * 1000);
		
		Object rotateText = MANAGER.getProp(parameter, "rotateText");
		if(rotateText != null && MANAGER.isKindOfClass(rotateText, "Ljava")) {
			int rotateNum = MANAGER.getInt(parameter, "rotateNum", 1);
			label.rotateText((Object[])rotateText, rotateInterval, rotateNum);
		}
		
		return label;
	}
	
	
	
	/**
	 * Applies text, colors, background image, shadow, spacing, padding, font, size, line limits,
	 * ellipsizing and alignment from desc. data, when given, expands variables in the text and
	 * supplies backgroundimage. Errors are logged, leaving the style partly applied.
	 */
	protected final void applyLabelStyle(TextView label, Hashtable desc, Hashtable data) {
		try {
			int color = -1;
		
	
			color = MANAGER.getColor(desc, "textcolor");
			// Colors get defaults when missing, so a reused label does not keep an old color.
			if(color != -1) label.setTextColor(color);
			else label.setTextColor(MANAGER.getColor("0,0,0,1"));
		
			color = MANAGER.getColor(desc, "backgroundcolor");
			if(color != -1) label.setBackgroundColor(color);
			else label.setBackgroundColor(Color.TRANSPARENT);
		
			// The background image is read from data, not desc.
			Object object = MANAGER.getProp(data, "backgroundimage");
			if(object != null) {
				label.setBackgroundDrawable(resolveDrawable(object, true));
			}
		
			// SHADOW
			color = MANAGER.getColor(desc, "shadowcolor");
			float[] formation = MANAGER.getFloatArray(desc, "shadowdirection");
			
			// shadowdirection needs three numbers: radius, dx and dy, in setShadowLayer's order.
			if(color != -1 && formation != null && formation.length >= 3) label.setShadowLayer(formation[0], formation[1], formation[2], color);
						
			
			
			formation = MANAGER.getFloatArray(desc, "linespacing");
			if(formation != null) {
				// linespacing is [extra, multiplier], as setLineSpacing takes them.
				label.setLineSpacing(formation[0], formation[1]);
			}
			
			Object sobject = (String) MANAGER.getProp(desc, "title");
			if(sobject == null) sobject = (String) MANAGER.getProp(desc, "text");
		
			// A literal backslash-n in the text becomes a newline.
			String tstring = (sobject == null ? null : MANAGER.replaceStr((String)sobject, "\\n", "\n"));
	
			if(tstring != null && data != null) tstring = (String) replaceVariables(data, tstring, true);
			
			String linkfy = MANAGER.getStr(desc, "linkfy");
			
			if(linkfy != null && tstring != null) {
				SpannableString s = SpannableString.valueOf(tstring);
				
				// Linkify.ALL combines web URLs, email addresses, phone numbers and map addresses.
				// Linked text is appended to existing text, not set, and skips inline
				// expansion.
				
				//분석범위 지정
				Linkify.addLinks(s, Linkify.ALL);
				
				label.append(s);
			}
			else if(tstring != null && label instanceof XTextView) {
				((XTextView) label).setText(expandInlineVariables(tstring));
			}
			else if(tstring != null) {
				label.setText(expandInlineVariables(tstring));
			}
			
			
			String tempstring = null;
			Object lobject = (String) MANAGER.getProp(desc, "font");

			float[] insets = MANAGER.getFloatArray(desc, "padding");
			if(insets != null) {
				// padding is left, top, right, bottom, scaled horizontally or vertically.
				label.setPadding((int)MANAGER.scaleX(insets[0]), (int)MANAGER.scaleY(insets[1]), (int)MANAGER.scaleX(insets[2]), (int)MANAGER.scaleY(insets[3]));
			}
			
			boolean bold = false;
			String tboldstring = (String) MANAGER.getProp(desc, "bold");
				
			if(tboldstring != null && tboldstring.equals("YES")) {
				bold = true;
				// Bold uses the fake-bold paint flag, cleared otherwise so a reused label loses
				// it.
				label.setPaintFlags(label.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			}
			else label.setPaintFlags(label.getPaintFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);

			try {
				tempstring = (String) MANAGER.getProp(desc, "assetfont");

				if(lobject != null) {
					// Substring tests in this order: sans-serif contains sans, so it picks
					// SANS_SERIF before the serif test is reached.
					if(((String)lobject).indexOf("monospace") >= 0) label.setTypeface(Typeface.MONOSPACE);
					else if(((String)lobject).indexOf("sans") >= 0) label.setTypeface(Typeface.SANS_SERIF);
					else if(((String)lobject).indexOf("serif") >= 0) label.setTypeface(Typeface.SERIF);
				}
				else if(tempstring != null) {
					// assetfont is used only when font is absent, made bold when bold is YES.
					label.setTypeface(Typeface.create(MANAGER.getFontAsset(tempstring), (bold == true ? Typeface.BOLD : Typeface.NORMAL)));
				}
			}
			catch(Exception e) {
				MANAGER.log("FONTERROR " + e.toString());
			}
			
			label.setTextSize(MANAGER.getReal(desc, "fontsize", MANAGER.defaultFontSize));
			
			
			
			Double linenum = MANAGER.getDouble(desc, "lineNum");
			if(linenum == null) linenum = MANAGER.getDouble(desc, "linenum");
			
			// lineNum or linenum limits the lines; without it the label is sized from pos, and
			// MANAGER.versionNum 0 or below swaps the width and height indexes.
			if(linenum != null) {
				label.setMaxLines(linenum.intValue());
			}
			else {
				int[] pos = MANAGER.getIntArray(desc, "pos"); 
				
				if(pos != null && pos.length >= 4) {
					if(MANAGER.versionNum <= 0) {
						label.setWidth(pos[3]);
						label.setHeight(pos[2]);
					}
					else {
						label.setWidth(pos[2]);
						label.setHeight(pos[3]);
					}
					
				}				
			}
			
			String breakMode = (String)MANAGER.getProp(desc, "breakMode"); // 줄바꿈등을 설정한다.
			// breakMode forces a single line; wordwrap, charwrap and clip scroll as a marquee, and
			// unknown modes ellipsize at the start.
			if(breakMode != null) {
				label.setSingleLine(true);
				if(breakMode.equals("wordwrap")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("charwrap")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("clip")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(breakMode.equals("headtrunc")) label.setEllipsize(TextUtils.TruncateAt.START);
				else if(breakMode.equals("tailtrunc")) label.setEllipsize(TruncateAt.END);
				else if(breakMode.equals("middletrunc")) label.setEllipsize(TruncateAt.MIDDLE);
				else label.setEllipsize(TruncateAt.START);
			}
			
			String truncate = (String) MANAGER.getProp(desc, "truncate"); // 문자열 확장시 말줄임을 설정한다.
			// truncate also forces a single line and, set after breakMode, wins over it; unknown
			// values ellipsize at the end.
			if(truncate != null) {
				label.setSingleLine(true);
				if(truncate.equals("END")) label.setEllipsize(TruncateAt.END);
				else if(truncate.equals("MARQUEE")) label.setEllipsize(TruncateAt.MARQUEE);
				else if(truncate.equals("MIDDLE")) label.setEllipsize(TruncateAt.MIDDLE);
				else if(truncate.equals("START")) label.setEllipsize(TruncateAt.START);
				else label.setEllipsize(TruncateAt.END);
			}
			
			String textAlign = (String) MANAGER.getProp(desc, "align");		
			if(textAlign == null) textAlign = (String) MANAGER.getProp(desc, "textalign");
	
			String verticalTextAlign = (String) MANAGER.getProp(desc, "valign");
			
			
			// Buttons default to centered text both ways.
			if(textAlign == null && MANAGER.isKindOfClass(label, "XButton")) textAlign = "center";
			if(verticalTextAlign == null && MANAGER.isKindOfClass(label, "XButton")) verticalTextAlign = "center";
			
			
			// With no line setting at all, the label is one line ending in an ellipsis.
			if(breakMode == null && truncate == null && linenum == null) {
				label.setSingleLine(true);
				label.setEllipsize(TruncateAt.END);
			}

			int flag = 0;
			
			if(textAlign == null || textAlign.equals("left")) flag |= Gravity.LEFT; // No Align
			else if(textAlign.equals("right")) flag |= Gravity.RIGHT;
			else if(textAlign.equals("center")) flag |= Gravity.CENTER_HORIZONTAL;
			else if(textAlign.equals("fill")) flag |= Gravity.FILL_HORIZONTAL;
			
			
			// A missing valign takes the app delegate's labelDefaultVAlign, then center.
			if(verticalTextAlign == null) {
				DELEGATE delegate = getAppDelegate();
				
				if(delegate.labelDefaultVAlign != null) {
					verticalTextAlign = delegate.labelDefaultVAlign;
				}
			}			
			
			if(verticalTextAlign == null || verticalTextAlign.equals("center")) flag |= Gravity.CENTER_VERTICAL;
			else if(verticalTextAlign.equals("top")) flag |= Gravity.TOP;
			else if(verticalTextAlign.equals("bottom")) flag |= Gravity.BOTTOM;
			else if(verticalTextAlign.equals("fill")) flag |= Gravity.FILL_VERTICAL;
		

			// Zero only when both aligns are unrecognized words; gravity is then left as it was.
			if(flag == 0) return;
			

			label.setGravity(flag);
		}
		catch(Exception e) {
			MANAGER.log("XController.createlabel:" + e.toString());
		}
	}







	/**
	 * Builds or restyles an XTextView from propTable. Text is title or text, expanded against
	 * values and stripped of leftover {@...}; fileName, when set, replaces it with that file's
	 * contents. Missing colors default to black text on white. leftImage and rightImage become
	 * compound drawables.
	 */
	protected final TextView buildTextView(View cell, Context act,
			Hashtable propTable, Hashtable values) throws Exception {

		XTextView textRef = null;

		if (cell == null) {
			textRef = new XTextView(act);
		} else {
			textRef = (XTextView) cell;
		}

		int color;

		if ((color = MANAGER.getColor(propTable, "textcolor")) != -1) {
			textRef.setTextColor(color);
		} else {
			textRef.setTextColor(MANAGER.getColor("0,0,0,1"));
		}

		if ((color = MANAGER.getColor(propTable, "backgroundcolor")) != -1) {
			textRef.setBackgroundColor(color);
		} else {
			textRef.setBackgroundColor(Color.WHITE);
		}
		Drawable leftDrawable = null;
		Drawable rightDrawable = null;
		String leftImage = (String) MANAGER.getProp(propTable, "leftImage");
		String rightImage = (String) MANAGER.getProp(propTable, "rightImage");
		if (leftImage != null) {
			leftDrawable = getImage(leftImage);
		}

		if (rightImage != null) {
			rightDrawable = getImage(rightImage);
		}
		
		textRef.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);

		String title = (String) MANAGER.getProp(propTable, "title");
		String fileName = (String) MANAGER.getProp(propTable, "fileName");

		if (title == null) {
			title = (String) MANAGER.getProp(propTable, "text");
		}

		if (title != null && values != null)
			title = (String) replaceVariables(values, title, true);
		if (title != null) {
			title = expandInlineVariables(title);
			textRef.setText(title);
		}
		float fontSize = MANAGER.getReal(propTable, "fontsize",
				MANAGER.defaultFontSize);

		textRef.scaleFontSize = (String) (MANAGER.getProp(propTable,
				"scaleFontSize"));

		String font = (String) MANAGER.getProp(propTable, "font");
		String isBold = (String) MANAGER.getProp(propTable, "bold"); // NO YES
		String assetFont = (String) MANAGER.getProp(propTable, "assetfont");

		Typeface typeface;
		boolean _isBold = false;
		if (isBold != null && isBold.equals("YES")) {
			_isBold = true;
			textRef.setPaintFlags(textRef.getPaintFlags()
					| Paint.FAKE_BOLD_TEXT_FLAG);
		} else {
			textRef.setPaintFlags(textRef.getPaintFlags()
					& ~Paint.FAKE_BOLD_TEXT_FLAG);
		}

		if (font != null) {
			// font is a file path loaded with createFromFile; assetfont is used only without it.
			typeface = Typeface.createFromFile(font);
			textRef.setTypeface(Typeface.create(typeface, _isBold ? Typeface.BOLD : Typeface.NORMAL));
		} else if (assetFont != null) {
			typeface = MANAGER.getFontAsset(assetFont);
			textRef.setTypeface(Typeface.create(typeface, _isBold ? Typeface.BOLD : Typeface.NORMAL));
		}

		textRef.setTextSize(fontSize);

		Double lineNumObj;
		lineNumObj = MANAGER.getDouble(propTable, "lineNum");

		if (lineNumObj == null) {
			lineNumObj = MANAGER.getDouble(propTable, "linenum");

		}
		if (lineNumObj != null) {
			// setLines fixes the height at that many lines.
			textRef.setLines(lineNumObj.intValue());
		}
		String valOfProperty;
		valOfProperty = (String) MANAGER.getProp(propTable, "truncate");
		// truncate makes the view single-line; unrecognized values leave ellipsizing unchanged.
		if (valOfProperty != null) {
			textRef.setTransformationMethod(new SingleLineTransformationMethod());

			if (valOfProperty.equals("END"))
				textRef.setEllipsize(TextUtils.TruncateAt.END);
			else if (valOfProperty.equals("MARQUEE")) {
				textRef.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			} else if (valOfProperty.equals("MIDDLE")) {
				textRef.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			} else if (valOfProperty.equals("START")) {
				textRef.setEllipsize(TextUtils.TruncateAt.START);
			}
		}

		if (fileName != null) {
			textRef.setText(MANAGER.readFile(fileName));
		}

		return textRef;

	}

	public void setObjectValues(Hashtable values) {

		values.remove("order");

		Enumeration e = values.keys();
		while (e.hasMoreElements()) {

			String key = (String) e.nextElement();

			if (key.equals("_tagId"))
				continue;

			String exp = (String) values.get(key);

			String target = (String) replaceVariables(variables, key, true);

			Object newVal = replaceVariables(variables, exp, true);
			setTargetValue(target, (String) newVal, variables);

		}

	}

	/**
	 * Builds a horizontal row of check boxes titled from the button array, which must exist; a
	 * reused layout is emptied first. No listeners are attached.
	 */
	protected static ViewGroup buildButtonLayout(View tvcell, Context act,
			Hashtable propTable) {

		XLinearLayout linearBottomLayout = null;
		// buttons are stored in an array

		if (tvcell == null) {
			linearBottomLayout = new XLinearLayout(act);
		} else {
			linearBottomLayout = (XLinearLayout) tvcell;
			linearBottomLayout.removeAllViews();
		}

		linearBottomLayout.setOrientation(LinearLayout.HORIZONTAL);

		Object[] buttonArray = (Object[]) MANAGER.getProp(propTable, "button");

		for (int btnIndex = 0; btnIndex < buttonArray.length; btnIndex++) {
			Hashtable btnTable = (Hashtable) buttonArray[btnIndex];
			CheckBox button = new CheckBox(act);
			button.setText((String) btnTable.get("title"));
			linearBottomLayout.addView(button);
		}

		return linearBottomLayout;

	}

	protected final Object makeVariablesBlank(Object obj) throws Exception {

		if (obj == null) {
			return null;
		}

		try {

			if (obj == null) {
				return null;
			}

			else if (MANAGER.isKindOfClass(obj, "Hashtable")) {
				Hashtable hash = (Hashtable) obj;
				Hashtable newHash = new Hashtable(hash);
				Enumeration keyList = newHash.keys();
				while (keyList.hasMoreElements()) {
					String key = (String) keyList.nextElement();
					Object element = newHash.get(key);
					if (element != null) {
						if (element.getClass().getName().indexOf("String") >= 0) {
							String str = (String) newHash.get(key);
							str = expandInlineVariables(str);
							newHash.put(key, str);
						} else if (element.getClass().getName()
								.indexOf("Hashtable") >= 0) {
							newHash.put(key,
									makeVariablesBlank((Hashtable) element));
						} else if (element.getClass().getName()
								.indexOf("Ljava") >= 0) {
							// object arrays: blank every nested table
							Object[] objArray = (Object[]) element;
							Vector objList = new Vector();
							for (int count = 0; count < objArray.length; count++) {
								if (MANAGER.isKindOfClass(objArray[count],
										"Hashtable")) {
									objList.add(makeVariablesBlank((Hashtable) objArray[count]));
								} else {
									objList.add(objArray[count]);
								}
							}
							newHash.put(key, objList.toArray());
						}
					}
				}
				return newHash;
			} else if (MANAGER.isKindOfClass(obj, "String")) {
				String str = (String) obj;
				str = expandInlineVariables(str);
				return str;
			} else {
				return obj;
			}
		} catch (Exception err) {
			throw new Exception("makeVariablesBlank " + err.toString());

		}
	}

	/**
	 * $name reads self.name through getTargetValue with variables as data; $a.b reads a.b. Strings
	 * without a leading $ come back as literals, and null as null.
	 */
	private Object resolveReference(String key) {

		if (key != null) {

			if (key.indexOf("$") == 0) {
				key = key.substring(1);
				// unqualified names refer to this controller
				if (key.indexOf(".") < 0) {
					key = "self." + key;
				}

				return getTargetValue(key, variables);
			} else {
				return key;
			}
		}
		return null;
	}

	/**
	 * Delegated entirely to the app delegate's testSwitch.
	 */
	protected final String evaluateSwitch(Hashtable condTable) {

		return getAppDelegate().testSwitch(condTable);
	}

	/**
	 * With string arg1 and arg3, arg2 picks a comparison; other argument types and unknown
	 * operators go to the app delegate. Comparisons are lexicographic, so 10 lt 9 is true. A
	 * missing arg2 matches no operator.
	 */
	protected final boolean evaluateCondition(Hashtable condTable) {

		Object obj1 = condTable.get("arg1");
		Object obj3 = condTable.get("arg3");
		if (MANAGER.isKindOfClass(obj1, "String") && MANAGER.isKindOfClass(obj3, "String")) {

		} else {
			return getAppDelegate().testCondition(condTable);
		}
		String left = (String) condTable.get("arg1");
		String cond = (String) condTable.get("arg2");
		String right = (String) condTable.get("arg3");

		if (left == null) {
			left = "";
		}
		if (cond == null) {
			cond = "";
		}
		if (right == null) {
			right = "";
		}

		if (cond.equals("lt")) {
			if (left.compareTo(right) < 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("leq")) {
			if (left.compareTo(right) <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("geq")) {
			if (left.compareTo(right) >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("gt")) {
			if (left.compareTo(right) > 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("equal")) {

			if (left.compareTo(right) == 0) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("notequal")) {
			if (left.compareTo(right) != 0) {
				return true;
			} else {
				return false;
			}

		} else if (cond.equals("strlen")) {

			// true if the length of arg1 is below the number in arg3
			int len = MANAGER.parseInt(right);
			if (left.length() < len) {
				return true;
			} else {
				return false;
			}
		} else if (cond.equals("isEmpty")) {
			if (left.length() == 0) {
				return true;
			} else {
				return false;
			}
		}
		return getAppDelegate().testCondition(condTable);

	}

	/**
	 * Reads the text inside the first parentheses, or the whole expression. key=value gives the
	 * index of the first table whose key holds that string, -1 when none; otherwise the text is
	 * parsed as an index. On [{id:5},{id:7}], id=7 gives 1.
	 */
	private static int findArgumentIndex(String expr, Object[] array) {
		int lIdx = expr.indexOf("(");
		int rIdx = expr.indexOf(")", lIdx);
		String elementStr = null;
		if (lIdx > 0 && rIdx > 0) {
			elementStr = expr.substring(lIdx + 1, rIdx);
		} else {
			elementStr = expr;
		}

		// "key=value" selects the first table whose key holds that value
		int equalIdx = elementStr.indexOf("=");
		if (equalIdx > 0) {

			String[] arr = elementStr.split("=");
			for (int index = 0; index < array.length; index++) {
				Object obj = array[index];
				if (MANAGER.isKindOfClass(obj, "Hashtable")) {
					Hashtable table = (Hashtable) obj;
					Object value = table.get(arr[0]);
					if (value == null) {
						continue;
					}
					if (MANAGER.isKindOfClass(value, "String")) {
						if (value.equals(arr[1])) {
							return index;
						}
					}
				}
			}

			return -1;
		}

		return MANAGER.parseInt(elementStr);
	}

	/**
	 * Runs the plist's onPause action; every error, including one from a null actionTable, is
	 * swallowed.
	 */
	public void doOnPause() {

		Hashtable actionTransTable = null;
		try {
			actionTransTable = (Hashtable) actionTable.get("onPause");
			if (actionTransTable == null)
				return;
			doAction(act, actionTransTable);

		} catch (Exception e) {

		}
	}

	/**
	 * The text between the first ( and the next ) is parsed as a JSON object, so a ) inside the
	 * JSON ends it early. Without parentheses the result is null.
	 */
	private static Hashtable parseJsonArgs(String expr) throws Exception {
		final String leftBrace = "(";
		final String rightBrace = ")";

		int lIdx = expr.indexOf(leftBrace);
		int rIdx = expr.indexOf(rightBrace, lIdx);
		if (lIdx > 0 && rIdx > 0) {
			String jsonStr = expr.substring(lIdx + 1, rIdx);
			JSONObject json = new JSONObject(jsonStr);
			return MANAGER.parseJSON(json);
		}
		return null;
	}

	/**
	 * Sets each entry through setVariable, so string values are expanded first.
	 */
	protected final void putAllValues(Hashtable args) {
		Enumeration enu = args.keys();
		while (enu.hasMoreElements()) {
			String key = (String) enu.nextElement();
			Object val = args.get(key);
			setVariable(key, val);
		}
	}

	protected final void setVariable(String key, Object val) {

		if (MANAGER.isKindOfClass(val, "String")) {
			val = replaceVariables(variables, (String) val, true);
		}

		if (variables == null)
			variables = new Hashtable();

		setTargetValue(key, val, variables);

	}

	public Object getTargetObject(String target, Hashtable values)
			throws Exception {
		return getTargetObject(target, values, false);
	}

	/**
	 * Splits a path from its filters: getTargetValue and filterValue use it, so a.b:+=1:*=2 gives
	 * a.b, +=1 and *=2, while colons inside brackets stay, as in f(x:y):z. A string starting with
	 * { loses its first and last characters first. An empty string gives null.
	 */
	private static String[] splitTopLevel(String args) {
		// strips enclosing braces, then splits on ':' outside of brackets

		int start = args.indexOf("{");
		if (start == 0) {
			int end = args.length() - 1;
			args = args.substring(1, end);
		}

		int index;
		char c;
		char buffer[] = new char[2400];
		int bufferIndex = 0;
		int nestedC = 0;
		Vector targetBuilder = new Vector();

		int argLen = args.length();

		for (index = 0; index < argLen; index++) {
			c = args.charAt(index);

			if ((c == ':') && nestedC <= 0) {
				if (nestedC == 0 && c == ':') {
					targetBuilder.add(new String(buffer, 0, bufferIndex));
					bufferIndex = 0;
				}
				continue;
			}

			if (c == '(' || c == '{' || c == '[') {
				nestedC++;
			} else if (c == ')' || c == '}' || c == ']') {
				nestedC--;
			}

			buffer[bufferIndex] = c;

			bufferIndex++;
		}

		if (bufferIndex > 0) {
			targetBuilder.add(new String(buffer, 0, bufferIndex));
		}

		if (index < args.length()) {
			targetBuilder.add(args.substring(index));
		}

		if (targetBuilder.size() > 0) {
			String[] array = new String[targetBuilder.size()];
			Object tmpArray[] = targetBuilder.toArray();
			for (index = 0; index < tmpArray.length; index++) {
				array[index] = (String) tmpArray[index];
			}
			return array;
		}
		return null;

	}

	/**
	 * For _substr(1,3) the ( raises the depth to 1 and is skipped, commas at depth 1 end an
	 * argument, and the final ) drops the depth to 0 so it is not kept: the result is 1 and 3,
	 * each passed through replaceVariables. Commas inside nested brackets stay, so f(a(b),c) gives
	 * a(b) and c. Text before the first bracket is ignored.
	 */
	private Object[] splitAndResolveArgs(String args, Hashtable values) {
		// splits the outer argument list on ',' and resolves each argument
		int index;
		char c;
		char buffer[] = new char[1024];
		int bufferIndex = 0;
		int nestedC = 0;
		Vector targetBuilder = new Vector();

		int argLen = args.length();

		for (index = 0; index < argLen; index++) {
			c = args.charAt(index);

			if ((c == ',') && nestedC <= 1)
			{
				if (nestedC == 1) {
					String exp = new String(buffer, 0, bufferIndex);
					Object obj = replaceVariables(values, exp, true);
					targetBuilder.add(obj);
					bufferIndex = 0;
				}
				continue;
			}

			if (c == '(' || c == '{' || c == '[') {

				nestedC++;

			} else if (c == ')' || c == '}' || c == ']') {

				nestedC--;

			}

			if (nestedC > 0) {
				if (!(c == '(' && nestedC == 1)) { // skip the opening parenthesis
					buffer[bufferIndex] = c;
					bufferIndex++;
				}
			}
		}

		if (bufferIndex > 0) {

			String exp = new String(buffer, 0, bufferIndex);
			Object obj = replaceVariables(values, exp, true);
			targetBuilder.add(obj);
		}

		return targetBuilder.toArray();

	}

	private Object resolveParenthesizedValue(String exp, Hashtable values) {
		Vector list = new Vector();

		Object value = null;

		int leftBracket = exp.indexOf("(");
		int rightBracket = exp.lastIndexOf(")");

		if (leftBracket >= 0 && rightBracket > leftBracket) {
			String function = exp.substring(leftBracket + 1, rightBracket);

			value = replaceVariables(values, function, true);

			return value;
		}
		return null;
	}

	
    /**
     * Walks a dotted path and returns what it reaches. The walk starts at this controller, or at
     * data when data has the first token. Each token is a branch control (if, else_if, else,
     * end_if), a navigation step, an operation on the current target, or a key looked up in the
     * current table, child objects or stash. With isDataAdapter a write path stops at the last
     * table. A single token is looked up in data, then variables, then as self.token.
     */
    public Object getTargetObject(String holder, Hashtable data, boolean isDataAdapter) throws Exception
    {
    	int i;
    	if (holder.indexOf("@")==0) holder=holder.substring(1);
		String [] elements=parseToken(holder);
		// each entry tells whether a following else branch is to run; SKIP marks an if met in a
		// skipped branch
		Stack ifStack=new Stack(); 
		Object current=this;
		Object prevObj=null;
		String prevEl=""; 
		String fstate="00";
		boolean skipToEnd=false;
		// For row.title with data {row:{...}} the walk starts in data.
		if (data!=null && data.get(elements[0])!=null){
			current=data;
		}
		try{
					if (elements.length>1){
						for (i=0;i<elements.length;i++)
						{
							String element=elements[i];
							// Tokens holding {@...} are expanded first, so items.{@key} reads the
							// entry named by key's value.
							if (element.indexOf("{@")>=0) 
								element=(String)resolveValue(data, element, isDataAdapter);
							String lcName=element.toLowerCase();
							prevEl=element;
							prevObj=current;
							String nextElement=null;
							if (i<elements.length-1) nextElement=elements[i+1];
							// A step that left null resets the target to this controller.
							if (current==null) current=this; 
							fstate="01";
							Hashtable oData=null;
							// oData is the child table used for name lookups and _remove: objects
							// for a controller, stash for an XAbsLayout, null for anything else.
							if (MANAGER.isKindOfClass(current,"XController")) 
								oData=((XController)current).objects;
							if (MANAGER.isKindOfClass(current,"XAbsLayout")) 
								oData=((XAbsLayout)current).stash;
							fstate="02";
							// Trace for if(c).x.else.y.end_if: when c is YES, NO is pushed and x
							// runs; else sees NO and skips y; end_if pops. When c is not YES, YES
							// is pushed and x is skipped; else sees YES and runs y. A condition
							// counts only as exactly YES.
							if (element.startsWith("if("))
							{
								Object cd=skipToEnd?"NO":resolveParenthesizedValue(element, data);
								if (cd.equals("YES")) {
									skipToEnd=false;
									ifStack.push("NO");
								}else {
									ifStack.push(skipToEnd?"SKIP":"YES");
									skipToEnd=true;
								}
								MANAGER.log("if "+skipToEnd+" "+cd);
							}
							else if (element.equals("else"))
							{
								if (ifStack.lastElement().equals("YES")) skipToEnd=false;
								else skipToEnd=true;
								MANAGER.log("else "+skipToEnd+" "+ifStack.lastElement());
							}else if (element.startsWith("else_if("))
							{
								// else_if is tested only while no earlier branch ran (top YES); a
								// true one replaces the top with NO so later branches skip.
								if (ifStack.lastElement().equals("YES")){
									Object cd=resolveParenthesizedValue(element, data);
									if (cd.equals("YES")) {
										skipToEnd=false;
										ifStack.pop();
										ifStack.push("NO");
									}else {
										skipToEnd=true;
									}									
								}
								else skipToEnd=true; 
							}else if (element.equals("end_if"))
							{
								// the branch around the block goes on, unless the if stood in a skipped one
								skipToEnd=ifStack.pop().equals("SKIP");
							}else if (skipToEnd==false){
								if (element.equals("self")){
									current=this;
								}else if (element.equals("parent")){
									fstate="03";
									if (current==null) return null;
									fstate="04";
									// parent moves a controller to its parentController, or a view
									// to its nearest XAbsLayout ancestor, null when there is none.
									if (MANAGER.isKindOfClass(current,"XController") && ((XController)current).parentController!=null)
										current=((XController)current).parentController;
									else if (MANAGER.isKindOfClass(current,"View")){
										current=((View)current).getParent();
										while (current!=null && !MANAGER.isKindOfClass(current, "XAbsLayout"))
											if (MANAGER.isKindOfClass(current, "View"))
												current=((View)current).getParent();
											else current=null;										
									}
								}else if (element.equals("navigator")){
									// the target stays unchanged
								}else if (element.equals("leftNavigationItem")){
									current=((XController)current).headerLeft;
								}else if (element.equals("rightNavigationItem")){
									current=((XController)current).headerRight;
								}else if(element.equals("segment") && MANAGER.isKindOfClass(current,"XBarButtonItem")){
									current=((XBarButtonItem)current).segment;
								}else if (element.equals("record") && MANAGER.isKindOfClass(current, "XFORM")){
									// record creates the variables table on demand so writes
									// through record.x have a target.
									if (((XFORM)current).variables==null) 
										((XFORM)current).variables=new Hashtable();
									current=(((XFORM)current).variables);  
								}else if (element.equals("record") && MANAGER.isKindOfClass(current, "XLIST")){
									if (((XLIST)current).variables==null) 
										((XLIST)current).variables=new Hashtable();
									current=(((XLIST)current).variables);  
								}else if (element.equals("_selectNext") && MANAGER.isKindOfClass(current, "XLIST")){
									((XLIST)current).selectNext();
								}else if (element.equals("_selectPrev") && MANAGER.isKindOfClass(current, "XLIST")){
									((XLIST)current).selectPrev();
								}else if (element.equals("list") && MANAGER.isKindOfClass(current, "XLIST")){
									// list and folder consume the next token as the name to
									// resolve.
									String listName=elements[++i];
									current=((XLIST)current).resolveReference(listName);
								}else if (element.equals("selectedRowNum") && MANAGER.isKindOfClass(current, "XLIST")){
									current=new Integer(((XLIST)current).getSelectedRowNum());
								}else if (element.equals("lastRowNum") && MANAGER.isKindOfClass(current, "XLIST")){
									current=new Integer(((XLIST)current).items.length-1);
								}else if (element.equals("selected") && MANAGER.isKindOfClass(current, "XLIST")){
									// selected gives the row at the selected index, or null with
									// no items or no selection.
									if (((PROTO)current).items!=null && ((PROTO)current).getSelectedRowNum()>=0)
										current=(Hashtable)((PROTO)current).items[((PROTO)current).getSelectedRowNum()];
									else current=null;  
								}else if (element.equals("folder") && MANAGER.isKindOfClass(current, "XLIST")){
									String folderName=elements[++i];
									current=((XLIST)current).resolveReference(folderName);
								}else if (element.indexOf("_bringToFront")==0 && MANAGER.isKindOfClass(current,"View")){
									((View)current).getParent().bringChildToFront(((View)current));
								}else if (element.indexOf("_sendToBack")==0 && MANAGER.isKindOfClass(current,"View")){
									// _sendToBack re-adds the view at index 0 with its
									// RelativeLayout params, which draws it behind its siblings;
									// _bringToFront above does the opposite through the parent.
									ViewGroup vp=(ViewGroup)((View)current).getParent();
									vp.removeView(((View)current)); 
									RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)((View)current).getLayoutParams();  
									vp.addView(((View)current),0,lp);
									 
								}else if (element.indexOf("_remove(")==0 && MANAGER.isKindOfClass(current, "PROTO")){
									// _remove(name) drops the named child from oData after taking
									// it off screen: views leave their parent, PROTO children also
									// release their drawables, and adapters free their data.
									Object args[]=splitAndResolveArgs(element, data);  
									Object obj; 
									if ((obj=oData.get((String)args[0]))!=null){
										if (MANAGER.isKindOfClass(obj,"View"))  {
											MANAGER.log("REMOVE "+current+":"+((ViewGroup)((View)obj).getParent()));
											((ViewGroup)((View)obj).getParent()).removeView((View)obj);
										}
										else if (MANAGER.isKindOfClass(obj,"PROTO")) {
											((ViewGroup)((View)((PROTO)obj).view).getParent()).removeView((View)((PROTO)obj).view);
											((PROTO)obj).unbindDrawables();
										}else if (MANAGER.isKindOfClass(obj,"XAdapter")) 
											((XAdapter)obj).freeData();
										oData.remove((String)args[0]);									
									}
								}else if (element.indexOf("_remove")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
										((XAdapter)current).freeData();
								}else if (element.equals("tabledata") && MANAGER.isKindOfClass(current, "XLIST")){
									current=((XLIST)current).items;  
								}else if (element.equals("state") && MANAGER.isKindOfClass(current, "XButton")){
									current=((XButton)current).getBtnState();
								}else if (element.equals("subfolders") && MANAGER.isKindOfClass(current, "XTREE")){
									if (((XLIST)current).folderData==null) return null;
									current=((XLIST)current).folderData.get("subfolders");
								}else if (element.equals("subfolders") && MANAGER.isKindOfClass(current, "Hashtable")){
									current=((Hashtable)current).get("subfolders");
								}else if (element.indexOf("_items")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									// _items takes an index or key=value through
									// findArgumentIndex; an index out of range ends the whole walk
									// with null.
									Object args[]=splitAndResolveArgs(element, data);
									int recordIndex=findArgumentIndex((String)args[0], (Object [])current);
									if (recordIndex>=0 && recordIndex<((Object [])current).length)
										current=((Object [])current)[recordIndex];
									else return null;
								}else if (element.indexOf("_items")==0){
									// an index lookup on anything but an array leaves the target unchanged
								}else if (element.indexOf("_move")==0 && MANAGER.isKindOfClass(current,"View")){
									// _move passes four or five numbers to the parent XAbsLayout's
									// animateView, a missing fifth as 0; fewer arguments do
									// nothing.
									Object args[]=splitAndResolveArgs(element, data);
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										if (args.length>=5)
										((XAbsLayout)vp).animateView((View)current, MANAGER.parseFloat((String)args[0])
													, MANAGER.parseFloat((String)args[1])
													, MANAGER.parseFloat((String)args[2])
													, MANAGER.parseFloat((String)args[3])
													, MANAGER.parseFloat((String)args[4])
											);
										else if (args.length>=4)
										((XAbsLayout)vp).animateView((View)current, MANAGER.parseFloat((String)args[0])
													, MANAGER.parseFloat((String)args[1]), MANAGER.parseFloat((String)args[2])
													, MANAGER.parseFloat((String)args[3]), 0);
									}
								}else if (element.indexOf("_rotate")==0 && MANAGER.isKindOfClass(current,"View")){
									// _rotate takes from and to degrees and pivot fractions of the
									// view's own size. A fifth argument is the duration in
									// seconds, 0.5 giving 500 ms; a sixth loads an interpolator by
									// a fixed resource id. The end state is kept.
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=4){
										RotateAnimation ra = new RotateAnimation( MANAGER.parseFloat((String)args[0]), MANAGER.parseFloat((String)args[1]), RotateAnimation.RELATIVE_TO_SELF, MANAGER.parseFloat((String)args[2]), RotateAnimation.RELATIVE_TO_SELF, MANAGER.parseFloat((String)args[3]));
										if (args.length>=5){
											ra.setFillAfter(true); 
											ra.setDuration((long)(MANAGER.parseFloat((String)args[4])*1000f));
										}
										if (args.length>=6){
											ra.setInterpolator(AnimationUtils.loadInterpolator(act, 17432585));
										}
										ra.setFillAfter(true); 
										((View)current).startAnimation(ra);
								    }
								}else if (element.indexOf("left")==0 && MANAGER.isKindOfClass(current,"View")){
									// left, top, width and height read getPosition indexes 1 to 4
									// from the parent XAbsLayout as text. These are prefix tests,
									// which is why leftNavigationItem has to be matched earlier.
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,1));
									}
								}else if (element.indexOf("_registSensor")==0 && MANAGER.isKindOfClass(current,"XAbsLayout"))
								{
									((XAbsLayout)current).registSensor();
								}else if (element.indexOf("_unregistSensor")==0 && MANAGER.isKindOfClass(current,"XAbsLayout"))
								{
									((XAbsLayout)current).unregistSensor();
								}else if (element.indexOf("top")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,2));
									}
								}else if (element.indexOf("width")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,3));
									}
								}else if (element.indexOf("height")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=((""+((XAbsLayout)vp).getPosition((View)current,4)));
									}
								}else if (element.indexOf("_setInputText")==0 && MANAGER.isKindOfClass(current, "WebView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XWebView)current).setInputText((String)args[0], (String)args[1]);
								}else if (element.indexOf("_execute")==0 && MANAGER.isKindOfClass(current, "WebView")){
									splitAndResolveArgs(element, data);
									// _execute takes the script from the next token, which is
									// consumed.
									String ares=(String)resolveValue(data, elements[++i], isDataAdapter);
									((XWebView)current).executeScript(ares);
								}else if (element.indexOf("_setTitle(")==0 && MANAGER.isKindOfClass(current, "PROTO")){
									Object args[]=splitAndResolveArgs(element, data); 
									((PROTO)current).setTitle((String)args[0]);
								}else if (element.indexOf("_setType(")==0 && MANAGER.isKindOfClass(current, "XMAP")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XMAP)current).setType((String)args[0]);									
								}else if (element.indexOf("_gotoPlace(")==0 && MANAGER.isKindOfClass(current, "XMAP")){
									Object args[]=splitAndResolveArgs(element, data); 
									MANAGER.log("gotoplace "+args[0]+","+args[1]+","+args[2]+","+args[3]+":"+data);
									((XMAP)current).gotoPlace(MANAGER.parseFloat((String)args[0]), MANAGER.parseFloat((String)args[1]), MANAGER.parseFloat((String)args[2]), MANAGER.parseFloat((String)args[3]));
								}else if (element.indexOf("_gotoMyPlace")==0 && MANAGER.isKindOfClass(current, "XMAP")){ 
									MANAGER.log("gotoMyPlace");
									((XMAP)current).gotoMyPlace();
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "TextView")){
									// Backslash-at becomes @ and backslash-n a newline before the
									// text is set.
									Object arg=resolveParenthesizedValue(element, data);
									String nl=MANAGER.replaceStr((String)arg, "\\at", "@");
									nl=MANAGER.replaceStr(nl, "\\n", "\n");
									((TextView)current).setText(nl);
								}else if (element.indexOf("_getTime(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									current=(""+((XTextView)current).getTime());
								}else if (element.indexOf("_addTime(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).addTime(Integer.parseInt((String)args[0]));  
								}else if (element.indexOf("_startStopWatch(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).startStopWatch((String)args[0],Integer.parseInt((String)args[1]),false);
								}else if (element.indexOf("_restartStopWatch(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).startStopWatch((String)args[0],Integer.parseInt((String)args[1]),true);
								}else if (element.indexOf("_stopStopWatch")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									((XTextView)current).stopTimer();
								}else if (lcName.indexOf("_setbackground(")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									((View)current).setBackgroundDrawable(getImage((String)args[0]));   
								}else if (lcName.indexOf("_setbgcolor(")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=4)
										((View)current).setBackgroundColor(MANAGER.getColor((String)args[0]+","+args[1]+","+args[2]+","+args[3]));
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XLabel")){
									Object arg=resolveParenthesizedValue(element, data);
									((XTextView)current).setText((String)arg);
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object arg=resolveParenthesizedValue(element, data);
									((XButton)current).setText((String)arg);
								}else if (element.indexOf("_setState(")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object arg=resolveParenthesizedValue(element, data);
									((XButton)current).setBtnState((String)arg);
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									Object arg=resolveParenthesizedValue(element, data);
									((XTextView)current).setText((String)arg);
								}else if (element.indexOf("_setMask(")==0 && MANAGER.isKindOfClass(current, "String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										String sep=(String)args[1];
										// With mask 000-0000, separator - and a cleaned value
										// 1234567: 123 is cut for the first segment, then 4567 is
										// not longer than 0000 so the loop stops and it is
										// appended, giving 123-4567. The last piece is never cut
										// to its segment's length.
										String buffer=MANAGER.keepHexDigits((String)current);
										String maskedValue="";
										String maskSegments[]=((String)args[0]).split(sep);
										String arr[]=maskSegments;
										int a = 0;
										for (a=0; a<arr.length;a++){
											String maskSegment=arr[a];
											if(buffer.length()<=maskSegment.length()) break;
											if (maskedValue.length()>0)
												maskedValue=maskedValue+sep+buffer.substring(0, maskSegment.length());
											else maskedValue=buffer.substring(0, maskSegment.length());
											buffer=buffer.substring(maskSegment.length());
										}
										if (a<maskSegments.length){
											if (maskedValue.length()>0 && buffer.length()>0){
												maskedValue=maskedValue+sep+buffer;
											}else if (buffer.length()>0)
												maskedValue=buffer;
										}
										current=maskedValue;									
									}
								}else if (element.equals("_enable") && MANAGER.isKindOfClass(current, "XButton")){
									((XButton)current).setEnabled(true);
								}else if (element.equals("_disable") && MANAGER.isKindOfClass(current, "XButton")){
									((XButton)current).setEnabled(false);
								}else if (element.equals("_enable") && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setEnabled(true);
								}else if (element.equals("_disable") && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setEnabled(false);
								}else if (element.indexOf("_enableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(false);  
								}else if (element.indexOf("_disableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(true);  
								}else if (element.indexOf("_enableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(false);  
								}else if (element.indexOf("_setFocus")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									Object arg=resolveParenthesizedValue(element, data);
									((XEditText)current).setFocus();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XEditText")){
									// These reads give plain strings; the text steps below give
									// the view's CharSequence.
									current=((XEditText)current).getText().toString();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XTextView")){
									current=((XTextView)current).getText().toString();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XLabel")){
									current=((XLabel)current).getText().toString();
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									current=((XTextView)current).getText();
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XLabel")){
									current=((XLabel)current).getText();
								}else if (element.indexOf("_setURL(")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("SETURL "+args[0]);
									// _setURL and _setImage clear the callbacks of existing
									// images, empty the layout and add one full-size ImageView:
									// http sources load asynchronously through ImgLoader, others
									// through getImage.
									int count=((ViewGroup)current).getChildCount();
									for (int k=0;k<count;k++)
									{
										View vi;
										if (MANAGER.isKindOfClass((vi=((ViewGroup)current).getChildAt(k)),"ImageView"))
											detachDrawable((ImageView)vi);
									}
									((XAbsLayout)current).removeAllViews();
									if (((String)args[0]).startsWith("http"))  {
										ImageView iv=new ImageView(act.getApplicationContext());
										ImgLoader imgl=new ImgLoader(iv);
										imgl.execute((String)args[0]);
										((XAbsLayout)current).addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
									}else {
										ImageView iv=new ImageView(act.getApplicationContext()); 
										iv.setImageDrawable(getImage((String)args[0]));
										((XAbsLayout)current).addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
									}
								}else if (element.indexOf("_setImage(")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("SETURL "+args[0]);
									int count=((ViewGroup)current).getChildCount();
									for (int k=0;k<count;k++)
									{
										if (MANAGER.isKindOfClass(((ViewGroup)current).getChildAt(k),"ImageView"))
										{
											ImageView iv=(ImageView)((ViewGroup)current).getChildAt(k);
											Drawable d=iv.getDrawable();
											if (d!=null) d.setCallback(null); 
										}									
									}
									((XAbsLayout)current).removeAllViews();
									if (((String)args[0]).startsWith("http"))  {
										ImageView iv=new ImageView(act.getApplicationContext());
										ImgLoader imgl=new ImgLoader(iv);
										imgl.execute((String)args[0]);
										((XAbsLayout)current).addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
									}else {
										ImageView iv=new ImageView(act.getApplicationContext()); 
										iv.setImageDrawable(getImage((String)args[0]));
										((XAbsLayout)current).addView(iv,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
									}
								}else if (lcName.indexOf("_getvalue")==0 && MANAGER.isKindOfClass(current, "XVerticalSlider")){
										current=(""+((XVerticalSlider)current).getValue());
								}else if (lcName.indexOf("_setvalue")==0 && MANAGER.isKindOfClass(current, "XVerticalSlider")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XVerticalSlider)current).setValue(MANAGER.parseFloat((String)args[0]));
								}else if (lcName.indexOf("_setvalue")==0 && MANAGER.isKindOfClass(current, "XSlider")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XSlider)current).setValue(MANAGER.parseFloat((String)args[0]));
								}else if (lcName.indexOf("_getvalue")==0 && MANAGER.isKindOfClass(current, "XSlider")){
									current=(""+((XSlider)current).getSliderValue());
								}else if (lcName.indexOf("_setbuttonimage")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=2)
										((XButton)current).setBtnImage((String)args[0], (String)args[1]);
									else if (args.length>0)
										((XButton)current).setBtnImage((String)args[0], (String)args[0]);
								}else if ((lcName.indexOf("_gettext")==0 || element.toLowerCase().indexOf("_getvalue")==0) && MANAGER.isKindOfClass(current, "XSlider")){
									current=(""+((XSlider)current).getSliderValue());
								}else if (lcName.indexOf("_settextcolor")==0 && MANAGER.isKindOfClass(current, "TextView")){
									Object args[]=splitAndResolveArgs(element, data);
									((TextView)current).setTextColor(MANAGER.getColor((String)args[0]+","+args[1]+","+args[2]+","+args[3]));  
								}else if (element.indexOf("_setVisible")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args[0].equals("YES"))
										((View)current).setVisibility(View.VISIBLE); 
									else if (args[0].equals("NO"))
										((View)current).setVisibility(View.INVISIBLE);									
								}else if (element.indexOf("_hide")==0 && MANAGER.isKindOfClass(current, "View")){
									((View)current).setVisibility(View.INVISIBLE);									
								}else if (element.indexOf("_show")==0 && MANAGER.isKindOfClass(current, "View")){
									((View)current).setVisibility(View.VISIBLE);
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									current=((XEditText)current).getText();
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
									Object args[]=splitAndResolveArgs(element, data); 
									MANAGER.log("getData:"+element+":"+args);
									current=((XAdapter)current).getData(args);
								}else if (element.indexOf("_loadAdapter")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									XAdapter xa;
									// _loadAdapter(name) reuses an adapter stored in the current
									// table under name. Otherwise the class is looked up as given,
									// then under fentero.EXTENDED. and fentero.ANDROID. for names
									// without dots, created, initialized with this controller as a
									// PROTO and stored. An unknown class gives null.
									if ((xa=(XAdapter)((Hashtable)current).get((String)args[0]))==null){
										Class ac=null;
										try{
											ac=Class.forName((String)args[0]);
										}catch(Exception eu){}
										if (ac==null && ((String)args[0]).indexOf(".")<0) try{
											ac=Class.forName("fentero.EXTENDED."+((String)args[0]));
										}catch(Exception eu){}
										if (ac==null && ((String)args[0]).indexOf(".")<0) 
											try{
											ac=Class.forName("fentero.ANDROID."+((String)args[0]));
										}catch(Exception eu){}
										if (ac!=null){
											xa=(XAdapter)ac.newInstance();
											if (xa instanceof XAdapter) {
												xa.isDataAdapter=isDataAdapter;
												xa.initWithDict(new Hashtable(), (PROTO) this);
												((Hashtable)current).put((String)args[0], xa);
											}
										}
									}
									current=xa;
								}else if (element.indexOf("_setData")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
									Object args[]=splitAndResolveArgs(element, data);
									((XAdapter)current).setData(args[0]);
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									if (((XAbsLayout)current).adapter!=null) 
										current=((XAbsLayout)current).adapter.getData(args);									
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XLocationAdapter")){
									Object args[]=splitAndResolveArgs(element, data); 
									current=((XAdapter)current).getData(args);									
								}else if (element.indexOf("_getInputText")==0 && MANAGER.isKindOfClass(current, "XWebView")){
									Object args[]=splitAndResolveArgs(element, data); 
									current=((XWebView)current).getInputText((String)args[0]);
								}else if (element.indexOf("_matches")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=matchItems((Object [])current, (String)args[0]);
									}
								}else if (element.indexOf("_scramble")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									int k;
									Object temp;
									Object [] arr=(Object [])current;
									// _scramble swaps each element with a random position,
									// changing the array in place.
									for (k=0;k<arr.length;k++){
										temp=arr[k];
										int randPos=(int)Math.floor(Math.random()*arr.length);
										arr[k]=arr[randPos];
										arr[randPos]=temp;
									}									
									current=arr;
								}else if (element.indexOf("_lastItem")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									int k;
									// _lastItem requires the last element to be a table; an empty
									// array leaves the target as it was.
									if ((k=((Object [])current).length-1)>=0){
										Hashtable itemData=(Hashtable)((Object [])current)[k];
										current=itemData;
									}								
								}else if (element.indexOf("_subarray")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] arr=((Object [])current);
									if (args!=null && args.length>=2){
										int i1,i2;
										Vector v=new Vector();
										// _subarray keeps indexes i1 to i2 inclusive:
										// _subarray(1,2) on four items gives the second and third.
										i1=MANAGER.parseInt((String)args[0]); i2=MANAGER.parseInt((String)args[1]);
										for (int k=0;k<arr.length;k++){
											if (k>=i1 && k<=i2)
												v.add(arr[k]);
										}
										current=v.toArray();
									}									
								}else if (element.indexOf("_json")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object [] arr=((Object [])current);
									// _json skips array elements that are not tables.
									JSONArray jarr=new JSONArray();
									for (int k=0;k<arr.length;k++){
										if (MANAGER.isKindOfClass(arr[k], "Hashtable"))
											jarr.put(new JSONObject((Hashtable)arr[k]));
									}
									current=jarr.toString();									
								}else if (element.indexOf("_json")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									current=new JSONObject((Hashtable)current).toString();									
								}else if (element.indexOf("_saveToDB(")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									// A table is stored under the given holder name as plist XML.
									MANAGER.getAppDel().updateDataHolder((String)args[0], MANAGER.plistToXml((Hashtable)current));
								}else if (element.indexOf("_saveToDB(")==0 && MANAGER.isKindOfClass(current, "String")){
									Object args[]=splitAndResolveArgs(element, data); 
									// A string is merged into the holder's stored plist under the
									// second argument, creating the plist when absent.
									if (args.length<2) {
										MANAGER.log("_saveToDB must have two parameter");
									}else {
										DELEGATE appDel=MANAGER.getAppDel();
										String content=appDel.selectDataHolder((String)args[0]);
										Hashtable pData=null;
										if (content!=null) {
											pData=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
										}else pData=new Hashtable();
										pData.put((String)args[1], current);
										appDel.updateDataHolder((String)args[0], MANAGER.plistToXml(pData));
									}
								}else if (element.equals("localdb")){
									if (i<elements.length-1){
										DELEGATE appDel=MANAGER.getAppDel();
										String subElement=elements[++i]; 
										String fullElement=subElement; 
										// executeSql returns rows only for statements beginning
										// with select; others just run. Errors are logged and
										// leave the target as it was.
										if (subElement.indexOf("executeSql(")==0 || subElement.indexOf("_executeSql(")==0){
											try{
												String q=(String)resolveParenthesizedValue(subElement, data);  
												MANAGER.log("executesql "+q);
												if (q.toLowerCase().startsWith("select ")){
													current=MANAGER.dbAdapter.getArrayData(q);
												}else MANAGER.dbAdapter.executeSql(q);
											}catch(Exception eu){MANAGER.log("ExecuteDql exception:"+subElement);};
										}else if (holder.indexOf("_initialize(")<0 && holder.indexOf("=(")<0){
											String content=appDel.selectDataHolder(subElement);
											if (content!=null && content.indexOf("<dict>")>=0 && content.indexOf("</dict>")>=0) {
												current=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
											}  
											else {
												current=content;	 
											}
										}else {
											// Writes: localdb.prefs.=(v) replaces the holder prefs
											// with v, and localdb.prefs.theme.=(dark) loads prefs,
											// sets theme to dark and saves prefs. _initialize(v)
											// in place of =(v) writes only when no value exists
											// and otherwise returns the stored one.
											String nextSubElement=elements[++i]; 
											
											Hashtable pData=null;
											Hashtable rootpData=null;
											// walk down the nested keys until the assignment or initializer
											while (nextSubElement.indexOf("_initialize(")<0 && nextSubElement.indexOf("=(")<0){
												if (pData==null){
													String content=appDel.selectDataHolder(subElement);
													if (content!=null) {
														pData=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
													}  
													else {
														pData=new Hashtable();	 
													}
													rootpData=pData;
												}else {
													// Intermediate keys that do not hold tables get new
													// tables.
													Hashtable childData=MANAGER.isKindOfClass(pData.get(subElement),"Hashtable")?(Hashtable)pData.get(subElement):new Hashtable();
													pData.put(subElement, childData);
													pData=childData;
												}
												if (i<elements.length-1){
													subElement=nextSubElement;  
													nextSubElement=elements[++i]; 
												}
												MANAGER.log("USERDB "+fullElement+":"+subElement+":"+nextSubElement+":"+elements.length);
											}
											if (nextSubElement.startsWith("_initialize(")){
												if (rootpData==null){
													String content=appDel.selectDataHolder(subElement);
													if (content==null) {
														content=(String)resolveParenthesizedValue(nextSubElement, data);
														appDel.updateDataHolder(subElement, content);
														current=content;
													}else current=content;
												}else{
													String subEntry=null;
													if ((subEntry=((String)pData.get(subElement)))==null){
														String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
														pData.put(subElement, newEntry);
														appDel.updateDataHolder(fullElement, MANAGER.plistToXml(rootpData));
														current=newEntry;
													}else current=subEntry;
												}
											}else if (nextSubElement.startsWith("=(")){
												if (rootpData==null){
													String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
													appDel.updateDataHolder(subElement, newEntry);
													current=newEntry;
												}else {													
													String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
													pData.put(subElement, newEntry);													
													appDel.updateDataHolder(fullElement, MANAGER.plistToXml(rootpData));
													current=newEntry;
												}
											}
										}
									}									
								}else if (element.equals("system")){
									if (i<elements.length-1){
										DELEGATE appDel=MANAGER.getAppDel();
										String subElement=elements[++i]; 
										// System steps: uuid returns MANAGER.UUID, import(name)
										// loads that plist, log(...) logs its expanded argument,
										// the progress setters store text on MANAGER, and call
										// runs a named action.
										if (subElement.indexOf("uuid")==0){
											current=MANAGER.UUID;
										}else if (subElement.indexOf("_setProgressTitle(")==0){
											Object args[]=splitAndResolveArgs(subElement, data); 
											MANAGER.progressTitle=(String)args[0]; 
										}else if (subElement.indexOf("import(")==0){
											current=MANAGER.loadPlist((String)resolveParenthesizedValue(subElement, data), true);									
										}else if (subElement.indexOf("log(")==0){
											try{
												Object content=resolveParenthesizedValue(subElement, data);
												int vidx=subElement.indexOf("(");
												int ridx=subElement.lastIndexOf(")");
												
												if (MANAGER.isKindOfClass(content, "String"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"="+content);
												else if (MANAGER.isKindOfClass(content, "Hashtable"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"="+MANAGER.plistToXml((Hashtable)content));
												else if (MANAGER.isKindOfClass(content, "Ljava"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"=["+((Object [])content)[0]+"]");
												
											}catch(Exception eu){
												MANAGER.log("system.log exception "+subElement);
											};
										}else if (subElement.indexOf("currentTime")==0){
											// currentTime is whole seconds since the epoch, as
											// text.
											current=""+(int) (System.currentTimeMillis()/1000);
										}else if (subElement.indexOf("_setProgressMessage(")==0){
											Object args[]=splitAndResolveArgs(subElement, data); 
											MANAGER.progressMessage=(String)args[0]; 
										}else if (subElement.startsWith("call(")){
											// call(name, a=1, b) runs the named action with params
											// {a:1, 2:b}: entries without = are keyed by their
											// position.
											Object args[]=splitAndResolveArgs(subElement, data); 
											Hashtable params=new Hashtable();
											for (int k=1;k<args.length;k++){
												String fs=(String)args[k];
												int cidx=fs.indexOf("=");
												if (cidx>=0)
													params.put(fs.substring(0,cidx), fs.substring(cidx+1));
												else params.put(k+"", fs);
											}
											executeNamedAction(this.act, (String)args[0], params);
										}else if (subElement.indexOf("_testWifi")==0){
											try{
												ConnectivityManager mConnectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
												// YES or NO for a Wi-Fi connection; any error
												// answers YES. _test3g below does the same for
												// mobile data.
												if (mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) 
													current="YES";
												else current="NO"; 				 
											}catch(Exception ne){current="YES";}
										}else if (subElement.indexOf("_test3g")==0){
											try{
												ConnectivityManager mConnectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
												if (mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) 
													current="YES";
												else current="NO"; 				 
											}catch(Exception ne){current="YES";}
										}
									}
										
								}else if (element.indexOf("_parseJson")==0 && MANAGER.isKindOfClass(current,"String")){
									// _parseJson tries an array first, then an object; if both
									// fail the string stays.
									try{
										current=MANAGER.parseJSONArray(new JSONArray((String)current));
									}catch(Exception e){
										try{
											current=MANAGER.parseJSON(new JSONObject((String)current));									
										}catch(Exception et){
											MANAGER.log("_parse error:"+et.toString());
										}
									}
								}else if (element.indexOf("_addItem(")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									// _addItem appends each resolved argument; _append below
									// parses its argument as JSON and appends the array's items or
									// the single object.
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>0){
										Vector v=new Vector();
										for (int k=0;k<itemArr.length;k++)
											v.add(itemArr[k]);
										for (int k=0;k<args.length;k++)
											v.add(args[k]);
										current=v.toArray();
									}
								}else if (element.indexOf("_append")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>0){
										Vector v=new Vector();
										for (int k=0;k<itemArr.length;k++)
											v.add(itemArr[k]);
										Object childArr[]=null;
										try{
											JSONArray jarr=new JSONArray((String)args[0]);
											childArr=MANAGER.parseJSONArray(jarr);
											for (int k=0;k<childArr.length;k++)
												v.add(childArr[k]);
									
										}catch(Exception e){
											try{
												v.add(MANAGER.parseJSON(new JSONObject((String)args[0])));									
											}catch(Exception eu){
												MANAGER.log("_append error:"+eu.toString()+":"+args[0]);
											}
										}
										current=v.toArray();
									}
								}else if (element.indexOf("_insert")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>=2){
										Vector v=new Vector();
										// _insert(n, json) puts the parsed items before index n
										// and keeps the rest after them; a negative n inserts at
										// the front.
										int cnt=MANAGER.parseInt((String)args[0]);
										for (int k=0;k<itemArr.length && k<cnt;k++)
											v.add(itemArr[k]);
										Object childArr[]=null;
										try{
											JSONArray jarr=new JSONArray((String)args[1]);
											childArr=MANAGER.parseJSONArray(jarr);
											for (int k=0;k<childArr.length;k++)
												v.add(childArr[k]);									
										}catch(Exception e){
											try{
												v.add(MANAGER.parseJSON(new JSONObject((String)args[1])));									
											}catch(Exception eu){
												MANAGER.log("_insert error:"+eu.toString()+":"+args[1]);
											}
										}
										for (int k=Math.max(cnt,0);k<itemArr.length;k++)
											v.add(itemArr[k]);
										current=v.toArray();
									}
								}else if (element.indexOf("_length")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									// _length is the element count for arrays and 1 for anything
									// else.
									current=""+((Object [])current).length;									
								}else if (element.indexOf("_length")==0){
									current="1";									
								}else if (element.indexOf("_split")==0 && MANAGER.isKindOfClass(current,"String")){
									Object st=resolveParenthesizedValue(element, data);
									// _split uses its argument as a regular expression.
									current=((String)current).split((String)st);
								}else if (element.indexOf("_strlen")==0 && MANAGER.isKindOfClass(current,"String")){
									current=""+((String)current).length();
								}else if (element.indexOf("_replaceBlank")==0 && MANAGER.isKindOfClass(current,"String")){
									current=MANAGER.replaceStr((String)current,  " ", "%20");
									MANAGER.log("replaceBlank "+current);
								}else if (element.indexOf("_removeBlank")==0 && MANAGER.isKindOfClass(current,"String")){
									current=MANAGER.replaceStr((String)current,  " ", "");
									MANAGER.log("removeBlank "+current);
								}else if (element.indexOf("_left")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										int len=MANAGER.parseInt((String)args[0]);
										// _left(n) cuts to n characters only when the string is
										// longer.
										if ((len)<((String)current).length())
											current=((String)current).substring(0, len);   
									}
								}else if (element.indexOf("_append")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=((String)current)+(String)args[0];   
									}
								}else if (element.indexOf("_substr")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										current=((String)current).substring(MANAGER.parseInt((String)args[0]), MANAGER.parseInt((String)args[1]));  
									}else if (args.length>0)
										current=((String)current).substring(MANAGER.parseInt((String)args[0]));  
								}else if (element.indexOf("_endsWith(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									// With one argument the answer is YES or NO; with three, the
									// second or third argument is returned.
									if (args.length==1){
										if (((String)current).endsWith((String)args[0]))
											current="YES";
										else current="NO";
									}else if (args.length==3){
										if (((String)current).endsWith((String)args[0]))
											current=args[1];
										else current=args[2];
									}
								}else if (element.indexOf("_startsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length==1){
										if (((String)current).startsWith((String)args[0]))
											current="YES";
										else current="NO";
									}else if (args.length==3){
										if (((String)current).startsWith((String)args[0]))
											current=args[1];
										else current=args[2];
									}
								}else if (element.indexOf("_indexof")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=""+((String)current).indexOf((String)args[0]);   
									}
								}else if (element.indexOf("_lastindexof")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=""+((String)current).lastIndexOf((String)args[0]);   
									}
								}else if (element.indexOf("_replacestr")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										current=MANAGER.replaceStr((String)current, (String)args[0], (String)args[1]);   
									}
								}else if (element.indexOf("_replacemacro")==0 && MANAGER.isKindOfClass(current,"String")){
									// pairs of macro and replacement, separated by '|'
									String macro = "{#lp}|(|{#rp}|)|{#Lp}|{|{#Rp}|}|{#LP}|[|{#RP}|]|{#quat}|'|{#Quat}|\"|{#comma}|,|{#dot}|.|{$lp}|(|{$rp}|)|{$Lp}|{|{$Rp}|}|{$LP}|[|{$RP}|]|{$quat}|'|{$Quat}|\"|{$comma}|,|{$dot}|.";
									// Each even entry is replaced by the next odd one, turning
									// {#lp} into ( and so on; the {#blank}-style tokens follow.
									String arr[]=macro.split("[|]");
									for (int k=0;k<arr.length;k+=2)
										current=MANAGER.replaceStr((String)current, arr[k], arr[k+1]);   
									String crs=(String)current;
									crs=MANAGER.replaceStr((String)current,"{#blank}","");
									crs=MANAGER.replaceStr(crs,"{#space}"," ");
									crs=MANAGER.replaceStr(crs,"{#empty}","");
									crs=MANAGER.replaceStr(crs,"{#return}","\n");
									crs=MANAGER.replaceStr(crs,"{#tab}","\t");
									current=crs;
									MANAGER.log("macro replaced:"+current);
								}else if (element.indexOf("_base64encode")==0 && MANAGER.isKindOfClass(current,"String")){
									current=BASE64.encode((String)current);  
								}else if (element.indexOf("_base64decode")==0 && MANAGER.isKindOfClass(current,"String")){
									current=new String(BASE64.decode((String)current));
								}
								else if (element.indexOf("_add(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("ADD:"+element+":"+args[0]+":"+current);
									// _add adds as doubles and truncates to a whole number, so 2.5
									// plus 1 gives 3. A non-number rethrows after logging.
									long lv;
									try
									{
										double dv=Double.parseDouble((String)current);
										if (args.length>0){
											double iv=Double.parseDouble((String)args[0]);
											lv=(long)(dv+iv);
											current=""+lv;
										}
									}catch(Exception e2){
										MANAGER.log("_add exception "+current+":"+args[0]+":"+e2.toString());										
										throw e2;
									}
								}else if (element.indexOf("_isEmpty")==0 && MANAGER.isKindOfClass(current,"String")){
									// _isEmpty and _notEmpty test strings; any other target counts
									// as not empty.
									if (((String)current).length()==0) current="YES";
									else current="NO";
								}else if (element.indexOf("_isEmpty")==0){
									current="NO";
								}else if (element.indexOf("_notEmpty")==0 && MANAGER.isKindOfClass(current,"String")){
									if (((String)current).length()==0) current="NO";
									else current="YES";
								}else if (element.indexOf("_notEmpty")==0){
									current="YES"; 
								}else if (element.indexOf("_contains")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).indexOf(cmp)>=0)
										current="YES";
									else current="NO";
								}else if (element.indexOf("_startsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).startsWith(cmp))
										current="YES";
									else current="NO";
								}else if (element.indexOf("_endsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).endsWith(cmp))
										current="YES";
									else current="NO";
								}else if (element.indexOf("_less(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]; 
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										// Comparisons parse the target and first argument as
										// floats; three arguments choose the second or third, one
										// gives YES or NO.
										if (Float.parseFloat((String)current)<Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2]; 
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)<Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_leq(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)<=Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)<=Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_geq(")==0 && MANAGER.isKindOfClass(current,"String")){ 
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)>=Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)>=Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_great(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)>Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)>Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_and(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									// _and and _or accept YES only as exact text; a non-string
									// side gives NO for _and and YES for _or.
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										if (current.equals("YES") && cmp.equals("YES"))
											current="YES";
										else current="NO";
									}else current="NO";
								}else if (element.indexOf("_or(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										if (current.equals("YES") || cmp.equals("YES"))
											current="YES";
										else current="NO";
									}else current="YES";
								}else if (element.indexOf("_indexof(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										int cv=((String)current).indexOf((String)cmp);
										current=cv+"";
									}else current="-1";
								}else if (element.equals("_not") ){
									if (MANAGER.isKindOfClass(current,"String")){
										if (current.equals("YES"))
											current="NO";
										else current="YES";
									}else{
										current="NO";
									}
								}else if (element.indexOf("_mult")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									// _mult and _div truncate both sides to ints first, so 7 with
									// _div(2) gives 3.
									int cv=(int)MANAGER.parseFloat((String)current);
									if (args.length>0){
										int rv=(int)MANAGER.parseFloat((String)args[0]);
										current=""+(cv*rv);
									}
								}else if (element.indexOf("_div")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									int cv=(int)MANAGER.parseFloat((String)current);
									if (args.length>0){
										int rv=(int)MANAGER.parseFloat((String)args[0]);
										current=""+(cv/rv);
									}
								}else if (element.indexOf("_sum")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]; 
									// _sum needs exactly one argument: the key summed over table
									// rows; string rows add their own value.
									if ((args=splitAndResolveArgs(element, data)).length==1){
										int i1;
										float sum=0.00f;
										Object arr[]=(Object [])current;
										for (i1=0;i1<arr.length;i1++){
											Object obj=arr[i1];
											if (MANAGER.isKindOfClass(obj, "Hashtable")){
												sum=sum+MANAGER.parseFloat((String)((Hashtable)obj).get((String)args[0])); 	
											}else if (MANAGER.isKindOfClass(obj, "String")){
												sum=sum+MANAGER.parseFloat((String)obj);
											}
										}
										current=""+sum; 
									}
								}else if (element.indexOf("_fadd")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									// _fadd, _fmult and _fdiv keep fractions, rounded through
									// float.
									double cv=Double.parseDouble((String)current);
									if (args.length>0){
										float rv=(float)(cv+Double.parseDouble((String)args[0]));
										current=""+rv;
									}
								}else if (element.indexOf("_fmult")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									if (args.length>0){
										float rv=cv*MANAGER.parseFloat((String)args[0]);
										current=""+rv;
									}
								}else if (element.indexOf("_fdiv")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									if (args.length>0){
										float rv=cv/MANAGER.parseFloat((String)args[0]);
										current=""+rv;
									}
								}else if (element.indexOf("_floor")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.floor((double)cv);
								}else if (element.indexOf("_round")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.round((double)cv);
								}else if (element.indexOf("_ceil")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.ceil((double)cv);
								}else if (element.indexOf("_addEntries")==0 && MANAGER.isKindOfClass(current,"Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									// _addEntries merges a JSON object's entries into the current
									// table, overwriting same keys.
									JSONObject json=new JSONObject((String)args[0]);
									Hashtable nv=MANAGER.parseJSON(json);
									((Hashtable)current).putAll(nv);
								}else if (element.indexOf("_doAction")==0 && MANAGER.isKindOfClass(current,"PROTO")){
									Object args[]=splitAndResolveArgs(element, data); 
									JSONObject json=new JSONObject((String)args[0]);
									Hashtable action=MANAGER.parseJSON(json);
									((PROTO)current).doAction(((PROTO)current).act, action);
								}else if (element.indexOf("_addKeyValue")==0 && MANAGER.isKindOfClass(current,"Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									((Hashtable)current).put((String)args[0], args[1]);
								}else if (element.indexOf("_makeDictArray")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									int i1,len=((Object [])current).length;
									Vector v=new Vector();
									// _makeDictArray wraps each element in a copy of the JSON
									// pattern, with the element under value.
									Hashtable pat=parseJsonArgs(element); 
									for (i1=0;i1<len;i1++){
										Hashtable nData=new Hashtable(pat);
										nData.put("value", ((Object [])current)[i1]);
										v.add(nData); 
									}
									current=v.toArray();									
								}else if (element.indexOf("_selected")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									int i1;
									Hashtable rData=null,data1;
									String rSelected;
									for (i1=0;i1<((Object [])current).length;i1++){
										// _selected returns the last row whose rowSelected is YES,
										// or null; every element must be a table.
										data1=(Hashtable)((Object [])current)[i1];
										if ((rSelected=(String)data1.get("rowSelected"))!=null && rSelected.equals("YES"))
											rData=data1;
									}
									if (rData==null) current=null;
									else current=rData;									
								}else if (element.equals("system") && i==0){
									i++;
									String subElement=elements[i];
									current=null;
									if (subElement.equals("currentTime")){
										current=""+(System.currentTimeMillis()/1000f);
									}else if (subElement.indexOf("removeDir(")>=0){
										Object args[]=splitAndResolveArgs(subElement, data);
										DELEGATE appDel=MANAGER.getAppDel();
										appDel.removeDir((String)args[0]);
									}
								}else if (element.equals("global")){
									// global, map, local and this switch the target to shared
									// tables; local uses the current PROTO's lData, created on
									// demand.
									current=MANAGER.gData;
								}else if (element.equals("local")){
									if (MANAGER.isKindOfClass(current,"PROTO")){
										if (((PROTO)current).lData==null) ((PROTO)current).lData=new Hashtable();
										current=((PROTO)current).lData;
									}else current=lData;
								}else if (element.equals("this")){
									current=lData;
								}else if (element.equals("map")){
									current=MANAGER.map;
								}else if (element.equals("extra") && MANAGER.isKindOfClass(current,"PROTO")){
									current=((PROTO)current).extraData;
								}else if (MANAGER.isKindOfClass(current,"Ljava") && MANAGER.isRange(element)){
									int ridx;
									Hashtable rData;
									// For tokens MANAGER.isRange accepts, the first character is a
									// key and the rest a 1-based row number: B2 reads key B of the
									// second row.
									if ( (ridx=Integer.parseInt(element.substring(1)))>0 && (rData=(Hashtable)((Object [])current)[ridx-1])!=null){
										current=rData.get(element.substring(0,1));  
									}
								}
								else if (oData!=null){
									// A name missing from oData ends the walk with null.
									if ((current=oData.get(element))==null) return current; 
									else {  
										if (MANAGER.isKindOfClass(current, "XFORM")) {  
											
										}
									}
								}else {
									fstate="05";
									Object previous=current;
									if (MANAGER.isKindOfClass(current,"Hashtable")){
										if (element.equals("*")) ;
										else if ((fstate="06") !=null && nextElement!=null && (nextElement.startsWith("+=(") || nextElement.startsWith("-=(") || nextElement.startsWith("*=(") || nextElement.startsWith("/=("))){
											// Compound assignment: the next token's argument is
											// combined with the stored value (missing counts as
											// 0), as an integer when it has no dot. With count 4,
											// +=(2) stores 6 and +=(1.5) stores 5.5; whole results
											// are stored without a fraction. The operator token is
											// consumed.
											Object cValue[]=splitAndResolveArgs(nextElement, data);
											String prevVal=((String)((Hashtable)current).get(element));
											float prev=0;
											if (prevVal==null) prev=0;
											else prev=Float.parseFloat(prevVal);
											if (nextElement.startsWith("+=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev+Float.parseFloat((String)cValue[0]);
												else prev=prev+Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("-=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev-Float.parseFloat((String)cValue[0]);
												else prev=prev-Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("*=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev*Float.parseFloat((String)cValue[0]);
												else prev=prev*Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("/=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev/Float.parseFloat((String)cValue[0]);
												else prev=prev/Integer.parseInt((String)cValue[0]);									
											}
											if (prev==Math.floor(prev))
												((Hashtable)current).put(element, ""+((int)prev));
											else ((Hashtable)current).put(element, ""+prev);
											current=((String)((Hashtable)current).get(element));  
											i++;										 	
										}else if (nextElement!=null && nextElement.startsWith("=(") ){
											// =(v) stores the first resolved argument, which may
											// be any object, and consumes the token.
											Object cValue[]=splitAndResolveArgs(nextElement, data);
											((Hashtable)current).put(element, cValue[0]);
											current=((Hashtable)current).get(element); 
											i++;										
										}else{
											if (((Hashtable)current).get(element)!=null)	current=((Hashtable)current).get(element);
											else current=null;
											// On write paths inside a table, a missing key becomes
											// a new table: in a.b.=(1) a missing a is created and
											// then receives b.
											if (current==null && (isDataAdapter || holder.indexOf("_addKeyValue")>=0 || holder.indexOf("/=(")>=0 || holder.indexOf("*=(")>=0 || holder.indexOf("-=(")>=0 || holder.indexOf("+=(")>=0 || holder.indexOf("=(")>= 0)){
												if (MANAGER.isKindOfClass(previous,"Hashtable")){
													current=new Hashtable();
													((Hashtable)previous).put(element, current);
												}
											}
										}
									}else if (MANAGER.isKindOfClass(previous,"XLIST")){
										if (isDataAdapter) return current;
										// The remaining tokens, from this one on, are handed to
										// the list's getRecordValue.
										Object args[]=new Object[elements.length-i];
										System.arraycopy(elements, i, args, 0, elements.length-i);
										current=((XLIST)current).getRecordValue(args);											
									}else if (MANAGER.isKindOfClass(previous,"Ljava")){
										current=null;
										String rName;
										Hashtable rData;
										// In an array, the last table whose _recordName equals the
										// token is chosen.
										Object data1[]=(Object [])previous;
										for (int i1=0;i1<data1.length;i1++)
										{
											rData=(Hashtable)data1[i1];
											if ((rName=(String)rData.get("_recordName"))!=null && rName.equals(element))
											{
												current=rData;
											}
										}
									}
								}
							}
							// A null value followed by _notEmpty or _isEmpty answers NO or YES and
							// skips that token, so missing values can be tested.
							if (current==null){
								if (nextElement!=null && nextElement.equals("_notEmpty")){
									current="NO";
									i++;
								}else if (nextElement!=null && nextElement.equals("_isEmpty")){
										current="YES";
										i++;
								}
							}else{
								// With isDataAdapter, reaching a table one token before the end
								// stops the walk there; setTargetValue then stores the last token
								// into it.
								if (isDataAdapter
										&& MANAGER.isKindOfClass(current,"Hashtable")
										&& (i+2)==elements.length) return current; 
							}
						}
					}else {
						// Single token: data, then variables, else the same name under self.
						if (data!=null && data.get(elements[0])!=null){
							current=data.get(elements[0]);
						}else if (data!=null && variables!=null && (variables.get(elements[0]))!=null){
							current=variables.get(elements[0]);
						}
						else current=getTargetObject("self."+holder, data, isDataAdapter);
					}
		}catch(Exception eu){
			MANAGER.log("gettargetObject :"+fstate+":"+holder+":"+prevEl+":"+prevObj+":"+eu.toString());
			throw eu;			
		}
		return current;
	}

	// Reads and writes values by key, expands variables inside strings, and evaluates filter expressions.

	
	private String text=null;
	
	/**
	 * Writes value at key. The part before any colon is the path; with several tokens the target
	 * is found by getTargetObject in write mode and written by type: arrays take index n from a :n
	 * suffix, text fields and switches the string, image views a drawable, tables the last token
	 * as key, lists a record value. A single token is stored in data. Errors are only logged.
	 */
	protected final void setTargetValue(String key, Object value, Hashtable data) {
		try {
			if(key.indexOf("@")==0) key=key.substring(1);
			String[] keyChunks=splitTopLevel(key);
				String[] tokens=parseToken(keyChunks[0]);
				if(tokens.length>1) {
					Object o=getTargetObject(keyChunks[0],data,true);
					if(MANAGER.isKindOfClass(o,"XSearchBar")) {
						// search bars are left unchanged
					} else
					if(MANAGER.isKindOfClass(o,"Ljava")&&keyChunks.length>1) {
						int index=0; 
						index=MANAGER.parseInt(keyChunks[1]);
						Object[] oo=(Object[])o;
						oo[index]=value;
						
					} else
					if(MANAGER.isKindOfClass(o,"XEditText"))  {
						((XEditText)o).setText((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"XTextView"))  {
						((XTextView)o).setText((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"XSwitch")) { // set the required button to the value
						((XSwitch)o).setSwitchValue((String)value);
					} else
					if(MANAGER.isKindOfClass(o,"ImageView"))  {
					  ((ImageView)o).setBackgroundDrawable(getImage((String)value));
                    } else
					if(MANAGER.isKindOfClass(o,"Hashtable")) {
						
					   // For user.city with data {user:{}}, the walk stops at user's table and
					   // city is stored in it.
					   Hashtable table=(Hashtable)o;
					   table.put(tokens[tokens.length-1],value);
					} else if(MANAGER.isKindOfClass(o,"XLIST"))  {
                       ((XLIST)o).setRecordValue(tokens[tokens.length-2],tokens[tokens.length-1],value);
					}
				} else {
					if(data!=null) {
					   data.put(key,value);
					}
				}
		} catch(Exception e) {
			MANAGER.log("setTargetValue "+e.toString());
		}
	}
	
	/**
	 * Reads the value at key. A colon suffix is kept as subPath: object returns the target itself,
	 * index=n picks an array element, key or key=value terms select rows of an array, and other
	 * text is a filter chain for filterValue on string results. Widgets become their values and
	 * numbers become text. A single token reads data, then variables. Errors give null.
	 */
	protected final Object getTargetValue(String key, Hashtable data) {
		String location="01";
		try {
			String subPath=null;
			if(key.indexOf("@")==0) key=key.substring(1);
			
			String[] keyChunks=splitTopLevel(key);
			

			String[] tokens=parseToken(keyChunks[0]);
			
			if(keyChunks.length>1) {
				// subPath keeps every later colon, so a:+=1:*=2 with a equal to 3 gives 8 through
				// filterValue.
				subPath=key.substring(keyChunks[0].length()+1);
			}
			
			Object result=null; 
			
			if(tokens.length>1) {
				
				Object o=getTargetObject(keyChunks[0],data);
				
				if(subPath!=null&&subPath.equals("object")) {
					result=o;
					subPath=null;
				} else
				if(MANAGER.isKindOfClass(o,"XSwitch")) 
					result=((XSwitch)o).getSwitchValue();
				else
				
				if(MANAGER.isKindOfClass(o,"XSearchBar")) {
					
				} else
				if(MANAGER.isKindOfClass(o,"XEditText")) {
					result=((XEditText)o).getText().toString();
				} else 
				if(MANAGER.isKindOfClass(o,"TextView")) {
					result=((TextView)o).getText().toString();
				} else 
				if(MANAGER.isKindOfClass(o,"Hashtable")) {
					result=o;
				} else 
				if(MANAGER.isKindOfClass(o,"XLIST")) {
					result=((XLIST)o).items;
				} else 
				if(MANAGER.isKindOfClass(o,"XSlider")) {
					result=((XSlider)o).getSliderValue();
				} else
				if(MANAGER.isKindOfClass(o,"XTREE")) {
					result=((XTREE)o).folderData.get("subfolders");
				} else 
				if(MANAGER.isKindOfClass(o,"Integer")) {
					result=""+((Integer)o).intValue();
				} else 
				if(MANAGER.isKindOfClass(o,"Double")) {
					result=""+((Double)o).doubleValue();
				} else 
				if(MANAGER.isKindOfClass(o,"Float")) {
					result=""+((Float)o).floatValue();
				} else
				result=o;
				
			} else {  // look in local vars
				
				// consider global vars
				if(data!=null) {
	               result=data.get(keyChunks[0]);
				}
				if(result==null) {
					if(variables!=null) {
			           result=variables.get(keyChunks[0]);
					}
				}
			}
			
			
			
			if(result!=null&&MANAGER.isKindOfClass(result,"Ljava")) {
				
				if(subPath!=null) {
					if(subPath.indexOf("index=")>=0) {
						
						int index=0;
						String[] keyChunks1=subPath.split("[=]"); 
						// index= is parsed as a number and truncated, so index=2 returns the third
						// element.
						index=(int)MANAGER.parseFloat(keyChunks1[1]);
						return ((Object[])result)[index];
					}
					// Row selection projects the listed keys as filterList does, but key=value
					// needs an exact match.
					Object[] records=(Object[])result;
					String[] rows=subPath.split(",");
					Vector results=new Vector();
					
					for(int rowNum=0;rowNum<records.length;rowNum++) {
						
						Hashtable row=(Hashtable)records[rowNum];
						Hashtable resultR=new Hashtable();
						boolean add=true;
						
						for(int k=0;k<rows.length;k++) {
							String rowState=rows[k];
							
							String[] rowStates=rowState.split("=");
							
							if(rowStates.length<2) {
								Object o=row.get(rowStates[0]);
								if(o!=null) 
								resultR.put(rowStates[0],o);
								
							} else {
								// keep the row only if the field matches
								Object o=row.get(rowStates[0]);
								if(o!=null) {
									if(((String)o).equals(rowStates[1])) {
										resultR.put(rowStates[0],o);
									} else {
										add=false;
									}
								} else {
									add=false;
								}
							}
						}
						
						if(add) {
							results.add(resultR);
						}
					}
					
					
					return results.toArray();
					
				}
			}
			
			if(MANAGER.isKindOfClass(result,"String")) {
				if(subPath!=null) {
					return filterValue(subPath,(String)result,data,false);
				}
				return result;
			}
			if(subPath==null) return result;
			// check nested var
			return filterValue(subPath,(String)result,data,false);
			
		} catch(Exception e) {
			MANAGER.log("getTargetValue "+key+":"+location+":"+e.toString());
			return null;
		}
	}
	
	/**
	 * Splits a path on dots outside () and {}; whitespace outside them is dropped and a newline
	 * also ends a token. a.f(x.y).b gives a, f(x.y) and b; empty pieces between dots are skipped.
	 * Square brackets are not counted here.
	 */
	public String[] parseToken(String key) {
		Vector v=new Vector();
		int brackets=0;
		StringBuffer sb=new StringBuffer(128);
		int length=key.length();
		int i=0;
		int characterCount=0;
		
		for(;i<length;i++) {
			char c=key.charAt(i);
			if(c=='.'&&brackets<=0) {
				// we have a complete key
				if(characterCount>0) {
	                v.add(sb.toString());
	                sb=new StringBuffer(128);
	                characterCount=0;
				}
				
				continue; // skip delimiter
			}
			
			if(c=='(') brackets++; else
			if(c==')') brackets--; else
			if(c=='{') brackets++; else
			if(c=='}') brackets--;
			
			if(brackets<=0&&("\n \t \r".indexOf(c))>=0) {
				if(brackets==0&&c=='\n') { // break at newline
		            v.add(sb.toString());
		            sb=new StringBuffer(128);
		            characterCount=0;
				}
				
			} else {
	            sb.append(c);
	            characterCount++;
			}
			
		}
		
		if(characterCount>0) {
            v.add(sb.toString());
		}
		
		String[] array=new String[v.size()];
        v.toArray(array);
		
		return array;
	}
	
	/**
	 * Arrays render as (a,b,) with a comma after every element; null renders as an empty string.
	 */
	public String makeString(Object o) {
		if(o==null) return "";
		if(MANAGER.isKindOfClass(o, "Ljava")) {
			Object[] array=(Object[])o;
			String s="(";
			int i=0;
			
			while(i<array.length) {
				o=array[i];
				s+=o.toString()+",";
				i++;
			}
			
			return s+")";
		}
		
		return o.toString();
	}
	
	// applies each comma-separated filter (arithmetic, comparisons, case changes, defaults, base64) to the value
	protected final Object filterValue(String filter,String value,Hashtable data,boolean useKeyIfNull) {
		// Chunks are split on top-level colons by splitTopLevel. Arithmetic chunks use float math,
		// truncated to an int unless the operand has a dot: 7 with /=2 gives 3, with /=2.0 gives
		// 3.5; a failing division gives 0.
		try {
			String[] filters=splitTopLevel(filter);
			for(int i=0;i<filters.length;i++) {
				String term=filters[i];
				if(term.indexOf("+=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)+MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)+MANAGER.parseFloat(term));
				} else if(term.indexOf("-=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)-MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)-MANAGER.parseFloat(term));
				} else if(term.indexOf("*=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)*MANAGER.parseFloat(term));
					else value=""+(int)(MANAGER.parseFloat(value)*MANAGER.parseFloat(term));
				} else if(term.indexOf("/=")==0) {
					term=(String)replaceVariables(data,term.substring(2),false);
					try {
						if(term.indexOf(".")>=0) value=""+(MANAGER.parseFloat(value)/MANAGER.parseFloat(term));
						else value=""+(int)(MANAGER.parseFloat(value)/MANAGER.parseFloat(term));
					} catch(Exception e) {
						value="0";
					}
				} else if(term.indexOf("?<=")==0) {
					// A null value counts as a large number here; ?>= uses a large negative one
					// and also picks the third option when parsing fails.
					if(value==null) value="10000000000";
					term=term.substring(3);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(Double.parseDouble(value)<=Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)<=Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?<")==0) {
					term=term.substring(2);
					String[] options=parseOption(term);
					if(value==null) value="10000000000";
					if(options.length>=3) {
						if(Double.parseDouble(value)<Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)<Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?>=")==0) {
					if(value==null) value="-10000000000";
					term=term.substring(3);
					String[] options=parseOption(term);
					if(options.length>=3) {
						try {
							if(Double.parseDouble(value)>=Double.parseDouble((String)replaceVariables(data,options[0],false)))
								value=(String)replaceVariables(data,options[1],false);
							else
								value=(String)replaceVariables(data,options[2],false);
						} catch(Exception e) {
							value=(String)replaceVariables(data,options[2],false);
						}
					} else {
						value=Double.parseDouble(value)>=Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?>")==0) {
					if(value==null) value="10000000000";
					term=term.substring(2);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(Double.parseDouble(value)>Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)>Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?=")==0) {
					if(value==null) value="10000000000";
					term=term.substring(2);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(Double.parseDouble(value)==Double.parseDouble((String)replaceVariables(data,options[0],false)))
							value=(String)replaceVariables(data,options[1],false);
						else
							value=(String)replaceVariables(data,options[2],false);
					} else {
						value=Double.parseDouble(value)==Double.parseDouble((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					}
				} else if(term.indexOf("?")==0) {
					// ? compares as text, a null value counting as empty.
					if(value==null) value="";
					term=term.substring(1);
					String[] options=parseOption(term);
					if(options.length>=3) {
						if(value!=null) {
							if(value.equals((String)replaceVariables(data,options[0],false)))
								value=(String)replaceVariables(data,options[1],false);
							else
								value=(String)replaceVariables(data,options[2],false);
						} else {
							value=(String)replaceVariables(data,options[2],false);
						}
					} else if(value!=null) {
						value=value.equals((String)replaceVariables(data,options[0],false)) ? "YES" : "NO";
					} else {
						value="NO";
					}
				}
				
				// These tests run on term, which the comparison branches have shortened. applyVar
				// turns # into @, so {#name} in the value is expanded as {@name}.
				if(term.indexOf("applyVar")>=0) {
					value=MANAGER.replaceStr(value,"#","@");
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("upperCase")>=0) {
					value=value.toUpperCase();
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("lowerCase")>=0) {
					value=value.toLowerCase();
					value=(String)replaceVariables(data,value,true);
				} else if(term.indexOf("default=")>=0) {
					if(value==null||value.length()==0) {
						String[] parts=term.split("=");
						if(parts.length>1) value=parts[1];
						else value="";
					}
				} else if(term.indexOf("format=base64")>=0&&value!=null&&value.length()>0) {
					// base64 encoding returns at once, skipping later chunks and the delegate
					// filter.
					return BASE64.encode(value);
				}
				
				// Every chunk, in its original text, also passes through the app delegate's
				// filterString.
				value=getAppDelegate().filterString(filters[i],value,data);
			}
			return value;
		} catch(Exception e) {
			MANAGER.log("FILTER ERROR "+e.toString()+":"+filter+":"+value);
			return value;
		}
	}
	
	protected final Object resolveVariables(Hashtable data,String value) {
		return replaceVariables(data,value,true);
	}
	
	/**
	 * marker is a character code: 123 ('{') matches only when followed by '@', 64 matches a bare '@'.
	 * Matches inside parentheses are skipped; -1 means none.
	 */
	public int getVariableStart(String key,int start,int marker) {
		int i=start;
		int length=key.length();
		char[] chars=new char[length];
		key.getChars(0,key.length(),chars,0);
		// In f({@a}){@b} the first {@ lies inside parentheses and is skipped; the second, at index
		// 7, is returned.
		int clusureCount=0;
		while(i<length) {
			char c=chars[i];
			if(c=='(') clusureCount++; else
			if(c==')') clusureCount--; else
			if(c==marker&&clusureCount==0) {
				if(marker==123) { // { = 123
					if(i+1<length&&'@'==chars[i+1]) {
						return i;
					}
				} else if(marker==64) { // @ = 64
					return i;
				}
			}
			i++;
		}
		return -1; // no variable start found
	}
	
	// finds the '}' closing the variable that opens at start, skipping nested {@...}
	private static int findClosingBrace(String str,int start) {
		int braces=0;
		int i=start+1;
		int len=str.length();
		char[] chars=new char[len];
		str.getChars(0,str.length(),chars,0);
		// In {@a{@b}c} starting at 0, the inner {@ raises the count, its closing brace lowers it,
		// and index 8 is returned.
		while(i<len) {
			if(chars[i]=='{'&&i<len-1&&chars[i+1]=='@') braces++;
			else if(chars[i]=='}'&&braces==0) return i;
			else if(chars[i]=='}') braces--;
			
			i++;
		}
		return -1;
	}
	
	protected final Object replaceVariables(Hashtable data,String value,boolean useKeyIfNull) {
		try {
			
			if(data==null) data=new Hashtable();
			
			// find start of variable , move to end of variable, then set token
			// variable is contained within {@ and }
			int at=value.indexOf("@");
			// Only the first top-level {@...} is handled here; the rest of the string is expanded
			// recursively, always with useKeyIfNull true.
			int startV=getVariableStart(value,0,123);
			int len=-1;
			if(startV>=0) {
				len=findClosingBrace(value,startV);
			}
			
			if(at!=0&&len>startV&&startV>=0) { // test for inline variable
				String key=value.substring(startV+2,len);
				
				// Nested references expand first, so {@items.{@key}} reads the entry named by
				// key's value.
				if(key.indexOf("{@")>=0) { // drill through nested variables
					key=(String)replaceVariables(data,key,useKeyIfNull);
				}
				
				Object o=getTargetValue(key,data);
				
				// Unresolved references are kept as {@key} with useKeyIfNull, else replaced by
				// nothing. Hi {@who}! with who set to x gives Hi x!.
				if(useKeyIfNull) {
					if(o==null) o="{@"+key+"}";
				} else
				if(o==null) o="";
				
				
				value=value.substring(0,startV)  // return up to variable, then recursively expand the rest
				      + o // variable value
				      + replaceVariables(data,value.substring(len+1),true); 
			} else if(getVariableStart(value,0,64)==0) {
				// A value starting with @ is one whole path and returns the object found, not
				// text, even when {@...} follows later. When nothing is found it returns the value
				// itself with useKeyIfNull, else an empty string.
				String s=value.substring(1);
				Object o=getTargetValue(s,data);
				if(o!=null&&MANAGER.isKindOfClass(o,"String")) return (String)o;
				if(o!=null) return o;
				if(useKeyIfNull) return value;
				return "";
			} else {
				return value;
			}
		} catch(Exception e) {
			MANAGER.log("replaceVariables error:"+e.toString()+":"+value);
		}
		return value;
	}
	
	protected final String expandInlineVariables(String value) {
		
		if(value==null)  return null;
		
		// strips inline variables such as {@._pathName}
		
		int index0=value.indexOf("{@");
		
		int len=findClosingBrace(value,index0);
		
		if(len>index0&&index0>=0) { // test for inline variable
			
			String variableName=value.substring(index0+2,len);
			
			return value.substring(0,index0) // keep text up to the variable, then strip the rest recursively
			        + expandInlineVariables(value.substring(len+1));
		}
		
		index0=value.indexOf("@");
		
		if(index0==0) return "";
		
		return value;
	}
}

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

public abstract class XController {

	Hashtable folderData;

	Object[] items;

	public String htmlUrl;

	public String html;

	public XWebView webView;

	protected boolean suspended = false;

	public Hashtable objects;

	public Hashtable lData;

	public Hashtable objIds;

	public XLayout headerRight=null,headerLeft=null;
	
	public XLayout background = null,
					view = null,
					tableView = null;		
	
	public Context act = null;
	public int objId = 0;
	public String title = null, 
				 backTitle = null,
				  hidenavbar = null, hidebackbtn = null;
	public XNavigationController navigationController;

	public XController parentController;
	
	public XController modalManager; 
	public long lastViewAppear=0;
	
	public boolean modalRoot;

	public int [] tintColor = null;

	protected Hashtable pendingParams;

	public String plistUrl = null;

	protected String appearKey = null;

	protected String screenKey = null;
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
	
	protected Hashtable drawableCache = null;
	
	protected Vector sensorListeners = null;
	protected int[] sizes = null; 

	protected int drawableCount = 0;
    String lastKey = null;
	boolean loaded = false;
	protected Hashtable pendingAction = null;
	protected Hashtable backAction = null;
	int selectedRow = -1;
    boolean appearing = false;
    boolean appearPending = false;
    public MediaPlayer mediaPlayer;
    public String myHashKey;
    public boolean isCaching = false;
    public boolean secondHome = false;
    public Vector animations;

	/**
	 * Runs the Hashtable carried in the message as an action. Touch events are re-enabled
	 * afterwards even when the message carries no action.
	 */
	Handler actionHandler =new Handler() {
		
		public void handleMessage(Message m) {	
			try {
			if (m.obj!=null)
			     doAction(act,(Hashtable)m.obj);
	        enableTouchEvent();
			}catch(Exception e) {
				MANAGER.log("Handle Error :"+e.toString());
			}
		}
	};

	/**
	 * Only message 0 is handled. It runs viewWillAppear2(true).
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message m) {
			if (m.what ==0) {
				try
			    {
					viewWillAppear2(true);
			    }
			    catch (Exception e)
			    {
			        MANAGER.log("doViewWillAppear:"+e.toString());
			    }
			}
		}

	};
	
	/**
	 * Clears appearPending before the optional viewWillDisappear action, even when no such action
	 * exists.
	 */
	public void viewWillDisappear(){
		appearPending = false;
        try{
        	Hashtable au = (Hashtable)MANAGER.getProp(actionTable,"viewWillDisappear");
            if (au == null) {
                return; 
            }
            doAction(act,au);
        }
        catch (Exception e)
        {
            System.out.print("doViewWillAppear "+e.toString());
        }
	}
	
	

	public int getSelectedRowNum() {
		return selectedRow;
	}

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
	 * Waits on a background thread until every XController value in controllers is suspended. It
	 * then posts onEveryClassLoaded, onTimeOut or onException from params to actionHandler.
	 */
	public class checkClassLoad implements Runnable {
		private Hashtable controllers;
		private Hashtable params;
		/**
		 * In seconds. It can be overridden by the "timeout" param.
		 */
		private int timeout=10;
		private XController controller;
		
		public checkClassLoad( Hashtable con, Hashtable pars) {
			controller = XController.this;
			controllers =con;
			params = pars;
			
			timeout = MANAGER.getInt(params, "timeout", timeout);
		}
		public void run() {
			try {
				boolean allDone=true;
				long l1 =	System.currentTimeMillis();
				if (controllers !=null) {
				   // wait until every controller is flagged, or the timeout runs out
				   while (System.currentTimeMillis() - l1 < ( timeout* 1000)) {
					   // Values that are not XController are ignored. A map without any
					   // XController therefore counts as all done.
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
					   Thread.sleep(100);
					   if (allDone)
						   break;
				   } 
				   Thread.sleep(100);
				}
				
				// A null controllers map skips the wait and reports onEveryClassLoaded.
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
				// An interruption or other failure reports onException instead of either
				// completion action.
				Message m = Message.obtain();
				m.obj = params.get("onException");
				controller.actionHandler.sendMessage(m);
			}
			
		}
	}
	
	
	
	public Hashtable getCurrentRecord() {
		return variables;
	}

	public Hashtable getPlist() {
		return actionTable;
	}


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

	protected final void showIndicator(Hashtable action) 
	{
		XNavigationController n = getNavigationController();
		if (n != null)
		{
			n.showIndicator(action);
		}
	}

	protected final void hideIndicator() 
	{
		XNavigationController n = getNavigationController();
		if (n != null)
		{
			n.hideIndicator();
		}
	} 
	
	

	

	/**
	 * viewport is a comma-separated list of conditions, all of which must hold. Empty entries are
	 * skipped. The result is the string "YES" or "NO".
	 */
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
		 * Enforces maxLength on the result and runs the optional params action whenever the limit
		 * is reached or exceeded. Exceptions from that action are swallowed so the filter still
		 * returns its verdict.
		 */
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			 // The number of characters that can still be inserted, after counting the span being
			 // replaced. Example: maxLength 10, dest of 8 chars, nothing replaced, 5 typed gives
			 // keep 2.
			 int keep = maxLength - (dest.length() - (dend - dstart));
			 // The field is already full, so the insertion is rejected by returning an empty
			 // string.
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
					 // The insertion exactly fills the field, so the action fires even though the
					 // text is accepted.
					 if (keep == end - start  && params!= null) {
						 Hashtable h = (Hashtable)	controller.applyAllVariables(params,controller.variables);
							controller.doAction(context,h);
					 }
				 }catch(Exception e) {
					 
				 }
				 // Null tells the InputFilter to accept the source unchanged.
				 return null; 
			 } else  {
				 try {
					 if (params!= null) {
						 Hashtable h = (Hashtable)	controller.applyAllVariables(params,controller.variables);
							controller.doAction(context,h);
					 }
				 }catch(Exception e) {
					 
				 }
				 // Truncates the insertion to what still fits. In the example above, the first 2
				 // of the 5 characters.
				 return source.subSequence(start, start + keep);
			 }
		}
	}



	/**
	 * Posts postvalues as text/xml. The response lines are concatenated without line breaks. Any
	 * failure returns null.
	 */
	protected static String postToUrl(String url, String postvalues) {
		try {
			  URL myurl = new URL(url);
			
			  URLConnection connection = myurl.openConnection();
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
	 * Keeps records in which every "key=text" term has a value containing text. Each kept record
	 * is reduced to the listed keys only. Keys present without "=" are copied if set and never
	 * exclude a record. A null list or filter returns rawList as is.
	 */
	protected static Object[] filterList(Object[] rawList,String dataFilter) {

		try {
		  if (rawList != null && dataFilter != null)
		  {
	  		String[] values = dataFilter.split(",");
	  		Vector v = new Vector();
	  		for (int i = 0;i<rawList.length;i++)
	  		{
	  			// Values tested against "=" terms are cast to String, so a non-String value throws
	  			// and the unfiltered rawList is returned.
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
	 * Like filterList, but it keeps whole records. A record failing a "key=text" term is still
	 * kept if any of its "subfolders" survive the same filter. Its subfolders are then replaced by
	 * the filtered copy.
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
	  			Hashtable rec = new Hashtable( (Hashtable)rawList[i]);
	  			found = true;
	  			for(int t=0;t<values.length;t++) {
	  				String h = values[t];
	  				String[] pp = h.split("=");
	  				Object o;
	  				// Terms without "=" have no effect here.
	  				if (pp.length >=2) {
	  					o = rec.get(pp[0]);
	  					if (o ==null || ((String)o).indexOf(pp[1])<0)
	  						found = false;
	  				}
	  				
	  			}
	  			if (!found ) {
	  				Object o = (Object[])rec.get("subfolders");
	  				if (o!=null) {
	  					Object[] g= filterTree((Object[])o,dataFilter);
	  					if (g!=null&&g.length>0) {
	  						found = true;
	  						// The change goes into a copy of the record, so the caller's tree
	  						// keeps its original subfolders.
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
	 * Builds a dialog whose content view stacks okbutton, cancelbutton and then every entry of
	 * morebuttons. Each gets its own "size" or the default -1 x 90.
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
	 * The message comes from "msg" or "message". Without one, a label built from "label" is used,
	 * optionally padded by the four "spacing" values. Errors building the label leave the dialog
	 * without content.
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
		
		
		// "button" is used, falling back to "cancelbutton". It is shown only when it has a title.
		Hashtable b1 = (Hashtable)MANAGER.getProp(ob, "button", "cancelbutton");
		if (b1!=null && (t1=(String)MANAGER.getProp(b1, "title"))!=null) {
			
			alertDialog.setButton(
								t1, 
									new DialogClickListener(cx,b1));
		}
		
		
		// Only the first two morebuttons are used. They fill the second and third dialog button
		// slots, and the rest are ignored.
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
	 * Returns the index of the first entry equal to selection: a String, or the dataCol value of a
	 * Hashtable. Without dataCol only String entries are compared. Null input or no match returns
	 * 0, the same as a match on the first row.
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
	 * Loads a view background off the UI thread. The view is held weakly so a discarded view is
	 * not kept alive while loading.
	 */
	class BgLoader extends AsyncTask<String, Void, Drawable>{
		   private final WeakReference<View> viewRef;
		   private String name;
		   private int width = -1, height = -1;
		   private XController controller;   
		   /**
		    * Target size comes from the view's config "pos", when present, so the image can be
		    * loaded sampled down.
		    */
		   public BgLoader(View view) {
		   controller=XController.this;
			viewRef = new WeakReference<View>(view);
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
		   private Drawable loadInBackground(String... params) {
			    Drawable  drawable= null;
			    name = params[0];
			   try {
				   // Sampled loading needs both dimensions. Otherwise the full drawable is loaded.
				   // Failures yield a null drawable.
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
		   @Override
		   protected void onPostExecute(Drawable result) {
			      if (viewRef != null) {
			           final View view = viewRef.get();
			           if (view != null) {
			        		   view.setBackgroundDrawable(result);
						    if (controller.drawableCache == null)
						    	controller.drawableCache = new Hashtable();
						    // The running counter keeps cache keys distinct when the same name is
						    // loaded more than once.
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
	 * Downloads a bitmap off the UI thread for an ImageView. The view is held weakly.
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
				// Size hints are taken only when the parent is an XAbsLayout.
				if (MANAGER.isKindOfClass(xas = ((View)bgView).getParent(),"XAbsLayout")) {

								width = (int)((XAbsLayout)xas).getPosition(bgView,3);
								height = (int)((XAbsLayout)xas).getPosition(bgView,4);
					}
				
		   }
		   private Bitmap loadInBackground(String... params) {
			   Bitmap  drawable= null;
			   byte[] b;
			    name = params[0];
			   try {
				   b = MANAGER.downloadBytes(name);
				   if (MANAGER.RESIZE_IMAGE && width>0 && height >0) {
						ByteArrayInputStream bi = new ByteArrayInputStream(b);
						drawable = MANAGER.decodeSampledBitmapFromStream(bi,width, height);
				   }
				   else {
						drawable = BitmapFactory.decodeStream(new URL(name).openConnection().getInputStream());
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
		   @Override
		   protected void onPostExecute(Bitmap result) {
			      if (viewRef != null) {
			           final ImageView view = viewRef.get();
			           if (view != null) {
			        	   
			               view.setImageBitmap(result);
			               Drawable d = view.getDrawable();
			               // Clears the drawable's callback to the view before the drawable is
			               // kept in the cache.
			               d.setCallback(null);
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
}

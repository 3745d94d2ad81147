package fentero.ANDROID;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for screen controllers. It holds the screen's action table, its child objects (nested
 * controllers and adapters), the pending and back actions, and the appear timing used to throttle
 * repeated appear events.
 */
public abstract class XController {
    public long	lastViewAppear 	= 0L;
    public Context act = null;
    protected String currentKey = null;
    protected Hashtable actionTable = null, data = null;
    protected Hashtable pendingAction,backAction;
	boolean appearing,appearPending;
    private String identifier = null;
    public String plistUrl = null;
    public Hashtable objects;
    Object[] items;
    Hashtable folderData;

    public XLayout background = null;

    public XLayout  view = null; 

    Handler handler;
    //========
    // draw button
    //	
    protected final View createButton(View view, Context activity, Hashtable objectAttr, AlertDialog dialog, boolean showText, int dismissTag, Hashtable rootTable) throws Exception{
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
        
        // The drag/drop-capable XButtonEX is used only above HONEYCOMB_MR1 and only when
        // "droppable" or "draggable" is set. On older API levels such buttons fall back to a plain
        // XButton.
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
        
        int tColor  = MANAGER.getColor(objectAttr, "textcolor");

        // -1 is the "not set" result of MANAGER.getColor, so an unset text colour gets the opaque
        // near-white default.
        if (tColor != -1)
            xbutton.setTextColor(tColor);
        else 
        	xbutton.setTextColor(0xfffefefe);//white font
        
        //==========
        // Apply background
        //==========
        int backColor = MANAGER.getColor(objectAttr, "backgroundcolor");
        // With showText and no colour, the background is forced to 0 (transparent). Without
        // showText, an unset colour leaves the button's existing background as it is.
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
            Drawable dain		= resolveDrawable(imageResource, true);
            xbutton.setBackgroundDrawable(dain);

        } else {
            // Missing images fall back in a chain: the pressed image uses the normal image, and
            // the selected image uses the pressed one. With only "buttonimage" set, all three are
            // the same picture.
            if (imagePressed == null)
                imagePressed = image;
        	
            if (imageSelected == null)
                imageSelected = imagePressed;
            
            Drawable draw_normal=null;
            
            if(image != null)
          	  draw_normal	= resolveDrawable(image, false);

            if(draw_normal != null){
            	try{
	                Drawable dain		= null;                        
	                Drawable focused	= null;
                	Drawable focused1	= null;
	                Drawable pressedDraw	= null;
	                
	                //=== check group for background
	                Object group = MANAGER.getProp(objectAttr, "group");
	                // Buttons in a group keep separate unpressed and pressed state drawables on
	                // the button so the pair can be swapped later. The button always starts with
	                // the unpressed one.
	                if (group != null){
	                    dain	= resolveDrawable(image, false);
	                    focused	= resolveDrawable(image, false);
	                    pressedDraw	= resolveDrawable(image, false);
	                    
	                    xbutton.unpressedDrawable = MANAGER.makeStateDrawable(dain, focused);
	                    
	                    dain	= resolveDrawable(imagePressed, false);
	                    focused	= resolveDrawable(imagePressed, false);
	                    focused1= resolveDrawable(imagePressed, false);
	                    xbutton.pressedDrawable = MANAGER.makeStateDrawable(dain, focused);
	                    
	                    xbutton.setBackgroundDrawable(xbutton.unpressedDrawable);
	                }else{                    	
	                
	                	// "buttonPressed" = "YES" makes the pressed image the resting background.
	                	// The pressed image is still used for the focused state.
	                	if(pressed != null && pressed.equals("YES"))
	                		dain		= resolveDrawable(imagePressed, false);
	                	else
	                		dain		= resolveDrawable(image, false);
	                		
                        focused	= resolveDrawable(imagePressed, false);
                        pressedDraw	= resolveDrawable(imageSelected, false);                			
                
                        xbutton.setBackgroundDrawable(MANAGER.makeStateDrawable(dain, focused));
                    }                
            	} catch(Exception e){
            		MANAGER.log("XController.createButton:"+e.toString());
            	}
            } else {
				// Used only when no normal image resolved. Without a "gradientColor" dictionary,
				// the button gets no image background at all.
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
                	
                	GradientDrawable normalGradient = (new GradientColor(direction, (Object[])MANAGER.getArray(hashtable, "normalGradientColors"))).getDrawable();
                	GradientDrawable selectedhighlightGradient = (new GradientColor(direction, (Object[])MANAGER.getArray(hashtable, "highlightGradientColors"))).getDrawable();
                	
                	// Without highlight colours, the pressed/highlight state shows the normal
                	// gradient, so the button gives no visual press feedback.
                	if (selectedhighlightGradient == null)
                		selectedhighlightGradient = normalGradient; 

                	// If the normal gradient cannot be built, no background is set, even when
                	// highlight colours exist.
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
        // The listener is also kept on the button so other code can reach it without going through
        // the view.
        xbutton.setOnClickListener(btnListener);
        xbutton.clickListener = btnListener;


        // 버튼 상태 처리.(active/...)
        Hashtable btnAction =null;
        String btnState = null;
        
        if ((btnAction = (Hashtable)MANAGER.getProp(objectAttr, "action")) != null){
            // State resolution order: a non-empty action "currentState", then the action's
            // "defaultState", then the button's own "currentState". An empty defaultState is
            // accepted as is.
            if((btnState = (String)MANAGER.getProp(btnAction, "currentState")) == null || btnState.length() == 0)
	          	  btnState = (String)MANAGER.getProp(btnAction, "defaultState");
            if(btnState == null) {
	            btnState = MANAGER.getStr(objectAttr, "currentState");
            }
            
            xbutton.btnState = btnState;
            xbutton.stateTable = btnAction;
        }
        
        // Runs after btnState and stateTable are assigned, so "buttonPressed" = "YES" overrides
        // the state resolved above.
        if (pressed != null && pressed.equals("YES"))
            xbutton.setBtnState("pressed");
        
        Hashtable unselectAction 	= (Hashtable)MANAGER.getProp(objectAttr, "unselectAction");
        String 	  group 			= (String)	 MANAGER.getProp(objectAttr, "group");
        
        xbutton.unusedTable	= unselectAction;
        xbutton.unusedText	= group;
        
        return (View)xbutton;
    }
    
    /**
     * Handles a choice from an action sheet. The clicked index selects an entry in actions; each
     * entry is a table whose optional "action" is run on the owning controller.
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

        public void onClick(DialogInterface arg0, int arg1) {
        	
        	try {
        		Hashtable  hash   = null;
        		Hashtable object = null;
        		
        		object = (Hashtable)actions[arg1];
        		hash = (Hashtable)object.get("action");

        		if (hash == null)
        			return;
        		
        		// Errors are swallowed, including an index outside actions or a non-table entry,
        		// so a bad choice does nothing.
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
         * monthOfYear is zero-based, so it is shifted by one before formatting. Templates can use
         * the variables year, month and date, padded with the "0000" and "00" patterns.
         */
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
            try {
                StringBuilder date = new StringBuilder()
                    .append((String) (String.valueOf(monthOfYear + 1) + " /"))
                    .append((String) (String.valueOf(dayOfMonth) + " /"))
                    .append((String) String.valueOf(year));
                
                final String[]	keys = {"year", "month", "date"};
                Object key				= null;

                Hashtable vars	= null;
                
                vars = new Hashtable();

                vars.put((String)keys[0],  MANAGER.formatNumber(year, "0000"));
                vars.put((String)keys[1],  MANAGER.formatNumber(monthOfYear + 1, "00"));                
                vars.put((String)keys[2],  MANAGER.formatNumber(dayOfMonth, "00"));
                
                key = ((Hashtable)params).get("objectkey");
                
                // "objectkey" is either a single variable name, which receives the whole formatted
                // date as year /month /day, or a table mapping variable names to templates
                // resolved against year, month and date. A null key sets nothing.
                if (MANAGER.isKindOfClass(key, "String")) {
                    date = new StringBuilder()
                        .append((String) (MANAGER.formatNumber(year, "0000")+ " /"))
                        .append((String) (MANAGER.formatNumber(monthOfYear + 1, "00") + " /"))
                        .append((String) MANAGER.formatNumber(dayOfMonth, "00"));
                    
                    String key2 = (String)key;
                    
                    controller.setVariable(key2, date.toString());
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

                // "closeAction" is optional. When present it runs with the picked values as
                // variables.
                if ((actTbl = (Hashtable)params.get("closeAction")) == null)
                    return;
                
                controller.handleEvent(context, actTbl, vars);
            }
            catch (Exception e) {
                // Any failure is shown to the user as a toast that includes the parameter table.
                Toast.makeText(context, e.toString()+":"+params, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

        private Hashtable params = null;
        private Context context = null;
        private XController controller;
        
        public TimePickerListener(Context context, Hashtable params) {
            controller = XController.this;
            this.params = params;
            this.context = context;
        }
        
        /**
         * hour arrives as 0-23 even when the dialog displays 12-hour time, so the stored values
         * are always 24-hour. Templates can use hour and min.
         */
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            try {
                final String[]	keys		=  {"hour", "min"};
                Hashtable vars				= null;
                
                vars = new Hashtable();

                vars.put(keys[0], MANAGER.formatNumber(hour,   "00"));
                vars.put(keys[1], MANAGER.formatNumber(minute, "00"));
                
                Object key = ((Hashtable)params).get("objectkey");
                
                // A string key receives "HH:mm"; a table key maps variable names to templates, as
                // in the date listener.
                if (MANAGER.isKindOfClass(key, "String")) {
                    StringBuilder date = new StringBuilder()
                    .append(MANAGER.formatNumber(hour, "00") + ":")
                    .append(MANAGER.formatNumber(minute, "00"));
                    String name = (String)key;
                    
                    controller.setVariable(name, date.toString());
                } else {
                    Hashtable hash = (Hashtable)key;

                    if (hash != null) {
                        Enumeration keys1 = hash.keys();
                        String value;
                        
                        while(keys1.hasMoreElements()) {
                            String key1 = (String)keys1.nextElement();
                            String key2 = (String)hash.get((String)key1);
                            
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
     * Starts at today's date. A parseable "initDate" (format "initDateFormat", default
     * "yyyy/MM/dd") replaces it, and an unparseable one keeps today.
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
                // The picker expects a zero-based month, so the parsed month is reduced by one.
                m = MANAGER.parseInt(MANAGER.getStringFromDate(date, "MM")) - 1;
                d = MANAGER.parseInt(MANAGER.getStringFromDate(date, "dd"))+1;
            }
        }
        
        DatePickerListener listener = new DatePickerListener(getActivity(), params);
        DatePickerDialog pickerDlg;
        
        pickerDlg = new DatePickerDialog(getActivity(), listener, y, m, d);
        pickerDlg.show();
    }
    
    /**
     * Starts at the current time unless "initDate" parses with "initDateFormat" (default "HH:mm").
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
        
        // false selects 12-hour display; the listener still receives 24-hour values.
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
        // A non-null view must already be an XRadioGroup. "button" must be present, because a
        // missing array fails on its length.
        XRadioGroup     g;

        if (view == null)
            g = new XRadioGroup(activity);
        else
            g = (XRadioGroup)view;
        
    	g.setOrientation(RadioGroup.HORIZONTAL);

    	Object[]  array = (Object[])objectAttr.get("button");
     	Hashtable 		hashtable;
        RadioButton tmp;
        
        for (int idx = 0; idx < array.length; ++idx) {
            tmp = new RadioButton(activity);
            hashtable = (Hashtable)array[idx];
            tmp.setText((String)hashtable.get("title"));
            // New radio buttons are appended after any children the reused group already has.
            g.addView(tmp);
        }
        
        return g;
    }
    //==========================================================
    // Action
    //==========================================================
    protected final boolean resignFirstResponder() {
		try {
			if(pendingAction != null) {
				// pendingAction is cleared while the action runs so that a nested call does not
				// run it again. It is restored only if doAction completes; after an exception it
				// stays cleared.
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
     * Delays the appear step by 100 ms and then posts message 0 to the controller's handler. If
     * the handler is still null, the failure is only logged.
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
     * Only schedules the appear; the actual work follows when the handler receives the delayed
     * message.
     */
    public void doViewWillAppear(boolean animated) {
		try{
			appearPending = true;
			
	    	// delay appear..
	    	viewThread threads = new viewThread();
	    	Thread thread = new Thread(threads);
	    	
	    	thread.start();
	    	appearing=false; 
		} catch(Exception e){
			MANAGER.log("doViewWillAppear ERROR "+e.toString());
		}
    }
    
    protected void onAppear() {
    	
    }
    
    /**
     * Child controllers get the back press first, and the first one that handles it wins.
     * Hashtable enumeration order decides which child is asked first.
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
			
			// A backAction overrides "onBackButtonPressed". A backAction without a non-empty
			// "type" returns false without checking the action table.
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
     * Calls closer than 1000 ms after the last completed appear are ignored. lastViewAppear is set
     * only at the end, so an exception leaves the throttle unchanged and the next call is not
     * blocked.
     */
    protected final void viewWillAppear2(boolean animated) {    	
		try{
			Enumeration keys = null;
			Object object = null;
			PROTO vc = null; 
			String key;
			long spant;
			
			spant = (System.currentTimeMillis()-lastViewAppear); 
			if(spant <= (long)1000)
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
					
					// Each child controller gets its own delayed appear plus an immediate
					// onAppear. Adapters whose key contains "forRelease" are skipped.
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
			lastViewAppear = System.currentTimeMillis();
		} catch(Exception e){
			System.out.print("viewWillAppear "+e.toString());
		}
    }
    
	/**
	 * Gaining focus triggers an appear; the 1000 ms throttle in viewWillAppear2 suppresses rapid
	 * repeats.
	 */
	public class focusChangeListener implements View.OnFocusChangeListener{

		private XController controller = XController.this;
		
		public void onFocusChange(View v, boolean hasFocus) {
			MANAGER.log("Focus Change "+hasFocus+":"+controller.plistUrl);
			if(hasFocus) {
				controller.viewWillAppear2(true);
			}
		}
		
	}

    /**
     * The colour is applied first, so a background image that resolves replaces it.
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
     * Returns a new table and leaves the input untouched. Strings are resolved through
     * resolveReference. Nested tables and arrays are processed only while "applyVariables" is not
     * "NO"; otherwise they are copied as they are.
     */
    protected final Hashtable applyObjectData(Hashtable table) {
    	Hashtable hashtable;
		Enumeration enumeration = table.keys();
		Hashtable	newTable	= new Hashtable();
		  
		String key;
		String value;
		Object object					= null;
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
        				// Inside arrays, strings that resolve to null are dropped, so the result
        				// can be shorter than the input. Elements that are neither strings nor
        				// tables are also dropped.
        				for(int i=0;i<array.length;i++) {
        					object	= array[i];
        					if (MANAGER.isKindOfClass(object, "String")) {
        						obj	= resolveReference((String)object);
        						if (obj != null)
        							a.add(obj);				
            				} else if (MANAGER.isKindOfClass(object, "Hashtable")) {
            					hashtable	= (Hashtable)object;
            					if ((hashtable = (Hashtable)applyObjectData(hashtable)) != null)
            						a.add(hashtable);	
            				}
        	    		}
        				
        				object = a.toArray();
                    }
				}
            
				// Hashtable rejects null values, so an unresolved entry is stored as an empty
				// string.
				if(object != null) 	newTable.put(key, object);
				else 				newTable.put(key, "");
			}
		} catch (Exception e){
			// On an exception the partly filled table is returned, holding only the keys processed
			// so far.
			MANAGER.log("applyObjectData exception "+table);
		}			
		
		return newTable;
    }
}

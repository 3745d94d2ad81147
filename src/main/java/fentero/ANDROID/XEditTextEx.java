/*
 * An EditText subclass that takes its behaviour from a property table. initXEditText reads the
 * outlet, format and action entries and installs only the listeners those entries need. Typed text
 * flows through keyListener and textWatcher. When a format is set, they reformat the text with the
 * app delegate's filterString, then push it to the controller with setOutletValue and store it in
 * the shared outletData table. Focus, enter, back, touch, IME next/done and drop events each run
 * their action table through protocol.doAction, and disableAction mutes several of these until
 * setFocus, a configured touch or setDisable(false) clears it.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.Hashtable;

public class XEditTextEx extends XEditText implements View.OnDragListener, XEventReceiver
{
	 /**
	  * Controller that runs every configured action and receives outlet values; set by
	  * initXEditText.
	  */
	 PROTO protocol;
	 /**
	  * Whole property table kept from initXEditText so setNextFocus can read "nextFocus" at each
	  * focus change.
	  */
	 private Hashtable properties2;
	 Context context2;
	 /**
	  * Table shared with the caller through setOutlet/setFormat; the listeners store the raw typed
	  * text in it under outlet2.
	  */
	 Hashtable outletData;
	 /**
	  * Drop-target settings. A non-null table makes initXEditText register this view as its own
	  * drag listener, and its "key" must match the dragged source's "key".
	  */
	 private Hashtable droppable;
	 /**
	  * When true, suppresses the begin/end-edit, enter and back-key actions; setFocus, sendEvent's
	  * "setFocus", a touch with a touch action, or setDisable(false) clears it.
	  */
	 public boolean disableAction = false;
	 @Override
	 public void setDisable(boolean v)
	 {
		 disableAction = v;
	 }
	 /**
	  * Only ACTION_DROP changes anything. Returning true for every event, including
	  * ACTION_DRAG_STARTED, keeps this view receiving the rest of the drag. Example: a source with
	  * key "A" and no "newTitle" dropped on a droppable with key "A" sets the text to "A"; a
	  * source with key "B" changes nothing.
	  */
	 public boolean onDrag(View targetView, DragEvent event)
	 {
	        final int action = event.getAction();
	        View sourceView = (View)event.getLocalState();
	        switch(action)
	        {
	           case DragEvent.ACTION_DROP:
	              MANAGER.log("DROPPED:"+targetView+"<-"+sourceView);
	              if((sourceView instanceof XDragListener)==true)
	              {
	            	  XDragListener src = (XDragListener)sourceView;
	            	  Hashtable source = src.getSource();
	            	  String sourceKey = (String)source.get("key");
	            	  String targetKey = (String)droppable.get("key");
	            	  if(sourceKey!=null && targetKey!=null && sourceKey.equals(targetKey)==true)
	            	  {
	            		  String title = (String)source.get("newTitle");
	            		  if(title==null)
	            			  title = sourceKey;
	            		  // Goes through this class's setText, so escape sequences in the title
	            		  // are expanded.
	            		  setText(title);
	            	  }
	              }
	              break;
	           case DragEvent.ACTION_DRAG_STARTED:
	              break;
	           case DragEvent.ACTION_DRAG_ENTERED:
	              break;
	           case DragEvent.ACTION_DRAG_EXITED:
	              break;
	           case DragEvent.ACTION_DRAG_ENDED:
	              break;
	           default:
	              break;
	        }
	        return true;
	 }
     public XEditTextEx(Context context, AttributeSet attrs)
     {
        super(context, attrs);
        
     }
     
     /**
      * Outlet name with any leading "@" removed; while null, typed text is not pushed to the
      * controller.
      */
     String outlet2 = null;
     /**
      * Format string handed to the delegate's filterString; null leaves text as typed.
      */
     String format2 = null;
     /**
      * Transformation that formats only the displayed text, leaving the stored text untouched.
      */
     class FormatTransform implements TransformationMethod
     {
    	 private DELEGATE delegate;
    	 private XEditTextEx editText;
    	 public FormatTransform()
    	 {
    	      editText = XEditTextEx.this;
    	      delegate = MANAGER.getAppDel();
    	 }
    	/**
    	 * Returns the source unchanged when no format is set; if filterString throws, the
    	 * exception's text is what gets displayed.
    	 */
    	public CharSequence getTransformation(CharSequence source, View view)
    	{
    		try
    		{
	    		 String str = null;
		    	 if(editText.format2==null || source==null)
		    		 return source;
		    	 else
		    		 str = delegate.filterString(editText.format2, source.toString(), null);
		    	return str;
    		}
    		catch(Exception ex)
    		{
    			return ex.toString();
    		}
    	}
    	public void onFocusChanged(View view, CharSequence sourceText, boolean focused,
    		int direction, Rect previouslyFocusedRect)
    	{
        	
    	}
     }
     /**
      * Action run on ACTION_DOWN. Before it runs, the same table is filled with "MotionEvent",
      * "TargetObject" and "ParentController", so the action can reach the event, this view and the
      * controller.
      */
     private Hashtable touchAction2 = null;
     @Override
     public boolean onTouchEvent(MotionEvent ev)
     {
        // The touch action runs only when one is configured. Every ACTION_DOWN also focuses the
        // field and shows the keyboard through setFocus, before the default touch handling.
        if(touchAction2!=null)
        {
	     	try
	     	{
	     		int action = ev.getAction();
	     		if(action==MotionEvent.ACTION_DOWN)
	     		{
	     			touchAction2.put("MotionEvent", ev);
	     			touchAction2.put("TargetObject", this);
	     			touchAction2.put("ParentController", protocol);
	     			if(protocol!=null)
	     			{
		     			try
	     				{
		     				protocol.doAction(context2, touchAction2);
	     				}
	     				catch(Exception e){}
	     			}
	     		}
	    		// Once a touch action exists, this clears for every touch event type, not only
	    		// ACTION_DOWN.
	    		disableAction = false;
	     	}
	     	catch(Exception e)
	     	{
	     		
	     	}
        }
        if(ev.getAction()==MotionEvent.ACTION_DOWN)
        {
        	this.setFocus();
        }
	     return super.onTouchEvent(ev);
     }
     /**
      * Expands the literal escapes \at, \n and \t into "@", a newline and a tab before display.
      * For example, the characters name\atmail become name@mail. The listeners' own setText calls
      * pass through here too.
      */
     @Override
     public void setText(String str)
     {
    	 str = MANAGER.replaceStr(str, "\\at", "@");
    	 str = MANAGER.replaceStr(str, "\\n", "\n");
    	 str = MANAGER.replaceStr(str, "\\t", "\t");
    	 super.setText(str);
     }
	 /**
	  * When a keyboard-hide action exists, a back-key ACTION_DOWN runs it with the extra argument
	  * 50, unless disableAction is set, and then falls through to the default IME handling.
	  */
	 @Override
	 public boolean onKeyPreIme(int keyCode, KeyEvent event)
	 {
		if(keyCode == KeyEvent.KEYCODE_BACK)
			event.getAction();
	   	if(keyboardHideAction2!=null && event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK)
	   	{	
	   	 try
		   	 {		   		
				 if(disableAction==false)
		    		{
		    			protocol.doAction(context2, keyboardHideAction2,50);
		    		}
		     	return super.onKeyPreIme(keyCode, event);
		   	 }
		   	 catch(Exception ex)
		   	 {
		   		 
		   	 }
		        // Reached only when running the action threw; the back press is then consumed.
		        return true;
	   	}
	   	else
	   	{
	   		return super.onKeyPreIme(keyCode, event);
	   	}
	 }
    
	 /**
	  * Last text produced by the formatter. textWatcher compares against it, so the onTextChanged
	  * fired by its own setText does not reformat again.
	  */
	 public String lastText = null;
	 
	 /**
	  * OnKeyListener is called before the view applies the key, so on key-down the text read is
	  * still the text before that key. Formatting and the outlet push run for both key-down and
	  * key-up. Returning false lets the key reach normal editing.
	  */
	 public class keyListener implements OnKeyListener
		{			
			private XEditTextEx editText;
			public keyListener()
			{
				editText = XEditTextEx.this;
				System.out.println("NEW KEY LISTENER ");
			}
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				DELEGATE delegate = MANAGER.getAppDel();
				Hashtable groups = null;
				// Reset on every key so it only ever holds the value formatted during this call.
				editText.lastText = null;
				String text = editText.getText().toString();
				MANAGER.log("key :"+keyCode);
				if(editText.format2!=null)
				{
					editText.lastText = delegate.filterString(editText.format2, text, groups);
					editText.setText(editText.lastText);
					// Cursor moved to the end, because setText resets it and the formatted text
					// may differ in length.
					editText.setSelection(editText.lastText.length(), editText.lastText.length());
					if(editText.outlet2!=null)
					{
						// setOutletValue receives the formatted text, while outletData keeps the
						// raw text read before formatting.
						editText.protocol.setOutletValue(editText.outlet2, editText.lastText, editText.outletData);
						if(editText.outletData!=null)	
							editText.outletData.put(editText.outlet2, text);
					}
				}
				else if(editText.outlet2!=null)
				{
					System.out.println("outlet:"+editText.outlet2+":"+text);
					editText.protocol.setOutletValue(editText.outlet2, text, editText.outletData);
					if(editText.outletData!=null)	
						editText.outletData.put(editText.outlet2, text);
				}				
				// End-edit and enter actions fire only on ENTER key-up, the end-edit action first,
				// each with the extra argument 50.
				if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_UP)
				{
					try
					{
						if(disableAction==false)
						{
		  	    			 if(endEditAction2!=null)
		   					 {
		   						 editText.protocol.doAction(context2, endEditAction2, 50);
		   					 }
							if(keyboardEnterAction2!=null)
							{							 
								 editText.protocol.doAction(context2, keyboardEnterAction2, 50);
							}
						}
					}
					catch(Exception ex)
					{
						System.out.println("onKeyboardEnter "+ex.toString());
					}
				}
				return false;
			}
		}
	 
	 /**
	  * Both modes replace the whole filter array with a single filter, dropping any filter set
	  * earlier. The unlocking filter returns null, which accepts every change as typed.
	  */
	 @Override
	 public void lockUnlock(boolean locked)
	 {
		 if(locked==true)
		 {
			 // while locked, typed input is rejected and the existing text kept
			 InputFilter[] filters = new InputFilter[1];
			 filters[0] = new InputFilter() {
			 @Override
			 public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			 {
			        // Returning the replaced span puts it back, so deletions and replacements are
			        // blocked as well. setText, whose dest is empty, keeps the current text.
			        if (dest.length() == 0) 
			        {
			        	return getText().toString();
			        }
			        return dest.subSequence(dstart, dend);
			 }
			 };
			 this.setFilters(filters);
		 }
		 else
		 {
			 InputFilter[] filters = new InputFilter[1];
			 filters[0] = new InputFilter() {
			 @Override
			 public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			 {
			        return null;
			 }
			 };
			 this.setFilters(filters);
		 }
	 }
	 public XEditTextEx(Context context)
	 {
        super(context);
     }
	 /**
	  * The only constructor that calls initXEditText; the other two leave the view unconfigured.
	  */
	 public XEditTextEx(Context context, Hashtable prop, PROTO proto)
	 {
		 super(context);
		 initXEditText(context, prop, proto);
	 }
	 /**
	  * Copies the configuration into fields and installs listeners only for configured features.
	  * The enter action falls back to "action" when "onKeyboardEnter" is absent. A keyboard-hide
	  * action on proto takes precedence over "onKeyboardHide", so proto must be non-null.
	  */
	 @Override
	 public void initXEditText(Context context, Hashtable prop, PROTO proto)
	 {
		 context2 = context;
		 protocol = proto;
		 properties2 = prop;
		 outlet2 = (String)prop.get("outlet");
		 format2 = (String)prop.get("format");
		 beginEditAction2 = (Hashtable)prop.get("beginEditAction");
		 endEditAction2 = (Hashtable)prop.get("endEditAction");
		 keyboardEnterAction2 = (Hashtable)prop.get("onKeyboardEnter"); 
		 if(keyboardEnterAction2==null)
			keyboardEnterAction2 = (Hashtable)prop.get("action");
		 keyboardHideAction2 = proto.keyboardHideAction;
		 if(keyboardHideAction2==null)
				keyboardHideAction2 = (Hashtable)prop.get("onKeyboardHide");
		 touchAction2 = (Hashtable)prop.get("onTouchAction"); 
		 nextAction = (Hashtable)prop.get("onNextAction");
		 doneAction2 = (Hashtable)prop.get("onDoneAction"); 	
		 droppable = (Hashtable)prop.get("droppable");
		 
		 if(outlet2!=null)
		 {
			 // Only a leading "@" is stripped: "@name" becomes "name", while "na@me" stays.
			 if(outlet2.indexOf("@")==0)
				 outlet2 = outlet2.substring(1);
		 }
		 if(outlet2!=null || format2!=null)
		 {
			 System.out.println("XEditText:"+outlet2);
			 super.addTextChangedListener(new textWatcher());
		     super.setOnKeyListener(new keyListener());
		 }
		 // The keyListener set here replaces the one above. focusListener is added only on this
		 // path, so the begin/end-edit focus actions need one of these three entries.
		 if(beginEditAction2!=null || endEditAction2!=null || keyboardEnterAction2!=null)
		 {
		    super.setOnKeyListener(new keyListener());
			setOnFocusChangeListener(new focusListener());
		 }
		 if(nextAction!=null || doneAction2!=null)
		 {
		    super.setOnEditorActionListener(new EditorActionListener());
		 }
		 if(droppable!=null)
		 {
			 this.setOnDragListener(this);
		 }
	 }
	 
	/**
	 * Strips a leading "@" as initXEditText does and rebinds outletData; nm must be non-null. No
	 * listener is added here, so text is pushed only if initXEditText already installed one.
	 */
	@Override
	public void setOutlet(String nm, Hashtable data)
	{
		 if(nm.indexOf("@")==0)
			 nm = nm.substring(1);
		 outlet2 = nm;
		 outletData = data;
	}
	/**
	 * Writes the same outletData as setOutlet, so whichever of the two is called last decides the
	 * table.
	 */
	@Override
	public void setFormat(String format, Hashtable data)
	{
		System.out.println("setFormat:"+format);
		format2 = format;
		outletData = data;
	}
	@Override
	public String getPlainText()
	{
		return this.getText().toString();
	}
    /**
     * Every focus change first re-links the next-focus target. Then, unless disableAction is set,
     * it runs the begin-edit action on gain, or the end-edit action with the extra argument 50 on
     * loss.
     */
    public class focusListener implements OnFocusChangeListener
    {			
			private XEditTextEx editText;
			public focusListener()
			{
				editText = XEditTextEx.this;
				System.out.println("NEW KEY LISTENER ");
			}
			public void onFocusChange(View v, boolean hasFocus)
			{
				try
				{
					MANAGER.getAppDel();
					setNextFocus();
					if(disableAction)
						return;
					if(hasFocus)
					{
						if(editText.beginEditAction2!=null)
						{
							editText.protocol.doAction(editText.context2, editText.beginEditAction2);
						}
					}
					else
					{
						if(editText.endEditAction2!=null)
						{
							editText.protocol.doAction(editText.context2, editText.endEditAction2,50);
						}
					}
				}
				catch(Exception ex)
				{
					System.out.println(ex.toString());
				}
			}
    }
	/**
	 * Acts only when "nextFocus" resolves to an EditText, which becomes the right-focus link.
	 */
	@Override
	public void setNextFocus()
	{
		try
		{
			String nextId = MANAGER.getStr(properties2, "nextFocus");	
			if(nextId==null)
	   			return;
			// The id is resolved among the controller's own objects.
			Object next = protocol.getTargetObject(nextId, protocol.objects);
			if(MANAGER.isKindOfClass(next, "EditText")==false)
	   			return;
			MANAGER.log("SETNEXTFOCUS "+next);
			setNextFocusRightId(((View)next).getId());               
		}
		catch(Exception ex) {}
	}
    /**
     * Action tables read by initXEditText; a null entry leaves that event without an action.
     */
    Hashtable beginEditAction2 = null;
    Hashtable endEditAction2 = null;
    Hashtable keyboardEnterAction2 = null;
    Hashtable nextAction = null;
    Hashtable doneAction2 = null;
    private Hashtable keyboardHideAction2 = null;
    public Object listAdaptor;
	/**
	 * Without context2, as in a view built without initXEditText, only focus is requested and no
	 * keyboard is shown.
	 */
	@Override
	public void setFocus()
	{
		disableAction = false;
		requestFocus();
		if(context2!=null)
		{
		  InputMethodManager imm = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.showSoftInput(this, 0);
		}
	}
	/**
	 * Hides the soft keyboard on every window focus change, gained or lost, once context2 is set.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	      super.onWindowFocusChanged(hasFocus);
	      if(context2!=null)
	      {
	          InputMethodManager imm = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);
	          if(true)
	          {
	              imm.hideSoftInputFromWindow(this.getWindowToken(), 0); 
	          }
	      }
	}
	/**
	 * Only ever set to this view, by becomeFirstResponder, and read by handler2.
	 */
	XEditTextEx firstResponder = null;
	@Override
	public void becomeFirstResponder()
	{
			firstResponder = this;
			// shows the keyboard through handler2 after a short delay
			Thread t = new Thread()
			{
		         public void run()
		 	     {
		           	try
		           	{
		           		// The 500 ms wait runs on a background thread. Focus and keyboard calls
		           		// are then made through handler2, which delivers on the thread that
		           		// created the view.
		           		sleep(500);
		           		Message m = Message.obtain();	
		           		m.what = 0;	        		  	
		           		handler2.sendMessage(m);	
		           	}
		           	catch(Exception ex)
		           	{
		           		
		           	}
		 	     }
			};
			t.start();
	}
	/**
	 * Handles "setEnabed", "setText" and "setFocus" by name; other or missing commands do nothing,
	 * and the result is always false. For "setEnabed", only "YES" enables; any other value or none
	 * disables.
	 */
	@Override
	public boolean sendEvent(Hashtable data) throws Exception
	{
		String cmd = (String)data.get("command");
		if(cmd!=null)
		{
			if(cmd.equals("setEnabed"))
			{
				String flag = (String)data.get("value");
				if(flag!=null && flag.equals("YES") == true)
					this.setEnabled(true);
				else
					this.setEnabled(false);
			}
			else if(cmd.equals("setText"))
			{
				String txt = (String)data.get("text");
				if(txt!=null)
				{
					this.setText(txt);
				}
			} 
			else if(cmd.equals("setFocus"))
			{
				this.disableAction = false;
				requestFocus();
				// Needs context2, so it relies on initXEditText having run.
				InputMethodManager imm = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);	  
				imm.showSoftInput(this, 0);
			} 
		}
		return false;
	}
	/**
	 * Focuses firstResponder, then requests the keyboard twice: first with SHOW_IMPLICIT, then
	 * with no flags.
	 */
	Handler handler2 = new Handler()
	{
	        public void handleMessage(Message msg)
   	        {
   	        	 try 
   	        	 {		            			
		        	     System.out.println("showKeyboard:"+firstResponder);
		        	     firstResponder.requestFocus();
						 InputMethodManager imm = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);	  
						 imm.showSoftInput(firstResponder, InputMethodManager.SHOW_IMPLICIT);
						 imm = (InputMethodManager) context2.getSystemService(Context.INPUT_METHOD_SERVICE);	  
						 imm.showSoftInput(firstResponder, 0);
   	        	 } 
   	        	 catch(Exception ex)
   	        	 {
   	        		 System.out.println("EditText become firstResponder fail "+ex.toString());
   	        	 }
   	        }
	};
	/**
	 * Fires on every text change, including those caused by this class's own setText calls, and
	 * first copies the raw text into outletData.
	 */
	public class textWatcher implements TextWatcher
	{
			private XEditTextEx editText;
			public textWatcher()
			{
			    editText = XEditTextEx.this;
				System.out.println("NEW textWatcher  ");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				try 
				{
					String text = editText.getText().toString();
					if(editText.outlet2!=null && editText.outletData!=null)	
					    editText.outletData.put(editText.outlet2, text);
					MANAGER.log("text :"+text+":"+editText.lastText);
					// Example: lastText "12" with new text "123" gets reformatted. The setText
					// below fires onTextChanged again, this time with text equal to lastText, so
					// that nested call only pushes the outlet value.
					if(editText.format2!=null && (editText.lastText==null || editText.lastText.equals(text)==false))
					{		
				    	 DELEGATE delegate = MANAGER.getAppDel();
						 Hashtable groups = null;
				    	 editText.lastText = delegate.filterString(editText.format2, text, groups);
				    	 editText.setText(editText.lastText);
				    	 editText.setSelection(editText.lastText.length(), editText.lastText.length());
				    	 if(editText.outlet2!=null)
						 {
							 editText.protocol.setOutletValue(editText.outlet2, editText.lastText, editText.outletData);
							 if(editText.outletData!=null)	
								 editText.outletData.put(editText.outlet2, text);
						 }
					}
					else 
					{
						if(editText.outlet2!=null)
						{
							 editText.protocol.setOutletValue(editText.outlet2, text, editText.outletData);
							 if(editText.outletData!=null)	
								 editText.outletData.put(editText.outlet2, text);
						}
					}
				} 
				catch (Exception e) 
				{
					System.out.println("onTextChange error:"+e.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) 
			{
			}
	}
	/**
	 * Returns false, so the IME's default handling for next and done still runs after the action.
	 */
	public class EditorActionListener implements OnEditorActionListener
	{
            private XEditTextEx editText;
            public EditorActionListener()
            {
                editText = XEditTextEx.this;
            	
            }
			@Override
	    	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
			    try
			    {
			    	if(actionId==EditorInfo.IME_ACTION_NEXT)
		    		{
			    		if(editText.nextAction!=null )
                        {
		    			    editText.protocol.doAction(context2, editText.nextAction);
                        }
			    	}
			    	else if(actionId==EditorInfo.IME_ACTION_DONE)
			    	{
			    		if(editText.doneAction2!=null)
                        {
		    			    editText.protocol.doAction(context2, editText.doneAction2);
                        }
			    	}
			    }
			    catch(Exception e)	{}
				
				return false;
			}
	}
}

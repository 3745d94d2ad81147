/*
 * A text field whose behaviour is driven by a property table. initXEditText reads an outlet name,
 * a display format and several action tables, and installs only the listeners those settings need.
 * Text changes and key events copy the current text into the parent's outlet. When a format is
 * set, they also rewrite the field with the formatted string and use lastText to recognise and
 * stop the echo of their own setText calls. Focus, Enter, IME Next/Done, back-key and touch events
 * hand the matching action table to parent.doAction. sendEvent, setFocus and becomeFirstResponder
 * let surrounding code set the text, enabled state, focus and soft keyboard.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Hashtable;

public class XEditText extends EditText implements XEventReceiver {

/**
 * Action tables read from the properties in initXEditText; each stays null when its key is absent,
 * and null disables the event it belongs to.
 */
private Hashtable touchAction=null;
Hashtable beginEditAction=null;
Hashtable endEditAction=null;
Hashtable keyboardEnterAction=null;
Hashtable nextFocusAction=null;
Hashtable doneAction=null;
/**
 * Taken from the parent first, and from "onKeyboardHide" only when the parent has none.
 */
private Hashtable keyboardHideAction = null;

private Hashtable properties;
/**
 * Shared outlet map: it receives the raw, unformatted text under the outlet name, while
 * setOutletValue gets the formatted form.
 */
Hashtable outletValues;
Context context;
PROTO parent;
/**
 * When true, the focus, Enter and back-key actions are skipped; touch handling, setFocus and the
 * "setFocus" command clear it.
 */
public boolean disableAction=false;
public Object listAdaptor;
public void setDisable(boolean v)
{
    disableAction=v;
}

public XEditText(Context context) {
super(context);
}

public XEditText(Context context, AttributeSet attrs) {
super(context, attrs);
}
String outlet=null;
String format=null;
/**
 * Read in setTextSize: "NO" keeps sizes as given, and any other value or null scales them.
 */
public String scaleFontSize=null; // YES or NO
/**
 * Display-only transformation that shows the format-filtered text without changing the stored
 * text; on an exception, the exception's text is shown instead.
 */
class FormatTransform implements TransformationMethod
{
    private XEditText editText;
    private DELEGATE appDelegate;
      public FormatTransform()
      {
          editText = XEditText.this;
          appDelegate=MANAGER.getAppDel();
      }
    public CharSequence getTransformation(CharSequence source, View view) {
          try
          {
              if (format==null)
                      {
                              return source;
                      }

                      if(source!=null)
                      {
                              String tmp=source.toString();
                              return appDelegate.filterString(format, tmp, null);
                      }
                      return source;
          }catch(Exception e)
          {
              return e.toString();
          }
  }
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                Rect previouslyFocusedRect)
  {
    
  }

}


/**
 * On a touch-down with touchAction set, the event, this view and the parent are written into that
 * same table before it runs, so the table carries the latest event; failures are ignored. Every
 * touch-down then focuses the field and shows the keyboard before normal EditText handling.
 */
@Override
public boolean onTouchEvent(MotionEvent ev)
{
      if(this.touchAction!=null)
    {
            try
            {
                    if(ev.getAction()==MotionEvent.ACTION_DOWN)
                    {
                        touchAction.put("MotionEvent",ev);
                        touchAction.put("TargetObject",this);
                        touchAction.put("ParentController",parent);
                        if(parent!=null)
                        {
                          try
                          {
                            parent.doAction(context,touchAction);
                          }catch(Exception e)
                          {
                            
                          }
                        }
                    }
                    // Any event that arrives while touchAction is set re-enables actions, not just
                    // a touch-down.
                    this.disableAction=false;
            }catch(Exception e)
            {
            }
    }
      if(ev.getAction()==MotionEvent.ACTION_DOWN)
      {
          setFocus();
          
      }
  return super.onTouchEvent(ev);
}
public XEditText(Context context, Hashtable p,PROTO parent ) {
super(context);
initXEditText(context, p, parent);
}

/**
 * Example: with scaleFontSize null or "YES", setTextSize(14) passes MANAGER.scaleFont(14) to the
 * widget.
 */
@Override
public void setTextSize(float size)
{
      if (this.scaleFontSize!=null)
      {
              if (scaleFontSize.equals("NO"))
              {
                      super.setTextSize(size);
                      return;
              }
      }
      super.setTextSize(MANAGER.scaleFont(size));
}

/**
 * Expands the literal escapes \at, \n and \t into @, newline and tab before display. This
 * overloads setText rather than overriding it, so only calls with a String-typed argument go
 * through it.
 */
public void setText(String text)
{
    String tt = MANAGER.replaceStr(text,"\\at","@");
    tt = MANAGER.replaceStr(tt,"\\n","\n");
    tt = MANAGER.replaceStr(tt,"\\t","\t");
    super.setText(tt);
}

/**
 * On back down with keyboardHideAction set, the action runs after 50
 * ms unless disabled, and the key passes on. true, which swallows the key, is returned only when
 * doAction throws.
 */
@Override
public boolean onKeyPreIme(int keyCode, KeyEvent event)
{
      if(keyCode == KeyEvent.KEYCODE_BACK) 
      {
        event.getAction();
      }

      if(keyboardHideAction!=null)
              if (event.getAction() == KeyEvent.ACTION_DOWN)
              {
                      // back key
                      if (keyCode==KeyEvent.KEYCODE_BACK)
                      {
                          try
                          {
                              if (!disableAction)
                                parent.doAction(context,keyboardHideAction,50L);
                                return super.onKeyPreIme(keyCode, event);
                          }catch (Exception e1)
                          {

                          }
                              return true;
                      }
              }

      return super.onKeyPreIme(keyCode, event);
}


/**
 * Resolves the "nextFocus" property to an object among parent.objects and, if that object is an
 * EditText, makes it the view focused to the right of this one. A missing name, another type or
 * any exception leaves the focus order unchanged.
 */
public void setNextFocus()
{
  try
  {
    String nextFocus=MANAGER.getStr(properties, "nextFocus");
    if (nextFocus==null)
    {
      return;
    }
    Object obj=parent.getTargetObject(nextFocus, parent.objects);
    if (!MANAGER.isKindOfClass(obj, "EditText"))
        {
      return;
    }
    MANAGER.log("SETNEXTFOCUS "+obj);
    this.setNextFocusRightId(((View)obj).getId());
  }catch(Exception e)
  {
    
  }
}
XEditText focusedView=null;
/**
 * Runs setNextFocus on every focus change, even when actions are disabled. Then gaining focus runs
 * beginEditAction, and losing it runs endEditAction with 50L as the extra argument.
 */
public class focusListener implements OnFocusChangeListener
{
      private XEditText editText;
      public focusListener()
      {
          editText = XEditText.this;
              System.out.println("NEW KEY LISTENER ");
      }
      public void onFocusChange(View v, boolean hasFocus)
{
    try
    {
      MANAGER.getAppDel();
      
      editText.setNextFocus();
      
      if (editText.disableAction)
      {
        return;
      }
      
                    if (hasFocus)
                    {
                            if (beginEditAction!=null)
                            {
                                    parent.doAction(context, beginEditAction);
                            }
                    }else
                    {
                            if (endEditAction!=null)
                            {
                                    parent.doAction(context, endEditAction,50L);
                            }
                    }
    
    }catch(Exception e)
    {
      System.out.println(e.toString());
    }
}
}

public String lastText=null;
/**
 * Installed as the key listener, so it sees each key event before EditText handles it; returning
 * false leaves the key to normal processing.
 */
public class keyListener implements OnKeyListener
{
      private XEditText editText;
      public keyListener()
      {
          editText = XEditText.this;
          System.out.println("NEW KEY LISTENER ");
      }
      public boolean onKey(View v, int keyCode, KeyEvent event)
{
      DELEGATE appDel=MANAGER.getAppDel();

      // Cleared first, so the text watcher reformats unless this call sets lastText to the text it
      // writes.
      lastText=null;
      String tmp=editText.getText().toString();
      if (format!=null)
      {
              // Rewrites the field with the formatted text and parks the caret at its end.
              // lastText marks that text, so the resulting onTextChanged passes it to the outlet
              // instead of formatting it again.
              String fm=appDel.filterString(format, tmp, null);
              lastText=fm;
              editText.setText(fm);
              editText.setSelection(fm.length(),fm.length());
              if (outlet!=null)
              {
                      // The outlet gets the formatted text, while outletValues keeps the raw text
                      // read before formatting.
                      parent.setOutletValue(outlet, fm, outletValues);
                      if (outletValues!=null)
                      {
                          outletValues.put(outlet,tmp);
                      }
              }
      }else
      {
      if (outlet!=null)
      {
        System.out.println("outlet:"+outlet+":"+tmp);
        parent.setOutletValue(outlet, tmp, outletValues);
        if (outletValues!=null)
        {
            outletValues.put(outlet,tmp);
        }
      }
    }        
    
    // Only the release of Enter fires actions, so one press triggers them once: endEditAction
    // first, then keyboardEnterAction.
    if((keyCode == KeyEvent.KEYCODE_ENTER)&&(event.getAction() == KeyEvent.ACTION_UP))
        {
            try
            {
                    if (!disableAction)
                    {
                        if (endEditAction!=null)
                        {
                                parent.doAction(context, endEditAction,50L);
                        }

                        if (keyboardEnterAction!=null)
                        {
                                parent.doAction(context, keyboardEnterAction,50L);
                        }
                    }
            }catch(Exception e)
            {
                    System.out.println("onKeyboardEnter "+e.toString());
            }
    }
    return false;
    }
}

/**
 * Replaces all input filters. Locked: every edit returns the range it replaces, so insertions are
 * dropped and existing text stays; setText, whose dest is empty, keeps the current text. Unlocked:
 * null accepts every edit.
 */
public void lockUnlock(boolean locked)
{
    if (locked)
     this.setFilters(new InputFilter[] 
      {
          new InputFilter() 
          {
               @Override
               public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
               {
                    return dest.length() > 0 ? dest.subSequence(dstart, dend) : getText().toString();
               }
          }
      }
     );
     else
     {
         this.setFilters(new InputFilter[] 
      {
          new InputFilter() 
          {
               @Override
               public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
               {
                    return null;
               }
          }
      }
     );
     }
}
        
/**
 * Stores context, parent and properties, reads the outlet, format and action tables, and wires the
 * listeners. parent must be non-null, since its keyboardHideAction is read unconditionally.
 */
public void initXEditText(Context context, Hashtable p,PROTO parent)
{
this.context = context;
this.parent = parent;
properties=p;
outlet=(String)p.get("outlet");
format=(String)p.get("format");

beginEditAction = (Hashtable)p.get("beginEditAction");
endEditAction = (Hashtable)p.get("endEditAction");
// "onKeyboardEnter" takes precedence; "action" is the fallback key for the same Enter handler.
keyboardEnterAction = (Hashtable)p.get("onKeyboardEnter");
if (keyboardEnterAction==null)
    keyboardEnterAction = (Hashtable)p.get("action");

keyboardHideAction = parent.keyboardHideAction;

if (keyboardHideAction==null)
        keyboardHideAction = (Hashtable)p.get("onKeyboardHide");

touchAction = (Hashtable)p.get("onTouchAction");
nextFocusAction = (Hashtable)p.get("onNextAction");
doneAction = (Hashtable)p.get("onDoneAction");
p.get("droppable");

        if (outlet!=null)
        {
                // A leading @ is stripped, so "@name" and "name" give the same outlet.
                if (outlet.indexOf("@")==0)
                {
                        outlet=outlet.substring(1);
                }

        }
 
        if (outlet!=null || format!=null)
        {
        System.out.println("XEditText:"+outlet);
        // textWatcher and keyListener keep the outlet and the format in step with typing.
        this.addTextChangedListener(new textWatcher());
        this.setOnKeyListener(new keyListener()); 
        }
        if ((beginEditAction!=null) || (this.endEditAction!=null) || (keyboardEnterAction!=null))
        {
                // A view holds one key listener, so this replaces any listener set above with a
                // fresh keyListener; both read the same fields.
                super.setOnKeyListener(new keyListener());
                super.setOnFocusChangeListener(new focusListener());
        }
        
        if ((nextFocusAction!=null) || doneAction!=null)
        {
        	super.setOnEditorActionListener(new EditorActionListener());
        }
}

/**
 * Returns false in every case, so the IME's default handling of Next and Done still runs;
 * exceptions from doAction are ignored.
 */
public class EditorActionListener implements OnEditorActionListener
{
	private XEditText editText;
	public EditorActionListener()
	{
    	editText = XEditText.this;
	}
	
	public boolean onEditorAction(TextView view,int actionId,KeyEvent event)
	{
		try
		{
			if (actionId==EditorInfo.IME_ACTION_NEXT)
            {

                    if (nextFocusAction!=null)
                    {
                        parent.doAction(context, nextFocusAction);
                    }
            }else
            if(actionId==EditorInfo.IME_ACTION_DONE)
            {
                if (doneAction!=null)
                {
                    parent.doAction(context, doneAction);
                }
            }
		return false;
		}catch(Exception e)
		{
			
		}
		return false;
	}
}

/**
 * Only onTextChanged acts; the other two callbacks do nothing.
 */
public class textWatcher implements TextWatcher
{
  private XEditText editText;
  public textWatcher()
  {
      editText = XEditText.this;
      System.out.println("NEW textWatcher  ");
  }
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
    
  }
  
  public void afterTextChanged(Editable s)
  {
    
  }
  public void onTextChanged (CharSequence s, int start, int before, int count)
  {
      try
      {
            String tmp=editText.getText().toString();
            if (outlet!=null)
            if (outletValues!=null)
            {
                outletValues.put(outlet,tmp);
            }
            MANAGER.log("text :"+tmp+":"+lastText);
            // Ends early in two cases: there is no format, or the text is exactly what this code
            // last wrote, which is the nested call caused by setText below. Example with a format
            // that turns "1234" into "12-34": the outer call writes "12-34" and sets lastText. The
            // nested call sees equal text and publishes "12-34". The outer call then sends "12-34"
            // to setOutletValue and stores the raw "1234" in outletValues.
            if (format==null || (lastText!=null && lastText.equals(tmp)))
          {
                    if (outlet==null)
                      {
                          return;
                      }
                        parent.setOutletValue(outlet, tmp, outletValues);
                        if (outletValues==null)
                        {
                            return;
                        }
                        outletValues.put(outlet,tmp);
                        return;
          }
            DELEGATE appDel=MANAGER.getAppDel();
            String fm=appDel.filterString(format, tmp, null);
          lastText=fm;
            editText.setText(fm);
            editText.setSelection(fm.length(),fm.length());
            if (outlet==null)
                return;
            parent.setOutletValue(outlet, fm, outletValues);
            if (outletValues==null)
            {
                return;
            }
            outletValues.put(outlet,tmp);
      }catch(Exception e)
      {
          System.out.println("onTextChange error:"+e.toString());
      }
      
  }
}

/**
 * Strips a leading @ as initXEditText does; o must be non-null.
 */
public void setOutlet(String o,Hashtable ov)
{
    if (o.indexOf("@")==0)
        {
          o=o.substring(1);
        }
        outlet=o;
        outletValues=ov;
}

/**
 * Replaces the format used by the text watcher and key listener; the existing text is reformatted
 * only on its next change.
 */
public void setFormat(String f,Hashtable ov)
{
          System.out.println("setFormat:"+f);
        format=f;
        outletValues=ov;
}

/**
 * Returns the widget's current text as a String; when a format is active, this is the formatted
 * text the listeners wrote back.
 */
public String getPlainText()
{
        return this.getText().toString();
}

/**
 * Handles three commands; any other or missing command is ignored, and false is returned in every
 * case. "setEnabed" enables only for the value "YES", and any other or missing value disables.
 */
public boolean sendEvent(Hashtable td) throws Exception
{
  String command = (String)td.get("command");
  if (command!=null)
  {
  if (command.equals("setEnabed"))
      {
              String value=(String)td.get("value");
              if (value!=null && value.equals("YES"))
                      this.setEnabled(true);
              else
                      this.setEnabled(false);
      }else
      if (command.equals("setText"))
      {
              String text=(String)td.get("text");
              if (text!=null)
              {
                      setText(text);
              }
      } else
      if (command.equals("setFocus"))
      {
          this.disableAction=false;
          this.requestFocus();
          InputMethodManager  imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this , 0);
      }
  }
  return false;
}
/**
 * Clears disableAction, takes focus and asks for the soft keyboard; without a context, the
 * keyboard step is skipped.
 */
public void setFocus()
{
          this.disableAction=false;
          this.requestFocus();
          if (this.context!=null)
          {
          InputMethodManager  imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this , 0);
  }
}
/**
 * Hides the soft keyboard on every window focus change, whether focus is gained or lost.
 */
@Override
public void onWindowFocusChanged(boolean hasWindowFocus) 
{
      super.onWindowFocusChanged(hasWindowFocus);
      if (context!=null)
      {
              InputMethodManager  imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
}

/**
 * Created without a Looper argument, so it binds to the thread that constructs this view and runs
 * handleMessage there.
 */
android.os.Handler handler = new android.os.Handler(){

@Override
public void handleMessage(android.os.Message msg)
{
  try
  {
    System.out.println("showKeyboard:"+focusedView);
    // Asks for the keyboard twice, first with SHOW_IMPLICIT and then with no flags; failures are
    // only printed.
    focusedView.requestFocus();
    ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
    ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focusedView,0);
  }catch(Exception e)
  {
    System.out.println("EditText become firstResponder fail "+e.toString());
  }
}
};

/**
 * Waits 500 ms on a background thread and then posts to handler, so focus and keyboard are applied
 * on the handler's thread after the delay while the caller returns at once.
 */
public void becomeFirstResponder()
{
        focusedView=this;
        Thread t = new Thread()
        {
          public void run()
          {
            try
            {

              Thread.sleep(500);
              android.os.Message m = android.os.Message.obtain();
              m.what=0;
              handler.sendMessage(m);

            }catch(Exception e)
            {

            }

          }
        };
        t.start();
}

}

/*
 * A Button whose touch handling is driven by action tables taken from a property table.
 * initXButton stores the onTouchAction, onTouchBegin, onTouchMove, onTouchEnd, action, draggable
 * and droppable tables and installs an inner TouchListener. For each event, that listener fills
 * the matching table with the event, the button and the controller, then hands it to
 * XController.handleEvent together with the shared variables. A named state in btnState selects
 * either the stored pressed/unpressed backgrounds or an entry of stateTable, whose nextState links
 * are followed to pick images and a title. sendEvent lets other code drive the button by command
 * name, and getHitRect shifts the hit area by the offset given to setOffset.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Hashtable;

public class XButton extends Button implements XEventReceiver {
    /**
     * A null value makes getBtnState report "unpressed".
     */
    String btnState = null;
    XController controller;
    Context context;
    /**
     * Passed unchanged as the variable table to every handleEvent call made by the touch listener.
     */
    Hashtable variables = null;
    /**
     * Maps state names to tables with nextState, buttonimage, buttonimagepressed and newTitle
     * keys, read by setState; its colorTable and textcolor entries are read by setText. While
     * null, setText applies no colour and setState fails and logs.
     */
    Hashtable stateTable = null;
    Hashtable unusedTable = null;
    /**
     * Backgrounds applied by setBtnPressed and by setBtnState for the "pressed" and "unpressed"
     * names.
     */
    StateListDrawable unpressedDrawable;
    StateListDrawable pressedDrawable;
    Hashtable onTouchAction;
    Hashtable onTouchBegin;
    Hashtable onTouchEnd;
    Hashtable onTouchMove;
    Hashtable action;
    Hashtable draggable;
    Hashtable droppable;
    /**
     * Only the exact value "NO" turns off font scaling in setTextSize; null or any other value
     * scales.
     */
    public String scaleFontSize = null;
    /**
     * Must be true for the action table to run when a touch is released inside the button.
     */
    public boolean clickActionEnabled = false;    
    /**
     * Recomputed at the start of every touch event; true only when the touch point lies strictly
     * inside the measured bounds.
     */
    public boolean testIn = true;
    String unusedText;
    /**
     * Invoked by the "click" command of sendEvent.
     */
    View.OnClickListener clickListener;
    /**
     * Added to the hit rectangle in getHitRect; the drawn position is unaffected.
     */
    private float xOffset = 0;
    private float yOffset = 0;

    /**
     * Layout-inflation constructor: it installs no touch listener and leaves the controller unset,
     * so initXButton must run before any touch table takes effect.
     */
    public XButton(android.content.Context context,android.util.AttributeSet attrs) {
        super(context,attrs);
        this.context = context;
    }

    /**
     * Stores neither the context nor a controller.
     */
    public XButton(android.content.Context context) {
        super(context);
    }

    public XButton(android.content.Context context,XController control) {
        super(context);
        this.context = context;
        this.controller = control;
    }


    /**
     * Full constructor; all table setup is done by initXButton.
     */
    public XButton(android.content.Context context,Hashtable props,XController control,Hashtable vars) {
        super(context);
        this.initXButton(context,props,control,vars);
    }


    /**
     * props must be non-null. Each missing key leaves its field null, which disables that handler,
     * and calling this again replaces every table and the touch listener. The listener reads the
     * fields on each event, so later changes to them take effect without reinstalling it.
     */
    public void initXButton(android.content.Context context,Hashtable props,XController control,Hashtable vars) {
        this.context = context;
        this.controller = control;
        this.variables = vars;
        this.setPadding(0, 0, 0, 0);
        this.onTouchAction = (Hashtable)props.get("onTouchAction");
        this.onTouchBegin = (Hashtable)props.get("onTouchBegin");
        this.onTouchMove = (Hashtable)props.get("onTouchMove");
        this.onTouchEnd = (Hashtable)props.get("onTouchEnd"); 
        this.action = (Hashtable)props.get("action");
        this.draggable = (Hashtable)props.get("draggable");
        this.droppable = (Hashtable)props.get("droppable");
        XButton.TouchListener tl = this.new TouchListener(context,props);
        this.setOnTouchListener(tl);
    }

    /**
     * Shifts the base hit rectangle by the stored offsets, truncating each edge toward zero.
     * Example: a base left of 10 and right of 60 with an xOffset of 5.7 gives left (int)15.7 = 15
     * and right (int)65.7 = 65.
     */
    public void getHitRect(Rect rect){
        Rect r = new Rect();
        super.getHitRect(r);
        rect.bottom = (int)(r.bottom + yOffset);
        rect.top = (int)(r.top + yOffset);
        rect.left = (int)(r.left + xOffset);
        rect.right = (int)(r.right + xOffset);
    }

    public void setOffset(float xOff,float yOff) {
        xOffset = xOff;
        yOffset = yOff;
    }
    public float getXOffset() {
        return xOffset;
    }
    public float getYOffset() {
        return yOffset;
    }   

    /**
     * Per-button touch dispatcher; button is the enclosing XButton, so the listener always acts on
     * the button that created it.
     */
    public class TouchListener implements OnTouchListener {
        private Context context;
        private XButton button;
        public TouchListener(Context cx,Hashtable props) {
            button = XButton.this;
            this.context = cx;
        }

        /**
         * The tables are checked in a fixed order: onTouchAction, then onTouchBegin on DOWN,
         * onTouchEnd on UP inside, onTouchMove on MOVE. The first one that is present while a
         * controller is set dispatches and returns. Every path returns false, so the view's own
         * touch handling, including pressed visuals and click listeners, still runs.
         */
        public boolean onTouch(View v,MotionEvent event) {
            try {
                button.testIn = false;
                int x = (int)event.getX();
                int y = (int)event.getY();
                int ww = v.getMeasuredWidth();
                int hh = v.getMeasuredHeight();
                // The comparisons are strict, so edge points count as outside. Example: with a
                // width of 100, x = 100 or x = 0 leaves testIn false.
                if(x > 0 && x < ww && y > 0 && y < hh)
                    button.testIn = true;
                // When present, this table handles every action type ahead of the per-phase
                // tables.
                if(button.onTouchAction != null) {
                    // The event, the button and the controller are written into
                    // the shared action table before dispatch. The table therefore carries only
                    // the latest event, and earlier entries are overwritten.
                    button.onTouchAction.put("MotionEvent", event);            
                    button.onTouchAction.put("TargetObject", button);
                    button.onTouchAction.put("ParentController", button.controller);
                    // With no controller, the event falls through to the per-phase checks.
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchAction, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                if(button.onTouchBegin != null 
                   && event.getAction() == MotionEvent.ACTION_DOWN) {              
                    MANAGER.log("onTouchBegin");
                    button.onTouchBegin.put("MotionEvent", event);            
                    button.onTouchBegin.put("TargetObject", button);
                    button.onTouchBegin.put("ParentController", button.controller);
                    MANAGER.log("TouchBegin " + button.onTouchBegin);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchBegin, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                // A release outside the button, where testIn is false, skips this table.
                if(button.onTouchEnd != null
                   && event.getAction() == MotionEvent.ACTION_UP && button.testIn) {
                    button.onTouchEnd.put("MotionEvent", event);
                    button.onTouchEnd.put("TargetObject", button);
                    button.onTouchEnd.put("ParentController", button.controller);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchEnd, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                if(button.onTouchMove != null
                   && event.getAction() == MotionEvent.ACTION_MOVE) {
                    button.onTouchMove.put("MotionEvent", event);
                    button.onTouchMove.put("TargetObject", button);
                    button.onTouchMove.put("ParentController", button.controller);
                    if(button.controller != null) {
                        try {
                            controller.handleEvent(context, button.onTouchMove, button.variables);
                            return false;
                        } catch(Exception pe) {
                            return false;
                        }
                    }
                }
                // Reached only when no earlier table dispatched this event, for example an
                // ACTION_UP inside the button while onTouchEnd is null. Exceptions thrown here are
                // caught and logged below.
                if(event.getAction() == MotionEvent.ACTION_UP && button.testIn && button.action != null && button.clickActionEnabled) {
                    controller.handleEvent(context,button.action,button.variables);
                }
            }catch(Exception e) {
                MANAGER.log("TouchException " + e.toString());
            }
            return false;
        }
    }
    /**
     * Before display, a backslash followed by "at" is turned into "@" and a backslash followed by
     * "n" into a newline. The converted text then selects a colour from stateTable's colorTable,
     * falling back to the textcolor entry. A result of -1 is treated as "no colour", and the
     * current colour is kept when both are -1.
     */
    public void setText(String txt) {
        txt=MANAGER.replaceStr(txt,"\\at","@");
        txt=MANAGER.replaceStr(txt,"\\n","\n");
        super.setText(txt);
        if(stateTable != null) {
            Hashtable ct = (Hashtable)stateTable.get("colorTable");
            if(ct != null) {
                int c = MANAGER.getColor(ct,txt);

                int xc = MANAGER.getColor(stateTable,"textcolor");
                if(c != -1) {
                    super.setTextColor(c);
                } else if(xc != -1) {
                    super.setTextColor(xc);
                }
            }
           
        }
    }
    public String getBtnState() {
        if(btnState != null) {
            return btnState;
        }
        return "unpressed";        
    }
    /**
     * Sets the stored drawable as background even when it is null, and records the matching state
     * name.
     */
    public void setBtnPressed(boolean d) {
        if(d) {
            super.setBackgroundDrawable(pressedDrawable);
            btnState = "pressed";            
        } else {
            super.setBackgroundDrawable(unpressedDrawable);
            btnState = "unpressed";                        
        }
    }
    /**
     * The stored drawables are used only for the names "pressed" and "unpressed" when the drawable
     * exists. Every other case goes through setState and its stateTable lookup, and btnState is
     * recorded first in both paths.
     */
    public void setBtnState(String d) {
        MANAGER.log("setBtnState:"+d+":"+pressedDrawable+":"+unpressedDrawable);
        btnState = d;
        if(d.equals("pressed") && pressedDrawable != null) {
            super.setBackgroundDrawable(pressedDrawable);
        }
        else if(d.equals("unpressed") && unpressedDrawable != null) {
            super.setBackgroundDrawable(unpressedDrawable);
        } else {
            setState(d);
        }
    }
    /**
     * Resolves state d through stateTable and applies the final entry's title and images. Example:
     * A→B→C with C lacking nextState; setState("A") loads B, then C, and applies C's values. A
     * chain stops early at the entry whose nextState names d. If a nextState names a missing
     * entry, nothing is applied and a message is printed. btnState keeps d itself, not the final
     * state.
     */
    public void setState(String d) {
        try {
            if(d == null) return;
            btnState = d;
            Hashtable stateAction = null;

            // A null stateTable throws here, and the error is logged by the catch below.
            stateAction = (Hashtable)this.stateTable.get(d);
            if(stateAction == null) return;
            String nextState = (String)stateAction.get("nextState");
            int test = 0;
            // follow the nextState chain, at most 20 steps
            while(stateAction != null && nextState != null && !nextState.equals(d) && test < 20) {
                stateAction = (Hashtable)this.stateTable.get(nextState);
                if(stateAction != null) {
                    nextState = (String)stateAction.get("nextState");
                    test++;
                }
            }
            if (stateAction != null) {
                String buttonimage = (String)stateAction.get("buttonimage");
                String buttonimagepressed = (String)stateAction.get("buttonimagepressed");
                String newTitle=(String)stateAction.get("newTitle");
                if(newTitle != null)
                    this.setText(newTitle);
                if (buttonimage != null) {
                    // Without a pressed image, the normal image is used for both states.
                    if (buttonimagepressed == null) { buttonimagepressed = buttonimage; }
                    Drawable image1 = controller.resolveDrawable(buttonimage,false);
                    Drawable image2 = controller.resolveDrawable(buttonimagepressed,false);
                    Drawable image3 = controller.resolveDrawable(buttonimagepressed,false);
                    StateListDrawable sd = MANAGER.makeStateDrawable(image1,image2);
                    super.setBackgroundDrawable(sd);
                }
            } else {
                System.out.println("stateAction not defined for ");
            }
        } catch(Exception setStateException) {
            MANAGER.log("setState error " + setStateException.toString());
        }
    }
    /**
     * Builds the same two-image state background as setState from image names. A null btnimage
     * does nothing, and resolution errors are silently ignored.
     */
    public void setBtnImage(String btnimage,String btnimagepressed) {
        if(btnimage != null) {
            try {
                if(btnimagepressed == null) btnimagepressed = btnimage;
                Drawable image1 = controller.resolveDrawable(btnimage,false);
                Drawable image2 = controller.resolveDrawable(btnimagepressed,false);
                Drawable image3 = controller.resolveDrawable(btnimagepressed,false);
                StateListDrawable sd = MANAGER.makeStateDrawable(image1,image2);
                super.setBackgroundDrawable(sd);
            } catch(Exception btnie) {
            }
        }
    }
    /**
     * Overrides TextView sizing so every size, including sizes set by other methods of this class,
     * passes through MANAGER.scaleFont unless scaleFontSize is "NO".
     */
    public void setTextSize(float sz) {
        if(scaleFontSize != null && scaleFontSize.equals("NO"))
            super.setTextSize(sz);
        else
            super.setTextSize(MANAGER.scaleFont(sz));
    }
    /**
     * Dispatches on the "command" entry; an unknown or missing command does nothing. The result is
     * always false. setEnabled treats any value other than "YES", including a missing one, as
     * disable. setPressed goes through setBtnState, and stage only labels the setState error
     * message.
     */
    public boolean sendEvent(Hashtable params) throws Exception {
        boolean rtn = false;
        String command = (String)params.get("command");
        String value = null;
        String stage = "00";
        if(command != null) {
            if(command.equals("setEnabled")) {
                value = (String)params.get("value");
                stage = "01";
                if(value != null && value.equals("YES")) {
                    this.setEnabled(true);
                } else {
                    this.setEnabled(false);
                }
            } else if(command.equals("setState")) {
                stage = "01";                
                try {
                    String state = (String)params.get("state");
                    if(state != null) {
                        stage = "02";                
                        setState(state);
                    }
                } catch(Exception e) {
                    System.out.println("setState Exception "+stage+":"+e.toString());
                }
            } else if(command.equals("setTitle")) {
                stage = "01";                
                value = (String)params.get("title");
                if(value != null) {
                    setText(value);
                }
            } else if(command.equals("setPressed")) {
                stage = "01";                
                value = (String)params.get("value");
                if(value != null) {
                    setBtnState(value);
                }
            } else if(command.equals("click")) {
		clickListener.onClick(this);
	    }
            
        }
        return rtn;
    }

	/**
	 * Returns the draggable table; drop targets such as XButtonEX.onDrag read it as the drag
	 * source's data.
	 */
	public Hashtable getSource() {
		return draggable;
	}
	/**
	 * Returns the controller; drop targets use it to resolve the source's variables and to look up
	 * its objects.
	 */
	public XController getParentController() {
		return controller;
	}

}

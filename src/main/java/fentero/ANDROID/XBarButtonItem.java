/*
 * Builds one bar-button item from a property table. The constructor reads "type" and, for "text",
 * "label" or "image", builds a child through createTextButton, createTextLabel or
 * createImageButton. Otherwise it adds an XSegment when a "segment" table is present. Buttons get
 * a ButtonListener, which locks further clicks for a set time, then either performs the configured
 * action or, for a "toggle" action, runs the entry for the button's current state and moves the
 * button to its next state. sendEvent later enables or disables buttonView, which only the text
 * and image paths set.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Hashtable;

public class XBarButtonItem extends XLinearLayout implements XLayout {
  
	private Context context;
	/**
	 * Set only by the text and image branches; label and segment items leave it null, and
	 * sendEvent acts on it.
	 */
	private View buttonView;
	XSegment segment;
	PROTO proto;
	/**
	 * Item-wide fallback text color from "buttonTextColor"; -1 means none, and both builders use
	 * it only when their own "textcolor" is -1.
	 */
	private int defaultTextColor = -1;

    public XBarButtonItem(Context cntext, PROTO p, Hashtable props) throws Exception {
        super(cntext);
        String x = "01";
        // Exceptions thrown inside this block are caught and printed with the step marker x, so a
        // bad table yields an item with fewer or no children instead of a failed construction.
        try {
            context = cntext;
            proto = p;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            setLayoutParams(params);

            setOrientation(LinearLayout.HORIZONTAL);
            // With no properties the item stays an empty horizontal row.
            if (props == null)
        	{
        		return;
        	}
            
            defaultTextColor = MANAGER.getColor(props, "buttonTextColor");
            
            String type = (String) MANAGER.getProp(props, "type");
            Hashtable segm = (Hashtable) MANAGER.getProp(props, "segment");
            	// type takes precedence: the segment table is used only when type is absent or is
            	// none of the three known values.
            	if (type != null && type.equals("text"))
            	{
            		double[] frame = MANAGER.getDoubleArrayProp(props, "frame");
            		
            		buttonView = this.createTextButton(props);
            		
            		// Without a frame the text button wraps its width and fills the row's height;
            		// with one, frame[2] and frame[3] are passed as width and height, along with
            		// frame[0] and frame[1].
            		if (frame == null)
            			this.addView(buttonView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            		else
            		   this.addView(buttonView, props, (int) frame[2], (int) frame[3], (int) frame[0], 0, (int) frame[1], 0);
            		return;
            	}
            	else
            	if (type != null && type.equals("label"))
            	{
            		double[] frame = MANAGER.getDoubleArrayProp(props, "frame");
            		
            		if (frame == null)
           		       this.addView(createTextLabel(props), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            		else
                	   this.addView(createTextLabel(props), props, (int) frame[2], (int) frame[3], (int) frame[0], 0, (int)frame[1], 0);  
            		return;
            	}
            	else
            	if (type != null && type.equals("image"))
            	{
            		double[] frame = MANAGER.getDoubleArrayProp(props, "frame");
            		
            		buttonView = createImageButton(props);
            		
            		// An image button with no frame gets a fixed 40 by 40 size, with 5 in the
            		// slots that otherwise take frame[0] and frame[1].
            		if (frame == null)
            		   this.addView(buttonView, props, 40, 40, 5, 0, 5, 0); 
            		else
            		{
            		   this.addView(buttonView, props, (int) frame[2], (int) frame[3], (int) frame[0], 0, (int) frame[1], 0);
            		}  
            		return;
            	}
            	else
            	if (segm != null)
            	{
            		segment = new XSegment(context, proto, segm);
                    this.addView(segment, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            	}
            
        } catch (Exception ex) {
        	System.out.println("Exception XBarButtonItem " + x + ":" + ex.toString());
        }
    }

    /**
     * Any failure is rethrown with the step marker reached and the whole property table, so the
     * caller can see which step failed.
     */
    public View createTextLabel(Hashtable props) throws Exception {
    	XTextView label = new XTextView(context);
    	String x = "01";
        try {
        	double[] frame = MANAGER.getDoubleArrayProp(props, "frame");
        	String text = (String) MANAGER.getProp(props, "title");
        	Double fontSize = MANAGER.getDouble(props, "fontsize");
        	x = "02";
        	// Font size defaults to 16 when "fontsize" is missing; unlike createTextButton, the
        	// given size is not passed through scaleFont.
        	if (fontSize != null)
        		label.setTextSize(fontSize.floatValue());
        	else
        		label.setTextSize(16.0f);
        	
        	 if (text != null)
        		 label.setText(text);
        	  
        	 if (frame != null)
   		     {
   		    	 // frame[2] and frame[3] are scaled to the screen by scaleX and scaleY.
   		    	 label.setWidth(MANAGER.scaleX((int) frame[2]));
   		    	 label.setHeight(MANAGER.scaleY((int) frame[3]));
   		    	 x = "03";
   		     }
   		   else
   		   {
   			   
   		    	 label.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
   		    	 label.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
   		   }
   		   
        	 x = "04";
   		    int backgroundColor =  MANAGER.getColor(props, "backgroundcolor");
   		    
   		    // getColor yields -1 when no color applies, and -1 leaves the background untouched.
   		    if (backgroundColor != -1)
   		    	label.setBackgroundColor(backgroundColor);
        	
        	 x = "05";
 	    	String image = (String) MANAGER.getProp(props, "backgroundimage");
 	    	
 	    	  // An explicit "backgroundimage" wins; otherwise the shared "barbutton.xml" drawable
 	    	  // is used if proto supplies it. Because the drawable is set after the color, a found
 	    	  // image replaces the background color set above.
 	    	  if (image != null)
 	    	  {
 	    		 label.setBackgroundDrawable(proto.getImage(image));
 	    	  }
 	         else
 	         {
 	        	image = "barbutton.xml";
 		
 	     	 Drawable d = proto.getImage(image);
 		
 	     	 if (d != null)
 		     label.setBackgroundDrawable(d);
 	         }
        	  
        	 x = "06";
        	
        	
        	 label.setPadding(0, 2, 0, 2);
        	
        	 x = "06a";
        	x = "06c";
     	   
     	    // Text color order: the label's own "textcolor", then defaultTextColor, else the
     	    // view's default.
     	    int titleColor = MANAGER.getColor(props, "textcolor");
     	    x = "07d";
 	          if (titleColor != -1)
 	             label.setTextColor(titleColor);
     	       else
     	         if (defaultTextColor != -1)
     		      label.setTextColor(defaultTextColor);
        	return label;
        }
        catch (Exception ex)
        {
        	throw new Exception("createTextLabel " + x + ":" + props.toString() + ":" + ex.toString());
        }
    }
    
    
    
    /**
     * Builds a button whose background switches between a normal and a pressed image, and always
     * attaches a ButtonListener.
     */
    public View createImageButton(Hashtable actionProps) throws Exception {
    	XButton barbutton = new XButton(context, proto);
         try {
        	String buttonImage = (String) MANAGER.getProp(actionProps, "buttonimage");
        	String buttonPressedImage = (String) MANAGER.getProp(actionProps,"buttonimagepressed");
        	 String selectedImage = (String) MANAGER.getProp(actionProps,"selectedimage");
        	 String buttonText = (String) MANAGER.getProp(actionProps,"title");
        	 // The initial state comes from "currentState" in the props and is overwritten by the
        	 // nested action's state when an action exists.
        	 barbutton.btnState = (String) MANAGER.getProp(actionProps, "currentState");
        	 if (buttonImage == null)
        	   buttonImage = (String) MANAGER.getProp(actionProps, "image");
        	 
        	 // With no pressed image the normal image serves both states.
        	 if (buttonPressedImage == null)
        		 buttonPressedImage = buttonImage;
        	 
        	 // Only names without a slash get a state drawable; a name containing a slash leaves
        	 // the background unset.
        	 if (buttonImage.indexOf("/") < 0)
        	 barbutton.setBackgroundDrawable(MANAGER.makeStateDrawableFromNames(buttonImage, buttonPressedImage));
        	 Hashtable action = (Hashtable) MANAGER.getProp(actionProps, "action");
        	 
        	    if (action != null)
        	    {
        	    String actionState = (String) MANAGER.getProp(action, "currentState");
         	   // An empty or missing "currentState" falls back to "defaultState"; for example
         	   // {defaultState: on} sets btnState to "on", which the toggle handler then uses as
         	   // its key.
         	   if (actionState == null || actionState.length() == 0)
         		   actionState = (String) MANAGER.getProp(action, "defaultState");
         	   
         	  barbutton.btnState = actionState;
        	    }
        	 barbutton.setOnClickListener(new ButtonListener(context, actionProps, barbutton));
        	 

           
        	 return barbutton;
         } catch (Exception e) {
        	 
        	 throw new Exception("createImageButton " + e.toString());
         }
     }
    
    /**
     * Unlike createImageButton, this attaches the click listener only when the props carry a
     * nested "action" table.
     */
    public View createTextButton(Hashtable actionProps) throws Exception {
    	XButton barbutton = new XButton(context, proto);
    	String x = "a ";
        try {
        	double[] frame = MANAGER.getDoubleArrayProp(actionProps, "frame");
        	String text = (String) MANAGER.getProp(actionProps,"title");
        	barbutton.btnState = (String) MANAGER.getProp(actionProps, "currentState");
        	Double fontSize = MANAGER.getDouble(actionProps, "fontsize");
        	// defFontSize feeds the width estimate below: 16 by default, or the scaled font size
        	// when "fontsize" is given.
        	int defFontSize = 16; 
        	if (fontSize != null)
        	{
        		barbutton.setTextSize(fontSize.floatValue());
        		defFontSize = (int) MANAGER.scaleFont(fontSize.floatValue());
        	}
        	else
        		barbutton.setTextSize(16.0f); 
        	
        	if (text != null)
        	   barbutton.setText(text);
        	  
        	 if (frame != null)
   		     {
   		    	 barbutton.setWidth(MANAGER.scaleX((int) frame[2]));
   		    	 barbutton.setHeight(MANAGER.scaleY((int) frame[3]));
   		     }
   		   else
   		   {
   			   // Without a frame, the width is estimated as defFontSize per character plus 5. For
   			   // "Done" at the default size that is 16 * 4 + 5 = 69, then scaled by scaleX; the
   			   // height fills the parent and the text is kept to one line.
   			   barbutton.setLines(1);
   			   int width = defFontSize * text.length() + 5;
   		       barbutton.setWidth(MANAGER.scaleX(width));
   		       barbutton.setHeight(LinearLayout.LayoutParams.FILL_PARENT);
   		   }
   		   
        	
        	
        	 barbutton.setPadding(0, 2, 0, 2);
 	    	int tcolor = MANAGER.getColor(actionProps, "textcolor");
 	    	
 	          if (tcolor != -1)
 	             barbutton.setTextColor(tcolor);
 	          else
 	             if (defaultTextColor != -1)
 	              barbutton.setTextColor(defaultTextColor);
 	          
 	         // A background color set here is replaced by any background drawable found below.
 	         int bcolor = MANAGER.getColor(actionProps, "backgroundcolor");
   		    
   		     if (bcolor != -1)
	         barbutton.setBackgroundColor(bcolor);
   		     
 	        String image = (String) MANAGER.getProp(actionProps, "backgroundimage");
 	    	
 	    	    if (image != null)
 	    	    {
 	    	 		 barbutton.setBackgroundDrawable(proto.getImage(image));
 	    	    }
 	    	    else
 	    	    {
	        	image = "barbutton.xml";
	        	
	     	   
	     	 Drawable d = proto.getImage(image);
		
	     	 if (d != null)
	     	 barbutton.setBackgroundDrawable(d);
 	    	    }

 	          Hashtable action = (Hashtable) MANAGER.getProp(actionProps, "action");
    	    
    	    if (action != null)
    	    {
    	    String actionState = (String) MANAGER.getProp(action, "currentState");
     	   if (actionState == null || actionState.length() == 0)
     		   actionState = (String) MANAGER.getProp(action, "defaultState");
     	   
     	  barbutton.btnState  = actionState;
     	 barbutton.setOnClickListener(new ButtonListener(context, actionProps, barbutton));
    	    }
        	 

           
        	return barbutton;
        }
        catch (Exception ex)
        {
        	throw new Exception("createTextButton " + x + ":" + actionProps.toString() + ":" + ex.toString());
        }
    }
    
    /**
     * Click handler for image and text buttons. One click sets disabled and a delayed message
     * clears it, so taps within lockTime seconds of an accepted click are ignored.
     */
    public class ButtonListener implements View.OnClickListener {
    	
    	private XBarButtonItem owner;
		private Hashtable action;
		private Context context;
		private XButton button;
		/**
		 * Click-lock duration in seconds, starting from MANAGER.buttonLockTime and overridden by
		 * "lockclick" in the props and again in the nested action on each click.
		 */
		private float lockTime = MANAGER.buttonLockTime;
		
		boolean disabled = false;
		Handler resetHandler;
		
		public ButtonListener(Context cntx, Hashtable actionProps, XButton buttonView) {
			owner = XBarButtonItem.this;
			action = actionProps;
			context = cntx;
		    button = buttonView;	
		    lockTime = MANAGER.getReal(actionProps, "lockclick", lockTime);
		    
		    
		    // A Handler built with no arguments binds to the looper of the constructing thread, so
		    // disabled is reset there and not on the sleeping thread.
		    resetHandler = new Handler() {
	             public void handleMessage(Message msg) {
	            	 try
	            	 {
	            		 disabled = false;
	            	 }
	            	 catch (Exception ex)
	            	 {
	            		 
	            	 }
	         } 
			};
		}
		
		
		public void onClick(View v) {
			 try {
				 System.out.println("BUTTON STATE " + button.isSelected() + ":disabled " + disabled);
					
					Hashtable buttonAction = (Hashtable) MANAGER.getProp(action, "action");
					
					// The current lockTime is passed as the default, so a "lockclick" read once
					// persists for later clicks that omit it.
					lockTime = MANAGER.getReal(buttonAction, "lockclick", lockTime);
		            
				 // A click while locked, or on props with no "action" table, does nothing and does
				 // not restart the lock.
				 if (disabled || buttonAction == null)
				 { 
					 return;
				 }
				 
				 disabled = true;
					final float delay = lockTime;
					// Sleeps lockTime seconds, then messages resetHandler to clear disabled; for a
					// lockTime of 0.5 the button stays locked for 500 ms.
					Thread unlockThread = new Thread() {
						public void run() {
							try
							{
								Thread.sleep((int) (delay * 1000));
								System.out.println("DISABLE TIME " + delay + ":" +  (int) (delay * 1000));
								Message msg = Message.obtain();
						                //Send message to reenable button
								resetHandler.sendMessage(msg);
							}
							catch (Exception ex)
							{
							}
						}
					};
					
					unlockThread.start();
					
				
				
       	    String ttype = null;
       	  {
       	  ttype = (String) buttonAction.get("type");
       	  
       	  // For a toggle, buttonAction maps each state name to a table. The current btnState picks
       	  // one, its table goes to doAction, and its "nextState" becomes the new btnState, so
       	  // successive clicks cycle through the states.
       	  if (ttype.equals("toggle"))
       	  {
       		String state = button.getBtnState();
       		System.out.println("XBARBUTTONITEM TOGGLE " + state);
       		
       		if (state == null)
				return;
			
			Hashtable toggleAction = (Hashtable) buttonAction.get(state);
			
			if (toggleAction == null)
				return;
			
			owner.proto.doAction(context, toggleAction);
			
			String next = (String) toggleAction.get("nextState");
			
			if (next != null)
				button.btnState = next;
			
			// A "buttonimage" in the state entry replaces the background; "newTitle" is applied as
			// the text only when no image is given.
			String image = (String) toggleAction.get("buttonimage");
	    	
	    	  if (image == null)
	    	  {
	    		  
	    		  String btitle = (String) toggleAction.get("newTitle");
	     	       if (btitle != null)
	     		     button.setText(btitle);
	    	  }
	         else
	         {
	        	 button.setBackgroundDrawable(owner.proto.getImage(image));
	         }
	    	
	    	 // A nested "action" in the state entry is performed, and the early return keeps the
	    	 // outer buttonAction from also being performed.
	    	 buttonAction = (Hashtable) toggleAction.get("action");
		  	  
		  	  if (buttonAction == null)
		  		  return;
		  	  
	    	  owner.proto.performAction(context, buttonAction);
	    	  return;
		  	  
       	 }
       	  }
       	  
       	  // Non-toggle actions go straight to performAction with the whole action table.
       	  owner.proto.performAction(context, buttonAction);
      	 
      	 
           		
          }
			 
          catch (Exception ex)
          {
         	 // Failures are shown as a short toast that includes the action table.
         	 Toast msg = Toast.makeText(context, ex.toString() + ":" + action, Toast.LENGTH_SHORT);
         	 msg.show();
          }
		}
    }

	/**
	 * Handles only "setEnabled": "YES" enables buttonView, any other non-null value disables it,
	 * and true is returned; a missing command or value, or any other command, returns false.
	 */
	@Override
	public boolean sendEvent(Hashtable event) throws Exception {
	
		String command = (String) event.get("command");
		
		if (command == null)
			return false;
		
		if (command.equals("setEnabled"))
		{
			
			String value = (String) event.get("value");
			System.out.println("process event " + command + " " + value);
			if (value == null)
				return false;
			
			if (value.equals("YES"))
				buttonView.setEnabled(true);
			else
				buttonView.setEnabled(false);
		
			return true;
		}
		return false;
	}
	
}

/*
 * Builds a horizontal row of toggle buttons that act as one segmented control. initXSegment reads
 * the definition table, sets the background and creates one button per "buttons" entry, each
 * taking an equal share of the "pos" width. A tap goes through ButtonListener, which marks the
 * tapped segment as the only checked one unless the control is momentary. dispatchClick then
 * passes that segment's definition table to proto.handleAction. sendEvent lets other code change a
 * segment's image, title, selection or enabled state by index. The buttons Vector, buttonDefs and
 * each listener's index share one order, so index i means the same segment in all three.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Hashtable;
import java.util.Vector;

public class XSegment extends XLinearLayout {

  /**
   * Segment views in creation order: entry i matches buttonDefs[i] and the index held by that
   * button's listener.
   */
  Vector buttons;
  private Context context;
  /**
   * When true, a tap dispatches the action but does not move the checked segment.
   */
  boolean momentary = false;
  /**
   * True while proto.handleAction runs, so a click that arrives during that call is dropped
   * instead of dispatched again. The finally block resets it even when the action throws.
   */
  private boolean dispatching = false;

  public void setMomentary(boolean m) { 
    momentary = m;
  }

  private String lastTitle = null;

  /**
   * index is used directly on buttonDefs, so it must be below the number of button definitions.
   */
  final void dispatchClick(int index) throws Exception {
    if (dispatching == false) {
       dispatching = true;
       try {
          proto.handleAction(context,(Hashtable)buttonDefs[index]);
       } finally {
          dispatching = false;
       }
    }
  }

  @Override
  public boolean sendEvent(Hashtable event) throws Exception {
     String command = (String)event.get("command"); 
     int forIndex = MANAGER.getInt(event,"forIndex",-1);
     if (command == null || forIndex < 0) return false;
     if (command.equals("setImage")) {
         String image;
         if ((image = (String)event.get("image")) != null) {
             setImage(forIndex,image);
         }
     }
     else if (command.equals("setTitle")) {
         String title;
         if ((title = (String)event.get("title")) != null) {
             setTitle(forIndex,title);
         }
     }
     else if (command.equals("selectSegment")) {
         makeChecked(forIndex);
     }
     else if (command.equals("setEnabled")) {
         String value;
         if ((value = (String)event.get("value")) != null) {
           if (forIndex >= 0) {
             // Only the exact string "YES" enables the segment; any other value disables it.
             if (value.equals("YES")) {
                 setEnabled(forIndex,true);
             }
             else {
                 setEnabled(forIndex,false);
             }
           }
           else {
             if (value.equals("YES")) {
                 setEnabled(true);
             }
             else {
                 setEnabled(false);
             }
           }
         }
     }
   return false; 
}

    /**
     * Inflation constructor: buttons, proto and the segment state stay unset until initXSegment
     * runs.
     */
    public XSegment(Context context,AttributeSet attrs) {
          super(context, attrs);
    }

    public XSegment(Context context,PROTO proto,Hashtable d) throws Exception {
      super(context);
      initXSegment(context,proto,d);
    }


    private PROTO proto;


    /**
     * Order matters: proto is set before the background and the text buttons are built, because
     * both ask it for images, and buttons must exist before addButtons fills it. A "tintcolor"
     * array gives a top-to-bottom gradient background; otherwise "backgroundimage" or
     * "segmentbg.xml" is used. Buttons are created only when both "buttons" and "pos" are present,
     * with pos[2] as the total width. Any exception is rethrown with an "XSegment" prefix.
     */
    public void initXSegment(Context context,PROTO proto_,Hashtable d) throws Exception {
    try {
         this.context = context;
         this.proto = proto_;
         buttons = new Vector();
         setOrientation(HORIZONTAL);
         d.get("buttonbackgroundimage");
         int[] tintColor = MANAGER.getColorArray(d,"tintcolor"); //get color
         String smomentary = (String)d.get("momentary");
         String disabledString = (String)d.get("disabled");

         // Only the exact value "YES" makes the control momentary.
         if (smomentary != null && smomentary.equals("YES")) {
            momentary = true;
         }
         else {
           momentary = false;
         }
         int selectedIndex = MANAGER.getInt(d,"selectedIndex",-1);
         if (tintColor == null) {
           String backgroundImage = (String)d.get("backgroundimage");
           if (backgroundImage != null) {
             setBackgroundDrawable(proto.getImage(backgroundImage));
           }
           else {
             setBackgroundDrawable(proto.getImage("segmentbg.xml"));
           }
         }
         else {
           GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,tintColor);
           setBackgroundDrawable(gradient);
         }
         if (d != null) {
            buttonDefs = (Object[])d.get("buttons");
            if (buttonDefs != null) {
               double[] pos = MANAGER.getRealArray(d,"pos");
               if (pos != null) {
                 addButtons(buttonDefs,pos[2]);
               }
            }
         }
         System.out.println("SELECTED INDEX "+selectedIndex);
         // The 100 ms sleep and the post run off the UI thread, and only makeChecked goes through
         // messageHandler. A no-argument Handler is bound to the Looper of the thread that built
         // this view. Any exception in the thread is discarded, so a failed post leaves no segment
         // selected.
         if (selectedIndex >= 0) {
               final int si = selectedIndex;
               // select the initial segment shortly after creation, on the UI thread
               Thread makeCheckedThread = new Thread() {
                  public void run() {
                    try {
                       Thread.sleep(100);
                       Message m = Message.obtain();
                       m.what = 0;
                       m.obj = new Integer(si);
                       messageHandler.sendMessage(m);
                     }
                  catch (Exception err) { }
                  }
               };
               makeCheckedThread.start();                 
         }
        if (disabledString != null) {
         String[] disabledChunks = disabledString.split(",");
         for (int i=0; i<disabledChunks.length;i++) {
             disabledChunks[i].length();
         }
       }
       this.proto = proto_;
     }
     catch (Exception err) {
         throw new Exception("XSegment "+err.toString());
     }
     }

    /**
     * Receives the delayed initial selection, with m.obj holding the index as an Integer. A
     * failure in makeChecked is printed, not thrown.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message m) {
            Integer si = (Integer)m.obj;
            try {
            makeChecked(si.intValue());
            } catch (Exception err) { System.out.println("makeChecked fail "+err.toString()); }
        }
    };

    /**
     * Press feedback for an ImageButton. While the finger is down or moving inside the view's
     * measured bounds, the image level is 1; otherwise it is 0. Lifting the finger inside the
     * bounds dispatches the click for index.
     */
    public class TouchListener implements OnTouchListener {
         private int index = -1;
         public TouchListener(Context context,int index) {
            this.index = index;
         }
         public boolean onTouch(View v,MotionEvent event) {
               int action = event.getAction();
               int X = (int)event.getX();
               int Y = (int)event.getY();
               int vw = v.getMeasuredWidth();
               int vh = v.getMeasuredHeight();
               // The bounds are strict, so a touch exactly on the left or top edge, where X or Y
               // is 0, counts as outside.
               boolean inBounds = (X>0)&&(X<vw)&&(Y>0)&&(Y<vh);  

               // v must be an ImageButton for these casts. Each handled action returns true, so
               // the rest of the gesture keeps arriving at this listener.
               if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                 if (inBounds) {
                      ((ImageButton)v).setImageLevel(1);
                 }
                 else {
                      ((ImageButton)v).setImageLevel(0);
                 }
                 return true;
               }
               else if (action == MotionEvent.ACTION_UP) {
                  ((ImageButton)v).setImageLevel(0);                
                  try {
                    if (inBounds) {  
                      // Any exception from the action is swallowed, so a failed dispatch leaves no
                      // trace.
                      dispatchClick(index);
                    }
                 }
                 catch (Exception err) {}
                 return true;
               }
               else if (action == MotionEvent.ACTION_CANCEL) {
                  ((ImageButton)v).setImageLevel(0);
                  return true;
               }
               else if (action == MotionEvent.ACTION_OUTSIDE) {
                  ((ImageButton)v).setImageLevel(0);
                  return true;
               }
           // Other actions are not consumed and are left to the view's default handling.
           return false;
         }
     }

     /**
      * Stays -1 until makeChecked first runs, and only makeChecked changes it. In momentary mode
      * it therefore keeps the initial or last sendEvent selection.
      */
     int checkedIndex = -1;

     /**
      * Works on a snapshot array of buttons and unchecks every button except index. An index of -1
      * or past the end clears all segments, while checkedIndex still records that value.
      */
     public void makeChecked(int index) {
         Object[] buttons_ = buttons.toArray();
         checkedIndex = index;
         for (int i=0;i<buttons_.length;i++) {
             ToggleButton btn = (ToggleButton)buttons_[i];
             if (index != i) {
                btn.setChecked(false);
                btn.setSelected(false);
              }
              else {
               btn.setSelected(true);
               btn.setChecked(true);
              }
         }
     }

     @Override
     public void setEnabled(boolean b) {
         Object[] buttons_ = buttons.toArray();
         for (int i=0;i<buttons_.length;i++) {
             ToggleButton btn = (ToggleButton)buttons_[i];
             if (btn != null) {
               btn.setEnabled(b);
             }
         }
     }

     /**
      * Vector.get throws ArrayIndexOutOfBoundsException for an index outside the buttons, so the
      * null check only covers null entries. The same holds in setImage and setTitle.
      */
     public void setEnabled(int index,boolean b) {
             ToggleButton btn = (ToggleButton)buttons.get(index);
             if (btn != null) {
               btn.setEnabled(b);
             }
     }

     /**
      * Replaces the whole background that createButton or createImageButton gave this segment with
      * the drawable proto returns for the name.
      */
     public void setImage(int index,String image) throws Exception {
             ToggleButton btn = (ToggleButton)buttons.get(index);
             if (btn != null) {
               btn.setBackgroundDrawable(proto.getImage(image));
             }
     }

     /**
      * ToggleButton redraws its text from textOn or textOff whenever its checked state changes.
      * All three are set so the new title survives selection.
      */
     public void setTitle(int index,String title) throws Exception {
             ToggleButton btn = (ToggleButton)buttons.get(index);
             if (btn != null) {
               btn.setText(title);
               btn.setTextOn(title);
               btn.setTextOff(title);
             }
     }

    public class ButtonListener implements OnClickListener {
         private Context context;
         private int index = -1;

         public ButtonListener(Context context,int index) {
            this.context = context;
            this.index = index;
         }
         public void onClick(View v) {
              try {
                 ToggleButton btn = (ToggleButton)buttons.get(index);      
                 System.out.println("SEGMENT BUTTON STATE "+btn.isSelected());
                 // Tapping the segment that is already checked only keeps it checked. In momentary
                 // mode checkedIndex is not updated by taps, so repeated taps each dispatch.
                 if (checkedIndex == index) {
                   btn.setChecked(true);
                   return;
                 }
                 if (momentary == false) {
                   makeChecked(index);
                 }
                 dispatchClick(index);
              }
              catch (Exception err) {
                 // Errors from the action are shown as a short toast instead of leaving the click
                 // handler.
                 Toast.makeText(this.context,err.toString()+":"+lastTitle,Toast.LENGTH_SHORT).show();
              }
         }
     }

     /**
      * The button shows no text, and a null down image reuses the up image. When up contains "/",
      * neither the state background nor the click listener is set, so taps on that button dispatch
      * no action.
      */
     public View createImageButton(Context context,String up,String down,int index) throws Exception {
        ToggleButton btn = new ToggleButton(context);
        btn.setText("");
        btn.setTextOn("");
        btn.setTextOff("");
        if (down == null) {
          down = up;
        }
        if (up.indexOf("/") < 0) {
          btn.setBackgroundDrawable(MANAGER.makeStateDrawableFromNames(up,down));
          btn.setOnClickListener(new ButtonListener(context,index));
        }
        return btn;
    }


    /**
     * A textcolor of -1 is taken as absent, and the text then uses near-white 0xfffefefe. A null
     * title becomes empty text, and titleOff defaults to the title.
     */
    public View createButton(Context context,String title,String titleOff,int index,Hashtable d) throws Exception {
        ToggleButton btn = new ToggleButton(context);
        btn.setIncludeFontPadding(false);
        btn.setPadding(0,0,0,0);
        int rgba = MANAGER.getColor(d,"textcolor"); //get color
        String bgImageName = (String)MANAGER.getProp(d,"backgroundimage");
        System.out.println("Segment createButton:"+title+":"+rgba);
        if (rgba != -1) {
          btn.setTextColor(rgba);
        }
        else {
          btn.setTextColor(0xfffefefe);
        }
        btn.setTextSize((float)12);
        if (bgImageName != null) {
          btn.setBackgroundDrawable(proto.getImage(bgImageName)); 
        }
        else {
           btn.setBackgroundDrawable(proto.getImage("segmentbutton.xml"));
        }
        if (title == null) title = "";
        if (titleOff == null) titleOff = title;
        btn.setText(title);
        btn.setTextOn(title);
        btn.setTextOff(titleOff);
        btn.setOnClickListener(new ButtonListener(context,index));
      return btn;
    }



    /**
     * Definition tables from the "buttons" entry. dispatchClick hands entry index to
     * proto.handleAction, so this array must line up with the buttons Vector.
     */
    private Object[] buttonDefs;

    /**
     * Each button gets width / d.length, truncated, and fills the row's height; for example 320
     * over 3 buttons gives 106 each. title falls back to "text", and titleOn and titleOff fall
     * back to title. An "image" entry makes an image button with "buttonimagepressed" as its
     * pressed image; any other entry makes a text button.
     */
    public void addButtons(Object[] d,double width) throws Exception {
    if (d != null) {                
      for (int i=0;i<d.length;i++) {
          Hashtable dd = (Hashtable)d[i];
         
          String title = null;
          if ((title = (String)dd.get("title")) == null) {
             title = (String)dd.get("text");
          }

          String image = (String)dd.get("image");
          String titleOn = (String)dd.get("titleOn");
          String titleOff = (String)dd.get("titleOff");
          dd.get("backgroundimage");

          int[] margin = MANAGER.getIntArray(dd,"margin");

         if (titleOn == null) {
             titleOn = title;
         }
         if (titleOff == null) {
           titleOff = title;
         }
         if (image != null) {
              String ibp = (String)dd.get("buttonimagepressed");
              View v = createImageButton(context,image,ibp,i);   
              buttons.add(v);
              if (margin != null) {
                   // The margin array must hold at least four values and is passed in the order 0,
                   // 2, 1, 3 to this addView overload.
                   addView(v,null,(int)(float)(width/d.length),LayoutParams.FILL_PARENT,margin[0],margin[2],margin[1],margin[3]);
              }
              else { 
                 addView(v,null,(int)(float)(width/d.length),LayoutParams.FILL_PARENT);
         }
         }
         else {
             View v = createButton(context,titleOn,titleOff,i,dd);
             buttons.add(v);
             if (margin != null) {
                   addView(v,null,(int)(float)(width/d.length),LayoutParams.FILL_PARENT,margin[0],margin[2],margin[1],margin[3]);
              }
              else { 
                   addView(v,null,(int)(float)(width/d.length),LayoutParams.FILL_PARENT);
              }
         }
        }
      }
    }

}

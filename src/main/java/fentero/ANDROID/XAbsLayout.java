package fentero.ANDROID;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XAbsLayout extends RelativeLayout implements SensorEventListener, android.view.GestureDetector.OnGestureListener,XEventReceiver,XLayout
{
    /**
     * The owning PROTO, given to the config-and-owner constructors or to initXAbsLayout;
     * registSensor appends this layout to its sensorListeners, so it must be set before that call.
     */
    private PROTO ownerProto;
    /**
     * Read from the config key "doNotScale" (default false) by every constructor that takes a
     * config; the other constructors leave it false, so onMeasure passes the parent's specs
     * through unchanged.
     */
    private boolean noScale = false;
    
    /** With doNotScale set the layout is measured with unspecified specs. */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // A spec of 0 is MeasureSpec.UNSPECIFIED with size 0, so the measured size follows the
        // children rather than the room the parent offers.
        if(noScale)
            super.onMeasure(0,0);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Ignores the context table and reports every event as not handled; this layout reacts to
     * input only through its touch, gesture and sensor callbacks.
     */
    @Override
    public boolean sendEvent(Hashtable context) throws Exception
    {
        return false;
    }
    private float xDpi;
    private float yDpi;
    /**
     * Pixels per metre is dots per inch divided by 0.0254 metres per inch, e.g. 160 dpi gives
     * about 6299 px/m. Only initXAbsLayout and the four-argument config constructor fill these;
     * other constructors leave them at 0. Particle uses them to turn its metre positions into
     * pixels.
     */
    private float xPixelsPerMeter;
    private float yPixelsPerMeter;
    /**
     * Set by the adapter-taking constructors and by initXAbsLayout, which may set it to null.
     */
    public XAdapter adapter;
    /**
     * Context passed to every doAction call and used to load interpolator resources.
     */
    Context context;
    /**
     * Holds the last id handed to a child. Each addView/updateView overload gives the view counter
     * + 1 and then increments, so ids run 1, 2, 3 and so on, and are never reused for the life of
     * the layout, even across initXAbsLayout.
     */
    int viewIdCounter;
    /**
     * Maps a child's config "name" to its Integer id so the "relative" rules of later children can
     * name it; a second child with the same name replaces the first entry.
     */
    Hashtable viewIds;
    /**
     * Next child index used by addView(v, context, false) in its frame branch. It is
     * post-incremented, so three such calls on a layout holding [A, B] give [n1, n2, n3, A, B],
     * keeping their call order below the appended children.
     */
    int insertIndex = 0; //useful when position at the beginning
    private String pendingName = null;
    public boolean inflated = false;
    private double cachedFrame[] = null;
    /**
     * Released by removeController, which calls unbindDrawables on it before clearing the field;
     * replaceView and removeHandler call removeController after each removal.
     */
    public XController tempController = null; 
    Hashtable config;
    /**
     * Read from config "onTouchAction"; on each qualifying ACTION_UP, onTouchEvent writes the
     * MotionEvent, this layout and the parent controller into the table itself before handing it
     * to doAction.
     */
    private Hashtable tapAction;
    /**
     * Read from "onTouchBegin", "onTouchMove" and "onTouchEnd", and run on ACTION_DOWN,
     * ACTION_MOVE and ACTION_UP respectively, with the same in-place event entries as the tap
     * action.
     */
    private Hashtable touchBeginAction,touchMoveAction,touchEndAction;
    Hashtable stash;
    /**
     * Read from "onAccellAction"; its presence is the only thing registSensor and unregistSensor
     * check, and the (Context, Hashtable) constructor never reads it.
     */
    private Hashtable accelAction;
    /**
     * If any of these six is present, the constructors create gestureDetector, and the matching
     * GestureDetector callbacks below pass the table to parentController.doAction unchanged.
     */
    private Hashtable leftSwipeAction,rightSwipeAction,upSwipeAction,downSwipeAction,singleTapAction,longPressAction;
    /**
     * Position of the latest ACTION_DOWN in view coordinates, compared with the ACTION_UP position
     * to decide whether the touch was a tap.
     */
    private float touchDownX = 0,touchDownY=0;

    /**
     * Accelerometer looked up by registSensor.
     */
    Sensor sensor;
    /**
     * Receiver of every doAction call and owner of the shared animations Vector that
     * startAnimationPlus fills. It is the same object as ownerProto where the constructors set it,
     * and stays null in the others.
     */
    PROTO parentController;
    /**
     * Read from config "floatingArea"; Particle.resolveCollisionWithBounds creates one 100 pixels
     * larger than this layout when it is still null.
     */
    CGRect floatingArea;
    /**
     * With no temporary controller set it only clears the field; otherwise it calls
     * unbindDrawables first, so the controller's drawables are released before the reference goes.
     */
    public void removeController()
    {
        System.out.println("REMOVE CONTROLLER");
        if(tempController != null)
        {
            System.out.println("REPLACE CONTROLLER:" + tempController.plistUrl);
             tempController.unbindDrawables();

        }
        tempController = null;
    }

    /**
     * Stays null unless one of the six gesture actions is configured; onTouchEvent uses that to
     * decide whether to return early or hand the event on to the detector.
     */
    private GestureDetector gestureDetector;

    /**
     * Used when the layout comes from XML. It reads no config, so no action is set,
     * gestureDetector stays null, noScale stays false and the DPI fields stay 0.
     */
    public XAbsLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        new Particle();
        viewIds = new Hashtable();
        this.context = context;
    }
    public XAbsLayout(Context context)
    {
        super(context);
        new Particle();
        viewIds = new Hashtable();
        // Gives the layout RelativeLayout.LayoutParams before it is attached, which getFrame casts
        // to; setFrame later replaces them with a sized, top-left pinned set.
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        this.context = context;

    }
    public XAbsLayout(Context context, XAdapter adapter){
        super(context);
        new Particle();
        this.adapter = adapter; 
        viewIds = new Hashtable();
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        this.context = context;
        
    }
    /**
     * The float sizes are cast to int, truncating toward zero (99.9 becomes 99), and used as raw
     * pixels without sx/sy scaling.
     */
    public XAbsLayout(Context contxt,float width,float height)
    {
        super(contxt);
        new Particle();
        this.context = contxt;
        viewIds = new Hashtable();
        this.setLayoutParams(new RelativeLayout.LayoutParams((int)width,(int)height));

    }
    /**
     * Sizes are raw pixels given straight to the params without sx/sy, so LayoutParams constants
     * such as MATCH_PARENT can be passed as well.
     */
    public XAbsLayout(Context contxt,int width,int height)
    {
        super(contxt);
        new Particle();
        this.context = contxt;
        viewIds = new Hashtable();
        this.setLayoutParams(new RelativeLayout.LayoutParams(width,height));

    }

    /**
     * Guarded by the same accelAction check as registSensor, so it only unregisters where a
     * registration could have happened; it leaves this layout in ownerProto.sensorListeners.
     */
    public void unregistSensor()
    {
        if(accelAction == null)
            return;
        MANAGER.mSensorManager.unregisterListener(this);        
    }
    /**
     * Only acts when "onAccellAction" was configured, and then needs a non-null ownerProto;
     * samples arrive in onSensorChanged at the SENSOR_DELAY_UI rate.
     */
    public void registSensor()
    {
        if(accelAction == null)
            return;
        sensor = MANAGER.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        MANAGER.mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        // The owner's list is appended on every call, so calling registSensor twice leaves this
        // layout in it twice.
        ownerProto.sensorListeners.add(this);
    }
    /**
     * Delegates all setup to initXAbsLayout with no adapter.
     */
    public XAbsLayout(Context contxt,Hashtable config,PROTO ownerProto)
    {
        super(contxt);
        new Particle();
        this.initXAbsLayout(contxt, config,ownerProto, null);
    }
    /**
     * Can also run on an already built layout. It replaces viewIds with an empty table, so earlier
     * names no longer resolve, while viewIdCounter keeps counting and ids stay unique.
     */
    public void initXAbsLayout(Context contxt,Hashtable config,final PROTO ownerProto,XAdapter adapter)
    {
        this.adapter = adapter; 
        DisplayMetrics metrics = new DisplayMetrics(); 
        this.noScale = MANAGER.getBool(config,"doNotScale",false);
        // Density comes from the default display of MANAGER's window manager rather than from this
        // view's own resources.
        MANAGER.mWindowManager.getDefaultDisplay().getMetrics(metrics);
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;
        // For example, a 320 dpi screen gives 320 / 0.0254 ≈ 12598 pixels per metre.
        xPixelsPerMeter = xDpi/0.0254f;
        yPixelsPerMeter = yDpi/0.0254f;
        this.context = contxt;
        this.ownerProto = ownerProto;
        viewIds = new Hashtable();
        // Resets this layout's own params to WRAP_CONTENT, so any frame set earlier with setFrame
        // is lost.
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        this.config = config;
        if (this.config != null)
        {
            tapAction =(Hashtable)this.config.get("onTouchAction");
            touchBeginAction =(Hashtable)this.config.get("onTouchBegin");
            touchMoveAction =(Hashtable)this.config.get("onTouchMove");
            touchEndAction =(Hashtable)this.config.get("onTouchEnd");
            accelAction =(Hashtable)this.config.get("onAccellAction");
            // Unlike the action tables, which are cast straight from the config, the floating area
            // is parsed through MANAGER.getCGRect.
            floatingArea = MANAGER.getCGRect(this.config, "floatingArea");
            leftSwipeAction =(Hashtable)this.config.get("leftSwipeEvent");
            rightSwipeAction =(Hashtable)this.config.get("rightSwipeEvent");
            upSwipeAction =(Hashtable)this.config.get("upSwipeEvent");
            downSwipeAction =(Hashtable)this.config.get("downSwipeEvent");
            singleTapAction =(Hashtable)this.config.get("onSingleTapUp");
            longPressAction =(Hashtable)this.config.get("onLongPress");
        }
        
        // The owner doubles as the target of doAction for every touch and gesture action.
        this.parentController = ownerProto;
        // Touch tables alone need no detector; only swipe, single-tap and long-press actions do,
        // so layouts without them never create a GestureDetector.
        if((leftSwipeAction != null)||(rightSwipeAction != null)||(upSwipeAction != null)||(downSwipeAction != null)||(singleTapAction != null)||(longPressAction != null))
            gestureDetector = new GestureDetector(this);


    }
    /**
     * Performs initXAbsLayout's steps inline, so both config paths read the same keys; the
     * three-argument constructor goes through initXAbsLayout instead.
     */
    public XAbsLayout(Context contxt,Hashtable config,PROTO ownerProto,XAdapter adapter)
    {
        super(contxt);
        new Particle();
        this.adapter = adapter; 
        this.noScale = MANAGER.getBool(config,"doNotScale",false);
        DisplayMetrics metrics = new DisplayMetrics(); 
        MANAGER.mWindowManager.getDefaultDisplay().getMetrics(metrics);
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;
        xPixelsPerMeter = xDpi/0.0254f;
        yPixelsPerMeter = yDpi/0.0254f;
        this.context = contxt;
        this.ownerProto = ownerProto;
        viewIds = new Hashtable();
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        this.config = config;
        if (this.config != null)
        {
            tapAction =(Hashtable)this.config.get("onTouchAction");
            touchBeginAction =(Hashtable)this.config.get("onTouchBegin");
            touchMoveAction =(Hashtable)this.config.get("onTouchMove");
            touchEndAction =(Hashtable)this.config.get("onTouchEnd");
            accelAction =(Hashtable)this.config.get("onAccellAction");
            floatingArea = MANAGER.getCGRect(this.config, "floatingArea");
            leftSwipeAction =(Hashtable)this.config.get("leftSwipeEvent");
            rightSwipeAction =(Hashtable)this.config.get("rightSwipeEvent");
            upSwipeAction =(Hashtable)this.config.get("upSwipeEvent");
            downSwipeAction =(Hashtable)this.config.get("downSwipeEvent");
            singleTapAction =(Hashtable)this.config.get("onSingleTapUp");
            longPressAction =(Hashtable)this.config.get("onLongPress");
        }
        this.parentController = ownerProto;
        if((leftSwipeAction != null)||(rightSwipeAction != null)||(upSwipeAction != null)||(downSwipeAction != null)||(singleTapAction != null)||(longPressAction != null))
            gestureDetector = new GestureDetector(this);

    }
    /**
     * No owner is given, so parentController stays null and onTouchEvent skips every doAction.
     * "onAccellAction" and "floatingArea" are never read, which leaves registSensor without effect
     * and the DPI fields at 0.
     */
    public XAbsLayout(Context contxt,Hashtable config)
    {
        super(contxt);
        new Particle();
        this.context = contxt;
        viewIds = new Hashtable();
        this.noScale = MANAGER.getBool(config,"doNotScale",false);
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        this.config = config;
        if (this.config != null)
        {
            tapAction =(Hashtable)this.config.get("onTouchAction");
            touchBeginAction =(Hashtable)this.config.get("onTouchBegin");
            touchMoveAction =(Hashtable)this.config.get("onTouchMove");
            touchEndAction =(Hashtable)this.config.get("onTouchEnd");
            leftSwipeAction =(Hashtable)this.config.get("leftSwipeEvent");
            rightSwipeAction =(Hashtable)this.config.get("rightSwipeEvent");
            upSwipeAction =(Hashtable)this.config.get("upSwipeEvent");
            downSwipeAction =(Hashtable)this.config.get("downSwipeEvent");
            singleTapAction =(Hashtable)this.config.get("onSingleTapUp");
            longPressAction =(Hashtable)this.config.get("onLongPress");
        }        
        if((leftSwipeAction != null)||(rightSwipeAction != null)||(upSwipeAction != null)||(downSwipeAction != null)||(singleTapAction != null)||(longPressAction != null))
            gestureDetector = new GestureDetector(this);
        
    }

    /**
     * Expects at least four entries (x, y, width, height) in pixels; unlike addView they do not
     * pass through sx/sy.
     */
    public void setFrame(float f[])
    {
        this.setFrame(f[0], f[1], f[2], f[3]);
    }
    public void setFrame(CGRect frame)
    {
        // Goes through CGRect.toArray, so the same pixel rules as the array form apply.
        this.setFrame(frame.toArray());
    }
    /**
     * Pins this layout to its parent's top-left corner with left and top margins, which only takes
     * effect inside a RelativeLayout parent; each value is truncated to int, so 10.7 becomes 10.
     */
    public void setFrame(float x,float y,float width,float height)
    {
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams((int)width,(int)height);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lparam.setMargins((int)x,(int)y,0,0);
        
        this.setLayoutParams(lparam);
    }
    /**
     * Returns the id the named view was given when it was added, or -1 for an unknown name.
     */
    public int getId(String name)
    {
        // The stored Integer is unboxed. -1 equals View.NO_ID, which no child added here carries,
        // since ids start at 1.
        Integer idObject = (Integer)viewIds.get(name);
        if(idObject != null)
            return idObject;
        else
            return -1;
    }

    //GESTURE implementation
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Its value becomes onTouchEvent's result for ACTION_DOWN once the detector is reached;
        // true keeps the rest of the touch coming to this view, so flings, long presses and taps
        // can be recognised.
        return true;
    }
    
    /**
     * Classifies a fling by its first and last events. More than 250 pixels of vertical travel
     * rejects it at once. Horizontal travel over 120 pixels at more than 200 pixels per second is
     * then a left or right swipe, and this is checked before the vertical cases. For example, x
     * going from 300 to 150 at velocityX -800 is a left swipe. The result becomes onTouchEvent's
     * return value for the final event.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        
        try 
        {
            MANAGER.log("FLING");
            // These thresholds are raw pixels and pixels per second, not passed through sx/sy, so
            // the same gesture covers a different physical distance on screens of different
            // density.
            final float X_DISTANCE = 120.0f;
            final float X_VELOCITY = 200f;
            final int Y_DISTANCE = 250;
            
            // Because this check comes first, a vertical swipe only counts when its y travel is
            // above 120 and at most 250 pixels.
            if (Math.abs(e1.getY() - e2.getY()) > Y_DISTANCE)
            {
                return false;                
            }
            
            //left swipe
            if(e1.getX() - e2.getX() > X_DISTANCE && Math.abs(velocityX) > X_VELOCITY ) 
            {
                // A left swipe falls through to the final return true after its action runs, while
                // the other three directions return false once their action has run without
                // throwing.
                if(leftSwipeAction != null)
                {
                    try
                    {
                        parentController.doAction(context, leftSwipeAction);
                    }
                    catch (Exception ex)
                    {                        
                    }
                }
            }
            else if (e2.getX() - e1.getX() > X_DISTANCE && Math.abs(velocityX) > X_VELOCITY) 
            {
                if(rightSwipeAction != null)
                {
                    try
                    {
                        parentController.doAction(context, rightSwipeAction);
                        return false;
                    }
                    catch (Exception ex)
                    {                        
                    }
                }
                
            }
            else if (e1.getY() - e2.getY() > X_DISTANCE && Math.abs(velocityY) > X_VELOCITY) 
            {
                // y decreasing from e1 to e2 means the finger moved toward the top of the view,
                // and that case runs downSwipeAction; the opposite direction in the next branch
                // runs upSwipeAction.
                if(downSwipeAction != null)
                {
                    try
                    {
                        parentController.doAction(context, downSwipeAction);
                        return false;
                    }
                    catch (Exception ex)
                    {                        
                    }
                }
                
            }
            else if (e2.getY() - e1.getY() > X_DISTANCE && Math.abs(velocityY) > X_VELOCITY) 
            {
                if(upSwipeAction != null)
                {
                    try
                    {
                        parentController.doAction(context, upSwipeAction);
                        return false;
                    }
                    catch (Exception ex)
                    {                        
                    }
                }                      
            }
        }
        catch (Exception e) {
            // nothing
        }
        // Reached when no direction matched, when the matching action is not configured, after a
        // left swipe, or when a dispatched action threw.
        return true;

    }
    
    @Override
    public void onLongPress(MotionEvent e)
    {
        // Runs only when "onLongPress" was configured; unlike the touch handlers, it passes the
        // config table without adding the MotionEvent or target to it.
        if(longPressAction != null)
        {
            try
            {
                parentController.doAction(context, longPressAction);
            }
            catch (Exception ex)
            {                        
            }
        }
        
    }
    
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        // Consumes scroll events so the detector keeps tracking the drag; scrolling itself
        // triggers no action.
        return true;
    }
    
    @Override
    public void onShowPress(MotionEvent e)
    {
    }
    
    /**
     * Returns true whenever an action is configured, whether or not doAction threw; without one,
     * false leaves the tap unhandled.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        if(singleTapAction != null)
        {
            try
            {
                parentController.doAction(context, singleTapAction);
            }
            catch (Exception ex)
            {                        
            }
            return true;
        }
        return false;
    }
    //end of gesture

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Recorded on every ACTION_DOWN, even without a tap action, so the tap test at ACTION_UP
        // always compares against the touch that started this gesture.
        if(e.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchDownX = e.getX();
            touchDownY = e.getY();
            
        }
        if((tapAction != null)&&(e.getAction() == MotionEvent.ACTION_UP))
        {
            // Squared distance between the down and up points; below 100 means under 10 pixels of
            // travel. For example, down at (50, 50) and up at (56, 57) gives 36 + 49 = 85, a tap;
            // up at (58, 57) gives 64 + 49 = 113, not a tap.
            float distance = (touchDownX - e.getX()) * (touchDownX -  e.getX()) + (touchDownY - e.getY()) *(touchDownY -  e.getY());
            if(distance < 100)
            {
                // The action table from config is changed in place, so every event overwrites the
                // previous event's entries. Hashtable does not accept null values, so ParentController
                // is put only when there is one.
                tapAction.put("MotionEvent",e);
                tapAction.put("TargetObject",this);
                if(parentController != null) tapAction.put("ParentController",parentController);
                if(parentController != null) 
                    try
                    {
                        parentController.doAction(context, tapAction);
                    }
                    catch (Exception ex)
                    {                        
                    }
            }
            // Without a gesture detector, any ACTION_UP that reaches this block returns here, tap
            // or not, so touchEndAction does not run for it when tapAction is configured.
            if(gestureDetector == null)
                return true;
        }

        // With a gesture detector, the tap action and the end action both run for the same
        // ACTION_UP, and then the detector sees the event as well.
        if((touchEndAction != null)&&(e.getAction() == MotionEvent.ACTION_UP))
        {
                // The event and target are stored even when there is no parent controller,
                // although doAction below is skipped in that case.
                touchEndAction.put("MotionEvent",e);
                touchEndAction.put("TargetObject",this);
                if(parentController != null) touchEndAction.put("ParentController",parentController);
                if(parentController != null) 
                {
                    try
                    {
                        parentController.doAction(context, touchEndAction);
                    }
                    catch (Exception ex)
                    {                        
                    }
                    if(gestureDetector == null)
                        return true;
                }
        }

        if((touchBeginAction != null)&&(e.getAction() == MotionEvent.ACTION_DOWN))
        {
            touchBeginAction.put("MotionEvent",e);
            touchBeginAction.put("TargetObject",this);
            if(parentController != null) touchBeginAction.put("ParentController",parentController);
            if(parentController != null) 
            {
                try
                {
                    parentController.doAction(context, touchBeginAction);
                }
                catch (Exception ex)
                {                        
                }
                // Returning true claims the touch, so the later MOVE and UP events of the same
                // gesture are delivered to this method.
                if(gestureDetector == null)
                    return true;
            }
        }

        // Runs for every ACTION_MOVE. The same table object is rewritten each time, so doAction
        // sees only the newest event.
        if((touchMoveAction != null)&&(e.getAction() == MotionEvent.ACTION_MOVE))
        {
            touchMoveAction.put("MotionEvent",e);
            touchMoveAction.put("TargetObject",this);
            if(parentController != null) touchMoveAction.put("ParentController",parentController);
            if(parentController != null) 
            {
                try
                {
                    parentController.doAction(context, touchMoveAction);
                }
                catch (Exception ex)
                {                        
                }
                if(gestureDetector == null)
                    return true;
            }
        }
        // With neither a detector nor a matching action, ACTION_DOWN ends here with false, and
        // Android then stops delivering the rest of that touch to this view.
        if(gestureDetector != null)
            return gestureDetector.onTouchEvent(e);
        else
            return false;

    }
    /**
     * Sizes the child to its content; the WRAP_CONTENT constants still pass through sx/sy in the
     * full overload.
     */
    public void addViewToLeft(View v,int left,int top,int right,int bottom)
    {
        this.addViewToLeft(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, left, top, right, bottom);
        
    }
    public void addViewToRight(View v,int left,int top,int right,int bottom)
    {
        this.addViewToRight(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, left, top, right, bottom);
        
    }
    public void addViewToCenter(View v,int left,int top,int right,int bottom)
    {
        this.addViewToCenter(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, left, top, right, bottom);
        
    }

    /**
     * Converts an int in config units to x-axis pixels through MANAGER.scaleX; every frame, size
     * and margin read from config goes through sx or sy before it reaches layout params.
     */
    public int sx(int val)
    {
        return MANAGER.scaleX(val);
        
    }
    public int sy(int val)
    {
        return MANAGER.scaleY(val);        
    }
    /**
     * Float form used for TranslateAnimation distances, which take pixels as floats, so fractional
     * config units keep their precision; it delegates to MANAGER.scaleXInt.
     */
    public float psx(float val)
    {
        return MANAGER.scaleXInt(val);        
    }
    public float psy(float val)
    {
        return MANAGER.scaleYInt(val);        
    }
    
    /**
     * Size is scaled width x height, and the four margins are scaled the same way.
     */
    public void addViewToLeft(View v,int width,int height,int left,int top,int right,int bottom)
    {
        // Anchored to the parent's left edge and centred vertically; the left margin sets the gap
        // from that edge.
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height));
        lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lparam.addRule(RelativeLayout.CENTER_VERTICAL);
        lparam.setMargins(sx(left), sy(top), sx(right), sy(bottom));
        this.addView(v,lparam);
        
    }
    public void addViewToRight(View v,int width,int height,int left,int top,int right,int bottom)
    {
        // Anchored to the parent's right edge and centred vertically; the right margin sets the
        // gap from that edge.
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height));
        lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lparam.addRule(RelativeLayout.CENTER_VERTICAL);
        lparam.setMargins(sx(left), sy(top), sx(right), sy(bottom));
        this.addView(v,lparam);
        
    }
    public void addViewToCenter(View v,int width,int height,int left,int top,int right,int bottom)
    {
        // Centred both horizontally and vertically in the parent.
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height));
        lparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lparam.addRule(RelativeLayout.CENTER_VERTICAL);
        lparam.setMargins(sx(left), sy(top), sx(right), sy(bottom));
        this.addView(v,lparam);
        
    }
    /**
     * Unlike the other placement helpers, width and height are raw pixels with no sx/sy and no
     * margins are set; CENTER_IN_PARENT is combined with ALIGN_PARENT_TOP.
     */
    public void addViewToCenterTopReal(View v,int width,int height)
    {
        RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(width,height);
        lparam.addRule(RelativeLayout.CENTER_IN_PARENT);
        lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.addView(v,lparam);
        
    }    

    /**
     * Always appends the child to the end of the child list, which places it on top in drawing
     * order.
     */
    @Override
    public void addView(View v , Hashtable context)
    {
        this.addView(v,context,true);
        
    }
    
    /**
     * With update false the view is expected to be attached already. If this layout or another
     * XAbsLayout is its parent, it is laid out again there through updateView; any other parent,
     * or none, leaves it untouched.
     */
    public void addView(boolean update,View v , Hashtable context)
    {
        if(update)
            this.addView(v,context,true);
        else
        {
            //check if it is parent to know if a update of other way
            ViewParent p = v.getParent();
            if((p != null)&&(p.equals(this)))
                updateView(v,context);
            else if(p instanceof XAbsLayout)
            {
                ((XAbsLayout)p).updateView(v, context);
            }
                
        }
        
    }
    
    
    /**
     * Overrides ViewGroup.addView(View, int width, int height), so despite their names x and y
     * become the child's width and height after scaling.
     */
    @Override 
    public void addView(View v,int x,int y)
    {
        super.addView(v,sx(x),sy(y));
  
    }
    /**
     * Finds the bounding box of every View value in the table, in unscaled units taken from each
     * child's margins and size. It then moves all of those children left by the box's x, so the
     * leftmost one starts at 0, and leaves y unchanged. For example, children at x 30 (width 50)
     * and x 100 (width 20) give a box at x 30 with width 90, and end up at x 0 and x 70. Returns
     * the box as it was before the shift. Each child must hold RelativeLayout.LayoutParams.
     */
    public double[] setAutoResize(Hashtable views)
    {
      //step #1 take the frame of a view as the initial bounds
      double frame[] = new double[4];
      Enumeration keys = views.keys();
      while(keys.hasMoreElements())
      {
          // Step one only seeds the box: the last View seen is kept, and any seed works because
          // step two takes the union with every child.
          Object v = views.get(keys.nextElement());
          if(!MANAGER.isKindOfClass(v, "View"))
              continue;
          View view = ((View)v);
          RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)view.getLayoutParams();
          frame[0] = MANAGER.unscaleX(lparam.leftMargin); 
          frame[1] = MANAGER.unscaleY(lparam.topMargin);
          frame[2] = MANAGER.unscaleX(lparam.width);
          frame[3] = MANAGER.unscaleY(lparam.height);
          
          
      }
      //step #2 grow the bounds to enclose every view
       keys = views.keys();
      while(keys.hasMoreElements())
      {
          Object v = views.get(keys.nextElement());
          if(!MANAGER.isKindOfClass(v, "View"))
              continue;
          View  view = (View)v;
          double rect[] = new double[4];
          RelativeLayout.LayoutParams lparam  = (RelativeLayout.LayoutParams)view.getLayoutParams();
          rect[0] = MANAGER.unscaleX(lparam.leftMargin);
          rect[1] = MANAGER.unscaleY(lparam.topMargin);
          rect[2] = MANAGER.unscaleX(lparam.width);
          rect[3] = MANAGER.unscaleY(lparam.height);

          // Union of the current box and this child's rectangle: left and top are the smaller
          // starts, right and bottom the larger ends.
          double viewleft = frame[0];
          double viewright = frame[0] + frame[2];
          double viewtop  = frame[1];
          double viewbottom = frame[1] + frame[3];

          double vleft = rect[0];
          double vright = rect[0] + rect[2];
          double vtop  = rect[1];
          double vbottom = rect[1] + rect[3];
          
          double mminX = Math.min(viewleft, vleft);
          double mminY = Math.min(viewtop, vtop);
          double mmaxX = Math.max(viewright, vright) ;
          double mmaxY = Math.max(viewbottom,vbottom);
          
          frame[0] = mminX;
          frame[1] = mminY;
          frame[2] = mmaxX - mminX;
          frame[3] = mmaxY - mminY;

      }
      
      // Only x is shifted; top margins keep their values.
      double translateX = -frame[0];
      
      //now recalculate
      keys = views.keys();
      while(keys.hasMoreElements())
      {
          Object v = views.get(keys.nextElement());
          double rect[] = new double[4];
          
          if(!MANAGER.isKindOfClass(v, "View"))
              continue;
          View view = (View)v;
          RelativeLayout.LayoutParams lparam  = (RelativeLayout.LayoutParams)view.getLayoutParams();
          rect[0] = MANAGER.unscaleX(lparam.leftMargin);
          rect[1] = MANAGER.unscaleY(lparam.topMargin);
          rect[2] = MANAGER.unscaleX(lparam.width);
          rect[3] = MANAGER.unscaleY(lparam.height);
          //now adjust new
          RelativeLayout.LayoutParams lparam2;
          rect[0] += translateX;
          // The new params carry no alignment rules, and values are truncated to int before
          // scaling, so fractional unscaled positions lose their fraction.
          lparam2 = new RelativeLayout.LayoutParams(sx((int)rect[2]),sy((int)rect[3]));
          lparam2.setMargins(sx((int)rect[0]), sy((int)rect[1]),0,0);
          this.updateViewLayout(view, lparam2);          

      }
      
      return frame;
      
    }
    /**
     * Adds the child, then plays its "showEffect" table through animateView. parentContext is
     * where animateView looks up the names given in insertAbove and insertBelow. An error in the
     * effect is printed and the child stays added.
     */
    public void addViewPlus(View v,Hashtable parentContext,Hashtable context,PROTO parent)
    {
        this.addView(v,context, true);

        //print effect
        try
        {
            Hashtable effect = (Hashtable)context.get("showEffect");
            if(effect == null)
                return;
            this.animateView(v, parentContext, effect,parent);
        }
        catch (Exception e)
        {   
            System.out.println("showEffect error:" + e.toString());
        }
    }

    /**
     * Applies a config layout again to a child already in this layout, with the same relative and
     * frame rules as addView(View, Hashtable, boolean) but using updateViewLayout. It also gives
     * the view a fresh id and records that under its name, so rules made earlier by siblings that
     * named it still hold the old id number.
     */
    public void updateView(View view,Hashtable context)
    {
        Integer intObj = new Integer(viewIdCounter + 1);
        view.setId(intObj);
        String name = (String)context.get("name");
        if(name != null)
        {
            viewIds.put(name,intObj);
        }
        viewIdCounter++;
        Hashtable relative = (Hashtable)context.get("relative");
        if(relative != null)
        {
            // Relative sizes must be Integers while frame entries must be Doubles; any other boxed
            // type makes the cast throw.
            Integer  relwidth = (Integer)relative.get("width");
            Integer relheight = (Integer)relative.get("height");
            int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
            
            Object[] specframe = (Object[])MANAGER.getProp(context,"frame");
            if((specframe != null)&&(specframe.length >=4))
            {
                // The frame is [x, y, width, height]; only its size is used here, since position
                // comes from the rules and margins.
                width = ((Double)specframe[2]).intValue();
                height = ((Double)specframe[3]).intValue();
                
            }
            //an explicit relative size wins over the frame size
            if(relwidth != null)
                width = relwidth;
            if(relheight != null)
                height = relheight;
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height));
            // Margin order is left, top, right, bottom, each scaled on its own axis; fewer than
            // four entries sets no margins.
            int spec[] = MANAGER.getIntArray(relative,"margin");
            
            if((spec != null)&&(spec.length >= 4))
                lparam.setMargins(sx(spec[0]), sy(spec[1]),sx(spec[2]),sy(spec[3]));
            // Sibling rules look up the named view's id in viewIds, so that sibling must have been
            // added earlier under that name.
            String align = (String)MANAGER.getProp(relative, "alignleft");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_LEFT,this.getId(align));
            align = (String)MANAGER.getProp(relative, "alignright");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_RIGHT,this.getId(align));
            align = (String)MANAGER.getProp(relative, "below");
            if(align != null)
                lparam.addRule(RelativeLayout.BELOW,this.getId(align));
            align = (String)MANAGER.getProp(relative, "above");
            if(align != null)
                lparam.addRule(RelativeLayout.ABOVE,this.getId(align));
            align =  (String)MANAGER.getProp(relative, "rightof");
            if(align != null)
                lparam.addRule(RelativeLayout.RIGHT_OF,this.getId(align));
            align =  (String)MANAGER.getProp(relative, "leftof");
            if(align != null)
                lparam.addRule(RelativeLayout.LEFT_OF,this.getId(align));
            align =(String) MANAGER.getProp(relative, "aligntop");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_TOP,this.getId(align));
            align =(String) MANAGER.getProp(relative, "alignbottom");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_BOTTOM,this.getId(align));
            // For the parent-alignment keys only the presence of a string matters; its value is
            // ignored.
            align =(String) MANAGER.getProp(relative, "alignparenttop");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            align =(String) MANAGER.getProp(relative, "alignparentleft");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            align =(String) MANAGER.getProp(relative, "alignparentright");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            align =(String) MANAGER.getProp(relative, "alignparentbottom");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.updateViewLayout(view, lparam); 
            return;
        }
        // Without a relative table the child is pinned to the top-left corner; with no frame, or a
        // frame of fewer than four entries, it keeps its content size and gets no margins.
        Object num[] = (Object [])MANAGER.getProp(context, "frame");
        if((num == null)||(num.length < 4))
        {
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.updateViewLayout(view, lparam);

        }
        else
        {
           Double w1,h1;
           w1 = (Double)num[2];
           h1 = (Double)num[3];
           int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
          
           if(w1 != null)
               width = w1.intValue();
           if(h1 != null)
               height = h1.intValue();

           // A zero width or height means size to content, e.g. frame [10, 20, 0, 40] gives a
           // WRAP_CONTENT width and a height of sy(40).
           if(width == 0)
               width = LayoutParams.WRAP_CONTENT;
           if(height == 0)
               height = LayoutParams.WRAP_CONTENT;
           
           RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
           lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);

           // A four-value margin replaces the frame's x and y entirely; otherwise the frame's x
           // and y become the left and top margins, and right and bottom stay 0.
           int spec[] = MANAGER.getIntArray(context,"margin");
           if((spec != null)&&(spec.length >=4))
           { 
               lparam.setMargins(sx(spec[0]), sy(spec[1]),sx(spec[2]),sy(spec[3]));
           }
           else
           {
               lparam.setMargins(sx(((Double)num[0]).intValue()), sy(((Double)num[1]).intValue()),0,0);
           }                
           this.updateViewLayout(view, lparam);
        }
        
    }
    /**
     * Adds a child from a config table. A "relative" entry uses RelativeLayout rules. Otherwise
     * "frame" [x,y,w,h] is used, pinned to the top-left corner. Each call gives v the next
     * viewIdCounter value plus one as its id, which the rules of later siblings name it by, and
     * records it under "name". add=false inserts at insertIndex, but only in the frame branch.
     */
    public void addView(View v , Hashtable context, boolean add)
    {
        // The id is set and recorded before the view is added, so rules built for later siblings
        // can already find it through viewIds.
        Integer intObj = new Integer(viewIdCounter + 1);
        v.setId(intObj);
        String name = (String)context.get("name");
        if(name != null)
        {
            viewIds.put(name,intObj);
        }
        viewIdCounter++;
        Hashtable relative = (Hashtable)context.get("relative");
        if(relative != null)
        {
            Integer  relwidth = (Integer)relative.get("width");
            Integer relheight = (Integer)relative.get("height");
            int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
            
            Object[] specframe = (Object[])MANAGER.getProp(context,"frame");
            if((specframe != null)&&(specframe.length >=4))
            {
                width = ((Double)specframe[2]).intValue();
                height = ((Double)specframe[3]).intValue();
                
            }
            //an explicit relative size wins over the frame size
            if(relwidth != null)
                width = relwidth;
            if(relheight != null)
                height = relheight;
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height));
            int spec[] = MANAGER.getIntArray(relative,"margin");
            
            if((spec != null)&&(spec.length >= 4))
                lparam.setMargins(sx(spec[0]), sy(spec[1]),sx(spec[2]),sy(spec[3]));
            String align = (String)MANAGER.getProp(relative, "alignleft");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_LEFT,this.getId(align));
            align = (String)MANAGER.getProp(relative, "alignright");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_RIGHT,this.getId(align));
            align = (String)MANAGER.getProp(relative, "below");
            if(align != null)
                lparam.addRule(RelativeLayout.BELOW,this.getId(align));
            align = (String)MANAGER.getProp(relative, "above");
            if(align != null)
                lparam.addRule(RelativeLayout.ABOVE,this.getId(align));
            align =  (String)MANAGER.getProp(relative, "rightof");
            if(align != null)
                lparam.addRule(RelativeLayout.RIGHT_OF,this.getId(align));
            align =  (String)MANAGER.getProp(relative, "leftof");
            if(align != null)
                lparam.addRule(RelativeLayout.LEFT_OF,this.getId(align));
            align =(String) MANAGER.getProp(relative, "aligntop");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_TOP,this.getId(align));
            align =(String) MANAGER.getProp(relative, "alignbottom");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_BOTTOM,this.getId(align));
            align =(String) MANAGER.getProp(relative, "alignparenttop");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            align =(String) MANAGER.getProp(relative, "alignparentleft");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            align =(String) MANAGER.getProp(relative, "alignparentright");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            align =(String) MANAGER.getProp(relative, "alignparentbottom");
            if(align != null)
                lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Relative children are always appended; the add flag and the "rotate" key are only
            // honoured in the frame branch below.
            this.addView(v, lparam); 
            return;
        }
        Object num[] = (Object [])MANAGER.getProp(context, "frame");
        if((num == null)||(num.length < 4))
        {
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.addView(v, lparam);
        }
        else
        {
           Double w1,h1;
           w1 = (Double)num[2];
           h1 = (Double)num[3];
           int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
          
           if(w1 != null)
               width = w1.intValue();
           if(h1 != null)
               height = h1.intValue();

           if(width == 0)
               width = LayoutParams.WRAP_CONTENT;
           if(height == 0)
               height = LayoutParams.WRAP_CONTENT;
           
           RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
           lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           int spec[] = MANAGER.getIntArray(context,"margin");
           if((spec != null)&&(spec.length >=4))
           { 
               lparam.setMargins(sx(spec[0]), sy(spec[1]),sx(spec[2]),sy(spec[3]));
           }
           else
           {
               lparam.setMargins(sx(((Double)num[0]).intValue()), sy(((Double)num[1]).intValue()),0,0);
           }                
           // add=false inserts at insertIndex and advances it, so those views stay below the
           // appended ones and keep their own order.
           if(!add)
               this.addView(v, insertIndex++, lparam);
           else
               this.addView(v, lparam);
           // Rotation pivots on the scaled point (width, height) of the frame, its bottom-right
           // corner, and the string is parsed as degrees; a non-numeric string throws
           // NumberFormatException to the caller.
           String rotstr = (String)MANAGER.getProp(context, "rotate");
           if(rotstr != null)
           {
               v.setPivotX(MANAGER.scaleX(w1.floatValue()));
               v.setPivotY(MANAGER.scaleY(h1.floatValue()));
               v.setRotation(Float.parseFloat(rotstr));
           }

        }
        
    }
    /**
     * Swaps oldView for newView at the same child index, optionally animating the old one out
     * ("hideEffect") and the new one in ("showEffect"). Durations and delays are seconds in
     * config, default to 0.3 and 0, and are multiplied by 1000 for the animation calls. spec is
     * the new view's frame [x, y, width, height] of Doubles.
     */
    public void replaceView(View oldView,View newView,Hashtable context,Object spec[])
    {
        //first lookup index
        int index  = this.indexOfChild(oldView);
        View v2,oldV2 = oldView;
        while(index < 0) //walk up until an ancestor of oldView is a direct child
        {
           // Climbs one level per pass. The loop stops at the first ancestor that is a direct
           // child of this layout, or when the chain of parents ends with index still -1.
           v2 = (View)oldV2.getParent();
           if(v2 == null)
               break;
           index  = this.indexOfChild(v2);
           oldV2 = v2;
           
        }
        if(index >= 0)
        {
            // With a hide effect the old view is not removed here. startAnimation in hide mode
            // fades and moves it, and its unloadAnimationListener posts the removal to
            // removeHandler when the animation ends.
            Hashtable effect = (Hashtable)context.get("hideEffect");
            Double duration = null;
            if(effect != null)
            {
                Double fromRect[] = new Double[4];
                RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)oldV2.getLayoutParams();
                fromRect[0] = new Double(MANAGER.unscaleX(lparam.leftMargin)); 
                fromRect[1] = new Double(MANAGER.unscaleY(lparam.topMargin));
                fromRect[2] = new Double(MANAGER.unscaleX(lparam.width));
                fromRect[3] = new Double(MANAGER.unscaleY(lparam.height));
                duration = MANAGER.getDouble(effect,"duration");
                // The 0.3 s default becomes 300 ms in the call below.
                if(duration == null)
                    duration = 0.3;  
                Double toRect[] = MANAGER.getDoubleArray(effect,"endPos");
                Double delay = MANAGER.getDouble(effect,"delay");
                if(delay  == null)
                    delay = 0.0;
                this.startAnimation(oldV2, duration.floatValue()*1000,fromRect,toRect,true,delay.floatValue()*1000,null);
            }
            else
            {
                // Without an effect the old view goes at once and the controller is released,
                // which frees its slot for the new view at the same index.
                this.removeViewAt(index);
                this.removeController();
            }
            //place the new view at the same index
            Object num[] = spec;
            // Same size and margin rules as addView's frame branch, but the new view gets no id
            // and its name is not recorded.
            if((num == null)||(num.length < 4))
            {
                RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
                lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                newView.setLayoutParams(lparam);
                // Inserting at index pushes a still-animating old view one place up, so it draws
                // above the new view until it is removed.
                this.addView(newView, index);
             }
            else
            {
               Double w1,h1;
               w1 = (Double)num[2];
               h1 = (Double)num[3];
               int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
              
               if(w1 != null)
                   width = w1.intValue();
               if(h1 != null)
                   height = h1.intValue();
    
               if(width == 0)
                   width = LayoutParams.WRAP_CONTENT;
               if(height == 0)
                   height = LayoutParams.WRAP_CONTENT;
               
               RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
               lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
               lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               int spec2[] = MANAGER.getIntArray(context,"margin");
               if((spec2 != null)&&(spec2.length >=4))
               { 
                   lparam.setMargins(sx(spec2[0]), sy(spec2[1]),sx(spec2[2]),sy(spec2[3]));
               }
               else
               {
                   lparam.setMargins(sx(((Double)num[0]).intValue()), sy(((Double)num[1]).intValue()),0,0);
               }                
               newView.setLayoutParams(lparam);
               this.addView(newView, index);
            }
            
            // The show animation sets newView's layout to endPos, then animates from the spec
            // frame toward it after the delay.
            effect =(Hashtable)context.get("showEffect");
            if(effect != null)
            {
                duration = MANAGER.getDouble(effect,"duration");
                if(duration == null)
                    duration = 0.3;  
                Double toRect[] = MANAGER.getDoubleArray(effect,"endPos");
                Double delay = MANAGER.getDouble(effect,"delay");
                if(delay  == null)
                    delay = 0.0;
                this.startAnimation(newView, duration.floatValue()*1000,spec,toRect,false,delay.floatValue()*1000);
            }
        }
        else
        {
            // oldView is not under this layout. oldV2 is now the highest ancestor the walk
            // reached, and the new view is appended through addView(View, Hashtable, Object[])
            // rather than placed at a fixed index.
            Double duration = null;
            Hashtable effect;
            if(oldV2 != null)
            {
                effect =(Hashtable)context.get("hideEffect");
                if(effect != null)
                {
                    duration = MANAGER.getDouble(effect,"duration");
                    if(duration == null)
                        duration = 0.3;    
                    Double toRect[] = MANAGER.getDoubleArray(effect,"endPos");
                    this.startAnimation(oldV2, duration.floatValue()*1000,spec,toRect,true);
                }
                else
                {
                    this.removeView(oldV2);
                    this.removeController();
                }
            }
            this.addView(newView, context, spec);
            effect =(Hashtable)context.get("showEffect");
            if(effect != null)
            {
                Double duration2 = MANAGER.getDouble(effect,"duration");
                if(duration2 == null)
                    duration2 = 0.3;    
                Double toRect[] = MANAGER.getDoubleArray(effect,"endPos");
                float delay = 0;
                if(duration!=null)
                    delay = duration.floatValue();
                this.startAnimation(newView, duration2.floatValue()*1000,spec,toRect,false,delay);

            }
            
        }
        
        
    }

    /**
     * Converts boxed frames to float arrays, keeping null as null, and runs with no pre-delay
     * (delay2 of 0).
     */
    public void startAnimationPlus(Hashtable context,View targetObject,float duration,Double[] from,Double[] to,float delay,PROTO parent,Animation.AnimationListener listener)
    {
        this.startAnimationPlus(context, targetObject, duration, from, to, delay, parent, listener,0);
    }
    /**
     * Same conversion with an explicit pre-delay; every element must be non-null, since each one
     * is unboxed.
     */
    public void startAnimationPlus(Hashtable context,View targetObject,float duration,Double[] from,Double[] to,float delay,PROTO parent,Animation.AnimationListener listener,float delay2)
    {
        float from2[] = null,to2[] = null;
        if(from != null)
        {
            from2 = new float[from.length];
            for(int i = 0 ;i  < from.length;i++)
                from2[i] = from[i].floatValue();

        }
        if(to != null)
        {
            to2 = new float[to.length];
            for(int i = 0 ;i  < to.length;i++)
                to2[i] = to[i].floatValue();

        }
        this.startAnimationPlus(context, targetObject, duration, from2, to2, delay, parent, listener,delay2); 
    }
    public void startAnimationPlus(Hashtable context,View targetObject,float duration,float from[],float to[],float delay,PROTO parent,Animation.AnimationListener listener)
    {
        this.startAnimationPlus(context, targetObject, duration, from, to, delay, parent, listener,0);
    }
    public Animation makeAnimation(View targetObject,Hashtable context)
    {
        AnimationSet loopAnimation = new AnimationSet(true);
        float scaleX = MANAGER.getReal(context,"scalex",-1.0f);
        float scaleY = MANAGER.getReal(context,"scaley",-1.0f);
        float translateX = MANAGER.getReal(context,"translatex",0.0f);
        float translateY = MANAGER.getReal(context,"translatey",0.0f);
        float rotate = MANAGER.getReal(context,"rotate",0.0f);
        float alpha  = MANAGER.getReal(context,"alpha",1.0f);
        
        return loopAnimation;
        
        
    }
    /**
     * Builds the chain from its end. Each call first builds the animation for start + 1, then
     * makes its own and, when a next one exists, starts that next one on targetObject as this one
     * ends; the last animation gets the caller's listener. With three contexts, 2 gets the
     * listener, the end of 1 starts 2, the end of 0 starts 1, and 0 is returned. Returns null once
     * start reaches contexts.length.
     */
    public Animation makeAnimationChain(final View targetObject, final Hashtable[] contexts, int start,Animation.AnimationListener listener)
    {
        if(start < contexts.length)
        {
            Animation a = makeAnimationChain(targetObject, contexts, start+1, listener);
            Animation current = makeAnimation(targetObject,contexts[start]); 
            if(a !=  null)
                current.setAnimationListener(new Animation.AnimationListener()
                {
                    
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Started on the same view, so each link replaces the previous animation
                        // on it.
                        targetObject.startAnimation(a);
                        
                        
                    }
                });
            else if(listener != null)
            {
                current.setAnimationListener(listener);
            }
            return current;

        }
        else
        {
            return null;
            
        }
        
    }
    /**
     * Builds one AnimationSet from a config table and start/end frames in unscaled units, with
     * times in ms. Its optional parts are scale and rotation from startAngle/endAngle, a move and
     * resize when both frames are given, a fade from startAlpha/endAlpha, and an interpolator.
     * With delay2 above 0 the set starts only after an invisible placeholder of that length. Each
     * animation built here is added to parentController.animations when there is a controller, and
     * any exception is logged with the step marker.
     */
    public void startAnimationPlus(Hashtable context,final View targetObject,float duration,float from[],final float to[],float delay,PROTO parent,Animation.AnimationListener listener,float delay2)
    {
        // Step marker updated as the method advances; the final catch logs it, so a failure shows
        // how far the build got.
        String name ="01";
        try
        {
            // Created lazily, because the animations built below are appended to it.
            if((this.parentController != null)&&(this.parentController.animations == null))
                this.parentController.animations = new Vector();
            // Passing true makes the children share the set's interpolator, which the
            // "interpolator" key sets further down.
            final AnimationSet loopAnimation = new AnimationSet(true);
            float angles[] = MANAGER.getFloatArray(context,"startAngle");
            float toAngles[] = MANAGER.getFloatArray(context,"endAngle");
            float center[] = MANAGER.getFloatArray(context,"startCenter");
            float toCenter[] = MANAGER.getFloatArray(context,"endCenter");
            String cent = MANAGER.getStr(context,"center");
          
            // With no endCenter, the start centre is reused as the end centre.
            if(toCenter == null)
                toCenter = center;
            
            // Named pivots for an end frame [x, y, 200, 100]: "center" gives (100, 50), "lefttop"
            // (0, 0), "leftmiddle" (0, 50), "rightbottom" (200, 100) and "rightmiddle" (200, 50).
            // An unknown name leaves (0, 0), and no name gives the bottom-right (200, 100).
            if(to != null)
            {
                if(cent != null)
                {
                    toCenter = new float[2];                      
                    if(cent.equals("center"))
                    {
                        toCenter[0] = to[2] / 2.0f; 
                        toCenter[1] = to[3] / 2.0f; 
                    }
                        
                    else if(cent.equals("lefttop"))
                    {
                        toCenter[0] = 0; 
                        toCenter[1] = 0; 
                    }
                    else if(cent.equals("leftmiddle"))
                    {
                        toCenter[0] = 0; 
                        toCenter[1] = to[3] / 2.0f; 
                    }
                    else if(cent.equals("rightbottom"))
                    {
                        toCenter[0] = to[2] ; 
                        toCenter[1] = to[3] ; 
                    }
                    else if(cent.equals("rightmiddle"))
                    {
                        toCenter[0] = to[2] ; 
                        toCenter[1] = to[3] / 2.0f ; 
                    }
                }
                else
                {
                    toCenter = new float[2];                      
                    toCenter[0] = to[2] ; 
                    toCenter[1] = to[3] ; 
                }
            }
            
            name="01a";
            // Angle arrays hold two values: index 0 is a uniform scale factor and index 1 a
            // rotation in degrees. Giving only startAngle makes the end equal the start, so
            // nothing changes; giving only endAngle starts from [1, 0], the unscaled and unrotated
            // state.
            if((toAngles == null)&&(angles != null))
            {
                toAngles = angles;
            }
            if(toAngles != null)
            {
                if(angles == null)
                {
                    angles = new float[2];
                    angles[0] = 1;
                    angles[1] = 0;
                }
                name = "01b " + from + ":"  + to;
                try
                {
                    if(toCenter == null) 
                    {
                        toCenter = new float[2];
                        if(to != null)
                        {
                            toCenter[0] = to[2] / 2.0f; 
                            toCenter[1] = to[3] / 2.0f; 
                        }
                        else if(from != null)
                        {
                            toCenter[0] = from[2] / 2.0f;
                            toCenter[1] = from[3] / 2.0f;
                        }
                    }
                    name = "01c";
                    // This step replaces whatever pivot was chosen above with half the end frame's
                    // size, or half the start frame's when there is no end frame. So startCenter,
                    // endCenter and "center" only matter when both frames are null.
                    if(to != null)
                    {
                        toCenter[0] = to[2] / 2.0f;
                        toCenter[1] = to[3] / 2.0f;
                    }
                    else if(from != null)
                    {
                        //center
                        toCenter[0] = from[2] / 2.0f;
                        toCenter[1] = from[3] / 2.0f;
                    }
                    // Index 0 scales both axes about the view's own middle, independently of the
                    // rotation pivot.
                    ScaleAnimation a = new ScaleAnimation(angles[0],toAngles[0],angles[0], toAngles[0],
                        Animation.RELATIVE_TO_SELF,    .5f,       
                        Animation.RELATIVE_TO_SELF,      .5f);
                        a.setDuration((long)(duration)); 
                        a.setStartOffset((long)delay);
                        a.setFillAfter(true);
                        loopAnimation.addAnimation(a);
                        name="r02";
                        if(this.parentController != null)
                            this.parentController.animations.add(a);

                    //rotate around the center
                        RotateAnimation a2 = new RotateAnimation(angles[1],toAngles[1],MANAGER.scaleX(toCenter[0]),MANAGER.scaleY(toCenter[1]));
                        // The rotation pivot is absolute: toCenter, in unscaled units, is turned
                        // into pixels measured from the view's left and top edges.
                        a2.setDuration((long)(duration));
                        name="r03";
                        a2.setStartOffset((long)delay);    
                        a2.setFillAfter(true);
                        loopAnimation.addAnimation(a2);
                        if(this.parentController != null)
                            this.parentController.animations.add(a2);


                }
                catch (Exception e)
                {
                    // A failure skips only the scale and rotation part; the move, fade and start
                    // below still run.
                    MANAGER.log("rotation exception " + name + ":" + e.toString() + ":" + angles[0] + ":" + angles[1] + ":" + toAngles + ":" + toCenter );
                    
                }
            }
            name="01b";
            // showAfterEffect defaults to true; only an explicit false, together with an end
            // height no larger than the start height, selects the first branch below.
            boolean removeAfter = MANAGER.getBool(context, "showAfterEffect",true);
            if((from != null)&&(to != null))
            {
                // For example, start [0, 0, 100, 50] and end [40, 20, 50, 50] scale x from 1 to
                // 0.5 with y staying at 1, while the view moves by the scaled offset (40, 20);
                // fillAfter holds that look until the end callback moves the real layout.
                if(!(to[3] > from[3])&&(!removeAfter))
                {
                    name="01d";
                    //keep the start frame and move to the end frame when done
                    RelativeLayout.LayoutParams curlparam = new RelativeLayout.LayoutParams(sx((int)from[2]),sy((int)from[3]));
                    curlparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    curlparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    curlparam.setMargins(sx((int)from[0]), sy((int)from[1]),0,0);
                    try
                    {
                       this.updateViewLayout(targetObject,curlparam);
                    }
                    catch (Exception e)
                    {
                    }
                    // Negative end sizes, such as WRAP_CONTENT or MATCH_PARENT, skip the resize
                    // and only move the view.
                    if((to[2] >= 0)&&(to[3] >= 0))
                    {
                        // A zero start size becomes 1 so the ratio below does not divide by zero;
                        // the caller's array is changed in place.
                        if(from[2] == 0)
                            from[2] = 1;
                        if(from[3] == 0)
                            from[3] = 1;
                        // The ratios scale toward the end size about the default pivot at the
                        // view's top-left corner, the same point the translation moves.
                        Animation a = new ScaleAnimation(1.0f,to[2]/from[2],1.0f,to[3]/from[3]);
                        a.setDuration((long)(duration));
                        a.setStartOffset((long)delay);
                        a.setFillAfter(true);
                        loopAnimation.addAnimation(a);
                        if(this.parentController != null)
                            this.parentController.animations.add(a);
                    }
                    // The translation is the difference of the scaled positions, computed with
                    // psx/psy so fractional units keep their precision.
                    TranslateAnimation trans = new TranslateAnimation(0.0f,psx(to[0])-psx(from[0]),0.0f,psy(to[1])-psy(from[1]));
                    trans.setDuration((long)(duration));
                    trans.setAnimationListener(new unloadAnimationListener(this,targetObject,to));
                    trans.setStartOffset((long)delay);
                    trans.setFillAfter(true);
                    if(this.parentController != null)
                        this.parentController.animations.add(trans);
                    // When the move ends, the real layout is set to the end frame, scaled and
                    // pinned top-left, so the view stays there once the filled animation is
                    // cleared.
                    trans.setAnimationListener(new Animation.AnimationListener()
                    {
                        
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            RelativeLayout.LayoutParams endlparam = new RelativeLayout.LayoutParams(sx((int)to[2]),sy((int)to[3]));
                            endlparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            endlparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            endlparam.setMargins(sx((int)to[0]), sy((int)to[1]),0,0);
                            try
                            {
                               updateViewLayout(targetObject,endlparam);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                    loopAnimation.addAnimation(trans);
                }
                else
                {
                    // Second branch: the layout jumps to the end frame at once, and the set starts
                    // from an offset that makes the view look like the start frame, then runs back
                    // to identity. For example, start [0, 0, 50, 50] and end [100, 0, 100, 50] run
                    // the x scale from 0.5 to 1 and the x offset from psx(0) - psx(100) to 0.
                    name="01c";
                    RelativeLayout.LayoutParams curlparam = new RelativeLayout.LayoutParams(sx((int)to[2]),sy((int)to[3]));
                    curlparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    curlparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    curlparam.setMargins(sx((int)to[0]), sy((int)to[1]),0,0);
                    try
                    {
                       this.updateViewLayout(targetObject,curlparam);
                    }
                    catch (Exception e)
                    {
                        MANAGER.log("SAP error:" + e.toString());
                        
                    }

                    if((to[2] >= 0)&&(to[3] >= 0))
                    {
                        // Zero end sizes become 1, again in the caller's array, before they are
                        // used as divisors.
                        if(to[2] == 0)
                            to[2] = 1;
                        if(to[3] == 0)
                            to[3] = 1;
                        Animation a = new ScaleAnimation(from[2]/to[2],1,from[3]/to[3] , 1.0f);
                        // These parts set no fillAfter of their own; they finish at identity, and
                        // the layout already holds the end frame.
                        a.setDuration((long)(duration));
                        a.setStartOffset((long)delay);
                        loopAnimation.addAnimation(a);
                        if(this.parentController != null)
                            this.parentController.animations.add(a);
                        
                    }
                    TranslateAnimation trans = new TranslateAnimation(psx(from[0])-psx(to[0]),0.0f,psy(from[1])-psy(to[1]), 0.0f);
                    trans.setDuration((long)(duration)); 
                    trans.setAnimationListener(new unloadAnimationListener(this,targetObject,to));
                    trans.setStartOffset((long)delay);
                    loopAnimation.addAnimation(trans);
                    if(this.parentController != null)
                        this.parentController.animations.add(trans);
                }
            }
            name="02";
            // Both alphas default to 1, so no fade is built unless the table names different
            // values.
            float startAlpha = MANAGER.getReal(context,"startAlpha",1.0f);
            float endAlpha = MANAGER.getReal(context,"endAlpha",1.0f);
            if(startAlpha != endAlpha)
            {
                Animation a = new AlphaAnimation(startAlpha, endAlpha); 
                a.setDuration((long)(duration)); 
                a.setStartOffset((long)delay);
                a.setFillAfter(true);
                loopAnimation.addAnimation(a);
                if(this.parentController != null)
                    this.parentController.animations.add(a);

            }
            else if(delay2 > 0)
            {
                // With no fade but a pre-delay, a 1 ms fade from 0 to 1 is added, so the view,
                // kept transparent by the placeholder, is fully visible once the set starts.
                Animation a = new AlphaAnimation(0,1); 
                a.setDuration(1); 
                a.setStartOffset(0);
                a.setFillAfter(true);
                loopAnimation.addAnimation(a);
            }
            // The set keeps its final transformation after it ends, so views in the first branch
            // keep their end look until their layout is updated.
            loopAnimation.setFillAfter(true);
            if(listener != null)
                loopAnimation.setAnimationListener(listener);
            String interpolator;
            // Interpolator names map to Android interpolator classes; "factor", "tension",
            // "extratension" and "cycles" default to 0.5.
            if((context != null)&&((interpolator = (String)context.get("interpolator")) != null))
            {
                //bounce
                if(interpolator.equals("bounce"))
                    loopAnimation.setInterpolator(new BounceInterpolator());
                else if(interpolator.equals("acceleratedecelerate"))
                    loopAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                else if(interpolator.equals("accelerate"))
                {
                    float factor = MANAGER.getReal(context,"factor",0.5);
                    loopAnimation.setInterpolator(new AccelerateInterpolator(factor));
                }
                else if(interpolator.equals("anticipate"))
                {
                    float tension = MANAGER.getReal(context,"tension",0.5);
                    loopAnimation.setInterpolator(new AnticipateInterpolator(tension));
                }
                else if(interpolator.equals("anticipateovershoot"))
                {
                    float tension = MANAGER.getReal(context,"tension",0.5);
                    float extratension = MANAGER.getReal(context,"extratension",0.5);
                    loopAnimation.setInterpolator(new AnticipateOvershootInterpolator(tension,extratension));
                }
                else if(interpolator.equals("cycles"))
                {
                    float cycles = MANAGER.getReal(context,"cycles",0.5);
                    loopAnimation.setInterpolator(new CycleInterpolator(cycles));  
                }
                else if(interpolator.equals("decelerate"))
                {
                    float factor = MANAGER.getReal(context,"factor",0.5);
                    loopAnimation.setInterpolator(new DecelerateInterpolator(factor));
                }
                else if(interpolator.equals("overshoot"))
                {
                    float tension = MANAGER.getReal(context,"tension",0.5);
                    loopAnimation.setInterpolator(new OvershootInterpolator(tension));
                }
                else 
                {
                    // Any other name is looked up as a resource id through
                    // MANAGER.getAndroidResourceID and loaded with AnimationUtils; an exception
                    // here skips the start, because the catch below ends the method.
                    int id = MANAGER.getAndroidResourceID(interpolator);
                    loopAnimation.setInterpolator(AnimationUtils.loadInterpolator(XAbsLayout.this.context, id));
                }
            }
            // delay2 is not the same as delay. delay is each part's start offset, during which the
            // view shows its current look. delay2 first runs a zero-alpha placeholder that keeps
            // the view transparent, e.g. for 500 ms when animateView passes after = 0.5.
            if(delay2 > 0.0f)
            {
                //an invisible placeholder animation delays the real one
                AlphaAnimation line  = new AlphaAnimation(0, 0);
                line.setDuration((long)(delay2));
                line.setFillAfter(true);
                if(this.parentController != null)
                    this.parentController.animations.add(line);
                

                line.setAnimationListener(new Animation.AnimationListener()
                {
                    
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // The real set starts from the placeholder's end callback and is recorded
                        // in the controller's list at that point.
                        targetObject.startAnimation(loopAnimation);
                        if(XAbsLayout.this.parentController != null)
                            XAbsLayout.this.parentController.animations.add(loopAnimation);

                        
                    }
                });
                targetObject.startAnimation(line);
                if(this.parentController != null)
                    this.parentController.animations.add(line);
                
            }
            else
            {
                targetObject.startAnimation(loopAnimation);
                if(this.parentController != null)
                    this.parentController.animations.add(loopAnimation);
            }

        }
        catch (Exception e)
        {
            MANAGER.log("Start Animation " + name + ":" + e.toString());
           
        }
        
        
    }
    /**
     * Shorthand with no end listener.
     */
    public void animateView(View v,Hashtable vcontext,Hashtable context,PROTO parent)
    {
        this.animateView(v, vcontext, context, parent,null);
    }
    /**
     * Applies one effect table to a child. It handles visibility ("hidden": YES, NO or REMOVE),
     * then depth ("changeDepth", "insertAbove", "insertBelow"), then either an animated move or an
     * immediate jump. Times are in seconds: duration defaults to 0.01, delay to 0, and "after"
     * becomes the pre-delay. vcontext maps names to Views or PROTOs for insertAbove and
     * insertBelow. Any exception is swallowed.
     */
    public void animateView(View v,Hashtable vcontext,Hashtable context,final PROTO parent,Animation.AnimationListener listener)
    {
        try
        {
            Double rect[] = new Double[4];
            RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
            // The child's current frame, in unscaled units, serves as the start position when the
            // table has no startPos; with no params its entries stay null.
            if(lparam != null)
                {
                    rect[0] = new Double(MANAGER.unscaleX(lparam.leftMargin)); 
                    rect[1] = new Double(MANAGER.unscaleY(lparam.topMargin));
                    rect[2] = new Double(MANAGER.unscaleX(lparam.width));
                    rect[3] = new Double(MANAGER.unscaleY(lparam.height));
                    
                }
             String str = (String)MANAGER.getProp(context, "hidden");
             if((str != null)&&(str.equals("YES")))
                 v.setVisibility(View.INVISIBLE);
             else if((str != null)&&(str.equals("NO")))
                 v.setVisibility(View.VISIBLE);
             else if((str != null)&&(str.equals("REMOVE")))
             {
                 // REMOVE ends the call, so no depth change, animation or listener follows.
                 this.removeView(v);
                 return;
             }
              
             if(context == null)
                 return;
             Double duration = MANAGER.getDouble(context,"duration");
             Double delay = MANAGER.getDouble(context,"delay");
             // Only durations above 0.05 s animate, so the 0.01 s default always means an
             // immediate move to endPos.
             if(duration == null)
                 duration = 0.01;    
             if(delay == null)
                 delay = 0.0;    
             float after = MANAGER.getReal(context,"after",0);
             Double endpos[] = MANAGER.getDoubleArray(context,"endPos");
             Double startpos[] = MANAGER.getDoubleArray(context,"startPos");
             if(startpos == null)
                 startpos = rect;
             String changeDepth;
            if((changeDepth = (String)context.get("changeDepth")) != null)
            {
                // sendToBack adds the view again at index 0 with its own params, so it draws
                // beneath every sibling.
                if(changeDepth.equals("bringToFront"))
                    this.bringChildToFront(v);
                else if(changeDepth.equals("sendToBack"))
                {            
                    this.removeView(v);
                    this.addView(v,0,lparam);
                }
            }
            String above = (String)context.get("insertAbove");
            String below = (String)context.get("insertBelow");
            if(above != null)
            {
                Object obp;
                // A PROTO target stands for its view; the moved child is placed at the target's
                // index plus one, so it draws just above it.
                if(MANAGER.isKindOfClass((obp = vcontext.get(above)), "View"))
                {
                    int indexOfTarget = this.indexOfChild((View)obp);
                    RelativeLayout.LayoutParams lparam2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    this.removeView(v);
                    this.addView(v,indexOfTarget+1,lparam2);
                }
                else if(MANAGER.isKindOfClass(obp, "PROTO"))
                {
                    int indexOfTarget = this.indexOfChild((View)((PROTO)obp).view);
                    RelativeLayout.LayoutParams lparam2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    this.removeView(v);
                    this.addView(v,indexOfTarget+1,lparam2);
                }
            }
            if(below != null)
            {
                Object obp;
                if(MANAGER.isKindOfClass((obp = vcontext.get(below)), "View"))
                {
                    int indexOfTarget = this.indexOfChild((View)obp);
                    // An index of 0, or -1 when the target is not a child, becomes 1, so the
                    // insertion index below is never negative.
                    if(indexOfTarget <= 0)
                        indexOfTarget = 1;
                    RelativeLayout.LayoutParams lparam2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    this.removeView(v);
                    this.addView(v,indexOfTarget-1,lparam2);
                }
                else if(MANAGER.isKindOfClass(obp, "PROTO"))
                {
                    int indexOfTarget = this.indexOfChild((View)((PROTO)obp).view);
                    if(indexOfTarget <= 0)
                        indexOfTarget = 1;
                    RelativeLayout.LayoutParams lparam2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    this.removeView(v);
                    this.addView(v,indexOfTarget-1,lparam2);
                }
            }
            if((duration != null)&& (duration.floatValue() > 0.05))
            {
                // An "onAnimationEnd" entry in the config takes precedence over the caller's
                // listener: when both exist, only the action runs.
                final Hashtable onAnimationEnd = (Hashtable)context.get("onAnimationEnd");
                Animation.AnimationListener listenr = null;

                if((onAnimationEnd != null)||(listener != null))
                {
                    listenr = new Animation.AnimationListener()
                    {

                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                try
                                {
                                    if(onAnimationEnd != null)
                                    {
                                        // The action is posted to actionHandler rather than run
                                        // inside the animation callback, so doAction runs after
                                        // the callback has returned.
                                        Message message = Message.obtain();
                                        Hashtable data = new Hashtable();
                                        data.put("parent",parent);
                                        data.put("action",onAnimationEnd);
                                        message.obj = data;
                                        actionHandler.sendMessage(message);
                                    }
                                    else if(listener != null)
                                        listener.onAnimationEnd(animation);
                                    
                                }
                                catch (Exception e)
                                {
                                    MANAGER.log("onAnimationEnd exception:" + e +":"+ onAnimationEnd); 
                                }
                                
                            }
                            
                            @Override
                            public void onAnimationRepeat(Animation animation)
                            {
                            
                            }

                            @Override
                            public void onAnimationStart(Animation animation)
                            {
                            }
                    };


                }
                // Seconds become milliseconds: duration 0.3, delay 0.1 and after 0.5 give a 300 ms
                // animation, a 100 ms start offset and a 500 ms placeholder.
                this.startAnimationPlus(context, v, duration.floatValue()*1000,startpos,endpos,delay.floatValue()*1000,parent,listenr, after*1000);
            }
            else
            {
                // A short duration without endPos leaves the layout as it is; the visibility and
                // depth changes above still apply.
                if(endpos == null)
                    return;
                this.moveView(v, endpos);
                return;
                
            }
            
            
            
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Created with no Looper argument, so it is bound to the thread that builds this layout; each
     * message runs doAction there with this layout's context, and failures are logged.
     */
    Handler actionHandler = new Handler()
    {

            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    Hashtable parameter = (Hashtable)msg.obj;
                    PROTO parent = (PROTO) parameter.get("parent");
                    Hashtable action = (Hashtable)parameter.get("action");
                    parent.doAction(context, action);
                }
                catch (Exception e)
                {
                    MANAGER.log("onAnimationEndler exception:" + e.toString()); 
                    
                }
                
                
                
            }
    };
    /**
     * Reads this layout's own params back into unscaled units, e.g. a left margin of sx(10) reads
     * back as about 10; an empty CGRect is returned when there are no params.
     */
    public CGRect getFrame()
    {
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(lparam != null)
            {
                return new CGRect(MANAGER.unscaleX(lparam.leftMargin), MANAGER.unscaleY(lparam.topMargin),
                        MANAGER.unscaleX(lparam.width), MANAGER.unscaleY(lparam.height));
            }
       return new CGRect();
        
    }
    /**
     * index is 1-based: 1 is x, 2 is y, 3 is width and 4 is height, each unscaled from the child's
     * params; any other index, or no params, gives 0.
     */
    public float getPosition(View v,int index)
    {
        
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
        if(lparam != null)
            {
                if(index == 1)
                    return MANAGER.unscaleX(lparam.leftMargin);
                else if(index == 2)
                    return MANAGER.unscaleY(lparam.topMargin);
                else if(index == 3)
                    return MANAGER.unscaleX(lparam.width);
                else if(index == 4)
                    return MANAGER.unscaleY(lparam.height);
                else
                    return 0;
            }
       return 0;
        
    }
    /**
     * Skips the request while the view's current animation is still running. Despite its name,
     * delay is the duration in seconds: 0.25 gives a 250 ms animation from the current frame, and
     * 0 or less jumps straight to the new frame.
     */
    public void animateView(View v,float x,float y,float w,float h,float delay)
    {
        Animation anim = v.getAnimation();
        
        if((anim != null)&&(!anim.hasEnded()))
            return;
        float rect[] = new float[4];
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
        if(lparam != null)
            {
                rect[0] = MANAGER.unscaleX(lparam.leftMargin); 
                rect[1] = MANAGER.unscaleY(lparam.topMargin);
                rect[2] = MANAGER.unscaleX(lparam.width);
                rect[3] = MANAGER.unscaleY(lparam.height);
            }
        Double duration = new Double(delay);
        float endpos[] = new float[4];
        endpos[0] = x;
        endpos[1] = y;
        endpos[2] = w;
        endpos[3] = h;
        float startpos[] = rect;
        if(delay > 0)
        {
            startAnimationPlus(null, v, duration.floatValue()*1000,startpos,endpos,0,null,null);
        }
        else
            moveView(v, endpos);
    }
    /**
     * Shorthand with no end listener.
     */
    public void replaceViews(Hashtable vcontext,View v,View v2,Hashtable context,PROTO parent)
    {
      this.replaceViews(vcontext, v, v2, context, parent,null);  
    }
    /**
     * Swaps v for v2 in the same spot: v2 is moved to just above v in drawing order, then v runs
     * hideEffect and v2 runs showEffect. Without a hideEffect, the default table removes v at
     * once; that path returns before any animation is set up, so the listener is not called.
     */
    public void replaceViews(Hashtable vcontext,View v,View v2,Hashtable context,PROTO parent,Animation.AnimationListener listener)
    {
        Hashtable showEffect = (Hashtable)context.get("showEffect");
        Hashtable hideEffect = (Hashtable)context.get("hideEffect");
        if(hideEffect == null)
        {
            hideEffect = new Hashtable();
            hideEffect.put("hidden","REMOVE");
            
        }
        if ((v != null)&&(v2 != null))
        {
            int indexOfTarget = this.indexOfChild(v);
            RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)v2.getLayoutParams();
            this.removeView(v2);
            this.addView(v2,indexOfTarget+1,lparam);
        }
        if(v != null)
        {
            if(hideEffect != null)
            {
                this.animateView(v, vcontext, hideEffect,parent,listener);
            }
        }
        if(v2!= null)
        {
            if(showEffect != null)
                this.animateView(v2, vcontext, showEffect,parent);
        }
        
        
    }
    /** move view to an location without violating the bound context */
    public void moveView(View v,int cnt,int leftmargin,int rightmargin)
    {
        Double[] rect = new Double[4];
        // With no params the view is just centred. Otherwise the margins and current width are
        // unscaled, the width is clamped so that left + width + right fits in cnt, and a view
        // whose midpoint lies left of cnt / 2 is centred. For example, cnt 320 with margins 20 and
        // 20 clamps a width of 400 to 280; its midpoint, 160, is not left of 160, so it is pinned
        // at x 22 with width 280. A width of 200 has midpoint 120 and is centred.
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
        if(lparam == null)
        {
            RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lparam2.addRule(RelativeLayout.CENTER_VERTICAL);
            this.updateViewLayout(v, lparam2);
            return;
        }
        else
        {
                int leftM = (int) MANAGER.unscaleX(leftmargin);
                int rightM = (int)MANAGER.unscaleX(rightmargin);
                int width = (int) MANAGER.unscaleX(v.getWidth());
                
                if((leftM+width+rightM)>(cnt))
                {
                    width = cnt-leftM-rightM;
                    
                }
                if(leftM + width/2 < cnt/2)
                {
                    RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
                    lparam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lparam2.addRule(RelativeLayout.CENTER_VERTICAL);
                    this.updateViewLayout(v, lparam2);
                    return;
                    
                }
                rect[0] = (double)(leftM+2); 
                rect[1] = new Double(MANAGER.unscaleY(lparam.topMargin));
                rect[2] = new Double(MANAGER.unscaleX(lparam.width));
                rect[3] = new Double(MANAGER.unscaleY(lparam.height));
                // The height is copied from the old params as pixels, without unscaling and
                // rescaling, while the width is rescaled from the clamped value.
                RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(sx(width),lparam.height); 
                lparam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lparam2.addRule(RelativeLayout.CENTER_VERTICAL);
                lparam2.setMargins(sx(rect[0].intValue()), sy(rect[1].intValue()),0,0);
                this.updateViewLayout(v, lparam2);
        }
    }

    /**
     * Moves a PROTO's view from an "effect" table (endPos, optional "hidden" and a duration in
     * seconds), or without one animates it over 300 ms to the table's "frame". For an XLIST the
     * end height is also applied to the list. An effect without endPos only changes visibility.
     */
    public void moveView(PROTO view,Hashtable context)
    {
        View v = (View)view.view;
        Double[] rect = new Double[4];
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
        Hashtable effect = (Hashtable)context.get("effect");
        
        if(lparam != null)
            {
                rect[0] = new Double(MANAGER.unscaleX(lparam.leftMargin)); 
                rect[1] = new Double(MANAGER.unscaleY(lparam.topMargin));
                rect[2] = new Double(MANAGER.unscaleX(lparam.width));
                rect[3] = new Double(MANAGER.unscaleY(lparam.height));
            }
        if(effect != null)
        {
            Double duration = MANAGER.getDouble(effect,"duration");
            Double[] endpos = MANAGER.getDoubleArray(effect,"endPos");
            if(endpos != null)
            {
                String hidden;
                
                if(((hidden = (String)MANAGER.getProp(effect,"hidden")) != null)
                        &&(hidden.equals("YES")))
                    v.setVisibility(View.INVISIBLE);
                else if((hidden != null)&& (hidden.equals("NO")))
                    v.setVisibility(View.VISIBLE);

                 if(duration != null)
                {
                    // A duration animates the move; without one the view jumps to endPos.
                    startAnimation(v, duration.floatValue()*1000,rect,endpos);
                }
                else
                    this.moveView(v, endpos);
                if(view instanceof XLIST)
                {
                    ((XLIST)view).applyHeight((int)endpos[3].doubleValue());
                    return;
                }
            }
            else
            {
                String hidden;
                
                if(((hidden = (String)MANAGER.getProp(effect,"hidden")) != null)
                        &&(hidden.equals("YES")))
                {
                    v.setVisibility(View.INVISIBLE);
                    return;
                }
                else if((hidden != null)&& (hidden.equals("NO")))
                {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                
                
            }
            
            
        }
        else
        {
            Double duration;
            // Without an effect, the frame is animated over the fixed 0.3 s default; with no frame
            // the view stays where it is.
            Object[] endpos = (Object[])MANAGER.getProp(context,"frame");
            duration = new Double(0.3);
            if(endpos != null)
            {
                startAnimation(v, duration.floatValue()*1000,rect,endpos,false);
                if(view instanceof XLIST)
                {
                    ((XLIST)view).applyHeight((int)((Double)endpos[3]).doubleValue());
                    return;
                }
                
            }
        }
            
    }
    /**
     * Same as the PROTO overload, without the XLIST height step.
     */
    public void moveView(View v,Hashtable context)
    {
        Double[] rect = new Double[4];
        RelativeLayout.LayoutParams lparam= (RelativeLayout.LayoutParams)v.getLayoutParams();
        Hashtable effect = (Hashtable)context.get("effect");
        
        if(lparam != null)
            {
                rect[0] = new Double(MANAGER.unscaleX(lparam.leftMargin)); 
                rect[1] = new Double(MANAGER.unscaleY(lparam.topMargin));
                rect[2] = new Double(MANAGER.unscaleX(lparam.width));
                rect[3] = new Double(MANAGER.unscaleY(lparam.height));
            }
        if(effect != null)
        {
            Double duration = MANAGER.getDouble(effect,"duration");
            Double[] endpos = MANAGER.getDoubleArray(effect,"endPos");
            if(endpos != null)
            {
                String hidden;
                
                if(((hidden = (String)MANAGER.getProp(effect,"hidden")) != null)
                        &&(hidden.equals("YES")))
                    v.setVisibility(View.INVISIBLE);
                else if((hidden != null)&& (hidden.equals("NO")))
                    v.setVisibility(View.VISIBLE);

                 if(duration != null)
                {
                    startAnimation(v, duration.floatValue()*1000,rect,endpos);
                }
                else
                    this.moveView(v, endpos);
            }
            else
            {
                String hidden;
                
                if(((hidden = (String)MANAGER.getProp(effect,"hidden")) != null)
                        &&(hidden.equals("YES")))
                {
                    v.setVisibility(View.INVISIBLE);
                    return;
                }
                else if((hidden != null)&& (hidden.equals("NO")))
                {
                    v.setVisibility(View.VISIBLE);
                    return;
                }
                
                
            }
            
            
        }
        else
        {
            Double duration;
            Object[] endpos = (Object[])MANAGER.getProp(context,"frame");
            duration = new Double(0.3);
            if(endpos != null)
            {
                
                startAnimation(v, duration.floatValue()*1000,rect,endpos,false);
            }
        }
            
    }
 /**
  * Float frame [x, y, width, height] in unscaled units. Values are truncated to int before
  * scaling, so x 10.9 places the view at sx(10). A zero size means WRAP_CONTENT, and a null or
  * short array resets the view to its content size at the top-left corner.
  */
 public void moveView(View v,float[] context)
    {
        if((context != null)&&(context.length >= 4))
        {
            int width = (int)context[2];
            int height = (int)context[3];

            if(width == 0)
                width = LayoutParams.WRAP_CONTENT;
            if(height == 0)
                height = LayoutParams.WRAP_CONTENT;
           
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lparam.setMargins(sx((int)context[0]), sy((int)context[1]),0,0);
            this.updateViewLayout(v, lparam);
        }
        else
        {
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.updateViewLayout(v, lparam);
            

        }
    }

    /**
     * Boxed variant: a null width or height entry also means WRAP_CONTENT, but a null x or y
     * throws when it is unboxed.
     */
    public void moveView(View v,Double[] context)
    {
        if((context != null)&&(context.length >= 4))
        {
            Double w1,h1;
            w1 = context[2];
            h1 = context[3];
            int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
           
            if(w1 != null)
                width = w1.intValue();
            if(h1 != null)
                height = h1.intValue();

            if(width == 0)
                width = LayoutParams.WRAP_CONTENT;
            if(height == 0)
                height = LayoutParams.WRAP_CONTENT;
           
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lparam.setMargins(sx(context[0].intValue()), sy(context[1].intValue()),0,0);
            this.updateViewLayout(v, lparam);
        }
        else
        {
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.updateViewLayout(v, lparam);
            

        }
    }


    //animation here
    public class unloadAnimationListener implements Animation.AnimationListener
    {
        /**
         * Only checked for null; the removal goes through instance, the layout that created the
         * listener.
         */
        private ViewGroup group;
        private View target;
        private XAbsLayout instance;
        /**
         * null marks a hide animation whose view must be removed at the end; a non-null end frame
         * means the view stays.
         */
        private float frame[] = null;
        @Override
        public void onAnimationEnd(Animation animation)
        {
            try
            {
                //only a hide animation (no end frame) removes the view
                if((frame != null)||(group == null)||(target == null))
                    return;
                // The removal is queued on removeHandler, so it happens after this animation
                // callback returns, and removeHandler also releases the temporary controller.
                Hashtable data = new Hashtable();
                data.put("target",target);
                Message message = Message.obtain();
                message.what = 0;
                message.obj = data;
                instance.removeHandler.sendMessage(message);
              
            }
            catch (Exception e)
            {
            System.out.println("onAnimationEnd:" + e.toString());
            }

            
        }
    
        @Override
        public void onAnimationRepeat(Animation animation)
        {
            
            
        }
    
        @Override
        public void onAnimationStart(Animation animation)
        {
        }
        /**
         * group is the layout asking for removal, v is the animated view, and frame is its end
         * frame or null.
         */
        public unloadAnimationListener(ViewGroup group,View v,float[] frame)
        {
            this.instance = XAbsLayout.this;
            this.group = group;
            this.target = v;
            this.frame = frame;
        }
        
    }
    /**
     * Defaults to show mode, no delay, no controller and no listener.
     */
    public void startAnimation(final View targetObject,float duration,Object[] startpos,Object[] endpos)
    {
        this.startAnimation(targetObject, duration, startpos, endpos, false);
    }
    public void startAnimation(final View targetObject,float duration,Object[] startpos,Object[] endpos,boolean hide)
    {
        this.startAnimation(targetObject, duration, startpos, endpos, hide, 0, null);
    }
    public void startAnimation(final View targetObject,float duration,Object[] startpos,Object[] endpos,boolean hide,float delay)
    {
        this.startAnimation(targetObject, duration, startpos, endpos, hide, delay,null,null);
    }
    public void startAnimation(final View targetObject,float duration,Object[] startpos,Object[] endpos,boolean hide,float delay,PROTO parent)
    {
        this.startAnimation(targetObject, duration, startpos, endpos, hide, delay,parent,null);
    }
    /**
     * Builds and starts a move-and-resize between two frames of Doubles in unscaled units, with
     * the duration in ms. Hide mode scales toward the end size, fades out and moves, then removes
     * the view. Show mode first sets the layout to the end frame, then animates from the start
     * look back to identity.
     */
    public void startAnimation(final View targetObject,float duration,Object[] startpos,Object[] endpos,boolean hide,float delay,PROTO parent,Animation.AnimationListener listener)
    {
        float from2in[] = new float[startpos.length];
        float to2in[] = new float[endpos.length];
        for(int i = 0 ;i  < startpos.length;i++)
        {
            // Index i reads both arrays, so endpos must have at least startpos.length entries, and
            // every entry must be a Double.
            to2in[i] = ((Double)endpos[i]).floatValue();
            from2in[i] = ((Double)startpos[i]).floatValue();
        }
        AnimationSet loopAnimation;
        loopAnimation = new AnimationSet(true);
        
        if(hide)
        {
            // The ratios are end size over start size: a start width of 100 and an end width of 50
            // scale x from 1 to 0.5, and a zero start size gives an infinite float ratio.
            Animation a = new ScaleAnimation(1.0f,to2in[2]/from2in[2],1.0f, to2in[3]/from2in[3]);
            a.setDuration((long)(duration)); 
            loopAnimation.addAnimation(a);

            a = new AlphaAnimation(1.0f, 0.0f);
            a.setDuration((long)(duration)); 
            loopAnimation.addAnimation(a);
            // The translate carries the unload listener with no frame, so the view is removed
            // through removeHandler when it ends.
            a = new TranslateAnimation(0, -psx(from2in[0])+psx(to2in[0]),0, psy(-from2in[1])+psy(to2in[1]));
            a.setDuration((long)(duration)); 
            ((TranslateAnimation)a).setAnimationListener(new unloadAnimationListener(this,targetObject,null));
            loopAnimation.addAnimation(a);
        }
        else
        {
            // Show mode: the real layout becomes the end frame before the animation starts, so the
            // view ends in place when the parts return to identity.
            RelativeLayout.LayoutParams curlparam2 = new RelativeLayout.LayoutParams(sx((int)to2in[2]),sy((int)to2in[3]));
            curlparam2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            curlparam2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            curlparam2.setMargins(sx((int)to2in[0]), sy((int)to2in[1]),0,0);
            try
            {
               this.updateViewLayout(targetObject,curlparam2);
            }
            catch (Exception e)
            {
            }

            // The scale starts at start size over end size (50 over 100 gives 0.5), and the
            // translate starts at the scaled start-minus-end offset; both run back to 1 and 0.
            Animation a = new ScaleAnimation(from2in[2]/to2in[2],1,from2in[3]/to2in[3], 1.0f);
            a.setDuration((long)(duration)); 
            a.setStartOffset((long)delay);
            loopAnimation.addAnimation(a);
            a = new TranslateAnimation(psx(from2in[0])-psx(to2in[0]),0.0f,psy(from2in[1])-psy(to2in[1]), 0.0f);
            a.setDuration((long)(duration)); 
            ((TranslateAnimation)a).setAnimationListener(new unloadAnimationListener(this,targetObject,to2in));
            a.setStartOffset((long)delay);
            loopAnimation.addAnimation(a);
            
        }
        
        
        
        // The listener is on the whole set, so it fires after all the parts have ended.
        if(listener != null)
            loopAnimation.setAnimationListener(listener);
        targetObject.startAnimation(loopAnimation);
    }
    
    /**
     * Does not animate. A new thread sleeps for 90% of duration ms, then posts one layout change
     * to the end frame through layoutHandler. The step formula reduces to the end value whenever
     * steps is not 1: duration 500 sleeps 450 ms, steps is 20, and x = from + 19 * (to - from) /
     * 19 = to. For durations from 25 to 49 ms, steps is 1, the float expression is 0/0 = NaN, and
     * every coordinate casts to 0.
     */
    public void endAnimation(final View targetObject,final float duration,Object[] startpos,Object[] endpos,final boolean showAfter)
    {
        String step =  "01";
        try
        {
           
            // The message payload: one table carries the target and the params to layoutHandler.
            final Hashtable data = new Hashtable();    
            final Double[] startPos = new Double[4]; 
            final Double[] endPos = new Double[4]; 
            for(int i = 0 ; i< 4;i++)
                startPos[i] = (Double)startpos[i];
            for(int i = 0 ; i< 4;i++)
                endPos[i] = (Double)endpos[i];
            data.put("target",targetObject);
           indexOfChild(targetObject);

            // The thread only sleeps and posts; every layout change happens in layoutHandler on
            // the handler's thread.
            Thread t = new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {

                        Thread.sleep((long)((duration*0.9)));

                        float fromx =startPos[0].floatValue();
                        float fromy=startPos[1].floatValue();
                        float fromw =startPos[2].floatValue();
                        float fromh=startPos[3].floatValue();
                        float tox=endPos[0].floatValue();
                        float toy=endPos[1].floatValue();
                        float tow=endPos[2].floatValue();
                        float toh=endPos[3].floatValue();
                        int steps = (int) (duration /25);
                        
                        //only the last step is applied
                        {
                            int x = (int)( fromx + (steps -1)*(tox - fromx)/(steps-1));
                            int y = (int)( fromy + (steps -1)*(toy - fromy)/(steps-1));
                            int w = (int)( fromw + (steps -1)*(tow - fromw)/(steps-1));
                            int h = (int)( fromh + (steps -1)*(toh - fromh)/(steps-1));
                            
                            Message message = Message.obtain();
                            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(w),sy(h)); 
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(sx(x), sy(y),0,0);
                            message.what = 0;
                            data.put("params", lparam);
                            message.obj = data;
                           layoutHandler.sendMessage(message);
                            Thread.sleep(25);

                        }
                    }
                    catch(Exception e)
                    {
                        System.out.println("animation error:" + e.toString());
                    }


                }
            };
            t.start();

        }
        catch (Exception e) 
        {
            System.out.println("StartAnimation error:" + e.toString() + ":" + step+":" + startpos + ":" + endpos + ":" + targetObject);
        }

    }
    /**
     * Steps a view from the start frame to the end frame, posting a new layout about every 25 ms
     * from a background thread. Each step uses the fraction step / (steps - 1), where steps =
     * duration / 25; duration 100 gives 4 steps at fractions 0, 1/3, 2/3 and 1. With showAfter
     * set, the view is removed through removeHandler after the last step. The total time is
     * roughly 25 ms plus 25 ms per step.
     */
    public void startAnimation2(final View targetObject,final float duration,Object[] startpos,Object[] endpos,final boolean showAfter)
    {
        String step =  "01";
        try
        {
           
            // The same table is reused for every message, so when the UI thread runs behind, a
            // message applies whichever params were stored last.
            final Hashtable data = new Hashtable();    
            final Double[] startPos = new Double[4]; 
            final Double[] endPos = new Double[4]; 
            for(int i = 0 ; i< 4;i++)
                startPos[i] = (Double)startpos[i];
            for(int i = 0 ; i< 4;i++)
                endPos[i] = (Double)endpos[i];
            data.put("target",targetObject);
           indexOfChild(targetObject);

            Thread t = new Thread()
            {

                @Override
                public void run()
                {
                    try
                    {

                        Thread.sleep((long)((25)));

                        float fromx =startPos[0].floatValue();
                        float fromy=startPos[1].floatValue();
                        float fromw =startPos[2].floatValue();
                        float fromh=startPos[3].floatValue();
                        float tox=endPos[0].floatValue();
                        float toy=endPos[1].floatValue();
                        float tow=endPos[2].floatValue();
                        float toh=endPos[3].floatValue();
                        int steps = (int) (duration /25);
                        
                        for(int step = 0;step < steps;step++)
                        {
                            int x = (int)( fromx + (step)*(tox - fromx)/(steps-1));
                            int y = (int)( fromy + (step)*(toy - fromy)/(steps-1));
                            int w = (int)( fromw + (step)*(tow - fromw)/(steps-1));
                            int h = (int)( fromh + (step)*(toh - fromh)/(steps-1));
                            
                            Message message = Message.obtain();
                            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(w),sy(h)); 
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lparam.setMargins(sx(x), sy(y),0,0);
                            message.what = 0;
                            data.put("params", lparam);
                            message.obj = data;
                           layoutHandler.sendMessage(message);
                            Thread.sleep(25);

                        }
                        if(showAfter)
                        {
                           Message message2 = Message.obtain();
                            message2.what = 0;
                            message2.obj = data;
                           removeHandler.sendMessage(message2);

                        }

                    }
                    catch(Exception e)
                    {
                        System.out.println("animation error:" + e.toString());
                    }


                }
            };
            t.start();

        }
        catch (Exception e) 
        {
            System.out.println("StartAnimation error:" + e.toString() + ":" + step+":" + startpos + ":" + endpos + ":" + targetObject);
        }

    }

    /**
     * Bound to the thread that builds the layout. It removes the message's "target" child and
     * releases the temporary controller, printing rather than throwing on failure.
     */
    Handler removeHandler = new Handler()
    {

            @Override
            public void handleMessage(Message msg)
            {
                Hashtable data = (Hashtable)msg.obj;
                View v = (View)data.get("target");
                try
                {
                    removeView(v);
                    removeController();
                }
                catch (Exception e)
                {
                    System.out.println("removeHandler fail " + e.toString());                
                    
                }
                
                
            }
            
        
        
    };

    /**
     * Applies the "params" entry to the "target" child on the handler's thread, because
     * updateViewLayout must run on the thread that owns the view hierarchy rather than on the
     * stepping threads.
     */
    Handler layoutHandler = new Handler()
    {

            @Override
            public void handleMessage(Message msg)
            {
                Hashtable data = (Hashtable)msg.obj;
                View v = (View)data.get("target");
                RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)data.get("params");
                try
                {
                    {
                       updateViewLayout(v, lparam);

                    }
                }
                catch (Exception e)
                {
                    System.out.println("animationHandler fail " + v + ":" + e.toString());
                    
                }
                
                
            }
            
        
        
    };
    /**
     * Appends the child using an explicit frame instead of the table's "frame" entry; the table
     * still supplies the name and the margin.
     */
    public void addView(View v, Hashtable context, Object[] spec)
    {
        this.addView(v, context, spec, true);
    }
    /**
     * Same rules as the frame branch of the config addView, without relative rules or rotation.
     * add=false inserts at index 0 rather than at insertIndex, so each such view goes beneath all
     * current children.
     */
    public void addView(View v, Hashtable context, Object[] spec,boolean add)
    {
        Integer intObj = new Integer(viewIdCounter + 1);
        v.setId(intObj);
        String name = (String)context.get("name");
        if(name != null)
        {
            viewIds.put(name,intObj);
        }
        viewIdCounter++;
        Object[] num= spec;
        if((num == null)||(num.length < 4))
        {
            RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); 
            lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            this.addView(v, lparam);
        }
        else
        {
           Double w1,h1;
           w1 = (Double)num[2];
           h1 = (Double)num[3];
           int width = LayoutParams.WRAP_CONTENT,height = LayoutParams.WRAP_CONTENT;
          
           if(w1 != null)
               width = w1.intValue();
           if(h1 != null)
               height = h1.intValue();

           if(width == 0)
               width = LayoutParams.WRAP_CONTENT;
           if(height == 0)
               height = LayoutParams.WRAP_CONTENT;
           
           RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(sx(width),sy(height)); 
           lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
           int spec2[] = MANAGER.getIntArray(context,"margin");
           if((spec2 != null)&&(spec2.length >=4))
           { 
               lparam.setMargins(sx(spec2[0]), sy(spec2[1]),sx(spec2[2]),sy(spec2[3]));
           }
           else
           {
               lparam.setMargins(sx(((Double)num[0]).intValue()), sy(((Double)num[1]).intValue()),0,0);
           }                
           if(!add)
               this.addView(v, 0, lparam);
           else
               this.addView(v, lparam);

        }
        
        

    }


    
    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Samples from any other sensor type return at once; accelerometer samples reach the end
        // of the method without changing any state.
        if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;
    }
    /** particle class to hold the state of a ball */
    class Particle {

    /** particle x position in meters */
    private float posX;

    /** particle y position in meters */
    private float posY;

    /** acceleration from the last sample */
    private float accelX;
    /**
     * Stored by computePhysics and used in the position step of the following call.
     */
    private float accelY;
    
    /**
     * Previous position: pos - prev is the velocity term of the Verlet step, so it must carry over
     * from call to call.
     */
    private float prevX;
    private float prevY;
    /** friction coeff */
    private float damping;

    /** the size of the playfield */
    private float boundsWidth = 100;
    /**
     * Replaced by the owner's current size on every collision check.
     */
    private float boundsHeight = 100;

    /**
     * The enclosing layout, read for its size, its floatingArea and its pixels-per-metre values.
     */
    private XAbsLayout owner;
    /** Constructs a particle and gives default values for all the fields. */
    Particle() 
        {
            owner = XAbsLayout.this;
        	// Read while the owner is still being constructed, before any layout pass, so both are
        	// normally 0 here.
        	boundsWidth = owner.getWidth();
        	boundsHeight = owner.getHeight();
            // Random damping in [0.8, 1.0): 0.9 plus (r - 0.5) * 0.2, with r in [0, 1).
            damping = 0.9f + (((float) Math.random() - 0.5f) * 0.2f);
        }

    /**
     * Computes the physics of motion for the particle, using the specified
     * values for horizontal and vertical direction forces and the changeInTime
     * value.
     * 
     * @param sx
     *            acceleration in the X direction
     * @param sy
     *            acceleration in the Y direction
     * @param dT
     *            amount of time passed between this frame and the last
     */
    public void computePhysics(float sx, float sy, float dT,float sensorCount) 
        {
            // Force = mass * acceleration;
            
            // mass = 1;
            float scale = 1000;
            // Scaling by 1000 and then by 0.001 leaves the acceleration equal to the negated
            // sample, e.g. sx = 2 gives aX = -2.
            float fX = -sx*scale;
            float fY = -sy*scale;

            // update the accelerations
            float aX = fX * 0.001f;
            float aY = fY * 0.001f;

            // now compute the new position of the particle (Verlet step)
     
            float dTsqr = dT * dT;
            // Uses the acceleration stored by the previous call; the new one is saved afterwards.
            // For example, pos 1, prev 0.9, damping 0.9, sensorCount 1, stored acceleration -2 and
            // dT 0.1 give 1 + 0.09 - 0.02 = 1.07.
            float xS = posX + damping * sensorCount * (posX - prevX) + accelX * dTsqr;
            float yS = posY + damping * sensorCount * (posY - prevY) + accelY * dTsqr;
           
            // prev must be saved before pos is overwritten, or the next velocity term would be 0.
            prevX = posX;
            prevY = posY;
            posX = xS;
            posY = yS;
            accelX = aX;
            accelY = aY;
        }
    /** resolve collision with the wall*/

    public void resolveCollisionWithBounds() 
        {
           
            // The bounds follow the owner's current size, so the clamp tracks layout changes.
            boundsWidth = owner.getWidth();
            boundsHeight = owner.getHeight();
            if(owner.floatingArea == null)
            {
                // The default area is 100 pixels wider and taller than the layout; once it is set,
                // the check below always finds an area.
                owner.floatingArea = new CGRect();
                owner.floatingArea.size.width = boundsWidth + 100;
                owner.floatingArea.size.height = boundsHeight + 100;
                
            }
            float maxX = 100;
            float maxY = 100;

            if(XAbsLayout.this.floatingArea != null)
            {
                // The limit is how far the layout may move: area size minus layout size, which is
                // 100 for the default area.
                maxX = XAbsLayout.this.floatingArea.size.width - boundsWidth;
            maxY = XAbsLayout.this.floatingArea.size.height - boundsHeight;
            }
            
            float x = this.posX;
            float y = this.posY;
                
            float pixelxMeter = owner.xPixelsPerMeter;
            float pixelyMeter = owner.yPixelsPerMeter;

            // Positions are metres and are converted to pixels here. For example, 0.02 m at 6299
            // px/m is 126 px, above a limit of 100, so posX is set back to 100 / 6299 ≈ 0.0159 m.
            // With pixels-per-metre still 0, the converted value is 0 and no clamp applies unless
            // the limit is negative.
            x = x* pixelxMeter;         
            y = y * pixelyMeter;         
            
            // Each axis is clamped on one side per call: values above the limit go to the limit,
            // and negative values go to 0.
            if (x > maxX)
            {
                this.posX = maxX/pixelxMeter;
            }
            else if (x < 0 )
            {
                this.posX = 0;                  
            }
            if (y > maxY)
            {
                this.posY = maxY/pixelyMeter;
            }
            else if (y < 0 )
            {
                this.posY = 0;
            }
        }
    }

    /**
     * Applies new params to this layout through its parent, which is cast to ViewGroup, so the
     * parent lays it out again; with no parent the call does nothing.
     */
    public void updatePosition(LayoutParams lparams) {
        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup group = (ViewGroup) parent;
            group.updateViewLayout(this, lparams);
        }
    } 
}

/*
 * Shows a SeekBar whose whole-number progress from 0 to 1000 stands for a float value between
 * minimum and maximum, set up from a Hashtable of properties. initXSlider sets the scale, the
 * listener, the range and the images. setValue turns a float into progress, and onProgressChanged
 * turns progress back into the value field; it runs the "action" table through PROTO only for
 * changes the user makes. onTouchEvent runs separate action tables on touch down and touch up.
 * With direction "vertical" the bar is drawn rotated and touch positions are remapped, so one
 * horizontal SeekBar serves both directions.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.Hashtable;

public class XSlider  extends SeekBar
                      implements SeekBar.OnSeekBarChangeListener, XEventReceiver {
    /**
     * Action tables read from props and handed to protocol.doAction; a null table means that event
     * runs no action.
     */
    private Hashtable progressAction;
    private Hashtable touchDownAction;
    private Hashtable touchUpAction;
    private PROTO protocol;
    private String direction;
    /**
     * Ends of the value range; setValue and onProgressChanged both scale by maximum minus minimum.
     */
    private float maximum = 100;
    private float minimum = 0;
    private float value = 0;
    private Context context;
    /**
     * Fixed progress scale: progress 1000 stands for maximum and 0 for minimum.
     */
    private int maxProgress = 1000;
    /**
     * When false, onProgressChanged cuts value down to a whole number.
     */
    private boolean continuous = true;

    // Constructor for use when instantiating views from XML
    public XSlider(Context context, AttributeSet attrs) {
        // This constructor skips initXSlider, so protocol and the action tables stay null and
        // direction null gives horizontal behaviour.
        super(context, attrs);
    }
    public XSlider(Context context, Hashtable props, PROTO protocol) {
        // Uses the horizontal progress bar style with no attribute set, then applies props.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        initXSlider(context, props, protocol);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // A vertical bar is laid out sideways, so the SeekBar gets width and height swapped and
        // sizes its track along the long side.
        if (direction != null && direction.equals("vertical")) {
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // Measures with the two specs exchanged, then exchanges the measured results, so the
        // SeekBar works out its length from the height spec.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
    @Override
    protected void onDraw(Canvas c) {
        if (direction != null && direction.equals("vertical")) {
            // Turns the canvas a quarter turn counterclockwise and shifts it by the view height,
            // so a bar drawn along x runs from the bottom of the view to the top.
            c.rotate(-90);
            c.translate(-getHeight(), 0);
        }
        
        super.onDraw(c);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider takes no touches, so neither touch actions nor progress changes
        // happen.
        if (!isEnabled()) {
            return false;
        }
        // Actions run at once on this thread; a failing action is logged and the touch still
        // reaches the SeekBar.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (touchDownAction != null) {
                    try {
                        protocol.doAction(context, touchDownAction);
                    } catch (Exception e) {
                        MANAGER.log("Slider Action Fail " + e.toString());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                MANAGER.log("onTouchUp");
                if (touchUpAction != null) {
                    try {
                        protocol.doAction(context, touchUpAction);
                    } catch (Exception e) {
                        MANAGER.log("Slider Action Fail " + e.toString());
                    }
                }
                break;
        }

        // Touch actions run before the SeekBar sees the event, so they fire before any progress
        // change caused by this touch. A vertical bar is drawn turned, so the SeekBar gets the
        // finger's height from the bottom as its place along the bar.
        if (direction != null && direction.equals("vertical")) {
            // Works on a copy so the caller's event keeps its own coordinates.
            event = MotionEvent.obtain(event);
            // For a view 40 wide and 200 high, a touch at y 50 becomes x = 40 * 150 / 200 = 30,
            // three quarters of the way along the bar.
            event.setLocation(getWidth() * (getHeight() - event.getY()) / getHeight(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    

    public void initXSlider(Context context, Hashtable props, PROTO protocol) {
        try {
            this.context = context;
            // The scale is set before setValue so the first conversion lands within 0..1000, and
            // the listener is set first so the progress change from setValue updates the value
            // field.
            setMax(maxProgress);
            setOnSeekBarChangeListener(this);
            this.protocol = protocol;
            direction = (String)props.get("direction");
            progressAction = (Hashtable)props.get("action");
            touchUpAction = (Hashtable)props.get("onTouchUp");
            touchDownAction = (Hashtable)props.get("onTouchDown");
            props.get("onTrackingStart");
            props.get("onTrackingStop");
            // Missing keys keep the defaults of 100 for maximum and 0 for minimum; value defaults
            // to 0.
            maximum = MANAGER.getReal(props, "maximum", maximum);
            minimum = MANAGER.getReal(props, "minimum", minimum);
            value = MANAGER.getReal(props, "value", 0);
            
            setValue(value);
            String prImage = MANAGER.getStr(props, "progressImage");
            String thImage = MANAGER.getStr(props, "thumbImage");
            String ctString = MANAGER.getStr(props, "continuous");
            // When props has no backgroundcolor, the colour MANAGER parses from the given string
            // is used.
            setBackgroundColor(MANAGER.getColor(props, "backgroundcolor", MANAGER.getColor("0,0,1,0")));
            String backgroundImage = MANAGER.getStr(props, "backgroundimage");
            
            if (prImage != null) {
                setProgressDrawable(protocol.getImage(prImage));
            }
            if (backgroundImage != null) {
                setBackgroundDrawable(protocol.getImage(backgroundImage));
            }
            // Only the exact string NO turns off continuous values; any other string, or none,
            // keeps them on.
            if (ctString != null && ctString.equals("NO")) {
                continuous = false;
            } else {
                continuous = true;
            }
           

            if (thImage != null) {
                setThumb(protocol.getImage(thImage));
                // thumbOffset is read only when a thumb image is given.
                setThumbOffset(MANAGER.getInt(props, "thumbOffset", 0));
            }
        } catch (Exception e) {
            // A failure is logged and setup stops at that point, so later properties are not
            // applied.
            MANAGER.log("CREATE SLIDER EXCEPTION " + e.toString());

        }
    }

    /**
     * Handles only the setValue command, whose value is a numeric string; other commands are
     * ignored and every call returns false.
     */
    public boolean sendEvent(Hashtable props) throws Exception {
        String command = (String)props.get("command");

        if (command.equals("setValue")) {
            setValue(Float.parseFloat((String)props.get("value")));
        }

        return false;
    }
    /**
     * Values below minimum are raised to it. With minimum 0 and maximum 100, 25 gives progress
     * 1000 * 25 / 100 = 250. The value field is not set here; it follows through onProgressChanged
     * with fromUser false, so progressAction does not run.
     */
    public void setValue(float fvalue) {
        if (fvalue < minimum) {
            fvalue = minimum;
        }
        setProgress((int)(maxProgress * (fvalue - minimum) / 
                (maximum - minimum)));
    }
    public float getValue() {
        return value;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress back to a value: progress 257 over 0..100 gives 25.7, or 25 when
        // continuous is false.
        value = minimum + (maximum - minimum) * progress / maxProgress;
        if (!continuous) {
            value = (int)value;
        }

        // Only changes made by the user run progressAction; progress set through setValue does
        // not.
        if (progressAction != null && fromUser) {
            try {
                protocol.doAction(context, progressAction);
            } catch (Exception e) {
                MANAGER.log("Slider Action Fail " + e.toString());
            }
        }
    }
    /**
     * Returns the same field as getValue.
     */
    public float getSliderValue() {
        return value;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

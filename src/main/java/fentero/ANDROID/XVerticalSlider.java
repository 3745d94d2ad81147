/*
 * A vertical slider that maps a float value between minimum and maximum onto SeekBar progress 0 to
 * maxProgress, and runs a configured action when the user drags it. initXSlider sets it up from a
 * parameter table and registers it as its own listener. onProgressChanged converts progress back
 * to value and hands the action to protocol, and sendEvent lets an action set the value.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Hashtable;

public class XVerticalSlider extends XVerticalSeekBar implements SeekBar.OnSeekBarChangeListener,XEventReceiver
	{
	Context context;
	Hashtable action;
	PROTO protocol;
	
	float maximum=100;
	float minimum=0;
	float value=0;
	int maxProgress=1000;
	boolean continuous=true;
	
	
	public XVerticalSlider(Context context, Hashtable params, PROTO protocol) 
		{
		// Only this constructor runs initXSlider; the AttributeSet constructor keeps the field
		// defaults, with no action or protocol.
		super(context,null,android.R.attr.seekBarStyle);
		initXSlider(context,params,protocol);
		}
    
	public XVerticalSlider(Context context, AttributeSet attr)
		{
		super(context,attr);
		}
    
	public void initXSlider(Context context, Hashtable params, PROTO protocol)
		{
		try
			{
		    this.context=context;
		    // This must come before setValue below, or progress would be clipped to ProgressBar's
		    // default maximum of 100.
		    setMax(maxProgress);
		    setOnSeekBarChangeListener(this);
		    
		    this.protocol=protocol;
		   	action=(Hashtable)params.get("action");
		   	params.get("onTrackingStart");
		   	params.get("onTrackingStop");
		  
		   	// The range is read before setValue because setValue scales by it; missing keys keep 0
		   	// and 100.
		   	maximum=MANAGER.getReal(params, "maximum",maximum);
		   	minimum=MANAGER.getReal(params, "minimum",minimum);
		   	value=MANAGER.getReal(params, "value",0);
		   	this.setValue(value);
		   	
		   	String progressImage=MANAGER.getStr(params, "progressImage");
		   	String thumbImage=MANAGER.getStr(params, "thumbImage");
		  	String s =MANAGER.getStr(params, "continuous");
		    this.setBackgroundColor(MANAGER.getColor(params,"backgroundcolor",MANAGER.getColor("0,0,1,0"))) ;
		    String image=MANAGER.getStr(params, "backgroundimage");
		   
		   	if (progressImage!=null) 
		   		{
		   		this.setProgressDrawable(protocol.getImage(progressImage));
		   		}
		 
		   	if (image!=null) this.setBackgroundDrawable(protocol.getImage(image));
			    	
		   	if ((s!=null) && (s.equals("NO"))) continuous=false;
		   	else continuous=true; 
		   	
		   	// Without thumbImage the default thumb stays, and thumbOffset is not read.
		   	if (thumbImage==null) return;
		   	this.setThumb(protocol.getImage(thumbImage));
			this.setThumbOffset(MANAGER.getInt(params,"thumbOffset",0));
			}
		catch (Exception e)
			{
			// A failure is only logged, so the settings after the failing step are not applied.
			MANAGER.log("CREATE SLIDER EXCEPTION "+e.toString());
			} 
		}
	
	public boolean sendEvent(Hashtable action) throws Exception
	    {
		String cmd=(String)action.get("command");
		// The value arrives as a string, and the event is never reported as handled.
		if (cmd.equals("setValue")) this.setValue(Float.parseFloat((String)action.get("value")));
		return false;
	    }
	
	
	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	
	public void setValue(float value)
		{
		if (value<minimum) value=minimum;
		// Clamps only from below, then scales: with minimum 0, maximum 100 and value 25, progress
		// is 25*1000/100 = 250.
		setProgress((int)((value-minimum) * maxProgress/(maximum-minimum)));
		}

	public float getValue()
		{
		return value;
		}
		
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		// The inverse of setValue: progress 250 gives 0 + 100*250/1000 = 25. With continuous off
		// the value is truncated, so 25.7 becomes 25.
		value= minimum+ (maximum-minimum)*progress/ maxProgress;
		if (continuous==false) value=((int)value);
		// Changes made in code (fromUser false) never trigger the action.
		if ((action!=null) && (fromUser))
			{
		    try
		    	{
		    	protocol.doAction(context, action);
				return;
		    	}
			catch (Exception e) {MANAGER.log("Slider Action Fail "+e.toString());} 
			} 
		}
	
	public float getSliderValue()
		{
		return value;
		}
	
	}

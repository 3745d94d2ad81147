/*
 * Vertical slider that drives the music stream volume and forwards configured actions to a PROTO.
 * initXSlider reads a Hashtable configuration, sizes the bar to the stream's volume steps and
 * installs a listener. Each progress change sets the volume, restarts an idle timer and posts the
 * "action" table to the handler. The handler runs protocol.doAction on the thread that built the
 * view, and the timer posts the "onIdleAction" table the same way once the slider has been still
 * for 3 seconds. onProgressRefresh and the two tracking hooks are called by the base class and
 * forward to the single listener.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalSeekBar extends AbsVerticalSeekBar {
	private AudioManager audioManager = null;
	private float maxValue = 100;
	private float minValue = 0;
	private int progressScale = 1000;
	  public VerticalSeekBar(Context context) {
		    this(context, null);
	}
	  public VerticalSeekBar(Context context, AttributeSet attrs) {
		    this(context, attrs, android.R.attr.seekBarStyle);	
	}
	  public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
	}
	  public void setValue(float value)
	  {
		  if(value < minValue) value = minValue;
		  // Maps value onto 0..max, the stream's volume steps. For example, minValue 0, maxValue 100,
		  // value 25 and 15 steps give 15 * 25 / 100 = 3.
		  int progress = (int) (getMax() * (value - minValue) / (maxValue - minValue));
		  setProgress(progress);
	  }
	  /**
	   * Reads the live stream volume, so it reflects volume changes made outside the slider; the
	   * result is in volume steps, not the minValue..maxValue range setValue takes, and
	   * audioManager must already be set by initXSlider.
	   */
	  public float getValue()
	  {
		  return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	  }
	  /**
	   * Bound to the thread that constructs the view, so messages sent from the timer thread run
	   * doAction on that thread; only what 0 is handled, and exceptions are printed, not thrown.
	   */
	  Handler handler = new Handler() {
	        public void handleMessage(Message msg) { 
	        	try
	        	{
	        		if( msg.what == 0 )
		        	{
		        		Hashtable action;
		        		action = (Hashtable) msg.obj;
		        		if( protocol != null )
		        			protocol.doAction(context, action);
		        		MANAGER.log("DOACTION " + protocol + ":" + action);		        				        		
		        		return;
		        	}
	        	}
	        	catch( Exception e){ System.out.println("Handle Error :" + e.toString()); };	        	
	        }
	    };	    
	 
	  private OnSeekBarChangeListener changeListener;
	  Hashtable actionTable;
	  PROTO protocol;
	  Context context;
	  Hashtable idleActionTable;
	  private TimerTask repeatTask;
	  private Timer repeatTimer;
	  // Restarts the idle timer; the task runs the idle action once after 3 seconds and then cancels itself.
	  public void startRepeatedTimer()
	  {
			// Cancels both the pending task and its Timer, so a restart leaves no earlier idle
			// timer thread running.
			if( repeatTask != null )
			{
				repeatTask.cancel();
				repeatTimer.cancel();
				repeatTask = null;
			}
			repeatTask = new TimerTask(){
				@Override
				public void run() {
				try{
					    if( idleActionTable != null )
					    {    				        
				        	// Goes through the handler because this code runs on the Timer's own
				        	// thread.
				        	Message message = Message.obtain();
				            message.what = 0;
				            message.obj = idleActionTable;
				            handler.sendMessage(message);
					    }
					   this.cancel();
					}catch( Exception e) { 
						this.cancel();
					}
					}
				};
			repeatTimer = new Timer();
			repeatTimer.schedule(repeatTask, 3000, 3000);	
	  }
	  /**
	   * Built from a configuration Hashtable rather than XML attributes; see initXSlider.
	   */
	  public VerticalSeekBar(Context context, Hashtable attrs, PROTO protocol) {
		    super(context, null, android.R.attr.seekBarStyle);
		   initXSlider(context, attrs, protocol);
	 }	  	  
	public void initXSlider(Context context,Hashtable xml, PROTO protocol) {
		    try {
		    	this.context = context;
			    Object obj;
				setMax(progressScale);
				float value = 0;				
				((Activity)this.context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
				audioManager = (AudioManager)(((Activity) this.context).getSystemService(Context.AUDIO_SERVICE));
				this.protocol = protocol;
				obj = xml.get("direction");
				actionTable = (Hashtable) xml.get("action");
				idleActionTable = (Hashtable) xml.get("onIdleAction");
				obj = xml.get("onTrackingStart");
				obj = xml.get("onTrackingStop");	
				maxValue = MANAGER.getReal(xml,"maximum", maxValue);
				minValue = MANAGER.getReal(xml,"minimum", minValue);
				value = MANAGER.getReal(xml,"value", 0);
				setProgressDrawable(protocol.getImage("progress_vertical.xml"));
				// The bar's range becomes 0 up to the stream's maximum volume, so progress values
				// are volume indexes that onProgressChanged can pass straight to setStreamVolume.
				setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
				// Runs before the listener is installed, so changeListener is still null and the
				// initial position is not echoed back as a volume change or action.
				setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				
				setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(VerticalSeekBar seekBar,
							int progress, boolean fromUser) {
						 MANAGER.log("CHANGE:" + progress);
						 // Flag 0 sets the volume without showing system UI or playing a sound.
						 audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
						 // Each change postpones the idle action by another 3 seconds.
						 startRepeatedTimer();
						 if( actionTable != null )
						 {
							 try{
							    	Message message = Message.obtain();
							        message.what = 0;
							        message.obj = actionTable;
							        handler.sendMessage(message);
							 }
							 catch( Exception e ){ MANAGER.log("Slider Action Fail " + e.toString()); }
						 }						
					}

					@Override
					public void onStartTrackingTouch(VerticalSeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(VerticalSeekBar seekBar) {
					}					
				});
				
				String thumbImage = null;
				String progressImage = null;
				String continuousString = null;
				String backgroundImage = null;				
				progressImage = MANAGER.getStr(xml, "progressImage");
				thumbImage = MANAGER.getStr(xml, "thumbImage");
				continuousString = MANAGER.getStr(xml, "continuous");
				backgroundImage = MANAGER.getStr(xml, "backgroundimage");
				if( backgroundImage != null )
				{
					setBackgroundDrawable(protocol.getImage(backgroundImage));
				}
				if( progressImage != null ) setProgressDrawable(protocol.getImage(progressImage));
				if( continuousString != null ) continuousString.equals("NO");
				if( thumbImage != null ) setThumb(protocol.getImage(thumbImage));		
				// Arms the idle action so it fires 3 seconds after creation even if the user never
				// moves the slider.
				startRepeatedTimer();
		    }
		    catch( Exception e){
		    	// A failure at any step leaves the slider partly configured, and the error is only
		    	// logged.
		    	MANAGER.log("CREATE SLIDER EXCEPTION "+ e.toString());;
		    }
		}
	  @Override
	  final void onProgressRefresh(float scale, boolean fromUser) {
	  	    super.onProgressRefresh(scale, fromUser);
	  	    if (changeListener != null) {
	  	      changeListener.onProgressChanged(this, getProgress(), fromUser);
	  	    }
	  }
	  /**
	   * Only one listener is kept; a later call replaces the volume listener installed by
	   * initXSlider.
	   */
	  public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
	    changeListener = listener;
	  }
	  @Override
	  final void onStartTrackingTouch2() {
	    if (changeListener != null) {
	      changeListener.onStartTrackingTouch(this);
	    }
	  }
	  
	  @Override
	  final void onStopTrackingTouch2() {
	    if (changeListener != null) {
	      changeListener.onStopTrackingTouch(this);
	    }
	  }  
	  public static interface OnSeekBarChangeListener {
		public void onProgressChanged(VerticalSeekBar verticalSeekBar,
				int progress, boolean fromUser);

		public void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);

		public void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);
	  }	  
}

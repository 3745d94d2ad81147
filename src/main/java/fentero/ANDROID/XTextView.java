/*
 * A TextView that rewrites escape sequences and picks a colour from a lookup table whenever text
 * is set, and that can animate its own text in two ways. rotateText cycles through a list of
 * strings from a background thread, and the stopwatch methods redraw an elapsed time from a Timer.
 * Both post to a Handler, so setText runs on the thread that created the Handler. The stopwatch
 * state (timer, startTime and elapsedTime) is shared by startStopWatch, stopTimer, addTime and
 * MyTimerTask, so startStopWatch must run before stopTimer.
 */
package fentero.ANDROID;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class XTextView extends TextView implements XEventReceiver
	{
	public String[] textRotation=null;
	/**
	 * Settings read by setText: "fromHtml" switches to HTML rendering, and "colorTable" with
	 * "textcolor" chooses the colour; when this is null, neither applies.
	 */
	public Hashtable parameter;
	/**
	 * Only the exact value "NO" turns off MANAGER.scaleFont in setTextSize; null or any other
	 * value keeps scaling on.
	 */
	public String scaleFontSize=null;
	
	public XTextView(Context context)
		{	
		super(context);
		// Only this constructor centres text vertically; the XML constructor keeps whatever its
		// attributes set.
		setGravity(Gravity.CENTER_VERTICAL);
		}
	
	public XTextView(Context context,  AttributeSet attrs)
		{
		super(context,attrs);
		}
	
	
	
	

	/**
	 * Shows each entry of text in turn, loops times over, waiting delay ms before each; three
	 * strings with loops 2 give six updates, the first after one delay. The Handler binds to the
	 * caller's Looper, so this must be called from a thread that has one, normally the UI thread.
	 */
	public void rotateText(final Object text[],final int delay,final int loops)
		{
		final Handler handler = new Handler()
			{
			@Override
			public void handleMessage(Message msg)
				{
				try 
					{
					// Entries must be Strings; any other object fails this cast, and that update
					// is silently skipped.
					String r=(String)msg.obj;
					setText(r);
					}
				catch (Exception e) {}
			    }
			 };
		 
		Thread thread =  new Thread()
			{
			@Override
			public void run()
				{
				try
					{
					for (int i=0;i<loops*text.length;i++)
						{
						Thread.sleep(delay);
					  	Message msg = Message.obtain();
					  	msg.what=(i)%text.length;
					  	msg.obj = text[(i)%text.length];
					  	handler.sendMessage(msg);
						}	
					} 
				catch (Exception e){};
				}
			};
		thread.start();
		}
	
	
	private Timer timer=null;
	private TimerTask timerTask=null;
	long startTime=0;
	/**
	 * Set only by stopTimer and zeroed by startStopWatch, so getTime reports the last stopped
	 * value, not the running one.
	 */
	private long elapsedTime=0;
	
	public void stopTimer()
		{
		elapsedTime=System.currentTimeMillis()-startTime;
		timer.cancel();
		}
	
	public long getTime() {return elapsedTime;}
	/**
	 * Moving the origin back by milli makes both the running display and the next stopTimer result
	 * larger by milli.
	 */
	public void addTime(long milli){startTime-=milli;}
	
	/**
	 * With resume true, the origin is moved back by the last stopped time, so counting continues
	 * from it; with false, it restarts at zero. The daemon Timer fires once at once and then every
	 * delay ms.
	 */
	public void startStopWatch(String name, int delay,boolean resume)
		{
	    startTime = System.currentTimeMillis();
	    if (resume) startTime-=elapsedTime;
	    elapsedTime=0;
		timer=  new Timer("stopwatch", true);
		// The task, and with it its Handler, is created here, so startStopWatch must run on a
		// Looper thread.
		timerTask=new MyTimerTask();  
	    timer.schedule(timerTask , 0, delay); 
		}
	
	class MyTimerTask extends TimerTask
		{
	    private Handler handler = new Handler() 
	    	{
	    	@Override
	    	public void handleMessage(Message msg)
	    		{
	    		try
	    			{
	    			String r=(String)msg.obj;
	    			setText(r);
	    			}
	    		catch (Exception e) {}
	    		}
	    	};
	      
	    public void run()
	    	{
	    	Message msg = Message.obtain();
	    	msg.what=0;
    		// For 83456 ms: seconds is 83, minutes 1, decimals (83456-83000)/100 = 4, and seconds
    		// then becomes 23, giving "01:23.4"; minutes are not wrapped at 60.
    		long millis =  System.currentTimeMillis()-startTime;
    		int seconds = (int) (millis / 1000);
    		int minutes = seconds / 60;
    		long decimals=(millis-(seconds * 1000))/100;
    		seconds = seconds % 60;
    		msg.obj=String.format("%02d:%02d.%d",minutes,seconds,decimals);
    		handler.sendMessage(msg);
	      	}
		}
	
	public boolean sendEvent(Hashtable action) throws Exception
		{
		return false;
		}

	
	@Override
	public void setTextSize(float s)
		{	
		if ((scaleFontSize!=null) && (scaleFontSize.equals("NO")))
			 super.setTextSize(s);
		else super.setTextSize(MANAGER.scaleFont(s));
		}
	
	/**
	 * Overloads TextView.setText(CharSequence), which is final, so only calls whose argument is
	 * statically a String come here, as the Handlers above do.
	 */
	public void setText(String text)
		{
		if ((parameter!=null) && (MANAGER.getBool(parameter, "fromHtml",false)))
			{
			this.setHtmlText(text);
			return;
			}
	   	 // Turns the sequences \at, \n and \t into '@', newline and tab; the result r is also the
	   	 // colorTable key below.
	   	 String r=MANAGER.replaceStr(text,"\\at","@");
   	 	 r=MANAGER.replaceStr(r,"\\n","\n");
	   	 r=MANAGER.replaceStr(r,"\\t","\t");
	   	 super.setText(r);
	   	 
	   	 if (parameter!=null)
	   		 {
	         Hashtable colors = (Hashtable) parameter.get("colorTable");
	         
	         if (colors!=null) 
	        	{
	        	// The converted text is the key into colorTable. Without an entry there,
	        	// "textcolor" is used instead; if that returns -1, the colour is left unchanged.
	        	int color=MANAGER.getColor(colors, r);
		        int defaultColor=MANAGER.getColor(parameter, "textcolor");
		        if (MANAGER.getProp(colors, r)!=null) this.setTextColor(color);
		        else if (defaultColor!=-1) this.setTextColor(defaultColor);
	        	}  
	   		 }
		}
	
	public void setHtmlText(String text)
		{
	    // Null is shown as empty text instead of being passed to Html.fromHtml.
	    if (text==null) text="";
	    super.setText(Html.fromHtml(text));
	    }
	
	
	public void setFocus(){}
	}

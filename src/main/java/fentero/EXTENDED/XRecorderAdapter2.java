/*
 * Records the microphone to a temporary 3GP file with AMR-NB encoding through MediaRecorder, and
 * plays that file back, in response to "record", "stop" and "play" commands. During playback, a
 * second MediaRecorder on the microphone writes to /dev/null so that its amplitude can be read. In
 * both modes, meterTimer fires every 200 ms after 500 ms, turns the amplitude into a db value,
 * merges it into the meterAction template, and posts the result to the handler, which calls
 * parent.doAction. getData returns the path of the last recording.
 */
package fentero.EXTENDED;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;

import java.io.File;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class XRecorderAdapter2 extends XAdapter {


	/**
	 * This field is shared by both modes: in "record" it writes the file, and in "play" it only
	 * meters. Both stopRecord and stopPlay release it.
	 */
	MediaRecorder recorder;
	private String recordPath=null;
	private TimerTask meterTimer;

	private boolean recording=false,playing=false;
	/**
	 * stopPlay dereferences player and recorder without null checks, so it is called only while
	 * playing.
	 */
	@Override
	public void freeData(){
		if(playing)stopPlay();
		stopRecord();
		
	}
	
	/**
	 * Always clears the recording flag and the meter, even when no recorder exists.
	 */
	private void stopRecord() {
		
		 MANAGER.log("stopRecord");
		 if(recorder!=null){
			 try{ recorder.stop(); }catch(RuntimeException e){ MANAGER.log("stopRecord "+e.toString()); }
			 recorder.release();
			 recorder = null;
		 }
		 
		 recording=false;
		 if(meterTimer!=null){
				meterTimer.cancel();
				meterTimer=null;
			}
		 
	}
	
	 MediaPlayer player;
	 
	 
	Hashtable meterAction;
	Handler handler = new Handler() {
 		@Override
     public void handleMessage(Message msg) {
     	if(msg.what==0){
			
     		try{
     			MANAGER.log("doAction "+msg.obj);
     			Hashtable newdict=(Hashtable)msg.obj;
     			parent.doAction(parent.act,newdict);
     		}
     		catch(Exception e){
     			 System.out.println("Handle Error :"+e.toString());
     		}
     	}
     }
 	};
	@Override
	public Object initWithDict(Hashtable dict,PROTO parent){
		this.parameter=dict;
		this.parent=parent;
		meterAction=(Hashtable)dict.get("meterAction");
		return this;
	}

	/**
	 * Returns recordPath for every call, which is null until the first "record" and afterwards the
	 * last file's path.
	 */
	@Override
	public Object getData(Object[] args){
		if(args.length>0){
		
		String command=(String)args[0];
		Hashtable dict=new Hashtable();
		dict.put("command",command);
		if(command.equals("goto")&args.length>1)dict.put("position",args[1]);
		applyCommand(dict,parent);
	}
		return recordPath;
	}
	
	@Override
	public void applyCommand(Hashtable dict,PROTO parent){ 
		String command=(String)dict.get("command");
		this.parent=parent;
		if(command!=null){
			if(command.equals("record")){
				
				// Unlike the WAV adapter, nothing is stopped first, so "record" is ignored while
				// either mode is active.
				if(!recording&&!playing)
				try{ 
					MANAGER.log("startRecord");
					
					
					File file = File.createTempFile("recordvoice", ".3gp");
					file.deleteOnExit();
		            
		            recordPath=file.getAbsolutePath();

		            recorder = new MediaRecorder();
		            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		            recorder.setOutputFile(recordPath);
		            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		            
		            // A failed prepare is only logged. The start that follows then throws
		            // IllegalStateException, and the outer catch releases the recorder.
		            try {
		            	recorder.prepare();
		            } catch (Exception e) {
		            	MANAGER.log("prepare() failed");
		            }
		            recorder.start(); 
		 
		            
		            recording=true;
		            
		            if(meterTimer!=null)                meterTimer.cancel();
	    			meterTimer = new TimerTask() { public void run() {
	    				String step="01";
	    				MANAGER.log("TIMER ACT");
	    				// The meter stops sampling once stopRecord or stopPlay has cleared
	    				// recorder. An amplitude of 1000, for example, gives ratio 10 and db 40.
	    				if(recorder!=null){
	            		try{
	            	
	            		Hashtable newdict=new Hashtable();	
	            	
	            		int ratio = recorder.getMaxAmplitude() / 100; 
		         		int db = (int)(40d * Math.log10(ratio));
	                	newdict.put("peak", db+"");
	                	newdict.put("mean", db+"");
	                	MANAGER.log("ONPLAY:"+MANAGER.plistToXml(newdict));
	                	
	                	
	                	// Without a meterAction, the levels are only logged and no action is
	                	// posted.
	                	if(meterAction==null) return;
	                	
	                	Hashtable action=((Hashtable)parent.applyAllVariables(meterAction, newdict));
	                	action.put("sourceRecord", newdict);
	                	
	                	step="03";
	                	
	                	Message msg=Message.obtain();
	                	msg.what=0; 
	                	msg.obj=action;
	                	handler.sendMessage(msg);
	                	
	            		} catch (Exception e) { 
	    				MANAGER.log("onPlaying "+step+":"+e.toString());
	    			}
	    				}
	    		} }; 
	    		 Timer timer = new Timer();
	              timer.schedule(meterTimer, 500,200);
		            
				}
				catch(Exception e){
					MANAGER.log("startRecording "+e.toString());
					if(recorder!=null){ recorder.release(); recorder=null; }
				}
				 
			
			}
			else if(command.equals("stop")){
				 if(recording)
					 stopRecord();
				 else if(playing){
					 stopPlay();
				 }
				   
		
			} 
			if(command.equals("play")){
			{
				//play audio
				MANAGER.log("startPlay");
				 
				 try {  
					 if(recording)return;
					 
					 if(playing)return;
					 
					 // With no prior recording, recordPath is null, so this throws, the catch logs
					 // it, and playing stays false.
					 player = new MediaPlayer();
		        	 player.setDataSource(recordPath);
		 
		        	
					player.prepare(); 
					player.start(); 
					playing=true;
					
					 // Reuses the recorder field for metering, which is possible because "record"
					 // is refused while playing and "play" is refused while recording.
					 recorder = new MediaRecorder();
			         recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			         recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			         recorder.setOutputFile("/dev/null");
			         recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		 
			         recorder.prepare();
			         recorder.start();
		        	 
		        	 if(meterTimer!=null)                meterTimer.cancel();
		        		meterTimer = new TimerTask() { public void run() {
		        			if(player!=null){
		        			String step="01";
		        			try{
		                	 
		                	Hashtable newdict=new Hashtable();	
		                	
		                	
			            	int ratio = recorder.getMaxAmplitude() / 100; 
			         		int db = (int)(40d * Math.log10(ratio));
		                	newdict.put("peak", db+"");
		                	newdict.put("mean", db+"");
		                	MANAGER.log("ONPLAY:"+MANAGER.plistToXml(newdict));
		                	if(meterAction!=null){
		                		 Hashtable action=((Hashtable)parent.applyAllVariables(meterAction, newdict));
		                		 action.put("sourceRecord", newdict);
					            	
					            	step="03";
					            	
					     			Message msg=Message.obtain();
					     			msg.what=0; 
					     			msg.obj=action;
					     			handler.sendMessage(msg);
		                	}
			            	 

		                	
		                	// Playback, the mic recorder and the meter stop once playback ends.
		                	if(player.isPlaying()==false)
		                		stopPlay();

			    			} catch (Exception e) { 
			    				MANAGER.log("onPlaying "+step+":"+e.toString());
			    			}
		        			
		        			}
		        		} }; 
		        		 Timer timer = new Timer();
		                 timer.schedule(meterTimer, 500,200);
		        		
		    	} catch (Exception e) {
		    		MANAGER.log("prepare() failed"); 
		    		
		    	}
			
				 
			
			} 
			}
		} 
	} 

	/**
	 * Releases the player before stopping the metering recorder. stop may throw RuntimeException
	 * when nothing was captured, so release still follows the catch.
	 */
	private void stopPlay() {
		 MANAGER.log("stopPlay");
		 player.release();
		 player = null;
		 playing=false;
		 try{ recorder.stop(); }catch(RuntimeException e){ MANAGER.log("stopPlay "+e.toString()); }
		 recorder.release(); 
		 recorder = null;
		 if(meterTimer!=null){
				meterTimer.cancel();
				meterTimer=null;
			}
	}
}

/*
 * Records microphone audio to a temporary WAV file, plays that file back, and plays a list of
 * sound sources one after another, all driven by string commands passed to getData and
 * applyCommand. Each mode runs a TimerTask that fires every 200 ms after a 500 ms delay. The task
 * builds a dictionary of percent and level values, merges it into the meterAction template through
 * parent.applyAllVariables, and hands the result to the handler, which calls parent.doAction. When
 * playback finishes, the onSoundEnd action is sent the same way. The one repeatTimer field is
 * shared by every mode, and record, play and playlist cancel the previous task before they replace
 * it.
 */
package fentero.EXTENDED;

import android.content.res.AssetFileDescriptor;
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
import java.util.Vector;

public class XRecorderAdapter extends XAdapter {


	/**
	 * Used only in "play" mode, where it records the microphone to /dev/null so the meter can read
	 * getMaxAmplitude during playback; stopPlay stops and releases it.
	 */
	MediaRecorder recorder;
	/**
	 * Set together with savedPath to the temporary WAV path by "record"; "play" feeds this path to
	 * voicePlayer, while "save" returns savedPath.
	 */
	private String recordPath=null;
	private TimerTask repeatTimer;

	private String savedPath;

	/**
	 * Set by startRepeatedTimer; the playlist meter gives a player 3000 ms after this before it
	 * treats a stopped player as finished.
	 */
	long startTime=0;
	private boolean recording=false,playing=false;
	/**
	 * Holds String sources added by "addsound". playlistIndex is advanced right after each entry
	 * starts, so it points at the next entry to load, and equals size() while the last entry
	 * plays.
	 */
	Vector playlist;
	int playlistIndex=0;
	
	/**
	 * Stops recording, then voice playback, then pauses the playlist player without releasing it,
	 * and finally cancels whichever meter task is active.
	 */
	@Override
	public void freeData(){
		
		stopRecord();
		stopPlay();
		if(playlistPlayer!=null){
			playlistPlayer.pause();
		}
		stopRepatedTimer();
		MANAGER.log("XRecorderAdapter freeData");
	}
	
	// Recording | Playing
	
	private ExtAudioRecorder extRecorder;
	MediaPlayer voicePlayer;
	MediaPlayer playlistPlayer;
	
	/**
	 * The flag and the meter are cleared only when an ExtAudioRecorder exists; otherwise nothing
	 * here changes state.
	 */
	private void stopRecord() {
		
		MANAGER.log("stopRecord");
	 
		if(extRecorder!=null){
			extRecorder.stop();
			extRecorder.release();
			recording=false;
			
			if(repeatTimer!=null){
				repeatTimer.cancel();
				repeatTimer=null;
			}
		}
		 
	}
	
	/**
	 * Does anything only while voicePlayer exists. MediaRecorder.stop throws RuntimeException when
	 * no valid data was captured, so that exception is caught and release still runs.
	 */
	private void stopPlay() {
		
		 MANAGER.log("stopPlay");
		 
		if(voicePlayer!=null){
			voicePlayer.release();
			voicePlayer = null;
			playing=false;
			if(recorder!=null){
				try{ recorder.stop(); }catch(RuntimeException e){ MANAGER.log("stopPlay "+e.toString()); }
				recorder.release(); 
				recorder = null;
			}
			if(repeatTimer!=null){
				repeatTimer.cancel();
				repeatTimer=null;
			}
		}
		
		 
	}
	 
	 
	Hashtable meterAction;
	Hashtable soundEndAction;
	/**
	 * Playlist bounds in milliseconds, as MediaPlayer positions are; endPosition 0 means play to
	 * the natural end. getData resets both to 0 on every command.
	 */
	int seekPosition,endPosition;
	/**
	 * Timer tasks run on the Timer's own thread, so they post actions here, and doAction then runs
	 * on the thread whose Looper created this Handler; what 0 is the only message handled.
	 */
	Handler handler = new Handler() {
 		@Override
     public void handleMessage(Message msg) {
     	if(msg.what==0){
     		try{
         	Hashtable newdict=(Hashtable)msg.obj;
         	parent.doAction(parent.act,newdict);
     		}
     		catch(Exception e){
     			 System.out.println("Handle Error :"+e.toString());
     		}
     	}
     }
 	};
	/**
	 * Keeps the meterAction and onSoundEnd templates for the timer tasks and runs onDidLoad, if
	 * present, through parent.doAction with a 100L argument; exceptions from that call are
	 * ignored.
	 */
	@Override
	public Object initWithDict(Hashtable dict,PROTO parent){
		this.parameter=dict;
		this.parent=parent;
		meterAction=(Hashtable)dict.get("meterAction");
		soundEndAction=(Hashtable)dict.get("onSoundEnd");
		
		Hashtable onDidLoad=(Hashtable)dict.get("onDidLoad");
		MANAGER.log("onDidLoad "+onDidLoad);
		if(onDidLoad!=null)
		try{
			
			this.parent.doAction(this.parent.act, onDidLoad,100L);
		}
		catch(Exception e){

		}
		return this;
	}
	
	public void stopRepatedTimer(){
		if(repeatTimer!=null){
			repeatTimer.cancel();
			repeatTimer=null;
		}

	}
	
	/**
	 * Releases the current playlist player and starts the entry at playlistIndex from its
	 * beginning, with no seek. The timer is cancelled first, so if any step throws, the exception
	 * is swallowed and the playlist stops advancing.
	 */
	public void playNext(){
		try{
			stopRepatedTimer();
			playlistPlayer.stop();
			playlistPlayer.release();
			MANAGER.log("PLAYNEXT "+playlist.get(playlistIndex));
			playlistPlayer=new MediaPlayer();

			// Sources beginning with "http" or "/sdcard/" are given to MediaPlayer as a path or
			// URL; anything else is opened as an asset name through the AssetManager.
			if(((String)playlist.get(playlistIndex)).startsWith("http")){
				playlistPlayer.setDataSource((String)playlist.get(playlistIndex));
			}
			else if(((String)playlist.get(playlistIndex)).startsWith("/sdcard/")){
				playlistPlayer.setDataSource((String)playlist.get(playlistIndex));
			}
			else{
				AssetFileDescriptor afd=MANAGER.getAppDel().getAssets().openFd((String)playlist.get(playlistIndex));
				playlistPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			
			playlistPlayer.prepare();
			playlistPlayer.start(); 
			playlistIndex++;
			startRepeatedTimer();
			
		}
		catch(Exception e){
			
		}
	}
	/**
	 * Every call creates a new Timer thread and does not cancel an existing task. "restart" relies
	 * on "pause" having stopped the old one.
	 */
	public void startRepeatedTimer(){
		startTime=System.currentTimeMillis();
		repeatTimer = new TimerTask() { public void run() {
			String step="01";
			try{
 			Hashtable newdict=new Hashtable();	
 			float maxv=playlistPlayer.getDuration();
 			// The percent is measured over the seek-to-end window when an end is set. Example:
 			// seek 2000 and end 6000 give maxv 4000, and position 4000 gives 50; with no end, a
 			// 10000 ms track at 2500 gives 25.
 			if(endPosition>0)maxv=endPosition-seekPosition;
			float percent=0;
			if(maxv>0){
				percent=100f*(float)(playlistPlayer.getCurrentPosition()-seekPosition)/maxv;
				newdict.put("percent", percent+"");
				newdict.put("source","soundPlayer");
				
				if(meterAction!=null){
					Hashtable action=((Hashtable)parent.applyAllVariables(meterAction, newdict));
					action.put("sourceRecord", newdict);
		 			Message msg=Message.obtain();
		 			msg.what=0; 
		 			msg.obj=action;
		 			handler.sendMessage(msg);
				}
				// Reaching endPosition stops the player and this meter, and forces percent to 100
				// so the block below moves on to the next entry or the end action.
				if(endPosition>0)
				if(playlistPlayer.getCurrentPosition()>=endPosition){
					MANAGER.log("STOP SOUND:");
					playlistPlayer.pause();
					playlistPlayer.stop();
					stopRepatedTimer();
					percent=100;
				}	

				// A percent of 99.5 or more counts as finished. If entries remain, the next one
				// plays; otherwise the task cancels itself and posts onSoundEnd when one is
				// configured.
				if(percent>=99.5){
					if(endPosition==0||playlistPlayer.getCurrentPosition()>=endPosition){
					if(playlistIndex<playlist.size())
						playNext();
					else{
						cancel();
						
						if(soundEndAction!=null){
				 			Message msg=Message.obtain();
				 			msg.what=0; 
				 			msg.obj=soundEndAction;
				 			handler.sendMessage(msg);
						}
						else
							cancel();
					}
					return;
					}
				}
			}
			
			// A fallback for players that stop without percent reaching 99.5, for example a stream
			// that never starts or a zero duration. After 3 s of not playing, it advances or ends
			// in the same way as above.
			if(!playlistPlayer.isPlaying()){
				if(System.currentTimeMillis()-startTime>3000){
					MANAGER.log("NOT PLAYING");
					cancel();
					if(playlistIndex<playlist.size())
						playNext();
					else{
						cancel();
						
						if(soundEndAction!=null){
				 			Message msg=Message.obtain();
				 			msg.what=0; 
				 			msg.obj=soundEndAction;
				 			handler.sendMessage(msg);
						}
						else
							cancel();
					}
					return;
						
					}
			}
 			
			} catch (Exception e) { 
				MANAGER.log("onPlaying "+step+":"+e.toString());
				cancel();
			}
		} }; 
 		Timer timer = new Timer();
        timer.schedule(repeatTimer, 500,200);
	}
	/**
	 * args[0] is the command. The playlist commands are handled here and the rest go to
	 * applyCommand. The result is savedPath for "save" and "" otherwise.
	 */
	@Override
	public Object getData(Object[] args){
		if(args.length>0){
		seekPosition=0;endPosition=0;
		
		String command=(String)args[0];
		MANAGER.log("XRecorderAdapter "+command);
		
		Hashtable dict=new Hashtable();
		dict.put("command",command);
		if(command.equals("playlist")){
			try{
			stopRepatedTimer();
			playlistIndex=0;
			if(playlist!=null&&playlist.size()>0){
				
				MANAGER.log("PLAYLIST "+playlist.get(playlistIndex));
				if(playlistPlayer!=null){playlistPlayer.stop();playlistPlayer.release();}
				playlistPlayer=new MediaPlayer();

				// The form is ["playlist", seek, end] with string millisecond values; with exactly
				// two arguments, the zeros set above remain.
				if(args.length>=3){
					seekPosition=Integer.parseInt((String)args[1]);
					endPosition=Integer.parseInt((String)args[2]);
				}
				else if(args.length<2){
					seekPosition=0;endPosition=0;
				}
			
			if(((String)playlist.get(playlistIndex)).startsWith("http")){
				playlistPlayer.setDataSource((String)playlist.get(playlistIndex));
			}
			else if(((String)playlist.get(playlistIndex)).startsWith("/sdcard/")){
				playlistPlayer.setDataSource((String)playlist.get(playlistIndex));
			}
			else{
				AssetFileDescriptor afd=MANAGER.getAppDel().getAssets().openFd((String)playlist.get(playlistIndex));
				playlistPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			

			playlistPlayer.prepare();
			if(seekPosition>=0)playlistPlayer.seekTo(seekPosition);
			playlistPlayer.start(); 
			playlistIndex++;
			startRepeatedTimer();
			}
			}
			catch(Exception e){
				MANAGER.log("playlist exception:"+e.toString());
			}
		}
		else if(command.equals("setvolume")){
			// The volume is given as a percentage, so "50" becomes 0.5 on both channels.
			float vl=Float.parseFloat((String)args[1])/100f;
			if(playlistPlayer!=null)playlistPlayer.setVolume(vl, vl);
		}
		else if(command.equals("pause")){
			// Pauses without releasing the player; "restart" resumes from the same position and
			// starts a fresh meter.
			if(playlistPlayer!=null){
				playlistPlayer.pause();
				stopRepatedTimer();
			}
		}
		else if(command.equals("save")){
			return savedPath;
		}
		else if(command.equals("restart")){
			if(playlistPlayer!=null){
				playlistPlayer.start();
				startRepeatedTimer();
			}
		}
		else if(command.equals("addsound")){
			if(playlist==null)playlist=new Vector();
			
			// Sources containing "@" are dropped without notice, and each add rewinds
			// playlistIndex to the first entry.
			if(((String)args[1]).indexOf("@")<0)
			playlist.add(args[1]);
			playlistIndex=0;
		}
		else if(command.equals("reset")){
			// Discards the playlist and releases the player, so a later "playlist" command needs
			// new "addsound" calls first.
			if(playlist!=null) playlist=null;
			if(playlistPlayer!=null){
				playlistPlayer.stop();
				playlistPlayer.release();
				playlistPlayer=null;
			}
			playlistIndex=0;
		}
		else {
			// Any other command, such as record, stop or play, is wrapped into a dict; "goto" also
			// carries args[1] as position.
			if(command.equals("goto")&args.length>1)dict.put("position",args[1]);
			
			applyCommand(dict,parent);
		}
	} 
		return "";
	}
	
	@Override
	public void applyCommand(Hashtable dict,PROTO parent){  
		String command=(String)dict.get("command");
		this.parent=parent;
		if(command!=null){
			if(command.equals("record")){
				
				 // Both modes are stopped first, so the guard below proceeds when the stop calls
				 // cleared the flags.
				 stopRecord();
				 stopPlay() ;
				 
			 	if(!recording&&!playing)
				try{ 
					MANAGER.log("startRecord");
					
					// A fresh temp file is made for each recording and marked to be deleted when
					// the JVM exits; its path is stored for "play" and "save".
					File file= File.createTempFile("recordvoice", ".wav");
					file.deleteOnExit();
					savedPath=file.getAbsolutePath();
		            recordPath=file.getAbsolutePath();
		    		extRecorder = ExtAudioRecorder.getInstanse(false);
		            extRecorder.setOutputFile(recordPath);
		            extRecorder.prepare();
		            extRecorder.start();
		            
		            
		            if(repeatTimer!=null)                repeatTimer.cancel();
		        	// No amplitude is read while recording, so peak and mean are the same random
		        	// integer from 0 to 99, and percent is always "0". Without a meterAction the
		        	// task posts nothing.
		        	repeatTimer = new TimerTask() { public void run() {
		    			String step="01";
		    			try{
		            	Hashtable newdict=new Hashtable();	
		            	int rnd=(int)(Math.random()*100);
		            	newdict.put("peak", rnd+"");
		            	newdict.put("mean", rnd+"");
		            	newdict.put("percent", "0");
		            	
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
		    		} }; 
		    		 Timer timer = new Timer();
		             timer.schedule(repeatTimer, 500,200);
		            
		             recording=true;
				}
				catch(Exception e){
					
					MANAGER.log("startRecording "+e.toString());
				}
				
				 
			
			}
			else if(command.equals("stop")){
				 // Only one mode is stopped, and recording wins if both flags are set.
				 if(recording)
					 stopRecord();
				 else if(playing)
					 stopPlay() ;
				   
		
			} 
			if(command.equals("play")){
			{
				//play audio
				MANAGER.log("startPlay");
				 
				 try {  
					 // Playback is refused while recording or already playing; the method returns
					 // without error.
					 if(recording)return;
					 
					 if(playing)return;
					 
					voicePlayer = new MediaPlayer();
		        	// If nothing has been recorded, recordPath is null, and the resulting
		        	// exception is caught below and logged as "prepare() failed".
		        	voicePlayer.setDataSource(recordPath);
		 
		        	
					voicePlayer.prepare(); 
					voicePlayer.start(); 
					playing=true;
					
					 recorder = new MediaRecorder();
			         recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			         recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			         recorder.setOutputFile("/dev/null");
			         recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		 
			         recorder.prepare();
			         recorder.start();
		        	 
		        	 if(repeatTimer!=null)                repeatTimer.cancel();
		        		repeatTimer = new TimerTask() { public void run() {
		        			if(voicePlayer!=null){
		        			String step="01";
		        			try{
		                	 
		                	Hashtable newdict=new Hashtable();	
		                	
		                	
			            	// getMaxAmplitude returns the peak since the previous call. For
			            	// example, 10000 gives ratio 100, log10 2 and db 80. A value below 100
			            	// gives ratio 0, and log10(0) is negative infinity, which casts to
			            	// Integer.MIN_VALUE.
			            	int ratio = recorder.getMaxAmplitude() / 100; 
			         		int db = (int)(40d * Math.log10(ratio));
		        			int percent=(int)(100f*(float)voicePlayer.getCurrentPosition()/(float)voicePlayer.getDuration());
		        			// When playback has ended, stopPlay releases the player and cancels
		        			// this task. A percent over 50 is rounded up to 100 so the end action
		        			// below still fires.
		        			if(!voicePlayer.isPlaying()){
		        				stopPlay();
		        				if(percent>50)percent=100;
		        			}
		        			
		                	newdict.put("peak", db+"");
		                	newdict.put("mean", db+"");
		                	newdict.put("percent", percent+"");
		                	newdict.put("source", "voicePlayer");

		                	if(meterAction!=null){
		                		
		                		 Hashtable action=((Hashtable)parent.applyAllVariables(meterAction, newdict));
		                		 action.put("sourceRecord", newdict);
					            	
					            	step="03";
					     			Message msg=Message.obtain();
					     			msg.what=0; 
					     			msg.obj=action;
					     			handler.sendMessage(msg); 
		                	}
			            	 
		                	MANAGER.log("percent:"+percent);
		                	if(percent>=99.5){
		                		MANAGER.log("VOICE PLAY END");
		                		if(soundEndAction!=null){
			                		
			            			Message msg=Message.obtain();
			             			msg.what=0; 
			             			msg.obj=soundEndAction;
			             			handler.sendMessage(msg);
		                			
		                		}
		                		else
		                			cancel();
		                		return;
		                		
		                	}
		                	

			            	
			    			} catch (Exception e) { 
			    				MANAGER.log("onPlaying "+step+":"+e.toString());
			    			}
		        			
		        			}
		        		} }; 
		        		 Timer timer = new Timer();
		                 timer.schedule(repeatTimer, 500,200);
		        		
		    	} catch (Exception e) {
		    		MANAGER.log("prepare() failed"); 
		    		
		    	}
			
				 
			
			} 

			}
		} 
	} 
}

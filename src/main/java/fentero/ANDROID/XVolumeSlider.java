/*
 * Binds a slider to the music stream volume: its range and position come from AudioManager, each
 * change sets the stream volume and runs the configured action for user moves, and getValue reads
 * the volume back. Every change restarts a 3-second timer, and when it expires "onIdleAction" is
 * passed through a Handler to protocol.doAction.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class XVolumeSlider extends XVerticalSlider {
    Hashtable idleAction;

    private AudioManager audio = null;

    private TimerTask repeatTask;

    private Timer messageTimer;

    public XVolumeSlider( Context context, Hashtable settings, PROTO proto ) {
        super( context, settings, proto );
        // When "onIdleAction" is absent, the timer expires without sending anything.
        idleAction = (Hashtable) settings.get( "onIdleAction" );
        ( (Activity) this.context ).setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // The context must be an Activity; the hardware volume keys then adjust the music stream.
        audio = (AudioManager) ( (Activity) this.context ).getSystemService( Context.AUDIO_SERVICE );
        // maxProgress is the stream's top volume index, so one slider step is one volume step and
        // progress can be written straight to the stream.
        this.setMax( maxProgress = audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) );
        this.setProgress( audio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
        startRepeatedTimer();
    }

    public XVolumeSlider( Context context, AttributeSet attrs ) {
        super( context, attrs );

    }

    /**
     * Created with the slider, so it runs the timer's messages on the creating thread's looper
     * rather than on the Timer thread.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage( Message msg ) {
            if ( msg.what == 0 ) {
                try {
                    Hashtable msgObject = (Hashtable) msg.obj;
                    if ( protocol != null ) {
                        protocol.doAction( context, msgObject );
                    }
                    MANAGER.log( "DOACTION " + protocol + ":" + msgObject );
                } catch ( Exception ex ) {
                    System.out.println( "Handle Error :" + ex.toString() );
                }
            }
        }
    };
    
    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
        // Example: minimum 0, maximum 100, maxProgress 15 and progress 6 give 0 + 100 * 6 / 15 =
        // 40.
        value = minimum + ( maximum - minimum ) * progress / maxProgress;

        if ( !continuous ) {
            value = (int) value;
        }
        
        audio.setStreamVolume( AudioManager.STREAM_MUSIC, progress, 0 );
        
        // Restarted on every change, programmatic too, so the idle action waits for 3 seconds
        // after the last change.
        startRepeatedTimer();
        
        if ( action != null && fromUser ) {
            try {
                protocol.doAction( context, action );
            } catch ( Exception ex ) {
                MANAGER.log( "Slider Action Fail " + ex.toString() );
            }
        }
    }

    @Override
    public float getValue() {
        return audio.getStreamVolume( AudioManager.STREAM_MUSIC );
    }

    /**
     * The previous task and its Timer are cancelled first, so at most one idle countdown is
     * pending.
     */
    public void startRepeatedTimer() {
        if ( repeatTask != null ) {
            repeatTask.cancel();
            messageTimer.cancel();
            repeatTask = null;
        }
        // sends the idle action once after 3 seconds without a volume change
        repeatTask = new TimerTask() {
            public void run() {
                try {
                    if ( idleAction != null ) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = idleAction;
                        messageHandler.sendMessage( msg );
                    }
                    // The task is scheduled with a 3-second period, and cancelling it after its
                    // first run keeps the idle action from repeating.
                    this.cancel();
                } catch ( Exception ex ) {
                    this.cancel();
                }
            }
        };

        messageTimer = new Timer();
        messageTimer.schedule( repeatTask, (long) 3000, (long) 3000 );
    }
}

/*
 * Hands a data table to a PROTO's headActionHandler from a background thread after a short pause,
 * so the handler works on it later on its own thread. The thread sends one message and ends.
 */
package fentero.ANDROID;

import android.os.Message;

import java.util.Hashtable;

class HeadActionThread extends Thread {
    
    private PROTO proto;
    
    HeadActionThread(PROTO proto, Hashtable data) {
    	this.proto = proto;
        this.data = data;
    }

    public void run() {
        try {
            // Waits 50 ms, then posts data to headActionHandler with what 0; any exception
            // silently drops it.
            Thread.sleep(50);
            Message msg = Message.obtain();
            msg.what = 0;
            msg.obj = this.data;
            proto.headActionHandler.sendMessage(msg);
        }
        catch (Exception e) {
        }
    }

    private final Hashtable data;
}

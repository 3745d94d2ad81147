/*
 * A fixed one-second timer for a PROTO. The PROTO starts it, and the message sent to resetHandler
 * is handled later on that handler's thread, not on this one.
 */
package fentero.ANDROID;

import android.os.Message;

class EnableTouchThread extends Thread {

    private PROTO proto;
    
    EnableTouchThread(PROTO proto) {
        this.proto = proto;
    }

    public void run() {
        try {
            // After one second posts an empty message to resetHandler; failures are ignored.
            Thread.sleep(1000);
            Message msg = Message.obtain();
            proto.resetHandler.sendMessage(msg);
        } catch (Exception e) {}
    }
}

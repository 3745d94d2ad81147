/*
 * A one-shot timer for a PROTO that logs its delay, waits that many milliseconds and then triggers
 * clearPendingHandler with an empty message, handled on that handler's thread.
 */
package fentero.ANDROID;

import android.os.Message;

class DelayedActionThread extends Thread {
    
    private PROTO proto;
    
    /**
     * In milliseconds, as Thread.sleep takes it.
     */
    private final int delay;

    DelayedActionThread(PROTO proto, int delay) {
        this.proto = proto;
        this.delay = delay;
    }

    public void run() {
        try {
            MANAGER.log("DELAYED ACTION:" + this.delay);
            // Sleeps the given delay in milliseconds, then signals clearPendingHandler; a negative
            // delay throws and nothing is sent.
            Thread.sleep(this.delay);
            Message msg = Message.obtain();
            proto.clearPendingHandler.sendMessage(msg);
        }
        catch (Exception e) {
        }
    }
}

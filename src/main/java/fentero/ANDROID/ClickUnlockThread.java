/*
 * A one-shot timer that runs off the UI thread for an XController.ButtonListener. The listener's
 * unlockHandler gets the message on its own thread once the wait ends, so the caller only creates
 * and starts the thread.
 */
package fentero.ANDROID;

import android.os.Message;

/**
 * Sleeps for delay milliseconds, then posts an empty message to the listener's unlockHandler. If
 * the sleep is interrupted, the exception is swallowed and no message is sent.
 */
class ClickUnlockThread extends Thread {
    private XController.ButtonListener listener;
    private final long delay;

    ClickUnlockThread(XController.ButtonListener listener, long delay) {
        super();
        this.listener = listener;
        this.delay = delay;
    }

    public void run() {
        try {
            Thread.sleep(this.delay);
            this.listener.unlockHandler.sendMessage(Message.obtain());
        } catch(Exception e) {
        }
    }
}

/*
 * Defers a component table to a PROTO. Started from the caller's thread, it waits briefly and
 * sends data as the obj of one message to proto.componentsHandler, whose thread then handles it.
 */
package fentero.ANDROID;

import android.os.Message;

import java.util.Hashtable;

class CreateComponentsThread extends Thread {
    
    private PROTO proto;

    CreateComponentsThread(PROTO proto, Hashtable data) {

    	this.proto = proto;
        this.data = data;
    }

    public void run() {
        try {
            // Waits 5 ms, then posts data to componentsHandler; an interrupt or any exception
            // drops the message silently.
            Thread.sleep(5);
            Message msg = Message.obtain();
            msg.obj = this.data;
            proto.componentsHandler.sendMessage(msg);
        }
        catch (Exception e) {
        }
    }

    private final Hashtable data;
}

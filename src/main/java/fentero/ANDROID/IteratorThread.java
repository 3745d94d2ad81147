/*
 * Runs a config's eachAction once per value. It asks the PROTO for the values at the config's
 * "iterator" path using the record, expands eachAction for each value and index through
 * processMacro, and sends each result to proto.actionHandler, whose thread runs the actions later.
 * Each sent action is marked "_inLoop" YES and, when there is a record, carries it as
 * "sourceRecord".
 */
package fentero.ANDROID;

import android.os.Message;

import java.util.Hashtable;

class IteratorThread extends Thread {
    
    private PROTO proto;
    
    IteratorThread(PROTO proto, Hashtable config, Hashtable record) {
    	this.proto = proto;
        this.config = config;
        this.record = record;
    }

    public void run() {
        try {

            String iterator = (String)this.config.get("iterator");
            
            // A null or non-array result ends the run silently via the outer catch.
            Object[] values = (Object[])proto.getTargetValue(iterator, this.record);
            
            Hashtable eachAction;
            
            // Without eachAction nothing is sent.
            if ((eachAction = (Hashtable) this.config.get("eachAction")) != null) {
            
                // One message per element, in index order; a failing element is logged and
                // skipped.
                for (int i = 0; i < values.length; i++) {
                    String phase = "01";
                    
                    MANAGER.log("iterator:" + iterator + ":" + i);
                    
                    try {
                        // processMacro gets the element and its index, so three values give calls
                        // with 0, 1 and 2. A null result makes the put below throw, which is
                        // logged with phase 01 and skipped.
                        Hashtable fAction = (Hashtable) proto.processMacro(eachAction, values[i], i);
                        fAction.put("_inLoop", "YES");
                        
                        if (this.record != null) fAction.put("sourceRecord", this.record);
                                                
                        // A logged phase 01 means the macro or puts failed; 04 means building or
                        // sending did.
                        phase = "04";
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = fAction;
                        proto.actionHandler.sendMessage(msg);
                    }
                    catch (Exception e) {
                        MANAGER.log("BATCH ACTION FAIL : " + phase+":"+e.toString());
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Both are set once by the constructor; record may be null.
     */
    private final Hashtable config, record;
}

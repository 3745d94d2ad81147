/*
 * A LinearLayout, horizontal by default, that adds child views and records each named one under an
 * index number in indexByName.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Hashtable;

public class XTableView extends LinearLayout implements XEventReceiver, 
                                                        XLayout {
    /**
     * Starts at 100 and goes up by one for every added view, named or not, so an entry is not a
     * child position: the first view, named a, maps to 100.
     */
    private int nextIndex;
    private Hashtable indexByName = new Hashtable();

    /**
     * Ignores every event and always returns false.
     */
    public boolean sendEvent(Hashtable props) throws Exception {
     return false;
    }

    public XTableView(Context context) {
        super(context);
        nextIndex = 100;
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

    }

    public void addView(View cell,Hashtable layout) {

        Integer key = new Integer(nextIndex);
        // layout must be non-null; a repeated name overwrites its earlier index.
        String name  = (String)layout.get("name");

        if (name != null) {
            indexByName.put(name, key);
        }
        addView(cell,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nextIndex++;

    }
    public void addView(View cell,Hashtable layout,
                        int width, int height) {
        Integer key = new Integer(nextIndex);
        String name  = (String)layout.get("name");

        if (name != null) {
            indexByName.put(name, key);
        }
        addView(cell, new ViewGroup.LayoutParams(width, height));
        nextIndex++;

    }

    public void addView(View cell,Hashtable layout,
                        int width, int height,int left, int right,int top,int bottom) {
        Integer key = new Integer(nextIndex);
        String name  = (String)layout.get("name");

        if (name != null) {
            indexByName.put(name, key);
        }
        
        LinearLayout.LayoutParams param = new LayoutParams(width, height);
        // The arguments arrive as left, right, top, bottom and are passed on in the left, top,
        // right, bottom order that setMargins takes.
        param.setMargins(left, top, right, bottom);
        addView(cell, param);
        nextIndex++;

    }

}

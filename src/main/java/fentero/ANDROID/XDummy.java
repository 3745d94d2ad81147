/*
 * An empty View that satisfies XEventReceiver: sendEvent ignores every table and returns false,
 * and parameter is only a public holder.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Hashtable;

public class XDummy extends View implements XEventReceiver {
    public Hashtable parameter;
	public XDummy(Context context) {
        super(context);
}

public XDummy(Context context, AttributeSet attrs) {
        super(context, attrs);
        
}
public boolean sendEvent(Hashtable td) throws Exception
{
    return false;
}
}

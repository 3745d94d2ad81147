/*
 * RadioGroup registered as an XEventReceiver that ignores every event passed to sendEvent and
 * always answers false.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import java.util.Hashtable;

public class XRadioGroup extends RadioGroup implements XEventReceiver {
	
	public XRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XRadioGroup(Context context) {
		super(context);
	}

	@Override
	public boolean sendEvent(Hashtable data) throws Exception {
		return false;
	}
}

package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Hashtable;

public class XLabel extends TextView implements XEventReceiver {
	public Hashtable parameter;

	public XLabel(Context context) {
		super(context);
		this.setGravity(Gravity.CENTER_VERTICAL);//default
	}

	//constructor for android xml file
	public XLabel(final Context app, final AttributeSet obj) {
		super(app, obj);
		
	}

	//	this is over write method for processing some special character;
	public void setText(String text) {
		String tData = MANAGER.replaceStr(text, "\\at", "@");
		super.setText(tData);
		if (parameter != null) {
			int color = -1;
			Hashtable colorTable = (Hashtable) parameter.get("colorTable");
			if (colorTable != null) {
				// The displayed text is the colorTable key.
				color = MANAGER.getColor(colorTable, tData);
				int defaultColor = MANAGER.getColor(parameter, "textcolor");
				if (MANAGER.getProp(colorTable, tData) != null) {//if the color table has a color for this text, use it.
					setTextColor(color);
				} else {
					if (defaultColor != -1) {//if there are no data in colortable, then use default xlabel textcolor
						setTextColor(defaultColor);
					}
				}
			}
		}
	}
	public boolean sendEvent(Hashtable event) throws Exception {
		return false;
	}

}

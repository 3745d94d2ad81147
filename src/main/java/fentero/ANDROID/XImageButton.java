/*
 * A Button driven by command tables. "setEnabed" enables it only for the value "YES" and disables
 * it otherwise, and "setTitle" replaces its text when a title is given. Other commands are
 * ignored, and sendEvent always returns false.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Hashtable;

public class XImageButton extends Button implements XEventReceiver
{
	private String btnState = null;

	public String getBtnState() {
		return null;
	}
	public XImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }
	public XImageButton(Context context)
	{
        super(context);
    }
	public boolean sendEvent(Hashtable data) throws Exception
	{
		String cmd = (String)data.get("command");
		if(cmd!=null)
		{
			if(cmd.equals("setEnabed"))
			{
				String flag = (String)data.get("value");
				if(flag!=null && flag.equals("YES") == true)
					this.setEnabled(true);
				else
					this.setEnabled(false);
			}
			else if(cmd.equals("setTitle"))
			{
				String title = (String)data.get("title");
				if(title!=null)
				{
					this.setText(title);
				}
			}
		}
		return false;
	}
}

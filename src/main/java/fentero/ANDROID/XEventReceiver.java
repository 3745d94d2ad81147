/*
 * Contract for views that take command tables through sendEvent.
 */
package fentero.ANDROID;

import java.util.Hashtable;

public interface XEventReceiver 
{
	public boolean sendEvent(Hashtable event) throws Exception;
}

/*
 * Reports a delivery broadcast by reading its ordered-broadcast result code and showing a toast on
 * the base context of the activity that the stored PROTO returns, so that activity must be
 * reachable whenever a report arrives.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the SMS delivery outcome as a short toast; codes other than OK and CANCELED show nothing.
 */
class SmsDeliveredReceiver extends BroadcastReceiver 
{
	private PROTO proto;

	/**
	 * Only the PROTO is kept; its activity is looked up again each time a broadcast comes in.
	 */
	SmsDeliveredReceiver(PROTO proto) {
		this.proto = proto;
	}
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                Toast.makeText(proto.getActivity().getBaseContext(), "SMS delivered", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(proto.getActivity().getBaseContext(), "SMS not delivered", Toast.LENGTH_SHORT).show();
                break;
        }
	}
}

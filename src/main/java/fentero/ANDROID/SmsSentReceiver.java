/*
 * Turns a send-status broadcast into one short toast naming the outcome, using the base context of
 * the activity that the held PROTO returns when the broadcast arrives. It pairs with
 * SmsDeliveredReceiver: this one answers the sent report, that one the later delivery report, and
 * each is built around a PROTO and reads the result code the same way.
 */
package fentero.ANDROID;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * Shows the SMS send outcome as a short toast; any result code not matched below shows nothing.
 */
class SmsSentReceiver extends BroadcastReceiver 
{
	private PROTO proto;

	/**
	 * The activity is not captured here; every branch below asks the PROTO for it at the time of
	 * the broadcast.
	 */
	SmsSentReceiver(PROTO proto) {
		this.proto = proto;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        // For an SMS sent broadcast the result code carries the send status: RESULT_OK or one of
        // the SmsManager errors.
        switch (getResultCode())
        {
            case Activity.RESULT_OK:
                Toast.makeText(proto.getActivity().getBaseContext(), "SMS sent", Toast.LENGTH_SHORT).show();
                break;
            // Each SmsManager error constant gets its own text, while RESULT_OK alone counts as
            // sent.
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Toast.makeText(proto.getActivity().getBaseContext(), "Generic failure", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Toast.makeText(proto.getActivity().getBaseContext(), "No service", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Toast.makeText(proto.getActivity().getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Toast.makeText(proto.getActivity().getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
                break;
        }
	}
}

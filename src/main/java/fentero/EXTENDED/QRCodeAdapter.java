/*
 * Starts an external scan activity for QR codes or one-dimensional barcodes, then writes the
 * scanned text into a field and raises an alert through the parent. The two scan commands hand the
 * whole command to startActivityForAction on the top activity. processScannedData reads the result
 * from the returnIntent entry and the target field from the datafield entry of extra.parameter.
 */
package fentero.EXTENDED;

import android.content.Intent;

import fentero.ANDROID.DELEGATE;
import fentero.ANDROID.MANAGER;
import fentero.ANDROID.PROTO;
import fentero.ANDROID.XAdapter;
import fentero.ANDROID.XEditText;

import java.util.Hashtable;

public class QRCodeAdapter extends XAdapter
	{
	public Object initWithDict(Hashtable parameter,PROTO _proto) 
		{			
		this.parameter=parameter;
		this.parent=_proto;
	
			return this;
		}
	
	public void applyCommand(Hashtable pcommand,PROTO _proto) 
		{
		String command=(String)pcommand.get("command");			
		this.parent=_proto;
		// Commands with no command name, or with an unrecognised one, do nothing.
		if (command!=null)
			{
			Hashtable extra=(Hashtable)pcommand.get("extra");
		        // Missing extra or parameter tables become empty ones, so the lookups below do not
		        // hit null.
		        if (extra==null) extra=new Hashtable();
			Hashtable parameter=(Hashtable)extra.get("parameter");
			if (parameter==null) parameter=new Hashtable();
			if (command.equals("scanQRCode")) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
((DELEGATE)MANAGER.getTopActivity()).startActivityForAction(intent,pcommand);						
			} else if (command.equals("scanBARCode")) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
intent.putExtra("SCAN_MODE", "ONE_D_MODE");
((DELEGATE)MANAGER.getTopActivity()).startActivityForAction(intent,pcommand);						
			} else if (command.equals("processScannedData")) {
				Intent _intent = (Intent)pcommand.get("returnIntent");
				String result = _intent.getExtras().getString("SCAN_RESULT");				
MANAGER.log("RESULT03:"+_intent.getExtras().getString("SCAN_RESULT"));	
MANAGER.log("RESULT04:"+_intent.getExtras().getString("SCAN_RESULT_FORMAT"));	
				Hashtable dispatch=new Hashtable();
					dispatch.put("type","alert");		
					dispatch.put("msg","Barcode Scanned "+_intent.getExtras().getString("SCAN_RESULT"));						
				// datafield must hold the XEditText to fill; the alert is dispatched after the
				// text is set, and any failure of doAction is ignored.
				XEditText editText = (XEditText)parameter.get("datafield");
					editText.setText(result);
					try { this.parent.doAction(
					this.parent.act,dispatch, 10L); } catch (Exception ex) { }
				return;
				} 
		   		}
		}		

	}

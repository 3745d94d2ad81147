/*
 * Wraps android.util.Base64 for strings: encode gives the Base64 of the text's bytes on one
 * unbroken line, and decode returns raw bytes for the caller to convert.
 */
package fentero.ANDROID;

import android.util.Base64;

/**
 * Base64 for the "_base64encode"/"_base64decode" path commands, the "format=base64" filter and
 * the debug server's request bodies. Text is converted with the platform charset, as the callers
 * do when they turn decoded bytes back into a String.
 */
public class BASE64 {
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}

/*
 * Writes ad debug lines to logcat under the tag "AdLog"; the string concatenation turns a null
 * message into "null".
 */
package app.log;

import android.util.Log;

public class AdLog {
	public static final String TAG = "AdLog";

	public static void log(String msg) {
		Log.d(TAG, "" + msg);
	}
}

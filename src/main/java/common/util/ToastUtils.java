/*
 * Shows a long toast; Toast needs a thread with a Looper, normally the main thread.
 */
package common.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}

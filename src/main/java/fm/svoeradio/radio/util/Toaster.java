/*
 * Shows the given text as a short-duration toast in the given context.
 */
package fm.svoeradio.radio.util;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
	public	static void message(Context ctx, CharSequence msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Builds the player's status-bar notification. The supplied lines become one styled text in a
 * custom layout, and a tap launches the given intent. id() returns the fixed id 1 for this
 * notification.
 */
package fm.svoeradio.radio.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import fm.svoeradio.radio.lite.R;

public class RadioNote {
	static final	int	mId = 1;
	Context mCtx;
	
	public RadioNote(Context ctx) {
		mCtx = ctx;
	}
	
	public int	id() { return mId; }

	/**
	 * Lines are joined with newlines. After the first line is appended, a bold span covers the
	 * text so far. A single line is also centered, so ("A") gives a centered bold "A", and
	 * ("A","B") gives "A\nB".
	 */
	public Notification notification(Intent intent, String... lines) {
        SpannableStringBuilder message = new SpannableStringBuilder();
        for ( int i = 0; i < lines.length; i++ ) {
            message.append(lines[i]);
            if ( lines.length == 1 )
                message.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                0, message.length(), 0);
            if ( i == 0 )
                message.setSpan(new StyleSpan(Typeface.BOLD),
                                0, message.length(), 0);
            if ( i != lines.length - 1 )
                message.append("\n");
        }

		// The styled message is also used as the ticker text, and the timestamp is the current
		// time.
		Notification note = new Notification(R.drawable.radionote, message, System.currentTimeMillis());
		RemoteViews noteView = new RemoteViews(mCtx.getPackageName(), R.layout.note);
		noteView.setTextViewText(R.id.notemessage, message);
		note.contentView = noteView;
		// The request code and the flags are both 0.
		note.contentIntent = PendingIntent.getActivity(mCtx, 0, intent, 0);
		return note;
	}
}

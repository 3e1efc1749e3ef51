/*
 * An alert dialog with a custom layout and one button that cancels it. setTitle and setMessage
 * only store the text, and onCreate copies it into the layout's views. Because of this, both must
 * be called before the dialog is first shown.
 */
package fm.svoeradio.radio.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fm.svoeradio.radio.lite.R;

public class SvoyAlertDialog extends AlertDialog implements View.OnClickListener {
	Activity ra;
    String titleText, messageText, buttonText;

	public SvoyAlertDialog(Context context) {
        this(context, 0);
    }

    public SvoyAlertDialog(Context context, int theme) {
        super(context, theme);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert);
		
		((TextView)findViewById(R.id.alert_title)).setText(titleText);
		((TextView)findViewById(R.id.alert_message)).setText(messageText);
		((Button)findViewById(R.id.alert_button)).setOnClickListener(this);
	}
	
	/**
	 * Replaces AlertDialog's own title handling, so the text must be non-null and later calls do
	 * not update the views.
	 */
	@Override
	public void setTitle(CharSequence text) {
		titleText = text.toString();
	}

	@Override
	public void setMessage(CharSequence text) {
		messageText = text.toString();
	}
	
	/**
	 * cancel dismisses the dialog and fires any cancel listener.
	 */
	@Override
	public void onClick(View v) {
        cancel();
	}

}

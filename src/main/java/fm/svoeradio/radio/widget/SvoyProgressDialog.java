package fm.svoeradio.radio.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import fm.svoeradio.radio.lite.R;

public class SvoyProgressDialog extends ProgressDialog {

	public SvoyProgressDialog(Context context) {
        super(context);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
	}

}

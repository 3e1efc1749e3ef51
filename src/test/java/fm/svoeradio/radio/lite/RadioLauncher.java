package fm.svoeradio.radio.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric: does the Android system's part and lets the app run,
 * printing what the screen shows whenever it changes. Not a test; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLauncher {

	/** The device's decoder takes any stream; the system creates and starts the service
	 *  that the activity asks for and hands its binder to the activity's bindService. */
	static ServiceController<RadioService> startService() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RadioService.class);
		ServiceController<RadioService> service = Robolectric.buildService(RadioService.class, intent)
				.create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RadioService.class), service.get().onBind(intent));
		return service;
	}

	/** Runs the main looper until done answers true or the time is up; tells whether it did. */
	static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().length() == 0 ? "" : " [" + ((TextView) view).getText() + "]";
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	@Test
	public void run() throws InterruptedException {
		startService();
		RadioActivity activity = Robolectric.buildActivity(RadioActivity.class).setup().get();
		String[] shown = { "" };
		runUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			String screen = "stream: " + activity.gui.streamFormat.getText() + " " + activity.gui.streamRate.getText()
					+ "\non air: " + activity.gui.onair.getText().toString().replace("\n", " - ")
					+ (dialog != null && dialog.isShowing() ? "\ndialog:" + texts(dialog.getWindow().getDecorView()) : "");
			if (!screen.equals(shown[0])) {
				System.out.println(screen + "\n");
				shown[0] = screen;
			}
			return false;
		}, 1000L * Integer.getInteger("seconds", 60));
	}
}

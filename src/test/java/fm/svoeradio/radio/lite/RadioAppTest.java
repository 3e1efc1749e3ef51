package fm.svoeradio.radio.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import fm.svoeradio.radio.media.IntAudioStream;
import fm.svoeradio.radio.media.LibAudioStream;
import fm.svoeradio.radio.net.Voter;
import fm.svoeradio.radio.util.SvoyPreferenceStorage;
import fm.svoeradio.radio.widget.SvoyAlertDialog;
import fm.svoeradio.radio.widget.SvoyProgressDialog;
import fm.svoeradio.station.Station;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app as it joins itself: the activity bound to the running service, the station stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {

	static final Path PLAYLIST = Path.of("stubs/station/playlist.txt");
	static final String STREAM = "http://localhost:" + Station.PORT + "/stream/";
	static final long WAIT = 15000;

	Application app = RuntimeEnvironment.getApplication();
	Station station;
	List<ShadowMediaPlayer> players = new ArrayList<>();
	ServiceController<RadioService> service;
	ActivityController<RadioActivity> controller;
	RadioActivity activity;
	RadioService player;

	@Before
	public void setUp() throws Exception {
		Field storage = SvoyPreferenceStorage.class.getDeclaredField("instance");
		storage.setAccessible(true);
		storage.set(null, null);
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		station = new Station(PLAYLIST, 1);
		station.start();
	}

	@After
	public void tearDown() {
		station.stop();
		if (service != null) {
			service.destroy();
		}
	}

	void launch() throws InterruptedException {
		service = RadioLauncher.startService();
		player = service.get();
		openActivity();
		assertTrue(RadioLauncher.runUntil(() -> player.countStreams() == 4 || dialog() != null, WAIT));
	}

	void openActivity() {
		controller = Robolectric.buildActivity(RadioActivity.class).setup();
		activity = controller.get();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(app.getMainLooper()).idle();
	}

	String labels() {
		return activity.gui.streamFormat.getText() + " " + activity.gui.streamRate.getText();
	}

	List<String> started() {
		return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED)
				.map(p -> p.getDataSource().toString()).collect(Collectors.toList());
	}

	List<String> streams(String... names) {
		return List.of(names).stream().map(name -> DataSource.toDataSource(STREAM + name).toString())
				.collect(Collectors.toList());
	}

	int imageOf(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Title and message of the alert dialog on screen, or null. */
	String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof SvoyAlertDialog) || !dialog.isShowing()) {
			return null;
		}
		return ((TextView) dialog.findViewById(R.id.alert_title)).getText() + ": "
				+ ((TextView) dialog.findViewById(R.id.alert_message)).getText();
	}

	List<String> tracks() throws IOException {
		return Files.readAllLines(PLAYLIST).stream().map(line -> line.split("\\|"))
				.map(track -> track[0] + "\n" + track[1]).collect(Collectors.toList());
	}

	/** The colour of the picture in the cover view, or 0 when it shows none. */
	int cover() {
		Drawable picture = activity.gui.clipArt.getDrawable();
		return picture == null ? 0 : ((BitmapDrawable) picture).getBitmap().getPixel(0, 0);
	}

	int samplePic() {
		return BitmapFactory.decodeResource(activity.getResources(), R.drawable.samplepic).getPixel(0, 0);
	}

	boolean trackCover() {
		return cover() != 0 && cover() != samplePic();
	}

	boolean onAir() {
		return activity.gui.onair.getText().length() > 0;
	}

	@Test
	public void startReadsPlaylistsAndShowsDefaultStream() throws Exception {
		launch();
		assertNull(dialog());
		assertEquals(4, player.countStreams());
		assertEquals("MP3.128", player.currentStreamName());
		assertTrue(player.mCurStream instanceof IntAudioStream);
		assertEquals("MP3 128", labels());
		assertEquals("MP3", activity.storage.getStreamFormat());
		assertTrue(RadioLauncher.runUntil(() -> activity.gui.mainSlider.getChildCount() == 1, WAIT));
		assertEquals(activity.gui.mainWindow, activity.gui.mainSlider.getCurrentView());
	}

	@Test
	public void startTakesSavedStream() throws Exception {
		SvoyPreferenceStorage.getInstance(app).putStream("AAC", "48");
		launch();
		assertEquals("AAC.48", player.currentStreamName());
		assertEquals("AAC 48", labels());
	}

	@Test
	public void unreachableStationShowsErrorAndPlayRetries() throws Exception {
		station.stop();
		launch();
		assertEquals("Error: " + app.getString(R.string.net_error), dialog());
		assertEquals(0, player.countStreams());
		click(R.id.stream_format);
		assertEquals("MP3 128", labels());

		station.start();
		click(R.id.playpause);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof SvoyProgressDialog && progress.isShowing());
		assertTrue(RadioLauncher.texts(progress.getWindow().getDecorView()).contains(app.getString(R.string.connecting)));
		assertTrue(RadioLauncher.runUntil(() -> !started().isEmpty(), WAIT));
		assertFalse(progress.isShowing());
		assertEquals(4, player.countStreams());
		assertEquals(streams("mp3_128"), started());
	}

	@Test
	public void playAndPause() throws Exception {
		launch();
		assertFalse(activity.gui.voteYes.isClickable());
		click(R.id.playpause);
		assertEquals(streams("mp3_128"), started());
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.control_pause, imageOf(R.id.playpause));
		assertTrue(activity.gui.voteYes.isClickable() && activity.gui.voteNo.isClickable());
		assertEquals(R.drawable.control_yes, imageOf(R.id.vote_yes));

		click(R.id.playpause);
		assertEquals(List.of(), started());
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.control_play, imageOf(R.id.playpause));
		assertFalse(activity.gui.voteYes.isClickable() || activity.gui.voteNo.isClickable());
		assertEquals(R.drawable.control_no_dis, imageOf(R.id.vote_no));
	}

	@Test
	public void streamThePlayerRefusesReportsErrorOnPlay() throws Exception {
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM + "mp3_128"), new IOException("refused"));
		launch();
		assertEquals(4, player.countStreams());
		click(R.id.playpause);
		assertEquals("Cannot initialize stream MP3.128", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), started());
		click(R.id.stream_rate);
		assertEquals(streams("mp3_64"), started());
	}

	@Test
	public void changeStreamFlipsFormatAndRateLive() throws Exception {
		launch();
		click(R.id.playpause);
		String[][] steps = {
				{ "format", "AAC 128" }, { "rate", "AAC 48" }, { "format", "MP3 64" },
				{ "format", "AAC 48" }, { "rate", "AAC 128" }, { "format", "MP3 128" }, { "rate", "MP3 64" } };
		for (String[] step : steps) {
			click(step[0].equals("format") ? R.id.stream_format : R.id.stream_rate);
			assertEquals(step[1], labels());
			assertEquals(step[1].replace(' ', '.'), player.currentStreamName());
			assertEquals(step[1], activity.storage.getStreamFormat() + " " + activity.storage.getStreamRate());
			assertEquals(streams(step[1].toLowerCase().replace(' ', '_')), started());
		}
	}

	@Test
	public void trackOnAirShowsOnScreenAndInNotification() throws Exception {
		launch();
		assertEquals(app.getString(R.string.radio_name) + "\n" + app.getString(R.string.radio_slogan),
				shadowOf(player).getLastForegroundNotification().tickerText.toString());
		assertTrue(RadioLauncher.runUntil(this::onAir, WAIT));
		String onair = activity.gui.onair.getText().toString();
		assertTrue(tracks().contains(onair));
		NotificationManager notes = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals(onair, shadowOf(notes).getNotification(player.mRadioNote.id()).tickerText.toString());
	}

	@Test
	public void coverOfEachNewTrackShowsWhilePlaying() throws Exception {
		launch();
		assertTrue(RadioLauncher.runUntil(this::onAir, WAIT));
		click(R.id.playpause);
		click(R.id.playpause);
		click(R.id.playpause);
		assertTrue(RadioLauncher.runUntil(this::trackCover, WAIT));
		Drawable first = activity.gui.clipArt.getDrawable();
		assertTrue(RadioLauncher.runUntil(() -> activity.gui.clipArt.getDrawable() != first, WAIT));
		assertTrue(trackCover());
	}

	@Test
	public void coverThatCannotBeHadShowsSamplePicture() throws Exception {
		launch();
		station.stop();
		click(R.id.playpause);
		assertTrue(RadioLauncher.runUntil(() -> cover() == samplePic(), WAIT));
		station.start();
	}

	@Test
	public void voteReachesStationUntilNextTrack() throws Exception {
		launch();
		click(R.id.playpause);
		assertTrue(RadioLauncher.runUntil(this::onAir, WAIT));
		String track = activity.gui.onair.getText().toString().replace("\n", " - ");
		click(R.id.vote_yes);
		assertTrue(RadioLauncher.runUntil(() -> dialog() != null, WAIT));
		assertEquals("Голосование: " + track + ": 1 for, 0 against", dialog());
		assertFalse(activity.gui.voteYes.isClickable() || activity.gui.voteNo.isClickable());

		new Voter(activity).vote(Voter.Vote.NO, activity.mCurArtist, activity.mCurSong);
		assertTrue(RadioLauncher.runUntil(() -> dialog().contains("already voted for " + track), WAIT));
		assertTrue(RadioLauncher.runUntil(() -> activity.gui.voteYes.isClickable(), WAIT));
	}

	@Test
	public void infoAndProDialogs() throws Exception {
		launch();
		click(R.id.info);
		assertEquals(app.getString(R.string.infoTitle) + ": " + app.getString(R.string.infoText), dialog());
		click(R.id.pro);
		assertEquals(app.getString(R.string.proTitle) + ": " + app.getString(R.string.proText), dialog());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_button).performClick();
		assertNull(dialog());
	}

	@Test
	public void phoneCallPausesPlaying() throws Exception {
		launch();
		click(R.id.playpause);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		int[] states = { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
				TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE };
		for (int state : states) {
			shadowOf(phone).setCallState(state);
			shadowOf(app.getMainLooper()).idle();
			assertEquals(state == TelephonyManager.CALL_STATE_IDLE ? streams("mp3_128") : List.of(), started());
		}
	}

	void installMediaLibrary(String signature) throws Exception {
		PackageManager manager = app.getPackageManager();
		PackageInfo own = manager.getPackageInfo(app.getPackageName(), 0);
		own.signatures = new Signature[] { new Signature("01") };
		PackageInfo lib = new PackageInfo();
		lib.packageName = "fm.svoeradio.medialib";
		lib.applicationInfo = new ApplicationInfo();
		lib.applicationInfo.packageName = lib.packageName;
		lib.applicationInfo.sourceDir = "/data/app/fm.svoeradio.medialib/base.apk";
		lib.signatures = new Signature[] { new Signature(signature) };
		shadowOf(manager).installPackage(own);
		shadowOf(manager).installPackage(lib);
	}

	@Test
	public void mediaLibrarySignedAlikePlaysStreams() throws Exception {
		installMediaLibrary("01");
		assertEquals(PackageManager.SIGNATURE_MATCH,
				app.getPackageManager().checkSignatures(app.getPackageName(), "fm.svoeradio.medialib"));
		launch();
		assertTrue(player.mCurStream instanceof LibAudioStream);
		click(R.id.playpause);
		assertEquals(streams("mp3_128"), started());
		click(R.id.playpause);
		assertEquals(List.of(), started());
	}

	@Test
	public void mediaLibrarySignedOtherwiseIsNotUsed() throws Exception {
		installMediaLibrary("02");
		launch();
		assertTrue(player.mCurStream instanceof IntAudioStream);
	}

	@Test
	public void leavingStopsServiceOnlyWhenNotPlaying() throws Exception {
		launch();
		click(R.id.playpause);
		controller.pause().stop().destroy();
		assertNull(shadowOf(app).getNextStoppedService());
		assertEquals(streams("mp3_128"), started());

		openActivity();
		assertEquals(R.drawable.control_pause, imageOf(R.id.playpause));
		assertTrue(RadioLauncher.runUntil(this::trackCover, WAIT));
		click(R.id.playpause);
		controller.pause().stop().destroy();
		assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void destroyingServiceReleasesStreamsAndNotification() throws Exception {
		launch();
		click(R.id.playpause);
		Thread checker = player.checker;
		service.startCommand(0, 2);
		service.destroy();
		service = null;
		assertEquals(4, players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.END).count());
		NotificationManager notes = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notes).size());
		checker.join(WAIT);
		assertFalse(checker.isAlive());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreenShowsMainWindowInLandscapeAndTurns() throws Exception {
		launch();
		assertNull(activity.gui.mainSlider);
		assertEquals(activity.gui.mainView, activity.gui.mainWindow.getParent());
		click(R.id.stream_format);
		click(R.id.stream_rate);
		click(R.id.playpause);

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(app.getResources().getConfiguration());
		assertEquals(activity, controller.get());
		assertEquals(1, activity.gui.mainSlider.getChildCount());
		assertEquals(activity.gui.mainWindow, activity.gui.mainSlider.getCurrentView());
		assertEquals("AAC 48", labels());
		assertTrue(RadioLauncher.runUntil(this::trackCover, WAIT));
		Field ad = RadioActivity.class.getDeclaredField("mAdView");
		ad.setAccessible(true);
		assertEquals(activity.findViewById(R.id.adView), ad.get(activity));
	}
}

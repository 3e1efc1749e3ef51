/*
 * Runs the radio player screen on top of RadioService, which it starts and then binds. When the
 * service connects with no streams, it fetches stream URLs on a background StreamInit thread.
 * Otherwise it rebuilds the view from the stream the service already has. User taps toggle
 * playback, switch between four "format.rate" stream keys and vote on the current song. The fields
 * mPlayer, gui, playing and voted are shared across callbacks. Handlers that use mPlayer rely on
 * onServiceConnected having run first.
 */
package fm.svoeradio.radio.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fm.svoeradio.radio.net.ClipArtPassiveChecker;
import fm.svoeradio.radio.net.StreamInit;
import fm.svoeradio.radio.net.TrackChecker;
import fm.svoeradio.radio.net.Voter;
import fm.svoeradio.radio.util.SvoyPreferenceStorage;
import fm.svoeradio.radio.util.Toaster;
import fm.svoeradio.radio.widget.SvoyAlertDialog;
import fm.svoeradio.radio.widget.SvoyProgressDialog;

public class RadioActivity extends Activity {

	private AdView mAdView;

	/**
	 * xlarge comes from a resource flag and decides the orientation lock; portrait decides whether
	 * the layout has the splash slider.
	 */
	boolean xlarge, portrait;
	
	ActiveElements gui;
	SvoyPreferenceStorage storage;
	Intent mServiceIntent;
	
	ClipArtPassiveChecker mCAPC;
	TrackChecker mTC;
	Voter mVoter;
	
	/**
	 * Stays null until onServiceConnected runs; every method that calls mPlayer depends on that
	 * callback having happened.
	 */
	RadioService mPlayer = null;
    boolean bound = false;
	ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPlayer = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// No streams means the service is fresh, so the URLs are fetched without autoplay.
			// Otherwise the service kept its streams and this screen copies its state, then drops
			// the splash after one second.
			bound = true;
			RadioService.LocalBinder binder = (RadioService.LocalBinder) service;
			mPlayer = binder.getService();
			if (mPlayer.countStreams() == 0) {
				initAppData(false);
			} else {
				adjustViewToStream();
				removeSplash(1000);
			}
			// This listener is registered on each connect and is removed again in onDestroy.
			mTC = mPlayer.getTrackChecker();
			mTC.addOnNewSongListener(mOnNewSong);
		}
	};
	
	
	String mCurArtist, mCurSong;
	boolean voted = false;
	
	TrackChecker.OnNewSongListener mOnNewSong = new TrackChecker.OnNewSongListener() {
		public void onNewSong(String date_time, final String artist, final String song) {
			// Views are touched only through runOnUiThread, so this callback may come from any
			// thread. Clearing voted lets the new song be voted on, but the buttons turn on only
			// while playing.
			runOnUiThread(new Runnable() {
				public void run() {
					mCurArtist = artist;
					mCurSong = song;
					gui.onair.setText(artist + "\n" + song);
					if (playing) {
						enableVoter(true);
					}
					voted = false;
				}
			});
		}
	};
	
	boolean playing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources res = getResources();
		xlarge = res.getBoolean(R.bool.xlarge);
		portrait = res.getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT;
		// On xlarge devices the sensor decides the orientation; all other devices are locked to
		// portrait.
		if (xlarge) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.main);
		gui = new ActiveElements();
		storage = SvoyPreferenceStorage.getInstance(this);
		adjustViewToPrefs();
		
		mServiceIntent = new Intent(this, RadioService.class);
		// The service is started before the bind and bound with flags 0. It therefore runs on its
		// own after unbinding, and onDestroy decides whether to stop it.
		startService(mServiceIntent);
		bindService(mServiceIntent, mConnection, 0);
		
		mCAPC = new ClipArtPassiveChecker(this, gui.clipArt);
		
		mVoter = new Voter(this);
		// Voting stays off until playback starts.
		enableVoter(false);
		
		// Look up the AdView as a resource and load a request.
	    mAdView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		portrait = newConfig.orientation
				== Configuration.ORIENTATION_PORTRAIT;
		// Recreating the layout leaves every cached view stale. So gui, the clip art checker and
		// the ad view are rebuilt, and the old checker is stopped before it is replaced.
		setContentView(R.layout.main);
		gui = new ActiveElements();
		mCAPC.stop();
		mCAPC = new ClipArtPassiveChecker(this, gui.clipArt);
		mAdView.destroy();
		mAdView = (AdView) this.findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		if (mPlayer.countStreams() != 0) {
			adjustViewToStream();
		}
		removeSplash(0);
	}
	
	/**
	 * Caches strings and view references from the layout that is current. It must be created after
	 * setContentView. mainSlider is looked up only in portrait and stays null otherwise.
	 */
	class ActiveElements {
		public String radioFull = getString(R.string.radio_full);
		public String errorTitle = getString(R.string.errorTitle);
		public String infoTitle = getString(R.string.infoTitle);
		public String infoText = getString(R.string.infoText);
		public String proTitle = getString(R.string.proTitle);
		public String proText = getString(R.string.proText);
		public String aacName = getString(R.string.stream_format_aac);
		public String mp3Name = getString(R.string.stream_format_mp3);
		public String lowAacRate = getString(R.string.stream_rate_48);
		public String lowMp3Rate = getString(R.string.stream_rate_64);
		public String hiRate = getString(R.string.stream_rate_128);
		
		public LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
		public ViewAnimator mainSlider;
		public LinearLayout splashWindow;
		public LinearLayout mainWindow;
		public ImageView playPause, voteYes, voteNo;
		public TextView onair;
		public ImageView clipArt;
		public TextView streamFormat, streamRate;
		
		public ActiveElements() {
    		if (portrait) {
    			mainSlider = (ViewAnimator) findViewById(R.id.main_slider);
    		}
    		splashWindow = (LinearLayout) findViewById(R.id.splash_window);
    		mainWindow = (LinearLayout) findViewById(R.id.main_window);
    		playPause = (ImageView) findViewById(R.id.playpause);
    		voteYes = (ImageView) findViewById(R.id.vote_yes);
			voteNo = (ImageView) findViewById(R.id.vote_no);
    		onair = (TextView) findViewById(R.id.onair);
    		clipArt = (ImageView) findViewById(R.id.clipArt);
    		streamFormat = (TextView) findViewById(R.id.stream_format);
    		streamRate = (TextView) findViewById(R.id.stream_rate);
    	}
	}
	
	/**
	 * With a delay of 0 the splash is removed at once. A positive delay first slides to the next
	 * child, then removes the splash. Outside portrait this does nothing, which matches mainSlider
	 * being null there.
	 */
	void removeSplash(long delay) {
		if (portrait) {
    		if (delay == 0) {
    			gui.mainSlider.removeView(gui.splashWindow);
    		} else {
    			new Handler().postDelayed(new Runnable() {
    				public void run() {
    					slideForward();
    					gui.mainSlider.removeView(gui.splashWindow);
    				}
    			}, delay);
    		}
    	}
	}

	public void slideForward() {
		gui.mainSlider.setOutAnimation(this, R.anim.r2lslideout);
		gui.mainSlider.setInAnimation(this, R.anim.r2lslidein);
		gui.mainSlider.showNext();
	}
	
	/**
	 * Stream names are "format.rate" keys. For example, mp3Name + "." + lowMp3Rate starts with
	 * mp3Name and ends with lowMp3Rate, so both labels show MP3 at the low rate. Any name not
	 * starting with mp3Name is labelled AAC. Any name not ending in a low rate is labelled hiRate.
	 */
	public void adjustViewToStream() {
		String curStreamName = mPlayer.currentStreamName();
		if (curStreamName.startsWith(gui.mp3Name)) {
			gui.streamFormat.setText(gui.mp3Name);
		} else {
			gui.streamFormat.setText(gui.aacName);
		}
		if (curStreamName.endsWith(gui.lowAacRate)) {
			gui.streamRate.setText(gui.lowAacRate);
		} else if (curStreamName.endsWith(gui.lowMp3Rate)) {
			gui.streamRate.setText(gui.lowMp3Rate);
		} else {
			gui.streamRate.setText(gui.hiRate);
		}
		// When the service is already playing, this syncs the local flag, the button icon and the
		// clip art checker to match.
		if (mPlayer.isPlaying()) {
			playing = true;
			gui.playPause.setImageResource(R.drawable.control_pause);
			mCAPC.start(mPlayer);
			if (!voted) {
				enableVoter(true);
			}
		}
	}
	
	/**
	 * On first run nothing is stored, so MP3 at the high rate is saved as the default while the
	 * labels keep their layout text. initAppData later reads these values to select a stream.
	 */
	public void adjustViewToPrefs() {
		String format = storage.getStreamFormat();
		String rate = storage.getStreamRate();
		if (format == null || rate == null) {
			// defaults
			storage.putStream(gui.mp3Name, gui.hiRate);
		} else {
			gui.streamFormat.setText(format);
			gui.streamRate.setText(rate);
		}
	}
	
	void initAppData(final boolean startPlay) {
		// The dialog stays up until the background StreamInit reports success or error, and each
		// of those paths dismisses it.
		final ProgressDialog initDialog = new SvoyProgressDialog(this);
		StreamInit initializer = new StreamInit(this);
		initializer.setInitListener(new StreamInit.InitListener() {
			
			@Override
			public void success(String[] urls) {
				initDialog.dismiss();
				// startPlay is false on the first service connect, which is the only caller that
				// still shows the splash. It is true when the play button finds no streams.
				if (!startPlay) {
					removeSplash(500);
				}
				// urls must hold at least four entries in this order: MP3 high, MP3 low, AAC high,
				// AAC low. The keys built here have to match the "format.rate" strings that onRate
				// passes to setStream.
				mPlayer.addStream(gui.mp3Name + "." + gui.hiRate,
						urls[0]);
				mPlayer.addStream(gui.mp3Name + "." + gui.lowMp3Rate,
						urls[1]);
				mPlayer.addStream(gui.aacName + "." + gui.hiRate,
						urls[2]);
				mPlayer.addStream(gui.aacName + "." + gui.lowAacRate,
						urls[3]);
				mPlayer.setStream(storage.getStreamFormat() + "."
						+ storage.getStreamRate());
				if (startPlay) {
					onPlayPause(gui.playPause);
				}
			}
			
			@Override
			public void error(String error) {
				initDialog.dismiss();
				if (!startPlay) {
					removeSplash(500);
				}
				SvoyAlertDialog errDialog  = new SvoyAlertDialog(RadioActivity.this);
				errDialog.setTitle(gui.errorTitle);
				errDialog.setMessage(error);
				errDialog.show();
			}
		});
		initDialog.show();
		new Thread(initializer).start();
	}
	
	/**
	 * With no streams, a tap loads them and then plays. Otherwise it toggles playback, and voting
	 * comes back only if the current song has not been voted on.
	 */
	public void onPlayPause(View view) {
		if (mPlayer.countStreams() == 0) {
			initAppData(true);
		} else if (playing) {
			playing = false;
			mPlayer.stop();
			gui.playPause.setImageResource(R.drawable.control_play);
			mCAPC.stop();
			enableVoter(false);
		} else {
			playing = true;
			mPlayer.play();
			gui.playPause.setImageResource(R.drawable.control_pause);
			mCAPC.start(mPlayer);
			if (!voted) {
				enableVoter(true);
			}
		}
	}
	
	public void onRate(View view) {
		if (mPlayer.countStreams() == 0) {
			return;
		}
		String newFormat, newRate;
		Toaster.message(this, "Change stream");
		// Reads the current choice from the labels rather than from storage.
		String format = gui.streamFormat.getText().toString();
		String rate = gui.streamRate.getText().toString();
		newFormat = format;
		newRate = rate;
		switch (view.getId()) {
		// Each format has its own low rate, while the high rate is shared. Switching format
		// therefore maps one low rate to the other. For example, AAC at lowAacRate becomes MP3 at
		// lowMp3Rate.
		case R.id.stream_format:
			if (format.equals(gui.aacName)) {
				newFormat = gui.mp3Name;
				if (rate.equals(gui.lowAacRate)) {
					newRate = gui.lowMp3Rate;
				}
			} else {
				newFormat = gui.aacName;
				if (rate.equals(gui.lowMp3Rate)) {
					newRate = gui.lowAacRate;
				}
			}
			break;
		case R.id.stream_rate:
			// Toggles between the high rate and the low rate that belongs to the current format.
			if (rate.equals(gui.hiRate)) {
				if (format.equals(gui.aacName)) {
					newRate = gui.lowAacRate;
				} else {
					newRate = gui.lowMp3Rate;
				}
			} else {
				newRate = gui.hiRate;
			}
			break;
		}
		// Any other view id leaves both values unchanged, and they are still stored and reapplied.
		gui.streamFormat.setText(newFormat);
		gui.streamRate.setText(newRate);
		storage.putStream(newFormat, newRate);
		mPlayer.setStream(newFormat + "." + newRate);
	}
	
	/**
	 * After one vote, the buttons stay disabled until the next song callback clears voted.
	 */
	public void onVote(View view) {
		switch (view.getId()) {
		case R.id.vote_yes:
			mVoter.vote(Voter.Vote.YES, mCurArtist, mCurSong);
			break;
		case R.id.vote_no:
			mVoter.vote(Voter.Vote.NO, mCurArtist, mCurSong);
			break;
		}
		enableVoter(false);
		voted = true;
	}
	
	private void enableVoter(boolean enable) {
		if (enable) {
			gui.voteNo.setClickable(true);
			gui.voteNo.setImageResource(R.drawable.control_no);
			gui.voteYes.setClickable(true);
			gui.voteYes.setImageResource(R.drawable.control_yes);
		} else {
			gui.voteNo.setClickable(false);
			gui.voteNo.setImageResource(R.drawable.control_no_dis);
			gui.voteYes.setClickable(false);
			gui.voteYes.setImageResource(R.drawable.control_yes_dis);
		}
	}
	
	public void showInformation(View view) {
		AlertDialog info = new SvoyAlertDialog(this);
		// Any view id other than info or pro shows no dialog.
		switch (view.getId()) {
		case R.id.info:
			info.setTitle(gui.infoTitle);
			info.setMessage(gui.infoText);
			info.show();
			break;
		case R.id.pro:
			info.setTitle(gui.proTitle);
			info.setMessage(gui.proText);
			info.show();
			break;
		}
	}
	
	@Override
    public void onPause() {
      mAdView.pause();
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
      mAdView.resume();
    }
	
	/**
	 * Removing the listener stops the service's track checker from calling into a destroyed
	 * screen. The service is stopped only when idle, so playback continues after the screen
	 * closes.
	 */
	@Override
	protected void onDestroy() {
		mAdView.destroy();
		if (mTC != null) {
			mTC.removeOnNewSongListener(mOnNewSong);
		}
		unbindService(mConnection);
		if (!playing) {
			stopService(mServiceIntent);
		}
		super.onDestroy();
	}
}

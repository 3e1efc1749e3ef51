/*
 * Runs the radio as a foreground service that owns a set of named audio streams, one of them
 * current, and carries out play, stop and stream switching for clients bound through LocalBinder.
 * On creation it picks the player class once: streams added later wrap the loaded library class
 * when it resolved, and use the built-in MediaPlayer version otherwise. Each start command posts
 * the foreground notification and listens for call state. The first start command also launches a
 * TrackChecker thread whose new-song events refresh that notification. mPlaying records what the
 * user asked for, so call handling can pause and resume without changing it.
 */
package fm.svoeradio.radio.lite;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import dalvik.system.DexClassLoader;

import fm.svoeradio.radio.media.AudioStream;
import fm.svoeradio.radio.media.IntAudioStream;
import fm.svoeradio.radio.media.LibAudioStream;
import fm.svoeradio.radio.net.TrackChecker;
import fm.svoeradio.radio.util.Toaster;
import fm.svoeradio.radio.widget.RadioNote;

import java.util.Hashtable;

public class RadioService extends Service implements AudioStream.OnEventListener {

    private static final String TAG = "RadioService";

    TrackChecker mTC;
    Thread checker;

    TelephonyManager mTMan;

    /**
     * Static, so the DexClassLoader is built once per process and reused when the service is
     * recreated; later creations only call loadClass on it.
     */
    static ClassLoader libClassLoader;
    final String libPackageName = "fm.svoeradio.medialib";
    final String libClassName = "fm.svoeradio.medialib.AudioStreamWrapper";

    RadioNote mRadioNote;
    Intent mAppIntent;
    NotificationManager mNotifier;

    /**
     * Runs on the TrackChecker thread; posting again with the same id replaces the foreground
     * notification text with the new artist and song.
     */
    TrackChecker.OnNewSongListener onNewSong = new TrackChecker.OnNewSongListener() {
        @Override
        public void onNewSong(String date_time, String artist, String song) {
            mNotifier.notify(mRadioNote.id(), mRadioNote.notification(mAppIntent, artist, song));
        }
    };

    /**
     * Keyed by stream name, so adding a name a second time replaces the earlier entry.
     */
    Hashtable<String, AudioStream> mStreams = new Hashtable<>();
    AudioStream mCurStream;

    /**
     * Set by play and cleared by stop, but left untouched by the call-state pauses, which is how
     * the IDLE case knows to resume.
     */
    boolean mPlaying = false;
    final IBinder mBinder = new LocalBinder();


    /**
     * Null when the library is missing, signed differently or fails to load; addStream reads it to
     * choose the AudioStream implementation.
     */
    Class<?> libClass;


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any addStream, because libClass decides which AudioStream subclass gets
        // built.
        resolveStreamClass();
        mNotifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mRadioNote = new RadioNote(this);
    }

    // Loads the player class from the separate media library package, if it is installed
    // and signed with the same certificate as this app
    private void resolveStreamClass(){
        ApplicationInfo app;
        try {
            PackageManager pm = getPackageManager();
            app = pm.getApplicationInfo(libPackageName, 0);
            if (pm.checkSignatures(getPackageName(), libPackageName) != PackageManager.SIGNATURE_MATCH) {
                libClass = null;
                return;
            }
            String libSourceDir =  app.sourceDir;
            String libNativeDir = app.nativeLibraryDir;
            try {
                if (libClassLoader == null)
                    libClassLoader = new DexClassLoader(libSourceDir, getFilesDir().getAbsolutePath(), libNativeDir, getClassLoader());
                libClass = libClassLoader.loadClass(libClassName);
            } catch (Exception e) {
                libClass = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            libClass = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        // Rebuilt on every start; the reorder and single-top flags ask for an existing
        // RadioActivity to be brought forward rather than a new one created.
        mAppIntent = new Intent(this, RadioActivity.class);
        mAppIntent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startForeground(
                mRadioNote.id(),
                mRadioNote.notification(
                        mAppIntent,
                        getString(R.string.radio_name),
                        getString(R.string.radio_slogan)));

        mTMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mTMan != null) mTMan.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Prevents a second checker thread, since onStartCommand runs again for each start
        // request.
        if (mTC == null) {
            mTC = new TrackChecker(this);
            mTC.addOnNewSongListener(onNewSong);
            checker = new Thread(mTC);
            checker.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the incoming
        // intent is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        // Ends the polling loop, since TrackChecker returns when its sleep is interrupted.
        checker.interrupt();
        mTC.removeOnNewSongListener(onNewSong);
        mNotifier.cancel(mRadioNote.id());
        stopForeground(true);
        if (mTMan != null) mTMan.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Releases every stream in the map, not only the current one.
        releaseStreams();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public TrackChecker getTrackChecker(){
        return mTC;
    }

    public void play(){
        if (mCurStream != null){
            mCurStream.playStream();
            mPlaying = true;
        }
    }
    public void stop(){
        if (mCurStream != null){
            mCurStream.stopStream();
            mPlaying = false;
        }
    }

    public boolean isPlaying(){
        return mPlaying;
    }

    public int countStreams(){
        return mStreams.size();
    }

    public void addStream(String streamName, String streamUrl){
        AudioStream stream;
        if (libClass != null){
            stream = new LibAudioStream(streamName, streamUrl, libClass);
        } else {
            stream = new IntAudioStream(streamName, streamUrl);
        }
        stream.setOnEventListener(this);
        mStreams.put(streamName, stream);
    }

    public String currentStreamName(){
        return mCurStream != null ? mCurStream.getName() : "";
    }

    /**
     * Returns true only when the name exists and differs from the current stream. While playing,
     * the old stream stops before the new one starts, so two never play together; when stopped,
     * only the selection changes and the next play starts the new stream.
     */
    public boolean setStream(String streamName){
        if (mStreams.containsKey(streamName)){
            AudioStream toSet = mStreams.get(streamName);
            if (mCurStream != toSet){
                if (mPlaying){
                    mCurStream.stopStream();
                    toSet.playStream();
                }
                mCurStream = toSet;
                return true;
            }
        }
        return false;
    }

    public void releaseStreams(){
        for (AudioStream stream : mStreams.values()){
            stream.releaseStream();
        }
    }

    public class LocalBinder extends Binder {
        public RadioService getService(){
            return RadioService.this;
        }
    }

    /**
     * Ringing and off-hook both stop the current stream, and idle starts it again, but only while
     * the user has playback on; mPlaying is never changed here, so playback resumes after the
     * call.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING){
                if (mCurStream != null && mPlaying){
                    mCurStream.stopStream();
                }
            } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                if (mCurStream != null && mPlaying){
                    mCurStream.playStream();
                }
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mCurStream != null && mPlaying){
                    mCurStream.stopStream();
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Errors and starts are shown as toasts with the message or stream name; onMeta only writes
     * metadata to the log.
     */
    @Override
    public void onError(AudioStream stream, String msg) {
        Toaster.message(this, msg);
    }

    @Override
    public void onStart(AudioStream stream) {
        Toaster.message(this, stream.getName());
    }

    @Override
    public void onMeta(AudioStream stream, String meta) {
        Log.d(TAG, "----------------------------------------------------------");
        Log.d(TAG, "meta: = " + meta);
    }
}

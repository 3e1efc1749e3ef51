/*
 * Plays a stream URL with the platform MediaPlayer using asynchronous preparation, tracked by two
 * flags: preparing while prepareAsync is pending, and active while playback is wanted. Stopping,
 * errors and buffering stalls all return the player to a freshly initialized state. If playback is
 * still wanted at that point, a retry is scheduled five seconds later.
 */
package fm.svoeradio.radio.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

public class IntAudioStream extends AudioStream implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener {

    MediaPlayer mp;
    /**
     * Blocks a second prepareAsync while one is pending; active below records whether sound is
     * still wanted, and both onPrepared and the delayed retry check it.
     */
    boolean preparing = false;
    boolean active = false;

    public IntAudioStream(String streamName, String streamUrl){
        super(streamName, streamUrl);
        mp = new MediaPlayer();
        initStream();
        Log.d("IntAudioStream", "Use internal stream player");
    }

    private void initStream(){
        boolean success = true;
        try {
            mp.setDataSource(streamUrl);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnPreparedListener(this);
            mp.setOnInfoListener(this);
            mp.setOnErrorListener(this);
            mp.setLooping(false);
        } catch (IOException e) {
            success = false;
            if (onEvent != null) onEvent.onError(this, "Cannot initialize stream " + streamName);
        }

        if (!success){
            mp.reset();
        }

    }

    /**
     * Reset drops the player to idle, so the data source must be set again before it can prepare.
     * The Handler binds to the calling thread's looper, and the retry plays only if active is
     * still true five seconds later.
     */
    private void resetStream(){
        preparing = false;
        mp.reset();
        initStream();
        if (active){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active)
                        playStream();
                }
            }, 5000);
        }
    }

    public void playStream(){
        if (!preparing && !mp.isPlaying()) {
            preparing = true;
            active = true;
            try {
                mp.prepareAsync();
            } catch (IllegalStateException e) {
                onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void stopStream(){
        // During preparation stop is not valid yet, so only active is cleared; onPrepared then
        // sees active false and resets instead of starting.
        if (active && !preparing ){
            active = false;
            mp.stop();
            resetStream();
        } else {
            active = false;
        }
    }

    public void releaseStream(){
        mp.release();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        preparing = false;
        if (active){
            mediaPlayer.start();
            if (onEvent != null) onEvent.onStart(this);
        } else {
            resetStream();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("MEDIA INFO -----> ", "what = " + what + " extra = " + extra);
        // Buffering start is handled like an error, so a stalling stream is reset and retried
        // rather than left waiting.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            return onError(mp, what, extra);
        } else {
            return true;
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("MEDIA ERROR -----> ", "what = " + what + " extra = " + extra);
        if (onEvent != null && active) onEvent.onError(this, "Error on retrieving stream " + getName());
        resetStream();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

}

/*
 * Drives a player object from the separately loaded library through reflection, calling its play
 * method with the URL and its stop method with no arguments. The playing flag keeps repeated play
 * calls from reaching the library. The public onStart, onMeta and onError methods forward the
 * library's events to the listener.
 */
package fm.svoeradio.radio.media;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class LibAudioStream extends AudioStream {

    public static final String TAG = "LibAudioStream";

    Handler uiHandler;
    Object wrappedPlayer;
    boolean playing = false;

    public LibAudioStream(String streamName, String streamUrl, Class libClass){
        super(streamName, streamUrl);
        try {
            wrappedPlayer = libClass.newInstance();
        } catch (Exception e) {
            Log.d(TAG, "cannot instantiate");
        }
        uiHandler = new Handler();
        Log.d(TAG, "Use lib player");
    }

    public void playStream(){
        if (!playing) {
            invokePlay();
            playing = true;
        }
    }

    public void stopStream(){
        invokeStop();
        playing = false;
    }

    /**
     * Any exception from the method lookup or the call is ignored, and playStream marks the stream
     * as playing either way.
     */
    private void invokePlay(){
        try {
            Method m = wrappedPlayer.getClass().getMethod("play", String.class);
            m.invoke(wrappedPlayer, streamUrl);
        } catch (Exception ignored) {}
    }

    private void invokeStop(){
        try {
            Method m = wrappedPlayer.getClass().getMethod("stop");
            m.invoke(wrappedPlayer);
        } catch (Exception ignored) {}
    }

    public void releaseStream(){
        // Release only stops a playing stream; the wrapped object is kept.
        if (playing) stopStream();
    }

    public void onStart(){
        if (onEvent != null) onEvent.onStart(this);
    }
    /**
     * Only the StreamTitle key is forwarded; metadata under any other key is dropped.
     */
    public void onMeta(String key, String meta){
        if (onEvent != null)
            if ("StreamTitle".equals(key)) onEvent.onMeta(this, meta);
    };
    public void onError(Throwable t){
        if (onEvent != null) onEvent.onError(this, t.getMessage());
    };
}

/*
 * Defines the contract shared by both players: a named stream URL that can be played, stopped and
 * released, plus one optional listener for error, start and metadata events.
 */
package fm.svoeradio.radio.media;

public abstract class AudioStream {

    protected String streamUrl;
    protected String streamName;
    /**
     * Holds a single listener, so a later setOnEventListener replaces it; subclasses check it for
     * null before each event.
     */
    OnEventListener onEvent;

    public AudioStream(String streamName, String streamUrl){
        this.streamName = streamName;
        this.streamUrl = streamUrl;
    }

    public String getName(){
        return streamName;
    }

    public abstract void playStream();
    public abstract void stopStream();
    public abstract void releaseStream();

    public void setOnEventListener(OnEventListener listener){
        onEvent = listener;
    }

    public static class InstantiationException extends Exception {
        public InstantiationException(String msg){
            super(msg);
        }
    }

    public interface OnEventListener {
        void onError(AudioStream stream, String msg);
        void onStart(AudioStream stream);
        void onMeta(AudioStream stream, String meta);
    }
}

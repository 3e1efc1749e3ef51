/*
 * Resolves four stream addresses on a background thread: it downloads each playlist named in the
 * app resources and takes the first usable URL from it. Results go into streamUrls at the indexes
 * given by the constants. The outcome is posted to the activity's UI thread, where the registered
 * InitListener receives either the whole array or an error text.
 */
package fm.svoeradio.radio.net;

import android.util.Log;

import fm.svoeradio.radio.lite.R;
import fm.svoeradio.radio.lite.RadioActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class StreamInit extends NetAgent implements Runnable {

    /**
     * Indexes into streamUrls and into the array passed to InitListener.success.
     */
    public static final int MP3_128 = 0;
    public static final int MP3_64 = 1;
    public static final int AAC_128 = 2;
    public static final int AAC_48 = 3;


    RadioActivity ra;
    InitListener initListener;

    String[] streamUrls = new String[4];

    public StreamInit(RadioActivity ra){
        super();
        this.ra = ra;

    }

    @Override
    public void run() {

        // An exception skips the remaining parses and leaves those slots null; a failed download
        // gives a null playlist, the StringReader throws on it, and the run ends up reporting an
        // error.
        try {
            String mp3_128M3U = getRawData(ra.getString(R.string.mp3_128_m3u), Method.GET);
            String mp3_64M3U = getRawData(ra.getString(R.string.mp3_64_m3u), Method.GET);
            String aac_128M3U = getRawData(ra.getString(R.string.aac_128_m3u), Method.GET);
            String aac_48M3U = getRawData(ra.getString(R.string.aac_48_m3u), Method.GET);

            streamUrls[MP3_128] = getUrlFromM3u(mp3_128M3U);
            streamUrls[MP3_64] = getUrlFromM3u(mp3_64M3U);
            streamUrls[AAC_128] = getUrlFromM3u(aac_128M3U);
            streamUrls[AAC_48] = getUrlFromM3u(aac_48M3U);
        } catch (Exception ignored){}

        Log.d("STREAM GET", "stream mp3 128 = " + streamUrls[MP3_128]);
        Log.d("STREAM GET", "stream mp3 64 = " + streamUrls[MP3_64]);
        Log.d("STREAM GET", "stream aac 128 = " + streamUrls[AAC_128]);
        Log.d("STREAM GET", "stream aac 48 = " + streamUrls[AAC_48]);

        // Success needs all four URLs; a single missing one reports the network error text
        // instead.
        if (streamUrls[MP3_128] == null || streamUrls[MP3_64] == null || streamUrls[AAC_128] == null || streamUrls[AAC_48] == null) {
            reportError(ra.getString(R.string.net_error));
        } else {
            reportSuccess();
        }
    }

    /**
     * Skips lines starting with # and returns the first other line containing http, cut from the
     * scheme onward, so any prefix in front of the address is dropped. Returns null when no line
     * qualifies.
     */
    String getUrlFromM3u(String m3u) throws IOException {
        BufferedReader in = new BufferedReader(new StringReader(m3u));
        String line;
        while ((line = in.readLine()) != null){
            if (line.startsWith("#")) continue;
            int schemaPos;
            if ((schemaPos = line.indexOf("http")) != -1){
                return line.substring(schemaPos);
            }
        }
        return null;
    }


    /**
     * Both reports run on the UI thread and read initListener only there, so a listener set before
     * the post runs still receives the result.
     */
    void reportError(final String errorText){
        ra.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (initListener != null) initListener.error(errorText);
                    }
                }
        );
    }

    void reportSuccess(){
        ra.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (initListener != null) initListener.success(streamUrls);
                    }
                }
        );
    }

    public void setInitListener(InitListener initListener){
        this.initListener = initListener;
    }

    public interface InitListener{
        void success(String[] streamUrls);
        void error(String errorText);
    }
}

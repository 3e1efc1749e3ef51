/*
 * Polls the track-info endpoint every ten seconds on its own thread, decoding the Base64 artist
 * and track fields. Each registered listener is notified once per new date_time value. Listeners
 * are called on the polling thread, and the loop ends when that thread is interrupted while
 * sleeping.
 */
package fm.svoeradio.radio.net;

import android.util.Base64;

import fm.svoeradio.radio.lite.R;
import fm.svoeradio.radio.lite.RadioService;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrackChecker extends NetAgent implements Runnable {

    RadioService rs;
    ArrayList<OnNewSongListener> mOnNewSongListeners = new ArrayList<>();

    String trackInfoUrl;
    String date_time, artist, track;

    public TrackChecker(RadioService rs){
        super();
        this.rs = rs;
        trackInfoUrl = rs.getString(R.string.track_info);
    }

    @Override
    public void run() {
        // Starts empty, so a first successful poll with a non-empty date_time fires the callbacks.
        String stored_date_time = "";
        while (true) {
            try {
                JSONObject trackInfo = getData(trackInfoUrl, Method.GET, "id", "0");
                if (trackInfo != null) {
                    // Fields are stored before the change check, so getDateTime reflects the
                    // latest poll even when no callback fires.
                    date_time = trackInfo.getString("date_time");
                    artist = new String(Base64.decode(trackInfo.getString("artist"), Base64.DEFAULT));
                    track = new String(Base64.decode(trackInfo.getString("track"), Base64.DEFAULT));
                    if (!stored_date_time.equals(date_time)) {
                        stored_date_time = date_time;
                        callBack(date_time, artist, track);
                    }
                }
            } catch (Exception ignored){}
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }


    public void addOnNewSongListener(OnNewSongListener listener){
        mOnNewSongListeners.add(listener);
    };
    public void removeOnNewSongListener(OnNewSongListener listener){
        mOnNewSongListeners.remove(listener);
    };

    public String getDateTime() {
        return date_time;
    }

    void callBack(String date_time, String artist, String song){
        for (int i = 0; i < mOnNewSongListeners.size(); i++){
            mOnNewSongListeners.get(i).onNewSong(date_time, artist, song);
        }
    }

    public interface OnNewSongListener{
        void onNewSong(String date_time, String artist, String song);
    }



}

/*
 * Shows cover art for the current track in an ImageView. It subscribes to the service's
 * TrackChecker and fetches art on a new background thread once on start and again for each new
 * song. Each fetch asks the clip-art endpoint for the record keyed by the track's date_time,
 * decodes its Base64 photo field into an image URL, downloads the bitmap and posts it to the UI
 * thread, falling back to a bundled picture on any failure. Stopping is deferred: stop only sets a
 * flag that the next fetch thread acts on.
 */
package fm.svoeradio.radio.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import fm.svoeradio.radio.lite.R;
import fm.svoeradio.radio.lite.RadioActivity;
import fm.svoeradio.radio.lite.RadioService;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class ClipArtPassiveChecker extends NetAgent implements TrackChecker.OnNewSongListener {

    RadioActivity ra;
    ImageView ca;
    RadioService rs;
    String clipArtUrl;
    Bitmap newImage;
    boolean toStop = false;

    public ClipArtPassiveChecker(RadioActivity ra, ImageView ca){
        super();
        this.ra = ra;
        this.ca = ca;
        clipArtUrl = ra.getString(R.string.track_clipart);
    }

    /**
     * Only a start with no current subscription subscribes; a start arriving before a pending stop
     * is processed just clears the flag and keeps the existing subscription.
     */
    public void start(RadioService rs){
        toStop = false;
        if (this.rs == null) {
            this.rs = rs;
            TrackChecker tc = rs.getTrackChecker();
            tc.addOnNewSongListener(this);
            // Loads art for whatever track the checker last saw; its date_time is null until the
            // checker's first successful poll.
            reloadImage(tc.getDateTime());
        }
    }

    public void stop(){
        if (rs != null) {
            toStop = true;
        }
    }

    @Override
    public void onNewSong(String date_time, String artist, String song) {
        reloadImage(date_time);
    }

    void reloadImage(final String date_time){

        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    // The unsubscribe happens on this worker, at the first reload after stop; that
                    // run still shows the fallback picture because newImage was cleared.
                    if (toStop) {
                        newImage = null;
                        toStop = false;
                        rs.getTrackChecker().removeOnNewSongListener(ClipArtPassiveChecker.this);
                        rs = null;
                    } else {
                        try {
                            JSONObject imgUrlData = getData(clipArtUrl, Method.GET, "id", date_time);
                            String imgUrl = new String(Base64.decode(imgUrlData.getString("photo"), Base64.DEFAULT));
                            // Relative paths get a fixed host prefix, and every whitespace
                            // character becomes %20 before the request is built.
                            if (!(imgUrl.startsWith("http://") || imgUrl.startsWith("https://")))
                                imgUrl = "https://radio.example" + imgUrl;

                            HttpGet request = new HttpGet(imgUrl.replaceAll("\\s", "%20"));
                            HttpResponse response = client.execute(request);

                            InputStream is = response.getEntity().getContent();
                            newImage = BitmapFactory.decodeStream(is);
                            response.getEntity().consumeContent();

                        } catch (Exception | OutOfMemoryError e){
                            newImage = null;
                        }
                    }
                    if (newImage == null) newImage = BitmapFactory.decodeResource(ra.getResources(), R.drawable.samplepic);
                    final Bitmap setImage = newImage;
                    ra.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    ca.setImageBitmap(setImage);
                                }
                            }
                    );
                }
            }
        ).start();
    }
}

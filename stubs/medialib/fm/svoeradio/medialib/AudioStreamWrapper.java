// Stand-in for the player class of the separate Svoe Radio media-library app
// (fm.svoeradio.medialib), which is not to be had here: RadioService loads it when that app is
// installed and signed like this one, and LibAudioStream calls play and stop by reflection.
// It plays the stream on the device's player.
package fm.svoeradio.medialib;

import android.media.MediaPlayer;

import java.io.IOException;

public class AudioStreamWrapper {

    final MediaPlayer player = new MediaPlayer();

    public void play(String url) throws IOException {
        player.setDataSource(url);
        player.prepare();
        player.start();
    }

    public void stop() {
        player.stop();
        player.reset();
    }
}

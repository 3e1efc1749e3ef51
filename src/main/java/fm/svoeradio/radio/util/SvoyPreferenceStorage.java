/*
 * Stores the client id and the stream format and rate in a private SharedPreferences file named
 * after the package. Every key is also prefixed with the package name. Getters return null when a
 * value was never set.
 */
package fm.svoeradio.radio.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SvoyPreferenceStorage {
    static final String	CLIENT_ID = ".clientId";
    static final String	STREAM_FORMAT = ".sformat", STREAM_RATE = ".srate";

    private static SvoyPreferenceStorage instance = null;

    String mPrefix;
    SharedPreferences mPrefs;

    private SvoyPreferenceStorage(Context cnt) {
        mPrefix = cnt.getPackageName();
        mPrefs = cnt.getSharedPreferences(mPrefix + ".Storage", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance, so any Context passed later is ignored.
     */
    public static SvoyPreferenceStorage getInstance(Context cnt) {
        if ( instance == null )
            instance = new SvoyPreferenceStorage(cnt);
        return instance;
    }
    
    public	void putStream(String format, String rate) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(mPrefix + STREAM_FORMAT, format);
        editor.putString(mPrefix + STREAM_RATE, rate);
        // commit writes synchronously, and format and rate are saved in the same edit.
        editor.commit();
    }
    
    public String getStreamFormat() {
		return mPrefs.getString(mPrefix + STREAM_FORMAT, null);
	}

    public String getStreamRate() {
		return mPrefs.getString(mPrefix + STREAM_RATE, null);
	}

	public	void putClientId(String uuid) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(mPrefix + CLIENT_ID, uuid);
        editor.commit();
    }
    
    public String getClientId() {
		return mPrefs.getString(mPrefix + CLIENT_ID, null);
	}
}

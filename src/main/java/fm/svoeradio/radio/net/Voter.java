/*
 * Sends a yes or no vote for an artist and track to a URL held in the app's resources, and shows
 * the server's reply in an alert dialog. Each vote carries a per-install client id and an MD5
 * signature computed over that id and a salt byte array. The constructor derives the salt and
 * loads or creates the id through the preference storage singleton, so it must run before vote.
 * vote does its network work on a new thread and posts the dialog back to the UI thread.
 */
package fm.svoeradio.radio.net;

import android.util.Base64;

import fm.svoeradio.radio.lite.R;
import fm.svoeradio.radio.lite.RadioActivity;
import fm.svoeradio.radio.util.SvoyPreferenceStorage;
import fm.svoeradio.radio.widget.SvoyAlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class Voter extends NetAgent {
	public	enum	Vote { YES, NO }
	
	String id;
	RadioActivity ra;
	byte[] salt;
	
	// Salt material for the vote signature (placeholder values)
	static private int[][] saltMatrix = {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};

	static private long[] saltVector = { 0l, 0l, 0l, 0l,
		0l, 0l, 0l, 0l };

	public Voter(RadioActivity ra) {
		this.ra = ra;
		salt = apply(saltMatrix, saltVector);
		
		SvoyPreferenceStorage storage = SvoyPreferenceStorage.getInstance(ra);
		id = storage.getClientId();
		// On first run no id is stored yet, so a random UUID is made and saved, and later votes
		// reuse it.
		if ( id == null ) {
			id = UUID.randomUUID().toString();
			storage.putClientId(id);
		}
	}
	
	public void run() {
		// Null action
	}

	/**
	 * Builds 64 bytes in row-major order of the 8x8 matrix. Byte i multiplies cell [i/8][i%8] by
	 * one more than the 4-bit nibble of vector[i/8] at bit offset (i%8)*4, then subtracts the
	 * product from 0xff. For example, i=10 takes row 1, column 2 and shifts right by 8 bits.
	 */
	private byte[] apply(int[][] matrix, long[] vector) {
		byte[] array = new byte[64];
		for ( int i = 0; i < 64; i++ )
			array[i] = (byte)(0xff - matrix[i/8][i%8] * ((vector[i/8] >> ((i%8)<<2) & 0xf)+1));
		return array;
	}

	public void vote(final Vote choice, final String artist, final String track) {
		new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
			    	MessageDigest digester = MessageDigest.getInstance("MD5");
	                digester.update(id.getBytes());
	                digester.update(salt);
	            	// YES sends "1" and NO sends "-1". BigInteger prints the digest as unsigned
	            	// hex without leading zeros. Artist and track go out as Base64 with no line
	            	// breaks.
	            	final String report = getRawData(ra.getString(R.string.vote_url), Method.GET,
                            "value", choice == Vote.YES ? "1" : "-1", "id", id,
                            "md5", new BigInteger(1, digester.digest()).toString(16),
                            "art", Base64.encodeToString(artist.getBytes(), Base64.NO_WRAP),
                            "trk", Base64.encodeToString(track.getBytes(), Base64.NO_WRAP));
                    // The dialog must be built on the UI thread, and a null reply shows as an
                    // empty message.
                    ra.runOnUiThread(new Runnable() { public void run() {
                    	SvoyAlertDialog reportDialog = new SvoyAlertDialog(ra);
                    	reportDialog.setTitle("Голосование");
                        reportDialog.setMessage(report == null ? "" : report);
                        reportDialog.show();
                    }});
	    		} catch ( Exception e ) {}
			}}).start();
    }
}

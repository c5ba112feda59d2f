package com.valmelia.lagu.natal.christmass.song.offline;

import android.widget.Toast;

/**
 * Closes the pending dialog and reports that track
 * information could not be obtained.
 */
final class UnableToGetInfoTask implements Runnable {
	
	final Audio448656 audio;
	
	/**
	 * @param audio Audio448656 instance.
	 */
	UnableToGetInfoTask(Audio448656 audio) {
		this.audio = audio;
	}
	
	// Close the dialog and display an error message
	@Override
	public final void run() {
		// Only dialog 3 is closed; the load notification and info fields are left unchanged.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();				
	}
	
} // class UnableToGetInfoTask

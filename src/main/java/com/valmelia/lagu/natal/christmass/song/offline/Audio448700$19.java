/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.widget.Toast;

final class Audio448700$19 implements Runnable {
	final Audio448700 activity;

	Audio448700$19(Audio448700 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.valmelia.lagu.natal.christmass.song.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio448698 activity;

	TrackInfoErrorTask(Audio448698 audio448698) {
		activity = audio448698;
	}

	/**
	 * A Toast must be shown from a Looper thread, so this is run as a Runnable.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

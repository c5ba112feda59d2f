package com.valmelia.lagu.natal.christmass.song.offline;

import android.widget.Toast;

final class Audio448700$19 implements java.lang.Runnable {
	final Audio448700 this$0;

	Audio448700$19(Audio448700 activity) {
		super();
		this.this$0 = activity;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

/*
 * Fills the activity's track fields from a TrackInfo result and the item's own title and
 * description, then marks track info as shown. It removes dialog 3 first, clears old info, asks
 * for an update and opens dialog 2.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448700$17 implements TrackInfoListener {
	final Audio448700 activity;
	final AudioItem item;

	Audio448700$17(Audio448700 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackTitle = this.item.title;
		// A null result blanks artist, album and year instead of keeping earlier values.
		if (result != null) {
			this.activity.trackArtist = result.artist;
			this.activity.trackAlbum = result.album;
			this.activity.trackYear = result.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.setupTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.requestUpdate();
		this.activity.showDialog(2);
	}
}

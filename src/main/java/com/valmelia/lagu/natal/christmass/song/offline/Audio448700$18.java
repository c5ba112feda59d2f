/*
 * Shows track info for an item without looking anything up. It removes dialog 3 and fills only the
 * title and description from the item, with the other fields blank. Here requestUpdate runs before
 * the fields are set and setupTrackInfo is called.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448700$18 implements Runnable {
	final Audio448700 activity;
	final AudioItem item;

	Audio448700$18(Audio448700 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.requestUpdate();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.setupTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}

package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448700$17 implements com.valmelia.lagu.natal.christmass.song.offline.TrackInfoListener {
	final Audio448700 this$0;
	final AudioItem val$item;

	Audio448700$17(Audio448700 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(com.valmelia.lagu.natal.christmass.song.offline.TrackInfo result) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackTitle = this.val$item.title;
		// A null result blanks artist, album and year so that the previous track's values are not
		// shown.
		if (result != null) {
			this.this$0.trackArtist = result.artist;
			this.this$0.trackAlbum = result.album;
			this.this$0.trackYear = result.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The Shoutcast field is always cleared for these items.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.setupTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.requestUpdate();
		this.this$0.showDialog(2);
	}
}

package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448700$18 implements java.lang.Runnable {
	final Audio448700 this$0;
	final AudioItem val$item;

	Audio448700$18(Audio448700 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.requestUpdate();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$item.description;
		this.this$0.setupTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

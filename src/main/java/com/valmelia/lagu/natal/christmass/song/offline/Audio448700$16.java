package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Listener for metadata loading
 */
final class Audio448700$16 implements com.valmelia.lagu.natal.christmass.song.offline.MetadataTask.LoadListener {
	final Audio448700 this$0;
	final AudioItem val$item;

	Audio448700$16(Audio448700 activity, AudioItem item) {
		super();
		this.this$0 = activity;
		this.val$item = item;
	}
	
	@Override
	public final void onLoad(com.valmelia.lagu.natal.christmass.song.offline.StationInfo result) {
		this.this$0.showTrackInfoDialog(this.val$item, result);
	}
	
	@Override
	public final void onError(String html, int statusResult) {
		// Only results -3 and -1 keep the returned html in lastBadHtml. Any other code leaves it
		// unchanged.
		if ((statusResult == -3 || statusResult == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}

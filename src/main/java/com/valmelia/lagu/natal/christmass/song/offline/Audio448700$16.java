/*
 * Callback for loading metadata of one AudioItem. On success the activity shows its track-info
 * dialog for the item and result. On an error with status -3 or -1, the returned HTML is kept in
 * the activity's lastBadHtml.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Listener for metadata loading
 */
final class Audio448700$16 implements MetadataTask.LoadListener {
	final Audio448700 activity;
	final AudioItem item;

	Audio448700$16(Audio448700 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoad(StationInfo result) {
		this.activity.showTrackInfoDialog(this.item, result);
	}
	
	@Override
	public final void onError(String html, int statusResult) {
		// Any other status value is dropped, and nothing is shown.
		if ((statusResult == -3 || statusResult == -1)) {
			this.activity.lastBadHtml = html;
		}
	}
}

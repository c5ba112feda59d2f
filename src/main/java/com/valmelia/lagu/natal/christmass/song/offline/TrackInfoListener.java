package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Receives the tags that AssetLoaderTask or RemoteLoaderTask read, on the UI thread.
 */
interface TrackInfoListener {
	// info is null when the source could not be read.
	void onTrackInfo(TrackInfo info);
}

/*
 * Carries four display tags of one track from a loader task to the screen that shows them.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, as the platform's MediaMetadataRetriever reads them; a tag the source does
 * not hold is null.
 */
class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
	// The source's URL when it is a stream (it has no duration); only RemoteLoaderTask sets it.
	String streamUrl;

	/**
	 * Needs a retriever whose data source is already set; RemoteLoaderTask releases it after this.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}

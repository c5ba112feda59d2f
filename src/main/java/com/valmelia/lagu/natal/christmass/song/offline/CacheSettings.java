/*
 * Gives fixed answers for the cache switches. Every method returns true, so callers that check
 * them always take the enabled path.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * The switches of the audio cache. The app has no setting that turns them off, so both are on.
 */
public class CacheSettings {

	/** Whether tracks may be downloaded to and deleted from the cache. */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** The name AudioCacheService uses for isCacheEnabled(). */
	public static boolean isEnabled() {
		return isCacheEnabled();
	}

	/** Whether items left QUEUED are handed to the downloader again. */
	public static boolean isQueueEnabled() {
		return true;
	}
}

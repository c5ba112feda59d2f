/*
 * Callback types passed between the audio cache maps and their clients.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * What AudioCacheService offers its bound clients. A StatusListener hears of every status change
 * of an item of an AudioCacheMap.
 */
public interface AudioCacheCallbacks {

	interface StatusListener {
		/**
		 * AudioCacheMap calls this only when a status really changes, and after it has released
		 * its lock.
		 */
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}

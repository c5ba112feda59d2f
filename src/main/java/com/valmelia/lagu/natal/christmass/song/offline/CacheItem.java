/*
 * Holds one track's mutable cache record. empty() gives the defaults: state NONE, not saved, an
 * empty file name and progress 0.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * One entry of an AudioCacheMap: the track's state, whether its file is saved, the file's name in
 * the cache folder and the remembered playback position.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean saved;
	public String fileName = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}

/*
 * Started service that records a finished download in a cache map and writes that map back to
 * disk, staying in the foreground meanwhile.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the map AUDIO_CACHE_FILENAME, which is not
 * the current one (the registered map, else the stored one, else a new one), and saves that map.
 * Reports SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends Service {

	private static final String BROADCAST = "com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.valmelia.lagu.natal.christmass.song.offline.extra.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// It is started as a foreground service; the channel is AudioCacheService's.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			// The registered map comes first, so in-memory changes made since the last save are
			// kept. Falling back to the stored file and then to a new map records the download
			// even when no cache exists yet.
			AudioCacheMap map = AudioCacheService.findCache(file);
			if (map == null) {
				map = AudioCacheLoader.load(this, file);
			}
			if (map == null) {
				map = new AudioCacheMap(null);
			}
			// Only the file name is stored: a PATH of ".../1f_a.mp3" keeps "1f_a.mp3", which
			// getFilePath later joins with the cache folder. A missing PATH throws here and
			// reports ERROR.
			map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			map.setSavedFlag(key, true);
			// The status is set last, so a status listener reacting to DOWNLOADED already finds
			// the file name and saved flag in place.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.save(this, file, map);
		} catch (Exception e) {
			// Any exception while loading, updating or saving reports ERROR; the broadcast still
			// goes out and the service still stops.
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

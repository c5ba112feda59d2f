/*
 * Started service that writes a registered cache map to disk while running in the foreground, then
 * reports the outcome in a local broadcast carrying the request's extras.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to the app-private
 * file of that name, and reports SAVED, CANCELLED (no map under that name) or ERROR.
 */
public class AudioCacheSaver extends Service {

	private static final String BROADCAST = "com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// It is started as a foreground service; the channel is AudioCacheService's.
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a map currently registered under that name can be saved; nothing is read from disk
		// here.
		AudioCacheMap map = AudioCacheService.findCache(file);
		String result = "CANCELLED";
		if (map != null) {
			try {
				save(this, file, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The action is BROADCAST plus the result, for example
		// "...AudioCacheSaver.broadcast.SAVED".
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		// Passing true removes the foreground notification as well.
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	static void save(Context context, String file, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE creates the file, or truncates an existing one, in the app's private files
		// folder, so the old content is replaced.
		OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
		try {
			// write holds the map's lock throughout, so changes from other threads wait until the
			// whole map has been written.
			map.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

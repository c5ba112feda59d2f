/*
 * Started service that loads a saved cache map on the main thread and announces the outcome
 * through a local broadcast.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private map file FILENAME, registers the map with AudioCacheService.registerCache,
 * and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras (MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {

	private static final String BROADCAST = "com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The request must carry EXTRA_FILENAME. A name with no stored file leaves the result at
		// FILE_NOT_FOUND.
		String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "FILE_NOT_FOUND";
		try {
			AudioCacheMap map = load(this, file);
			if (map != null) {
				AudioCacheService.registerCache(file, map);
				result = "LOADED";
			}
		} catch (Exception e) {
			// Parse failures from AudioCacheMap.read, such as an unknown state name or a bad
			// number, end up here as ERROR.
			result = "ERROR";
		}
		// The action is BROADCAST followed by the result, for example
		// "...AudioCacheLoader.broadcast.LOADED". The request's extras are copied so a receiver
		// can match the reply to its request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
		// stopSelf(startId) stops the service only if no later start has arrived, so overlapping
		// requests are each handled.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** The map stored in the file, or null when there is no such file. */
	static AudioCacheMap load(Context context, String file) throws IOException {
		// The name is resolved inside the app's private files folder.
		File f = context.getFileStreamPath(file);
		if (!f.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(f);
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

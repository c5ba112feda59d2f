package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it the playlists they load and expand on
 * their worker threads through the two statics below.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/** The last playlist a manager loaded; guarded by the class lock (managers run on workers). */
	private static Playlist loadedPlaylist;

	/** A manager loaded a fresh playlist from its file: keep it for the service. */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** A manager expanded the given template into a new playlist: a kept copy of it is stale. */
	static synchronized void onPlaylistExpanded(Playlist template) {
		if (loadedPlaylist != null && loadedPlaylist.isSameAs(template))
			loadedPlaylist = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

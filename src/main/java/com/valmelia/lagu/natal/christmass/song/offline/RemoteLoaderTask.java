/*
 * Reads one URL's tags off the UI thread and hands the result, or null on failure, to its listener
 * on the UI thread.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at an http(s) URL. A source without a duration is a stream: its URL is
 * handed on in TrackInfo.streamUrl.
 */
final class RemoteLoaderTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	RemoteLoaderTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only params[0] is read, and an empty header map goes with it.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			TrackInfo info = new TrackInfo(retriever);
			// A missing duration marks a stream; the tags read so far are still returned with the
			// URL.
			if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
				info.streamUrl = params[0];
			}
			return info;
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A source that cannot be opened or read throws a RuntimeException, and the listener
			// gets null.
			return null;
		} finally {
			try {
				// release() is declared to throw IOException, so the failure is caught here and
				// the result stands.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}

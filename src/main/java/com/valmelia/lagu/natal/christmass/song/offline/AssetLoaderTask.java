/*
 * Background task that reads a bundled asset's tags with MediaMetadataRetriever and hands the
 * resulting TrackInfo, or null on failure, to its listener on completion.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its AssetFileDescriptor, which it closes when done.
 */
final class AssetLoaderTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetLoaderTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is read; any further arguments are ignored.
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's bytes inside the packed file, which the
			// bare descriptor alone does not describe.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Null reaches onPostExecute, so the listener must accept it as a failed read.
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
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

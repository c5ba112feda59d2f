package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Listener for the result of loading an audio item.
 */
final class AudioDownloadListener implements MetadataTask.LoadListener {
	
	final Audio448656 audio;
	final AudioItem item;
	
	/**
	 * @param audio Audio448656 instance.
	 * @param item Audio item to load.
	 */
	AudioDownloadListener(Audio448656 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// The audio item has been loaded, so hand the result to the activity
	@Override
	public final void onLoad(StationInfo result) {
		audio.showTrackInfo(item, result);
	}
	
	// Error loading the audio item; the message is kept for codes -3 and -1
	@Override
	public final void onError(String msg, int code) {
		// Other codes are ignored, so lastBadHtml keeps whatever message it held before.
		if (code == -3 || code == -1)
			audio.lastBadHtml = msg;
	}
	
} // class AudioDownloadListener

package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Listener to receive track information for the currently loading audio.
 */
final class AudioInfoListener implements TrackInfoListener {
	
	final Audio448656 audio;
	final AudioItem item;
	
	/**
	 * @param audio Audio448656 instance.
	 * @param item Currently loading audio item.
	 */
	AudioInfoListener(Audio448656 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	// Track information has been loaded
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// Dialog 3 and the load notification are closed before the info fields are filled and
		// dialog 2 is shown.
		audio.removeDialog(3);
		audio.dismissLoadNotification();
		audio.infoTitle = item.title;
		// A null info still clears artist, album and year, so nothing from an earlier track is
		// left behind.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoYear = info.year;
		} else {				
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.requestAudioFocus();
		audio.showingInfo = true;
		audio.updateStatusMessage();
		audio.showDialog(2);
		
	} // onTrackInfo
	
} // class AudioInfoListener

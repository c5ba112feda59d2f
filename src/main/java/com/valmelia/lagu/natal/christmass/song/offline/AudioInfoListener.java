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
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info still clears artist, album and year, so nothing from an earlier track is
		// left behind.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {				
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupTrackInfo();
		audio.showingTrackInfo = true;
		audio.requestUpdate();
		audio.showDialog(2);
		
	} // onTrackInfo
	
} // class AudioInfoListener

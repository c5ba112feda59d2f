package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Shows the track dialog for the currently loading audio
 * without any extra track information.
 */
final class AudioInfoReadyTask implements Runnable {
	
	final Audio448656 audio;
	final AudioItem item;
	
	/**
	 * @param audio Audio448656 instance.
	 * @param item Currently loading audio item.
	 */
	AudioInfoReadyTask(Audio448656 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as AudioInfoListener with null info, except that the status message is
		// updated before the fields are set.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.requestUpdate();
		
		// Show the dialog with empty track info
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setupTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
	} // run
	
} // class AudioInfoReadyTask

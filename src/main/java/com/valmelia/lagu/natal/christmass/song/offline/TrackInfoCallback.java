/*
 * Fills the Audio448658 track info fields from a TrackInfo result and the bound item. It removes
 * dialog 3 first and shows dialog 2 last.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio448658 audio;
    final AudioItem item;
    TrackInfoCallback(Audio448658 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. Title and description still come from the
        // item.
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // setupTrackInfo runs after all fields are set. showingTrackInfo is true before
        // requestUpdate runs.
        audio.setupTrackInfo();
        audio.showingTrackInfo = true;
        audio.requestUpdate();
        audio.showDialog(2);
    }
}

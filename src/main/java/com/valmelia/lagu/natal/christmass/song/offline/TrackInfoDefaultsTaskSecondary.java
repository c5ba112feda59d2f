/*
 * Shows track info for an Audio448692 item from its title and description only. All other fields
 * stay blank.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

final class TrackInfoDefaultsTaskSecondary implements Runnable {
    final Audio448692 audio;
    final AudioItem item;
    TrackInfoDefaultsTaskSecondary(Audio448692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // requestUpdate runs before the fields are filled and before showingTrackInfo becomes
        // true.
        audio.requestUpdate();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.setupTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

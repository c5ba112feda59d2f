package com.valmelia.lagu.natal.christmass.song.offline;

final class Audio448698$17 implements TrackInfoListener {
    Audio448698$17(Audio448698 audio448698, AudioItem audioitem) {
        activity = audio448698;
        item = audioitem;
    }

    /**
     * A null trackinfo leaves artist, album and year blank. Title and description always come from
     * the item. Every field is set before setupTrackInfo and before dialog 2 is shown, and
     * dialog 3 is removed first.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfo();
        activity.showingTrackInfo = true;
        activity.requestUpdate();
        activity.showDialog(2);
    }

    final Audio448698 activity;
    final AudioItem item;
}

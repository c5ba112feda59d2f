package com.valmelia.lagu.natal.christmass.song.offline;

final class TrackInfoFallbackTask implements Runnable {
    TrackInfoFallbackTask(Audio448698 audio448698, AudioItem audioitem) {
        activity = audio448698;
        item = audioitem;
    }

    /**
     * Shows the item with blank artist, album and year. Unlike the listener path,
     * requestUpdate runs here before the fields are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.requestUpdate();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setupTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio448698 activity;
    final AudioItem item;
}

/*
 * Adapts MetadataTask.LoadListener for one Audio448658 item.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Passes loaded station info for one item on to loadTrackInfo.
 */
final class AudioLoadCallback implements MetadataTask.LoadListener {
    final Audio448658 audio;
    final AudioItem item;
    AudioLoadCallback(Audio448658 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoad(StationInfo stationInfo) {
        audio.loadTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String responseBody, int errorId) {
        // Only error ids -3 and -1 keep the response body in lastBadHtml. Other ids have no
        // effect.
        if(errorId == -3 || errorId == -1) {
            audio.lastBadHtml = responseBody;
        }
    }
}

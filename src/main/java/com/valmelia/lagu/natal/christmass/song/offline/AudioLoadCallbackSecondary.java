/*
 * Adapts MetadataTask.LoadListener for one Audio448692 item, as AudioLoadCallback does for
 * Audio448658.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * Passes loaded station info for one item on to showTrackInfo.
 */
final class AudioLoadCallbackSecondary implements MetadataTask.LoadListener {
    final Audio448692 audio;
    final AudioItem item;
    AudioLoadCallbackSecondary(Audio448692 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoad(StationInfo stationInfo) {
        audio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(String responseBody, int errorId) {
        // Only error ids -3 and -1 store the response body in lastFailedUrl. Other ids are
        // ignored.
        if(errorId == -3 || errorId == -1) {
            audio.lastFailedUrl = responseBody;
        }
    }
}

package com.valmelia.lagu.natal.christmass.song.offline;

import android.widget.Toast;

/**
 * Does what TrackInfoErrorTask does, for an Audio448692: it removes dialog 3 and shows the long
 * track info failure toast.
 */
final class TrackInfoErrorTaskSecondary implements Runnable {
    final Audio448692 audio;
    TrackInfoErrorTaskSecondary(Audio448692 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

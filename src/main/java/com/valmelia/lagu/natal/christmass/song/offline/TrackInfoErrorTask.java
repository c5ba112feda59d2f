/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    /**
     * Typed as Activity so the same task serves Audio448658 and Audio448698.
     */
    final Activity audio;
    TrackInfoErrorTask(Audio448658 audio) {
        this.audio = audio;
    }

    TrackInfoErrorTask(Audio448698 audio448698) {
        audio = audio448698;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

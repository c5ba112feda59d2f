package com.valmelia.lagu.natal.christmass.song.offline;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups (stream status, asset tags, remote tags). A screen keeps the one
 * it runs in a field of this type and stops it with cancel(true); a cancelled task calls nothing
 * back, because AsyncTask skips onPostExecute, where the tasks call their listeners.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

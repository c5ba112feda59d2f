/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a saved playlist by filename and
 * rejects it as STALE when it is too old; on success it becomes the static current playlist.
 * EXPAND rebuilds that current playlist with tracks read from string-array resources and can then
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in
 * a volatile field and in private shared preferences, so other components can poll it through
 * getStatus. CANCEL is acted on in onStartCommand, ahead of the queue, by flagging the running
 * loader and builder.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.valmelia.lagu.natal.christmass.song.offline.Playlist.PlaylistBuilder;
import com.valmelia.lagu.natal.christmass.song.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448658_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix. Extra keys use extraPrefix, which lacks the
     * Audio448658 segment.
     */
    private static final String prefix = "com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.";
    private static final String extraPrefix = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.";
    /**
     * LOAD, EXPAND and SAVE run in onHandleIntent. CANCEL takes effect in onStartCommand.
     */
    final static String ACTION_LOAD = prefix + "action.LOAD";
    final static String ACTION_EXPAND = prefix + "action.EXPAND";
    final static String ACTION_SAVE = prefix + "action.SAVE";
    final static String ACTION_CANCEL = prefix + "action.CANCEL";

    /**
     * Resource ids of the four string arrays that EXPAND reads. An absent extra reads as 0.
     */
    final static String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXPAND also gets a filename that is not the empty string.
     */
    final static String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * get them.
     */
    final static String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_ERROR = prefix + "broadcast.ERROR";

    final static String EXTRA_FILENAME = extraPrefix + "FILENAME";
    /**
     * LOAD uses one day when this extra is missing. A value of 0 or less turns the age check off;
     * createLoadIntent passes 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    final static String EXTRA_STATUS = extraPrefix + "STATUS";
    /**
     * Preferences file holding PREF_STATUS, whose value is a PlaylistStatus name written by
     * setStatus.
     */
    private static final String PREFS = "com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getPrefix() {
        return prefix;
    }

    public Audio448658_PlaylistManager() {
        super("Audio448658_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance within the process. A successful LOAD or EXPAND
     * replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio448658_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last setStatus call. broadcastError and the NOT_LOADED broadcast send its name,
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder hold the most recent worker objects, so the main thread can flag them
     * from onStartCommand or onDestroy.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a loader that is saving at that point is not marked
        // CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.StoreState.CANCELLED;
        }
        if(builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives. onHandleIntent
            // would see the cancel only after the queued work before it finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = PlaylistLoader.StoreState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super, which queues it; its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename gives ERROR_LOADING and an error broadcast without
                // creating a loader.
                if(filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns, so a cancel wins even when a playlist came
                    // back. Because && binds tighter than ||, it also tests the cancel flag, the
                    // loader and any builder left from an earlier EXPAND.
                    if(cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if (playlist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Audio448658_PlaylistManager.currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                    } else {
                        // Here the status is the one loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. It goes in EXTRA_STATUS so receivers can tell the causes
                        // apart.
                        final Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(EXTRA_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
                // Without one it ends at ERROR_EXPANDING with no filename or id.
                final Playlist oldPlaylist = Audio448658_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null) {
                    final String playlistId = oldPlaylist.id;
                    // All four ids must name string arrays, since each is passed to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null filename passes the empty-string test. If the extra is
                    // true, savePlaylist then rejects the null with ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build starts ends here, before any builder
                    // is created.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel it
                            // while addTracks and build run.
                            builder = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if(builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the old playlist's id, title,
                                // author, version, description, artwork, folder (as path) and
                                // owner class name. Only the tracks come from resources.
                                builder.author = oldPlaylist.author;
                                builder.version = oldPlaylist.version;
                                builder.description = oldPlaylist.description;
                                builder.artwork = oldPlaylist.artwork;
                                builder.path = oldPlaylist.folder;
                                builder.ownerClassName = oldPlaylist.ownerClassName;
                                // A null result from build ends in ERROR_EXPANDING below, unless
                                // the builder reports cancellation.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so it wins even when build returned a
                    // playlist.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the expanded playlist, before currentPlaylist
                        // is replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent returnIntent = new Intent();
                            returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio448658_PlaylistManager.currentPlaylist = playlist;
                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(returnIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is current, savePlaylist gives
                // ERROR_SAVING.
                final Playlist playlist = Audio448658_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
     * In every other case the status records why and null comes back. The new loader goes into the
     * field so a cancel can flag it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure null is returned; a failure sets ERROR_LOADING.
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // The age check applies only when maxAgeMillis is above 0. With one day
                    // (86,400,000 ms), a timestamp 90,000,000 ms old gives STALE. A timestamp
                    // 5,000 ms in the future gives an age of -5,000, which is also STALE.
                    if (maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent makes it
                        // current, so getCurrentPlaylist still returns the previous one during
                        // this call.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * the loader field is not touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            boolean saved = false;
            // Replaces the loader field. onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only when save returns without an IOException. Unchecked exceptions
                    // propagate past this block.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(returnIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(! saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then preferences are written with commit, which is synchronous.
     * getStatus elsewhere therefore sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string is converted back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Preferences keep the last status after the service stops, so these helpers report the last
     * recorded state, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns the age check off,
     * so a saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(Audio448658_PlaylistManager.ACTION_LOAD, null, context, Audio448658_PlaylistManager.class);
        loadIntent.putExtra(Audio448658_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio448658_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Status is always attached. The filename and playlist id are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            returnIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(returnIntent);
    }
}

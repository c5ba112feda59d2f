/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome as a local broadcast and records progress as a PlaylistStatus in private
 * SharedPreferences, which other components read through the static helpers. LOAD reads a file
 * through Playlist.PlaylistLoader, checks its age and makes the result current. EXPAND takes the
 * current playlist as a template, fills its tracks from string-array resources through
 * Playlist.PlaylistBuilder, and can save the result afterwards. SAVE writes the current playlist,
 * and a CANCEL intent is caught in onStartCommand, setting state that the worker checks after its
 * long steps.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448700_PlaylistManager extends IntentService {

    /**
     * Doubles as the SharedPreferences file name used by setStatus and getStatus, so changing it
     * loses access to any status already stored.
     */
    private static final String ACTION_PREFIX = "com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS";
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read EXTRA_STATUS
     * from this field, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * A new loader is created for every load and every save, so this always refers to the most
     * recent file operation, which is what cancellation targets.
     */
    private volatile Playlist.PlaylistLoader playlistFile;  // reads and writes the playlist file.
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by package callers through the
     * accessors below. It is the template for EXPAND and the source for SAVE, and it is replaced
     * when a load or an expansion succeeds.
     */
    private static Playlist currentPlaylist;
    private static final String STATUS_KEY = "STATUS";

    public Audio448700_PlaylistManager() {
        super("Audio448700_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled, unless the status is SAVING, so a save
        // that is under way is not interrupted by destruction.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
            if (this.playlistFile.isLoading() || this.playlistFile.isSaving()) this.playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isStarted())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The CANCEL intent is still passed to super
        // and later reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) this.playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (this.playlistBuilder != null) this.playlistBuilder.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent -- if action is ACTION_EXPAND, also some action_extras to register the playlist and load the audio
     *               files from their id's.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Shared by both the LOAD and EXPAND branches; null at the end of a branch means that
        // branch produced nothing.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are treated as stale.
                // createLoadIntent() passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any file access; when the name is null, the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load because a cancel can arrive while it runs; the builder
                // test can also catch a builder left cancelled by an earlier EXPAND in this same
                // instance.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                        || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null result covers stale, missing or unreadable files; loadPlaylist has
                // already set the matching status, which travels in EXTRA_STATUS.
                if (playlist != null) {
                    this.broadcastPlaylistLoaded(playlist, filename);
                } else {
                    this.broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Must already have been set by a successful LOAD or an earlier expansion;
                // otherwise expansion fails at once.
                final Playlist unexpandedTemplate = currentPlaylist;
                if (unexpandedTemplate == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistID = unexpandedTemplate.id;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving here. A null filename passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, unexpandedTemplate.id);
                    return;
                } else if (unexpandedTemplate != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder takes id and title from the template; the remaining metadata
                        // is copied field by field below, with the template's folder becoming the
                        // builder's path.
                        this.playlistBuilder = new Playlist.PlaylistBuilder(unexpandedTemplate.id, unexpandedTemplate.title);
                        if (this.playlistBuilder != null) {
                            // The four arrays are handed to addTracks together, so each resource
                            // id must name a string array.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            this.playlistBuilder.description = unexpandedTemplate.description;
                            this.playlistBuilder.author = unexpandedTemplate.author;
                            this.playlistBuilder.version = unexpandedTemplate.version;
                            this.playlistBuilder.artwork = unexpandedTemplate.artwork;
                            this.playlistBuilder.path = unexpandedTemplate.folder;
                            this.playlistBuilder.ownerClassName = unexpandedTemplate.ownerClassName;
                            playlist = this.playlistBuilder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel delivered through onStartCommand calls playlistBuilder.cancel(), so the
                // build may finish and still be discarded here.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                    return;
                }
                if (playlist != null) {
                    // Set before any save, so with saveAfterExpanding the status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist replaces the template: AudioService is given it here,
                    // and broadcastPlaylistExpanded() makes it current.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        this.broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here and again inside savePlaylist; while it reads SAVING, onDestroy leaves
                // the loader alone.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) return;  // nothing to do, the flag is already set by onStartCommand()
        }
    }

    /**
     * Returns the loaded playlist only when the file is read and fresh enough. Otherwise it
     * returns null, with the status set to NOT_FOUND, ERROR_LOADING or STALE, or left unchanged
     * when the loader reports cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Captured before the load, so the time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (this.playlistFile.isCancelled()) return null;
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // With maxAgeMillisecs of 86,400,000 (one day), a timestamp 90,000,000 ms before
                // now gives an age of 90,000,000, which is over the limit, so the result is STALE
                // and null. A timestamp in the future gives a negative age, which is also treated
                // as stale. A limit of 0 skips the check entirely.
                long fileAge = now - this.playlistFile.timestamp;
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) this.setStatus(PlaylistStatus.STALE);
                else {
                    playlist = this.playlistFile.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, but currentPlaylist is
                    // only replaced later by broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass and would
                // otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and sends the saved broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a cancel or onDestroy during the save acts on this loader,
            // not on an earlier one.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) return;
            try {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and the persisted copy together. commit() writes synchronously,
     * which is acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reflects the last setStatus call even if the service
        // is no longer running.
        return Audio448700_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio448700_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio448700_PlaylistManager.getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so any readable file is accepted regardless of
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio448700_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the age check
        return intent;
    }

    // broadcasters
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The trailing dot matches the form of the action and broadcast strings built from the prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX + "."; }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is updated before sending, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so receivers can
        // decide whether to expand instead.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the current one before the broadcast, replacing the
            // template it was built from.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after a save succeeds; failures go through broadcastError instead.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, chosen by
 * the intent action, and reports each outcome as a local broadcast. A static current playlist
 * links the jobs: a successful load or expansion stores into it, while expand and save read from
 * it, so those two need a playlist loaded or set earlier. Each step writes its status both to a
 * volatile field and to shared preferences, so the static helpers can read it without a service
 * instance. Cancel requests are handled on arrival in onStartCommand, which flags the running
 * loader or expander so the worker can stop.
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

/**
 * Loads, expands and saves playlists on a worker thread.
 */
public class Audio448656_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives the service instance; expand and save read it, and setCurrentPlaylist
	 * lets other code supply one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Actions pick the job in onHandleIntent, broadcast names tag the replies, and extras carry
	 * request parameters and the reply's status name, file name and playlist id.
	 */
	static final String
		ACTION_LOAD = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.LOAD",
		ACTION_CANCEL = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.CANCEL",
		ACTION_SAVE = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.EXPAND",
		
		PLAYLIST_LOADED = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		
		PLAYLIST_EXPANDED = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_SAVED",
		PLAYLIST_ERROR = "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.ERROR",
		
		EXTRA_STATUS = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every action and broadcast name above starts with this prefix, so a receiver can match all
	 * of them by prefix through getActionPrefix.
	 */
	private static final String ACTION_PREFIX =
			"com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.";  // action prefix
	/**
	 * Preferences file where setStatus stores the status name under SP_STATUS for getStatus to
	 * read back.
	 */
	private static final String SP =
			"com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager";  // shared preferences file name
	private static final String SP_STATUS = "STATUS";  // key for current status

	public Audio448656_PlaylistManager() {
		super("Audio448656_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask a running load or expansion to stop; a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		if (expander != null)
			if (expander.isStarted() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// On cancel, set the flag, ask the loader/expander to stop and stop the service.
			final String action = intent.getAction();
			// IntentService queues intents and handles them one at a time, so a cancel waiting for
			// onHandleIntent would sit behind the running job; here it takes effect at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued, cancel included; onHandleIntent later reaches the empty
		// cancel branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		// Loading files
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the name is checked, so an empty or null name ends as
			// ERROR_LOADING with an error broadcast.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 h. createLoadIntent passes 0, which disables the age check.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// loadPlaylist sets the final status itself; only this method stores the result in
			// currentPlaylist.
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);			
			// Report a cancellation instead of a result if loading or expanding was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null playlist sent here carries STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist != null) {
				final Intent response = new Intent();
				response.setAction(PLAYLIST_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// Save the playlist in the static field
				currentPlaylist = playlist;
				response.putExtra(EXTRA_FILENAME, fileName);
				response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(response);
			} else {
				final Intent response = new Intent();
				response.setAction(PLAYLIST_NOT_LOADED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells the receiver why nothing was loaded.
				response.putExtra(EXTRA_STATUS, status.name());
				response.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(response);
			}
		
		// Expanding groups
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The expansion template is whatever was last loaded or set; its id is kept for the
			// error broadcasts below.
			Playlist unexpandedTemplate = currentPlaylist;
			if (unexpandedTemplate == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String reExpandPlaylistId = unexpandedTemplate.id;
			// Each id must name a string array resource, since getStringArray throws for an id
			// that names none.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off, but a null name passes; with the flag set,
			// savePlaylist(playlist, null) then fails its name check and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedTemplate.id);
				return;
			} else if (unexpandedTemplate != null) {
				final Resources res = getResources();
				if (res != null) {
					// The builder takes the template's id, title and other metadata, and gets its
					// tracks from the four resource arrays.
					expander = new Playlist.PlaylistBuilder(unexpandedTemplate.id,
							unexpandedTemplate.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						final String trackTypesStrArr[] = res.getStringArray(trackTypesResId);
				        expander.description = unexpandedTemplate.description;
				        expander.version = unexpandedTemplate.version;
				        expander.author = unexpandedTemplate.author;
				        expander.artwork = unexpandedTemplate.artwork;
				        expander.path = unexpandedTemplate.folder;
				        expander.ownerClassName = unexpandedTemplate.ownerClassName;
						playlist = expander.addTracks(files, titles, descriptions, trackTypesStrArr).build();
					}
				}
			}
			// A cancel from onStartCommand during build leaves the expander cancelled, which is
			// reported as CANCELLED_EXPANDING with the template id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, reExpandPlaylistId);
				return;
			}
			if (playlist != null) {
				// AudioService is told before the broadcast goes out; any save comes after it,
				// moving the status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent response = new Intent();
					response.setAction(PLAYLIST_EXPANDED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// Save the playlist in the static field
					currentPlaylist = playlist;
					response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(response);
				}
				if (saveAfterExpanding)
					savePlaylist(playlist, fileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, reExpandPlaylistId);
			}
		
		// Saving files
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist is current, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
			
		// Cancelling operation
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancellation is handled in onStartCommand().
		}
		
	} // onHandleIntent
	
	// Loads and returns the specified local playlist
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so load time does not count toward the age.
				// With the default one day (86,400,000 ms) and a file stamped 25 hours earlier,
				// age is 90,000,000 and the result is STALE with a null return; a stamp in the
				// future gives a negative age and is STALE too.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = nowMillisecs - loader.timestamp;
					// A non-positive maximum age disables the age check
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Saves the specified playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, skips saving and falls through to the error
		// report.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field; onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent response = new Intent();
					response.setAction(PLAYLIST_SAVED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(response);
					return;
				} catch (IOException e) {
					// The exception falls through to the shared failure report below.
					e.printStackTrace();
				}
			}
		}
		// Report the failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	// Stores the status and saves it in the shared preferences
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a getStatus call right after this returns sees the new
		// value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = null;
		if (sp != null) {
			ed = sp.edit();
			if (ed != null) {
				ed.putString(SP_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * UNKNOWN is returned when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
		if (sp != null)
			if (sp.contains(SP_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/* Returns true if the saved status shows that a playlist
	 * is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/* Returns true if the saved status shows that a playlist
	 * is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Returns true if the saved status shows that a playlist
	 * is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Creates a new Intent to send a load request and return
	 * the playlist instance via a broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// Explicit intent naming this service; the zero age extra below turns off the stale check
		// in loadPlaylist.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio448656_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Always fresh
		return intent;
	}
	
	// Broadcasts an error with the specified parameters
	private void broadcastError(String fileName, String playlistId) {
		// The current status name lets a receiver tell load, expand, save and cancel failures
		// apart; file name and playlist id are added only when non-null.
		final Intent response = new Intent();
		response.setAction(PLAYLIST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			response.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(response);
	}

}

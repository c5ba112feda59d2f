/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist from
 * a file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can read it through getStatus without binding to
 * the service. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static currentPlaylist holds the last loaded or expanded playlist and is the
 * input of EXPAND and SAVE, so these need a prior LOAD or setCurrentPlaylist. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which flags the active loader and builder so the
 * running job can notice.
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
 * An {@link IntentService} subclass for managing {@link Playlist}s.
 */
public class Audio448698_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status. It is volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker thread. broadcastError
	 * sends its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, before any intent is handled, so every broadcast stays inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each holds the job in progress and is replaced whenever a load, save or expand starts, so
	 * the cancel paths on the main thread can reach the current one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Only a CANCEL intent sets this, and nothing resets it. Any later LOAD or EXPAND handled by
	 * the same instance therefore ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Action and broadcast names share ACTION_PREFIX, which getActionPrefix exposes. Extra keys
	 * use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.";
	private static final String PREFS_NAME = "com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Holds PlaylistStatus.name() of the status at the moment of the broadcast.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of the string arrays EXPAND reads. They default to 0 when the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Key under PREFS_NAME where setStatus stores the status name.
	 */
	private static final String PREF_MGR_STATUS = "STATUS";

	public Audio448698_PlaylistManager() {
		super("Audio448698_PlaylistManager");
	}

	/**
	 * Lets other code seed the template that EXPAND and SAVE work on.
	 */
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
		// A save in progress is not cancelled, so the file write can finish. A load that is still
		// running is flagged cancelled. The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isStarted())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so it can flag
			// the job that onHandleIntent is running right now. The CANCEL intent is still queued
			// by super and does nothing when handled.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Written first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is 24 h. A value of 0 or less
				// turns the age check in loadPlaylist off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename ends the job at once. With null, the error broadcast
				// carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// A cancel can arrive during load, so this check runs after it. It also covers a
				// loader that was cancelled without failing, where loadPlaylist returned null and
				// left the status at LOADING.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// cancelled while loading...
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set only on success, so a failed load keeps the previous playlist for
						// EXPAND and SAVE.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadPlaylist has already set the status that explains the null result.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The current playlist serves as the template; its id and title carry over to the
				// new playlist.
				Playlist unexpandedTemplate = currentPlaylist;
				String playlistId = null;
				boolean saveAfter = false;
				String filename = null;

				if (unexpandedTemplate == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = unexpandedTemplate.id;

				// Each id must name a string array. A missing extra leaves 0, and getStringArray
				// throws Resources.NotFoundException for it, which is not caught here.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which reports ERROR_SAVING.
				saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// This catches a cancel that came before the build. A cancel during the build is
				// caught after it, through isCancelled.
				if (cancelled) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedTemplate.id);
					return;
				} else if (unexpandedTemplate != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building, so a CANCEL can reach the builder
						// while addTracks or build runs.
						playlistBuilder = new Playlist.PlaylistBuilder(unexpandedTemplate.id, unexpandedTemplate.title);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] trackTitles = resources.getStringArray(titlesResId);
							final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Carries the current playlist's metadata over, so the expanded
							// playlist keeps description, version, author, artwork, folder and owner.
							playlistBuilder.description = unexpandedTemplate.description;
							playlistBuilder.version = unexpandedTemplate.version;
							playlistBuilder.author = unexpandedTemplate.author;
							playlistBuilder.artwork = unexpandedTemplate.artwork;
							playlistBuilder.path = unexpandedTemplate.folder;
							playlistBuilder.ownerClassName = unexpandedTemplate.ownerClassName;
							playlist = playlistBuilder
									.addTracks(files, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
				}

				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// EXPANDED is set before the broadcast, so receivers calling getStatus see it.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist. currentPlaylist is replaced
					// only below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced here, so a following SAVE writes the expanded playlist rather
						// than the template.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs on the same worker thread and moves the status on to SAVED or
					// ERROR_SAVING, so EXPANDED is not the final state.
					if (saveAfter) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded, this is null, and savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way, and returns null
	 * in every other case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist retPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time the load takes does not count toward the age.
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long playlistAge = startTime - playlistLoader.timestamp;
				// With the default maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
				// startTime, the age exceeds the maximum, so the status is STALE and null is
				// returned. A timestamp later than startTime gives a negative age and is also
				// stale. A maximum of 0 accepts any age.
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					retPlaylist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sends its
					// broadcast.
					AudioService.onPlaylistLoaded(retPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retPlaylist;
	}

	/**
	 * Writes the playlist through a loader that wraps it. Success sets SAVED and sends
	 * PLAYLIST_SAVED, then returns. A null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees it; onDestroy leaves it running while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call in another component sees the new value
		// as soon as this returns.
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_MGR_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none was ever stored. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_MGR_STATUS)) {
				final String statusStr = prefs.getString(PREF_MGR_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A maximum age of 0 turns the age check off, so a playlist built from this intent loads
	 * however old its file is. The caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio448698_PlaylistManager.ACTION_LOAD, null, context, Audio448698_PlaylistManager.class);
		intent.putExtra(Audio448698_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio448698_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reports the current status field. filename and playlistId are added only when non-null, so
	 * receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the prefix of this service's action and broadcast names
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

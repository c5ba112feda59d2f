/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources with a PlaylistBuilder, and SAVE writes the current playlist to a file. The static
 * currentPlaylist carries the result of a load or expansion to later expand or save requests.
 * Cancel requests arrive through onStartCommand on the main thread, which sets flags that the
 * worker checks between steps. Each status change is also written to private shared preferences,
 * so other components can query progress through the static helpers.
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

public class Audio448692_PlaylistManager extends IntentService {
	/**
	 * Used by both the action names and the broadcast names; the extra keys below use their own
	 * prefix.
	 */
	private static final String ACTION_PREFIX     = "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.";
	
	private static final String CATEGORY_DEFAULT  = "android.intent.category.DEFAULT";
	
	public static final String ACTION_LOAD        = ACTION_PREFIX + "action.LOAD";        
	public static final String ACTION_SAVE        = ACTION_PREFIX + "action.SAVE";        
	public static final String ACTION_EXPAND      = ACTION_PREFIX + "action.EXPAND";      
	public static final String ACTION_CANCEL      = ACTION_PREFIX + "action.CANCEL";      

	public static final String EXTRA_FILENAME               = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME";               
	public static final String EXTRA_PLAYLIST_ID            = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.PLAYLIST_ID";            
	public static final String EXTRA_STATUS                 = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS";                 
	public static final String EXTRA_FILES_RES_ID           = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID";           
	public static final String EXTRA_TITLES_RES_ID          = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID";          
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";	   
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";      
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   
	
	public static final String BROADCAST_PLAYLIST_LOADED          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";          
	public static final String BROADCAST_PLAYLIST_NOT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";      
	public static final String BROADCAST_PLAYLIST_EXPANDED        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";        
	public static final String BROADCAST_PLAYLIST_SAVED           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";           
	public static final String BROADCAST_ERROR                    = ACTION_PREFIX + "broadcast.ERROR";   

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread. Each load or save creates a new loader, and each expansion
	 * creates a new builder.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ACTION_CANCEL sets this, and nothing shown clears it. For the rest of this service
	 * instance, later load and expand requests therefore end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus. Error and not-loaded broadcasts report its name,
	 * so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is visible to other classes in the
	 * package.
	 */
	private static Playlist currentPlaylist;
	
	public Audio448692_PlaylistManager() {
		super(Audio448692_PlaylistManager.class.getSimpleName());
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
		// While saving, the store is not marked cancelled, so a save in progress can finish. In
		// every other state, a store that is loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isStarted())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// takes effect while the worker is still busy with an earlier intent. The cancel
			// intent is still passed on to super and later reaches onHandleIntent, which ignores
			// it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename ends the request with ERROR_LOADING, and nothing is
				// read.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				// Checked after the load returns, so a playlist read before the cancel is not
				// published. In that case currentPlaylist is left unchanged and no LOADED
				// broadcast is sent. A builder cancelled during an earlier expansion in this
				// instance also triggers this branch.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers can fetch the playlist through
					// getCurrentPlaylist.
					Audio448692_PlaylistManager.setCurrentPlaylist(playlist);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio448692_PlaylistManager.getCurrentPlaylist();
				// Expansion needs a current playlist left by an earlier load or expansion.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids are needed. Each one is passed to getStringArray, which throws
				// Resources.NotFoundException for an id that does not exist, such as the default
				// 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the follow-up save. A null filename passes this
				// check, but savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the source id and title, and the metadata below is
						// copied from the source playlist. The tracks it receives come only from
						// the four resource arrays.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.version = playlist.version;
							playlistBuilder.author = playlist.author;
							playlistBuilder.artwork = playlist.artwork;
							playlistBuilder.path = playlist.folder;
							playlistBuilder.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// playlistId was captured before building, so the cancel broadcast can still name
				// the playlist.
				if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(CATEGORY_DEFAULT);
					Audio448692_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
					// The save runs on the same worker thread after the EXPANDED broadcast.
					// Receivers therefore see EXPANDED first, then either SAVED or an ERROR_SAVING
					// error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);			
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio448692_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded, the playlist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancel handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file was read and is fresh. Otherwise it returns null and
	 * leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING. If the load was cancelled
	 * without failing, status stays LOADING and the caller's cancel check handles the request.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: with maxAgeMillis at one day (86,400,000) and a timestamp two days
					// old, age is 172,800,000, which is over the limit, so the result is STALE. A
					// timestamp in the future gives a negative age and is also STALE. A
					// maxAgeMillis of 0 or less accepts any age.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a fresh loader and writes it out. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);	
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				// Returning here skips the error tail below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
	}

	/**
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus called from another component sees the new
		// value as soon as this returns. This holds on the worker thread as well.
		SharedPreferences prefs = getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Because the value persists after the service
	 * stops, a finished run still reports its last state, such as SAVED.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio448692_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any saved playlist that reads without
		// error is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}

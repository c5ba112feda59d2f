/*
 * Foreground playback service driven by start actions and by bound screens. A PLAY picks the
 * track; startTrack builds a fresh MediaPlayer and prepares it asynchronously, and onPrepared
 * starts it. onCompletion and onError advance through the Playlist or stop. Every state and text
 * change goes out as a local broadcast, and while Playing the service stays in the foreground with
 * a notification. A PLAY naming a playlist that is not loaded waits for the manager's
 * PLAYLIST_LOADED broadcast and then uses the copy kept in loadedPlaylist.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

/**
 * The playback service. The screens bind to it, hand it their playlist and start it with the
 * actions below; it plays the playlist's items with a MediaPlayer and tells the screens what it
 * does through local broadcasts. The playlist managers hand it the playlists they load and expand
 * on their worker threads through the two statics below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String P = "com.valmelia.lagu.natal.christmass.song.offline.";
	static final String
		ACTION_PLAY = P + "audio.action.PLAY",
		ACTION_PAUSE = P + "audio.action.PAUSE",
		ACTION_STOP = P + "audio.action.STOP",
		ACTION_PREVIOUS = P + "audio.action.PREVIOUS",
		ACTION_NEXT = P + "audio.action.NEXT",

		STATE_CHANGED = P + "broadcast.STATE_CHANGED",
		NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
		POSITION_CHANGED = P + "broadcast.POSITION_CHANGED",
		TRACK_CHANGED = P + "broadcast.TRACK_CHANGED",
		ERROR = P + "broadcast.ERROR",

		EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE",
		EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX",
		EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID",
		EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX",
		EXTRA_TITLE = P + "extra.TITLE",
		EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT",
		EXTRA_STATE = P + "extra.STATE",
		EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT",
		EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION",
		EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE",
		// The managers' PLAYLIST_LOADED broadcast carries the id under their own key.
		EXTRA_MANAGER_PLAYLIST_ID = P + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Every foreground start uses this id, so each new notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID = 4486;
	private static final String CHANNEL_ID = "playback";

	/** The last playlist a manager loaded; guarded by the class lock (managers run on workers). */
	private static Playlist loadedPlaylist;

	/** A manager loaded a fresh playlist from its file: keep it for the service. */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** A manager expanded a playlist: it replaces a kept copy of the same playlist. */
	static synchronized void onPlaylistExpanded(Playlist playlist) {
		// Nothing changes when no playlist is kept or when the expanded playlist is a different
		// one.
		if (loadedPlaylist != null && loadedPlaylist.isSameAs(playlist))
			loadedPlaylist = playlist;
	}

	private static synchronized Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** Failed starts in a row; a failed track is skipped until every track has failed once. */
	public int startFailureCount;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private int playerType;
	/** A PLAY of the paused current track resumes it; set by a pause, cleared by the screens. */
	private boolean resumeEnabled;
	/** A download's PLAY that waits for its manager to load the playlist it names. */
	private Intent pendingPlay;
	private BroadcastReceiver playlistLoadedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The player type from the last binding or PLAY is kept when the intent carries none.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start with a null intent, or with an intent that has no action, does nothing.
		final String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		// Any new command abandons a download's play that is still waiting. The waiting receiver
		// stays registered but ignores broadcasts once pendingPlay is null.
		pendingPlay = null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// The current track is restarted whatever previous() does.
				playlist.previous();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When next returns false, as at the end of the list, the current playback is left
			// alone.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				startTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		super.onDestroy();
	}

	// The screens' actions

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	// Playlist and modes

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Keeps the playlist's record of the player state in step with the service from the moment
		// it is attached.
		if (playlist != null)
			playlist.playerState = state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}

	// State

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track plays from the network. */
	public boolean isStreaming() {
		// Assets and non-network URIs, such as local files, never count, and only a prepared track
		// is considered.
		return hasTrack() && currentItem != null && !currentItem.isAsset() && URLUtil.isNetworkUrl(currentItem.uri);
	}

	/** A track is prepared: it plays or is paused. */
	public boolean hasTrack() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In ms; -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** In ms; -1 when unknown. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int ms) {
		// Without a prepared track the seek is dropped, including a seek made while Preparing.
		if (!hasTrack())
			return;
		player.seekTo(ms);
		broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
	}

	// Playing

	private void play(Intent intent) {
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAY without a playlist id, or with the id of the current playlist, plays from the
		// current playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// From a download: play from the playlist it names, loaded by its manager if need be.
			final Playlist loaded = getLoadedPlaylist();
			// The kept copy is used only if it has the requested id. Otherwise the play is
			// deferred and resumed from waitForPlaylist's receiver.
			if (loaded == null || !playlistId.equals(loaded.id)) {
				waitForPlaylist(intent);
				return;
			}
			setPlaylist(loaded);
		}
		if (playlist == null || playlist.size() == 0)
			return;
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
		// Out-of-range indexes fall back to the first track: index 7 in a five-track list plays
		// index 0.
		if (!playlist.isValidIndex(index))
			index = 0;
		// Resuming restarts the paused player at its position without preparing again. Any other
		// PLAY restarts the chosen track from the beginning.
		if (state == PlaybackState.Paused && resumeEnabled && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Asks the manager named by the PLAY intent to load its playlist, and plays once it has. */
	private void waitForPlaylist(Intent intent) {
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		// Without both a load intent and the manager's broadcast prefix, the play is dropped
		// silently.
		if (loadIntent == null || prefix == null)
			return;
		final String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null)
			setNowPlayingText(title);
		// Only one receiver waits at a time, so a newer deferred play replaces an older one.
		if (playlistLoadedReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				final Intent play = pendingPlay;
				final Playlist playlist = getLoadedPlaylist();
				// Three ids must agree: the kept playlist's, the broadcast's and the waiting
				// request's. A broadcast for another playlist therefore does not trigger the play.
				if (play != null && playlist != null && playlist.id != null
						&& playlist.id.equals(loaded.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
						&& playlist.id.equals(play.getStringExtra(EXTRA_PLAYLIST_ID))) {
					pendingPlay = null;
					// The kept playlist now has the requested id, so play attaches it through
					// setPlaylist and continues normally.
					play(play);
				}
			}
		};
		// The action is the manager's prefix followed by "broadcast.PLAYLIST_LOADED".
		final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		// The receiver is registered and pendingPlay is set before the load is requested, so a
		// quick reply still finds both in place.
		pendingPlay = intent;
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// After a cancelled load intent, the receiver stays registered but pendingPlay is
			// null, so it never plays.
			pendingPlay = null;
		}
	}

	/** Prepares the playlist's current track; it starts once prepared. */
	private void startTrack() {
		// Releasing first keeps at most one MediaPlayer alive. Late callbacks from the old one are
		// ignored by the identity check in onPrepared.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			// A playlist with no current item ends playback.
			stop();
			return;
		}
		setState(PlaybackState.Preparing);
		setNowPlayingText(currentItem.title != null ? currentItem.title : "");
		broadcast(new Intent(TRACK_CHANGED));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				final String folder = playlist.folder;
				// With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; a null or
				// empty folder uses the uri as it is.
				final String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
				final AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(this, Uri.parse(currentItem.uri));
			}
			// This returns at once; playback begins in onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			// Setup failures, such as a missing asset or a bad URI, take the same skip-or-stop
			// path as playback errors.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores a player that has been replaced or released, and a preparation that finishes
		// after the state has left Preparing.
		if (mp != player || state != PlaybackState.Preparing)
			return;
		// A successful start resets the failure run, so later errors are counted afresh.
		startFailureCount = 0;
		player.start();
		setState(PlaybackState.Playing);
	}

	/** A track ended: the next one by the repeat and shuffle modes, or a stop after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText)));
		startFailureCount++;
		// With three tracks that all fail, the first two errors skip ahead because counts 1 and 2
		// are below 3, and the third stops playback, so a failing playlist cannot loop forever.
		if (playlist != null && startFailureCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL))
			startTrack();
		else
			stop();
		// Returning true marks the error as handled, so the MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	private void pause() {
		// Only a playing track can be paused, and player is then non-null.
		if (state != PlaybackState.Playing)
			return;
		player.pause();
		resumeEnabled = true;
		setState(PlaybackState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		// A service that screens are bound to keeps running until they unbind, so this ends it
		// only once none remain bound.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// Telling the screens

	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null)
			playlist.playerState = state;
		broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		// Playing enters the foreground with a fresh notification showing the current text. Paused
		// leaves the foreground but keeps the notification, and Stopped removes it. Preparing
		// changes nothing, so a track change during playback keeps the notification up.
		if (state == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else if (state != PlaybackState.Preparing)
			stopForeground(state == PlaybackState.Stopped);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		// The notification text is refreshed only the next time the state becomes Playing.
		broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows what plays; a tap opens the screen that owns the playlist. */
	private android.app.Notification buildNotification() {
		// Notification channels exist only from Android O. Creating an existing channel again is
		// harmless, so this runs on every build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		// A playlist may have no owner screen.
		if (playlist != null && playlist.ownerClassName != null) {
			final Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each build.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}

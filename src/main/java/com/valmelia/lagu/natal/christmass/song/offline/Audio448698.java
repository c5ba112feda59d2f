package com.valmelia.lagu.natal.christmass.song.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmelia.lagu.natal.christmass.song.offline.Playlist.AdvanceReason;
import com.valmelia.lagu.natal.christmass.song.offline.Playlist.RepeatMode;
import com.valmelia.lagu.natal.christmass.song.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio448698 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// Toolbar Colors
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private int controlsBackgroundColor;
	int appId = -1;

	private boolean startProgressWhenReady;  // flag indicating the user requested a refresh but the refresh action hasn't appeared yet
	private boolean refreshNeeded;           // whether this app needs to give the user the option of refreshing the list of tracks
	private boolean playlistExpandable;      // whether this app can refresh (expand) the playlist itself

	// A menu item that might not be available yet
	private MenuItem refreshMenuItem;

	// Runtime values
	boolean showingTrackInfo;                // whether the track info dialog is currently being showed
	private boolean configChanging;          // set from onRetainCustomNonConfigurationInstance and cleared in onPause
	private boolean playbackPending;         // whether we tried to play a track before the player was ready
	private boolean ringtoneEnabled       = true;  // whether to allow setting of ringtones
	private boolean notificationEnabled   = true;  // whether to allow setting of notification sounds
	private boolean alarmEnabled          = true;  // whether to allow setting of alarm sounds
	private boolean shareEnabled          = true;  // whether to allow sharing of track info
	private boolean showShareAction       = true;  // whether the share action should be visible in the action bar
	private int     lastRotation          = -1;    // the display rotation recorded in onCreate

	private static boolean firstLaunch = true;

	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	AudioItem   trackInfoItem;               // the AudioItem that the track info dialog is showing info about
	TrackInfoTask trackInfoTask;             // holds a reference to the task that is getting track info
	/**
	 * volatile so a write from the metadata callback is seen on the UI thread.
	 */
	volatile String lastBadHtml;             // the most recent source of information that metadata could not be extracted from
	                                         // (so the same thing doesn't get checked over and over again)
	int     trackInfoScrollY;                // the vertical scroll position of the description area in the track info dialog
	String  trackInfoTitle;                  // values to show in the track info dialog
	String  trackInfoAlbum;                  //   ..
	String  trackInfoArtist;                 //   ..
	String  trackInfoYear;                   //   ..
	String  trackInfoShoutcast;              //   ..
	String  trackInfoDescription;            //   ..

	private SeekBar     progressBar;         // updated with the current position of the player
	private TextView    trackTitleView;      // show the name of the current track
	private TextView    currentTimeView;     // show the amount of time that has passed since the current track started playing
	private TextView    totalTimeView;       // similar to currentTimeView but shows the total length of the current track

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no request is waiting. The value is 1, 2 or 3 for ringtone, notification or alarm.
	 */
	private int pendingRequestCode = -1;      // a pending permission request (ringtone, notification or alarm)
	private int pendingItemPosition = -1;     // the item that is awaiting the required permissions

	// Player flags
	private boolean cacheBound;
	private boolean playerBound;
	private boolean bindRequested;

	// Player objects
	private AudioService      audioService;
	private AudioCacheService cacheService;
	private AudioCacheCallbacks cacheBinding;
	private AudioServiceReceiver  audioServiceReceiver;
	private SetRingtoneReceiver  ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Player information
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist  playlist;

	// Helper objects
	private CacheSyncTask cacheSyncTask;
	private Toast         statusToast = null;              // a Toast that shows information about repeat and shuffle status
	private String        statusText;

	/**
	 * Read from the AutoPlayTrack extra. It is consumed by whichever comes first, refreshList or
	 * onServiceConnected.
	 */
	private int           autoPlayTrack = -1;      // if not -1, then autoplay this track as soon as the player is ready

	// View shown in the track info dialog
	private View        trackInfoView;

	private boolean blinkVisible = false;

	// Handler that allows messages to be posted to the queue for later processing
	private final Handler uiHandler = new Handler();

	/**
	 * Each tick shows the label when the flag is set and hides it otherwise, then flips the flag,
	 * so the time blinks on alternate ticks.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// If current time view is still being displayed...
			if (currentTimeView != null)
			{
				// Use the blinkVisible flag to set the current time view to visible or invisible, then toggle the flag
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns an array of names of the possible parent activities for this app
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }                       // not a detail activity

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio448698_activity_title); }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }     // set the content view

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a reference to the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio448698_activity_title);

		// The player controls live in a ViewStub that is inflated here
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id from its own layout file.
			controlsStub.setInflatedId(View.NO_ID);

			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Set up the other player buttons
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Get a reference to the recycler view that shows a list of tracks
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appId == -1)
		{
			appId = AppInfo.getLabelId(this);
		}

		// Restore the values that were saved the last time onSaveInstanceState was called
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if this activity was opened with an intent that would tell it to automatically play a track
		Intent intent = getIntent();
		// Only a fresh start takes the request; a recreated activity took it already.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playbackPending = false;

		// While the manager is busy, the playlist arrives later through PLAYLIST_LOADED or
		// PLAYLIST_EXPANDED, and until then the field holds the manager's current one, if any.
		if (!Audio448698_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio448698_track_types, R.array.Audio448698_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Accept a saved list up to one day old unless the track info dialog is being restored
				long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				// Construct a new playlist using track files and their descriptions
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio448698/playlist_874830_245788_448698";
				builder = builder.addTracks(this, R.array.Audio448698_track_files, R.array.Audio448698_track_titles, R.array.Audio448698_track_descriptions, R.array.Audio448698_track_types);
				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// This is a new playlist so update the screen
				refreshList();
			}
		}
		else
		{
			// On recreation these flags come from the saved bundle instead.
			if (savedInstanceState == null)
			{
				// Set the flag indicating whether the playlist can be expanded by the app, then set the flag that indicates the user can refresh the list by pressing a button
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio448698_track_types, R.array.Audio448698_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Until the manager's broadcast comes, the list shows the playlist it already holds.
			playlist = Audio448698_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshList();
			}
			if (Audio448698_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Retrieve the rotation that is currently being used
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Set the control text color
		applyToolbarColors(-1);
	}

	/**
	 * -1 means the color is taken from the toolbar theme. Opaque white, 0xFFFFFFFF, is also -1 as
	 * an int, so it always takes the theme path. inactiveColor equals activeColor unless the theme
	 * supplies a secondary color.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			int resid = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (resid != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, resid));
			}
		}
		else
		{
			activeColor = toolbarColor;
		}

		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeResId), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarColor)
	{
		// -1 means no background color was provided, so the controls keep their current
		// background.
		if (color != -1)
		{
			controlsBackgroundColor = color;

			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(controlsBackgroundColor);
			}
		}

		// Set the control text color
		applyToolbarColors(toolbarColor);
	}

	private static String buildEventKey()
	{
		// "audio_event"
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Establish a connection with the player service
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Initialize the player receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Initialize the set ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Initialize the playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update the user interface
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is reloaded or re-expanded. An EXPANDED status starts a
		// fresh expansion, and SAVED reloads the saved list under the one-day limit.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus plistStatus = Audio448698_PlaylistManager.getStatus(this);
			if (plistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				// If the playlist was saved, then load it again
				if (plistStatus == PlaylistStatus.SAVED)
				{
					// The same one-day limit of 86,400,000 ms as in onCreate.
					loadPlaylist(24 * 60 * 60 * 1000);
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the position in the list of tracks so it can be restored during the next onCreate
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Show the banner ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio448698_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (playerBound || bindRequested)
		{
			// Unbinding here pairs with the bind in onStart, connected or not. Clearing both
			// flags lets the next onStart bind again.
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next setTrackTitle or updatePlayerUi looks the views up again.
		trackTitleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Release the service reference
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Indicate that the configuration (e.g. screen orientation) is changing
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Save the item whose track info is being retrieved, and the source that failed last so it isn't retried over and over again
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is up. Otherwise the last stored value
		// stays in the field.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Save the vertical scroll position so it can be restored
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager gets a bare playlist plus the resource ids, fills it in itself and saves it
	 * afterwards. The spinner runs until EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448698_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio448698/playlist_874830_245788_448698";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio448698_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448698_track_files);
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448698_track_titles);
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448698_track_descriptions);
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448698_track_types);
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448698_playlist.json");
		expandIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Show the progress item in the action bar (if it exists)
		showRefreshAction();
	}

	private void refreshList()
	{
		// Make sure the playlist view is still available
		if (playlistView == null)
		{
			return;
		}

		// See if there is already an adapter and create one if necessary
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448698));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position that was saved when this activity was paused
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay starts only when the service is stopped, or paused on another playlist. A track
		// of this playlist that is already paused is not restarted. autoPlayTrack is cleared
		// whether or not it played.
		if ( (playlist != null) && (audioService != null) )
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!playingPlaylist)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// See if playback was requested while this activity was inactive
				if (!playbackPending)
				{
					// Returning here skips the reset below, but playbackPending is already false
					// on this path.
					return;
				}
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!playingPlaylist)))
				{
					playTrack(0);
				}
			}
			playbackPending = false;
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A track has been selected, so tell the player to play starting at the selected track
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		buildEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index is set even if the service isn't available yet. The track is
	 * sent only when the adapter has an item at that index and the service exists.
	 */
	private void playTrack(int trackNumber)
	{
		// Set the current item for the playlist and get it from the adapter
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackNumber);
		}

		AudioItem newItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (adapter != null)
		{
			newItem = (AudioItem)adapter.getItem(trackNumber);
		}

		// Check whether the given track actually exists and the service is available
		if ((newItem != null) && (audioService != null))
		{
			// Send the playlist to the player
			audioService.setPlaylist(playlist);
			audioService.startFailureCount = 0;
			audioService.setResumeEnabled(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);

			// Clearing the view makes updatePlayerUi rewrite the title for the new track.
			trackTitleView = null;

			// Bind to the player if necessary, otherwise update the user interface
			if (!playerBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service and the playlist and stored under REPEAT_MODE. commit
	 * writes synchronously, so an immediate getRepeatMode sees the new value.
	 */
	private void setRepeatMode(RepeatMode mode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the value so it is preserved
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	/**
	 * Each SHUFFLE selection reshuffles. SEQUENTIAL only changes the mode and leaves the current
	 * order in place. The choice is stored under PLAYLIST_MODE and read back by getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode mode, String statusText)
	{
		// Shuffle the playlist (if it isn't null)
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service may be playing a different playlist
		Playlist currentList = null;
		if (audioService != null)
		{
			currentList = audioService.getPlaylist();
		}
		if (currentList != null)
		{
			currentList.shuffleMode = mode;
			// Shuffle the service's playlist too unless it has the same order as this one
			if ( (mode == ShuffleMode.SHUFFLE) && ((playlist != null) ? (!currentList.hasSameOrder(playlist)) : true) )
			{
				currentList.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save the value so it is preserved
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		// Attempt to get a value from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			// With non-null prefs the result is never null, so the fallbacks below run only when
			// prefs is null.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// If that didn't work, attempt to get a value from the playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			// If that didn't work, attempt to get a value from the service
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			// If that didn't work, just return the default value
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return(mode);
	}

	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;

		// Attempt to get a value from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same rule as getRepeatMode: a stored name that is not a ShuffleMode constant throws.
			// The fallbacks are reached only when prefs is null.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		// If that didn't work, attempt to get a value from the playlist
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			// If that didn't work, attempt to get a value from the service
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			// If that didn't work, just return the default value
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return(mode);
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Capture the position in the list so that it can be restored when the user returns to this activity
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1), for example with an empty list, is stored as 0 so scrollToPosition
		// always gets a valid start.
		if (position == RecyclerView.NO_POSITION)
		{
			position = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					// The player state is saved with the list position so both come from the same
					// pause.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Always show the share action if requested
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Only keep the refresh action if this app can expand its own track list
		if (refreshNeeded)
		{
			// The spinner starts here if it was requested before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// See if the button should start the progress animation
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the checked state of the shuffle menu item to match the shuffle mode
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null)
		{
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int id = ((mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Set the checked state of the repeat menu item to match the repeat mode
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null)
		{
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = submenu.findItem(id);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
				// Save the current position in the list so it can be restored
				saveListPosition();
				// Load the list of tracks
				expandPlaylist();
				buildEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				// Share the name of the station/title of the current track
				String text = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0))
					{
						// The no_track placeholder is not shared as a title.
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else
				{
					// Share the highlighted playlist item even if it isn't the one that is being played
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop playback of the current track (regardless of whether this is the playlist that it is playing from)
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// The shuffle items leave handled false, so they also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return(handled || super.onOptionsItemSelected(item));
	}

	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void populateContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist == null)
			return;

		if (playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				// The group id selects the action and the item id carries the playlist index.
				// onContextItemSelected decodes both: 1 ringtone, 2 notification, 3 alarm, 4
				// share, 6 track info.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Only add the ringtone option if the device has a phone
			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index set in populateContextMenu, and the group id picks the
		// action.
		int index = item.getItemId();
		if (index != -1)
		{
			AudioItem audioItem = null;
			Intent intent = null;
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String share = describeItem(audioItem);
								if (share.length() == 0)
								{
									share = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, share);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							// Show the loading dialog, which starts getting the track information
							trackInfoItem = audioItem;
							// Showing dialog 3 calls onPrepareDialog, which starts the fetch for
							// trackInfoItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						// A live stream cannot be cached
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							// Each PendingIntent gets its own request code so one for another
							// track is not matched and reused.
							int requestCode = RequestCodes.next();
							Playlist listAtTime = playlist;
							String title = audioItem.title;
							// Intent that plays the track once it has been downloaded
							Intent playIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
							if (listAtTime != null)
							{
								playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_ID", listAtTime.id);
							}
							// Tell the service which playlist manager should handle requested playlists
							playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio448698_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty()))
							{
								playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TITLE", title);
							}
							// Intent that makes the playlist manager load the playlist
							Intent playlistIntent = Audio448698_PlaylistManager.createLoadIntent(this, "Audio448698_playlist.json");
							playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
							PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pending != null)
							{
								// A bound cache service takes the request directly. Otherwise the
								// service is started with the same data in extras.
								if (cacheService != null)
								{
									// If the cache service is active, just send the intent
									cacheService.startDownload(audioItem.uri, false, true, pending);
								}
								else
								{
									// Start the cache service and start downloading the track
									Intent autoplayIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									autoplayIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
									autoplayIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", true);
									autoplayIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT", pending);
									startService(autoplayIntent);
								}
								buildEventKey();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						// A live stream cannot be cached
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					buildEventKey();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause the track if it is from the playlist the service is playing
					if ( (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
					{
						audioService.startFailureCount = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop the track if it is from the playlist the service is playing
					if ( (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) )
					{
						audioService.startFailureCount = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Reset the playback position so the track will start at the beginning
					if ( (audioService != null) && (playlist != null) )
					{
						boolean progressReset = false;
						// The player seeks only when it is on this playlist. The stored progress
						// is cleared whenever the cache service is bound.
						if ( (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index) )
						{
							audioService.startFailureCount = 0;
							audioService.setResumeEnabled(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							progressReset = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							progressReset = true;
						}
						if (progressReset)
						{
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCache(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * soundType is 1 for ringtone, 2 for notification and 3 for alarm. The same number doubles as
	 * the permission request code, which onRequestPermissionsResult switches on. The pending
	 * fields carry the item index across the asynchronous permission flow.
	 */
	private void setAudioWithPermission(int soundType, int index)
	{
		// Save the request and index so the sound action can still be executed after requesting permission
		pendingRequestCode = soundType;
		pendingItemPosition = index;

		// Request permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Check whether it is necessary to display a rationale for the required permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission. The activity callback method will be called with the permission request code.
								ActivityCompat.requestPermissions(Audio448698.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
			}
			else
			{
				// Request the permission. The activity callback method will be called with the permission request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		}
		else
		{
			// Permission has already been granted so set the sound for the track
			switch (soundType)
			{
				case 1:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset the pending values
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by which. Anything but the
		// positive button clears the pending request.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending values are reset on every path, including codes passed to super, so a later
	 * result can never reuse a stale index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Execute the sound operation that was waiting for the permission
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending values
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Save the request code and item index so the original action can be retried if permission to change system settings is granted
		pendingRequestCode = requestCode;
		pendingItemPosition = index;

		// Show a dialog box describing the need to modify the system settings
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen where the user can grant the permission; the result arrives in onActivityResult
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valmelia.lagu.natal.christmass.song.offline"));
						// Request code 50 is what onActivityResult looks for. The settings screen
						// returns no useful resultCode, so canWriteSettings is checked again
						// there.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// The runtime WRITE_SETTINGS check exists only from API 23. Below that, the permission is
		// treated as held.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	void showTrackInfo(final AudioItem item, final StationInfo result)
	{
		// The task is done so dereference it and then clear the saved item
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
		{
			// The dialog updates are queued on uiHandler, which was created with the activity, so
			// they run on that thread's queue after the task callback returns.
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the progress dialog
					removeDialog(3);

					// No station info leaves only the item title and an empty shoutcast block,
					// which onPrepareDialog hides.
					if ((result == null) || (result == StationInfo.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Set the title
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Builds one line each for status, current and unique listeners, peak
						// listeners, max listeners and bitrate, joined by the platform line
						// separator.
						trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
													 newline +
													 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
													 getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
													 getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
													 getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Steps of the track info helpers (Audio448698$17, TrackInfoFallbackTask): the pending fetch
	 * ends, the dialog's scroll position starts at the top, and onPrepareDialog fills the dialog.
	 */
	void clearTrackInfo() { trackInfoTask = null; trackInfoItem = null; }

	void setupTrackInfo() { trackInfoScrollY = 0; }

	void requestUpdate() { }

	/**
	 * A null uri returns false, so a track without a uri is treated like a source that already
	 * failed.
	 */
	private boolean isNewHtml(String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3:
				// Progress dialog shown while the track info is retrieved
				final ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling discards a fetch still in flight, so a late result cannot reopen the
				// info dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// See if the dialog is supposed to be shown
				if (!showingTrackInfo || (trackInfoView == null))
				{
					return;
				}

				// Set the values of the fields in the dialog
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show or hide the artist information
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Show or hide the album information
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Show or hide the year information
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Show or hide the shoutcast information
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Show the description if one exists
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved vertical scroll position once the view has been laid out
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted because the restored offset only applies after
							// the new description text has been laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;
			// Runs each time the progress dialog is prepared and starts the fetch. A live item
			// gets station metadata, an asset gets read through a file descriptor, and anything
			// else is downloaded. trackInfoTask being non-null marks a fetch in progress.
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						// Get station information unless this source has already failed
						if (isNewHtml(item.uri))
						{
							this.trackInfoItem = item;
							MetadataTask task = new MetadataTask(new MetadataTask.LoadListener()
							{
								@Override
								public void onLoad(StationInfo result)
								{
									// Remember a source that gave no information so it isn't checked again
									if ((result == null) || (result == StationInfo.empty()))
									{
										// Records the failing uri so the next request for it goes
										// straight to the empty result.
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String html, int code)
								{
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StationInfo.empty());
						return;
					}
					// Get the metadata of a file
					this.trackInfoItem = item;
					TrackInfoListener trackInfoListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
							// An empty or missing embedded title falls back to the playlist title.
							// Album, artist and year may stay null, and onPrepareDialog then hides
							// their rows.
							trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
							trackInfoAlbum = (info != null) ? info.album : null;
							trackInfoArtist = (info != null) ? info.artist : null;
							trackInfoYear = (info != null) ? info.year : null;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset())
					{
						// The item is in the assets folder
						AssetLoaderTask assetTask = new AssetLoaderTask(trackInfoListener);
						// Save the reference to the task (which will also indicate that there is a task running)
						trackInfoTask = assetTask;
						try
						{
							String itemUrl = item.uri;
							// A dialog restored before an expandable playlist has arrived has no
							// playlist yet, and so no folder.
							String folder = playlist != null ? playlist.folder : null;
							// Asset tracks may sit in a subfolder. A folder of "carols" and a uri
							// of "silent.mp3" open "carols/silent.mp3".
							if (folder != null && !"".equals(folder))
							{
								itemUrl = folder + "/" + item.uri;
							}
							// openFd throws IOException when the asset can't be opened as a
							// descriptor. The catch below then falls back to a title-only dialog.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemUrl)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// Since the task couldn't be launched successfully, dereference it and then clear the saved item
							trackInfoTask = null;
							trackInfoItem = null;
							if (uiHandler != null)
							{
								// Posted rather than run inline, so the removal happens after
								// showDialog has finished presenting the progress dialog.
								uiHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										// remove the progress dialog
										removeDialog(3);
										showTrackInfo(item, StationInfo.empty());
									}
								});
							}
						}
						return;
					}
					// The item is a URL to download
					RemoteLoaderTask remoteTask = new RemoteLoaderTask(trackInfoListener);
					// Save the reference to the task (which will also indicate that there is a task running)
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{ item.uri });
					return;
				}
				// No item to look up, for example after it was cleared, so the progress dialog is
				// only removed once showDialog has returned.
				if (uiHandler != null)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							// remove the progress dialog
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Coming back from the system settings screen. If write access is now granted, the stored
		// action is retried through setAudioWithPermission, which may still ask for storage
		// permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must be set. A dialog cancelled earlier resets them to -1, and then
				// nothing is retried.
				if ((pendingRequestCode != -1) && (pendingItemPosition != -1))
				{
					setAudioWithPermission(pendingRequestCode, pendingItemPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
		// hides the ringtone option.
		return((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Validates storage, playlist, item, live status and telephony in that order. Each failure
	 * ends in a toast, and a passing item is handed to SetRingtoneService. type must be one of the
	 * three RingtoneManager types that getSoundName accepts.
	 */
	private void setItemAsSound(int position, int type)
	{
		// Make sure that the external storage is mounted and available for use
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// See if the item at the given position can be retrieved
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				// See if an audio item was retrieved
				if (item != null)
				{
					// A live stream can't be used as a sound
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Make sure the device has telephony available when a ringtone has been requested
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start the service that is going to set the sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM", item);
					// The folder is passed along so the service can resolve asset tracks stored
					// under a subfolder, as the asset loader below does.
					intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int soundType)
	{
		String name = "";
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return(name);
	}

	/**
	 * Joins the non-empty album, artist and year in brackets after the title, then
	 * the uri when isRemote allows. For example, title "Silent Night" with artist "Choir" and year
	 * "1818" gives "Silent Night (Choir, 1818)". With no title the uri is used. The result is always
	 * wrapped in listening_to, even when empty.
	 */
	private String describeItem(AudioItem item)
	{
		String desc = "";
		if (item != null)
		{
			String title = item.title;
			if ( (title != null) && (title.length() > 0) )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean isAlbum = ((album != null) ? (album.length() > 0) : false);
				boolean isArtist = ((artist != null) ? (artist.length() > 0) : false);
				boolean isYear = ((year != null) ? (year.length() > 0) : false);
				if (isAlbum || isArtist || isYear)
				{
					title += " (";
					if (isAlbum)
					{
						title += album;
						if (isArtist)
						{
							title += ", " + artist;
						}
						if (isYear)
						{
							title += ", " + year;
						}
					}
					else if (isArtist)
					{
						title += artist;
						if (isYear)
						{
							title += ", " + year;
						}
					}
					else if (isYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				desc = title;
			}
			else
			{
				if ( (item.uri != null) && (item.uri.length() > 0) )
				{
					desc = item.uri;
				}
			}
		}
		desc = getString(R.string.listening_to, desc);
		return(desc);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Send the playlist to the player
					audioService.setPlaylist(playlist);
					audioService.startFailureCount = 0;

					// The user has requested that playback starts
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Send the index of the track (if available)
					int index = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", index);
					intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (id == R.id.pause)
				{
					if (audioService != null)
					{
						// Pause playback
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				else if (id == R.id.stop)
				{
					if (audioService != null)
					{
						// Stop the current track
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				else if (id == R.id.prev)
				{
					// When the service plays another list, only this list's highlighted track
					// moves. Playback is unchanged.
					if (isServicePlayingPlaylist())
					{
						// Play the previous track
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(previousIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.next)
				{
					if (isServicePlayingPlaylist())
					{
						// Play the next track
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				else if (id == R.id.indicator_shuffle)
				{
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if (id == R.id.indicator_repeat)
				{
					// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
					// back to OFF.
					RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * With no menu item yet, the request is kept in startProgressWhenReady and carried out in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Start the progress once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean cacheFileExists(String cacheName)
	{
		// false when the cache service isn't bound or the name is null or empty. Only then is a
		// file path built.
		return (cacheService != null) && (cacheName != null) && (cacheName.length() > 0) && new File(cacheService.getFilePath(cacheName)).exists();
	}

	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = findViewById(R.id.seekbar);
		}
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands newPlaylist to the service while keeping it on the track it is playing. The current
	 * index is looked up first by item, then by uri. If neither is found, the index of newPlaylist
	 * stays as it is. Nothing happens when the service or newPlaylist is null.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkInstances();
				// When the service list still matches the old playlist, no index lookup is done.
				// Only the playback state is copied before the swap.
				if (!servicePlaylist.matches(playlist))
				{
					// The service is playing some unrelated list, so it keeps that list and gets
					// neither the new one nor its state.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Find the track the service is playing in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if, in the new playlist, it still points at
					// the item the service reports as current. An index of -1 always triggers the
					// search.
					if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startFailureCount = 0;
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop together with the other receivers.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// The service gets the new playlist only if it is playing this activity's playlist (or none)
				boolean servicePlayingNewPlaylist = true;
				// Worked out before the playlist field is replaced, so it compares against the old
				// list. The value is also true when the service has no playlist at all.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					servicePlayingNewPlaylist = false;
				}

				// Get a reference to the playlist and its settings
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448698_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Use the loaded playlist but keep the repeat/shuffle modes chosen by the user
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list contents
					refreshList();

					// Update the shuffle/repeat buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the playlist to disk
					savePlaylist();

					if (servicePlayingNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startFailureCount = 0;
					}
					// Update the user interface
					updatePlayerUi();
					// After the list swap, a player that is paused on this list makes the time
					// blink.
					if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// The playlist might be able to be expanded
				expandPlaylist();
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean servicePlayingNewPlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					servicePlayingNewPlaylist = false;
				}

				// Get a reference to the playlist and its settings
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio448698_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					// Use the expanded playlist but keep the repeat/shuffle modes chosen by the user
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the list contents
					refreshList();

					// Update the shuffle/repeat buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlayingNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startFailureCount = 0;
					}
				}

				// The spinner stops even if no playlist came back.
				hideRefreshAction();
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String status = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must be the name of a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus plistStatus = PlaylistStatus.valueOf(status);
					switch (plistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the intent's action and handle it accordingly
			String intentAction = intent.getAction();

			// Only update the user interface if the service is playing this activity's playlist
			if (!isServicePlayingPlaylist())
			{
				return;
			}

			if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String state = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.STATE");
				intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
				// STATE must hold the exact name of a PlaybackState constant. A missing extra
				// throws NullPointerException, and an unknown name throws
				// IllegalArgumentException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it shows real text. The no_track
						// placeholder stays.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (progressBar != null)
				{
					// The value goes straight into the seek bar, so it must use the same unit as
					// getDuration, which set the bar's maximum.
					int currentTime = intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.SEEK_POSITION", 0);
					progressBar.setProgress(currentTime);
					setCurrentTime(TimeFormat.format(currentTime));
				}
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlayingText = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Don't show the text while the player is stopped
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							// A stopped player keeps the screen blank rather than showing leftover
							// now-playing text.
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the stored cache records in line with the files on disk and with what the service is
	 * playing. It runs off the UI thread, and activity must be set before execute. onStop cancels
	 * it, and the loops check isCancelled on every item.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio448698 activity;

		@Override
		protected final Boolean doInBackground(Void[] toIgnore)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean needsUpdate = false;
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isQueueEnabled();
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder item is used. Every
					// per-item action on the current item also requires playingPlaylist.
					AudioItem activeItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Loop through all the tracks in the playlist and update their cache status
					int playlistSize = activity.playlist.size();
					for (int i=0; (i < playlistSize) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String file = item.uri;
						boolean currentItem = item.isSameTrack(activeItem);
						if (activity.cacheService.isCached(file))
						{
							CacheItem cItem = activity.cacheService.getCacheItem(file);
							// A saved file stays saved only while caching is enabled and its file
							// still exists. Otherwise the flag is cleared.
							if (cItem.saved)
							{
								// A saved file must still exist while the cache is enabled
								if (!(cacheEnabled && activity.cacheFileExists(cItem.fileName)))
								{
									activity.cacheService.setSavedFlag(file, false);
									needsUpdate = true;
								}
							}
							else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is promoted to saved if its file exists.
								// Otherwise it falls back to NONE, and either way the list must be
								// redrawn.
								if (cacheEnabled && activity.cacheFileExists(cItem.fileName))
								{
									activity.cacheService.setSavedFlag(file, true);
								}
								else
								{
									// The cache file doesn't exist so reset the caching state
									activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
							// Read from the record fetched before the updates above, so a
							// DOWNLOADED item reset to NONE in this pass is not seen as NONE here.
							CacheItem.CacheState state = cItem.state;
							if (downloadEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								// A live stream cannot be cached
								if (item.isDownloadable() && !item.trackType.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							// Only the active item of the active playlist can still be playing or streaming
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingPlaylist || !currentItem))
							{
								activity.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}
						// Restore the state of the item that is playing or paused
						if (playingPlaylist && currentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
								}
								needsUpdate = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
								needsUpdate = true;
							}
						}
					}
				}
				else
				{
					// Loop through all the tracks in the playlist and verify their saved files
					int playlistSize = activity.playlist.size();
					for (int i=0; (i < playlistSize) && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String file = item.uri;
						if (activity.cacheService.isCached(file))
						{
							CacheItem cItem = activity.cacheService.getCacheItem(file);
							if (cItem.saved)
							{
								if (!(cacheEnabled && activity.cacheFileExists(cItem.fileName)))
								{
									activity.cacheService.setSavedFlag(file, false);
									needsUpdate = true;
								}
							}
							else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cacheFileExists(cItem.fileName))
								{
									activity.cacheService.setSavedFlag(file, true);
								}
								else
								{
									// The cache file doesn't exist so reset the caching state
									activity.cacheService.setStatus(file, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
						}
					}
				}
			}
			// true only if some record changed. onPostExecute uses it to decide whether to redraw
			// the list.
			return(new Boolean(needsUpdate));
		}

		@Override
		protected final void onPostExecute(Boolean needsUpdate)
		{
			// Update the list if any cached items were updated
			if (!isCancelled() && needsUpdate && (activity.playlistView != null))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Runs once the bind from onStart or playTrack completes. If the service already holds a
	 * non-empty list that isSameAs this one, the activity adopts the service's instance so both
	 * share one current index and state. If the service holds no list or an empty one, it is given
	 * this one. A different non-empty list in the service is left alone. A pending autoplay runs
	 * only after this.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			playerBound = true;

			updatePlayerUi();

			// A service found paused makes the time blink.
			if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ( (playlist != null) && (audioService != null) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) )
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// From here on the activity and the service use the same Playlist object,
						// so index changes made through either side are seen by both.
						playlist = servicePlaylist;
						audioService.startFailureCount = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startFailureCount = 0;
					audioService.setResumeEnabled(false);
				}
				// autoPlayTrack takes priority over playbackPending. Both are cleared once used,
				// so refreshList won't start the same track again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playbackPending = false;
				}
				else if (playbackPending)
				{
					playTrack(0);
					playbackPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			playerBound = false;
		}
	};

	/**
	 * The general cache file is selected first and this activity's cache file merged into it
	 * after. Reversing the calls would merge into whatever file was current before.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrent("audio_cache.dat");
			cacheService.loadAndMerge("Audio448698_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * maxAgeMilliseconds is how old a saved list may be before it is not accepted. If nothing is
	 * loaded, PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.action.LOAD", null, this, Audio448698_PlaylistManager.class);
		intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448698_playlist.json");
		// The maximum age to accept without expanding the list
		intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the service
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448698.PlaylistManager.action.SAVE", null, this, Audio448698_PlaylistManager.class);
		intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448698_playlist.json");
		// Send the playlist to the PlaylistManager class so that it can be saved
		Audio448698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause shows only when playback is running and the service plays this playlist. In every
	 * other case play shows.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isServicePlayingPlaylist();
		// Update the play button visibility
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Update the pause button visibility
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updatePlayerUi()
	{
		progressBar = findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			// If the service is playing the playlist in this activity, then prepare the progress bar
			if ((audioService != null) && isServicePlayingPlaylist())
			{
				progressBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					progressBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing meaningful is shown. An error or
					// now-playing text set by a broadcast stays.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set the position of the progress bar
					int position = audioService.getCurrentPosition();
					// -1 means the position is unknown, so the bar and label go to zero.
					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Set the duration
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					// Keep the progress updated while playing
					if (audioService.isPlaying())
					{
						// Starts the one-second refresh loop. progressUpdater reposts itself only
						// while the service keeps playing.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							// Seek to the new position
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				// Reset the time labels
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One Toast is reused so quick taps replace the text instead of queuing several toasts.
	 */
	private void showToast(String statusText)
	{
		if ((statusText != null) && (statusText.length() > 0))
		{
			// Reuse a single Toast for the status text
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing. onSaveInstanceState saves it, and the
	 * checks against no_track read it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows a steady time: the blinking stops and the label is left visible. Only a paused player
	 * makes the time blink. Needs the time label to have been looked up already.
	 */
	private void stopBlinking()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs every 1000 ms while playing and stops rescheduling once isPlaying is false or the bar
	 * is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (progressBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					progressBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else
				{
					progressBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
}

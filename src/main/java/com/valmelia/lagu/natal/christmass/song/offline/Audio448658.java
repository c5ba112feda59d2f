/*
 * Shows one playlist screen: it lists tracks, drives a bound AudioService (play, pause, seek,
 * previous/next, shuffle, repeat), and lets a row be shared or set as ringtone, notification or
 * alarm sound. A fixed playlist is built in onCreate from resource arrays. An expandable one comes
 * from Audio448658_PlaylistManager, which is sent LOAD, EXPAND or SAVE intents, and the screen
 * picks up the result in PlaylistManagerReceiver. onStart binds the player service and registers
 * the receivers; onStop saves, unbinds and unregisters them, so anything that depends on the
 * service is rebuilt on every start. The service reports state, position, title text and errors by
 * local broadcast, and AudioServiceReceiver turns these into seek bar, time, title and button
 * updates. Track info uses two managed dialogs: 3 shows progress while a background fetch runs and
 * starts that fetch, and loadTrackInfo fills the fields that dialog 2 displays.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's item-click and
 * context-menu listener. Row taps and long presses therefore come back here as plain row indexes
 * into the current playlist.
 */
public class Audio448658 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it. isParentReachable asks it about the "material" key each
     * time the base class checks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background colour other than -1 from onToolbarSwatchReady; it is also painted
     * onto the music controls bar so that bar matches the toolbar.
     */
    private int toolbarSwatchColor;
    /**
     * Mirror of the text last passed to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether a later update may overwrite or clear the title.
     */
    private String statusText;
    /**
     * Taken from the binder when the player connection comes up and cleared only in onDestroy.
     * Clicks and broadcasts can arrive before the connection does, which is why nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. When it is null, the download, cancel and delete menu actions
     * fall back to starting AudioCacheService with an explicit intent; cancel has no such fallback
     * and does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated once in onCreateDialog. onPrepareDialog fills
     * its child views on every show, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown by track info dialog 2. loadTrackInfo fills these fields, and onSaveInstanceState
     * keeps them so onPrepareDialog can refill the dialog after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable and, once restored, makes onCreate load the playlist with a maximum age of 0
     * instead of one day.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isNewTrack; a live stream whose URI equals it skips the
     * metadata fetch and opens its info dialog at once. It survives recreation under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start on the next service connection or refreshAdapter run that sees
     * both a playlist and the service; both paths clear it afterwards so the request is served
     * once.
     */
    private boolean playOnConnect;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null while the menu is not built or has no refresh action.
     * startRefreshSpinner checks it and, when it is null, leaves the request in
     * startProgressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was null. onCreateOptionsMenu starts the
     * spinner when it is true. It is saved across recreation so an expansion still in progress
     * keeps its spinner.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set only when the playlist is
     * expandable, and it is saved so a recreated screen builds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The OK and cancel handlers clear it, and
     * onPrepareDialog and onSaveInstanceState act on the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this screen shows. It can be replaced by the service's own instance when the two
     * match on connect, or by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheCallbacks cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, read once in onCreate; -1 means not read yet. Share texts fall
     * back to the label it names when no track text is available.
     */
    int appId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row index waiting on the storage
     * permission or the write-settings screen; -1 means nothing is waiting. Each dialog outcome
     * and permission result resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quickly repeated shuffle or repeat toggles replace
     * the visible text instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for the control icons and texts until applyThemeColors replaces them from the
     * toolbar theme or swatch. Active marks controls that are on; inactive marks shuffle and
     * repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bindService call whose connection may not have arrived yet. onStart
     * binds only when both flags are false, so a start while still binding does not bind a second
     * time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so work that fetch callbacks post here runs
     * on the main thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. The first of
     * onServiceConnected or refreshAdapter that sees both playlist and service plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the player service binds. It refreshes the controls, restarts blinking for a
     * paused player, reconciles the two playlists, then serves any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder holds a reference to the service; get() can give null, which is why later
            // steps check audioService before using it.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before any playlist reconciliation, so it first reflects
            // whatever the service was already doing.
            updatePlayerUi();
            if (audioService != null) {
                // Receivers are unregistered between onStop and onStart, so a Paused broadcast
                // sent meanwhile is lost; the blink timer is restarted here from the service's
                // current state instead.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // Three cases. A service with no playlist or an empty one takes this screen's
            // playlist. A service whose playlist isSameAs this one is adopted, so both share one
            // instance. A different non-empty playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on this screen and the service share one Playlist object, so index
                    // and mode changes made on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                    PlaylistAdapter adp =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adp != null) {
                        adp.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent wins over playOnConnect. Both requests
                // are consumed here, so a later reconnection after onStop and onStart does not
                // play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                } else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Icons are drawn from the stored preferences, which getShuffleMode and getRepeatMode
            // read first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is dropped; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Binds the cache service the same way as the player, through the binder's reference.
            ServiceBinder audioCacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheBinder.serviceRef.get();
            cacheBound = true;

            // Makes audio_cache.dat the current cache file and merges this screen's own
            // Audio448658_cache.dat into it.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio448658_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the handle here keeps nothing from the lost connection alive.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips blinkVisible, so the current time alternates between shown and
            // hidden while the timer runs; stopBlinking makes it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once a second. It reschedules itself only while the
     * service reports playing, so pausing or stopping ends the loop. updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time then shows 0:00, and
                    // -1 is passed to the bar as well.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The check on seekBar above also ends the loop after onStop, which sets
                    // seekBar to null.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448658_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores saved state, then either builds a fixed playlist from
     * resources, requests an expandable one from the manager, or shows the manager's current one
     * while it is still busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager =
                LocalBroadcastManager.getInstance(this);

        boolean autoOpenTrackInfo = false;

        setToolbarTitle(R.string.Audio448658_activity_title);
        // The controls layout is inflated into the stub here, so the lookups below can find the
        // play, pause, previous, next, shuffle and repeat buttons. If the stub is absent those
        // lookups return null and each listener is skipped.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicLayout = musicControlsStub.inflate();
            if (musicLayout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisible switches them on every
        // state change; the null checks keep a value already set.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is dereferenced at once, and
        // refreshAdapter and playTrack rely on it too.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the app's label id as not yet read.
        if (appId == -1) {
            // The label id is read once per instance and reused for share fallback texts.
            appId = AppInfo.getLabelId(this);
        }
        // Set when a track info fetch was pending at save time; it forces an immediate playlist
        // load below.
        boolean gettingInfo = false;

        // Restores dialog and track-info state. Dialogs opened with showDialog are brought back by
        // the Activity itself; these fields supply their contents.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoOpenTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service has reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu rebuilds the same refresh item and spinner state
            // after recreation.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start takes the launch's autoplay request; a recreated screen took it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;
        // Expandable playlists are loaded asynchronously and arrive with the manager's
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. A fixed playlist is built right here from
        // the resource arrays.
        if (!Audio448658_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Audio448658_track_types,
                    R.array.Audio448658_track_files);
            // An expandable playlist is requested from the manager and arrives later by broadcast;
            // until then playlist stays null and the list is empty.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager is asked for a playlist at most 24 * 60 * 60 * 1000 = 86,400,000 ms
                // (one day) old. When the track info dialog was showing or being fetched, the
                // limit is 0 instead.
                long age = (!autoOpenTrackInfo && !gettingInfo) ?
                        24 * 60 * 60 * 1000 : 0;
                requestPlaylistLoad(age);
            } else {
                // A fixed playlist is built entirely from the four resource arrays. Shuffle and
                // repeat are taken from the stored preferences so the list starts in the user's
                // last modes.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio448658/playlist_874830_245788_448658";
                playlistBuilder =
                        playlistBuilder.addTracks(this,
                                R.array.Audio448658_track_files,
                                R.array.Audio448658_track_titles,
                                R.array.Audio448658_track_descriptions,
                                R.array.Audio448658_track_types);
                playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored expandable and refresh flags are kept; only a fresh
            // start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
                                .Audio448658_track_types,
                        R.array.Audio448658_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Until the manager's broadcast comes, the list shows the playlist it already holds.
            playlist = Audio448658_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
            // While the manager is expanding, the refresh spinner shows. It is deferred through
            // startProgressPending if the menu does not exist yet.
            if (Audio448658_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so applyThemeColors reads the active
        // colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A background colour of -1 means none was found; the controls bar keeps its colour, but the
     * icons are still retinted with textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout musicControls =
                    findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Tints play, pause, previous, next, the title and both times with activeColor, and shuffle
     * and repeat with inactiveColor. updateShuffleIcon and updateRepeatIcon later switch those two
     * to activeColor when their mode is on. With -1 and no toolbar theme (id 0), activeColor keeps
     * its current value.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTextColorTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextColorTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemeAttributes(this, toolbarTextColorTheme));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        // Without a toolbar theme, the inactive colour equals the active one, so on and off look
        // alike.
        inactiveColor = activeColor;
        int toolbarTextColorTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextColorTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeAttributes(this, toolbarTextColorTheme), activeColor);
        }
        // Each view is looked up by id and skipped when missing, so a layout without some controls
        // still works.
        ImageView playActionView = findViewById(R.id.play);
        if (playActionView != null) {
            playActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseActionView = findViewById(R.id.pause);
        if (pauseActionView != null) {
            pauseActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevImageView = findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView =
                findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView =
                findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventKey() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Binds the player service if neither bound nor binding, registers the receivers that onStop
     * removed, and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read on each start, so a change made on another screen applies when
        // this one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection,
                    BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager's replies for load, no-load, save, expand and error all go to one receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called here even though the service may not be connected yet; in that case the controls
        // show their idle state until onServiceConnected runs.
        updatePlayerUi();
    }

    /**
     * Only for expandable playlists. An EXPANDED status starts a new expansion, and SAVED asks for
     * a reload no more than one day old. Any other status, such as one still loading, does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status =
                    Audio448658_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshAdapter can
        // restore the position even after the process is gone.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, then releases everything onStart acquired: the sync task, the
     * service binding and the three receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // here carries SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Audio448658_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync task ends its loop before the next item, because the loop checks
        // isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or binding, connected or not. serviceBinding is cleared along with it
        // so that onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver field is nulled after unregistering so that onStart registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlayerUi rewrite the title from the
        // service. A null seekBar also stops progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and any pending request is dropped; a restart that is still
        // expanding shows it again through onCreate or the broadcast.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch so its callback does not open dialogs on a finished activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, refresh and title state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending, so its absence on restore means no fetch.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html",
                lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise nothing is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist with this screen's path, type and modes but no tracks added here as the
     * manager's current playlist, then sends EXPAND with the four resource array ids and the JSON
     * file name. PlaylistManagerReceiver handles PLAYLIST_EXPANDED or ERROR afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio448658_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio448658/playlist_874830_245788_448658";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The manager picks up this playlist from its static slot, so it is set before the intent
        // is sent.
        Audio448658_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio448658_track_files);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio448658_track_titles);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448658_track_descriptions);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448658_track_types);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448658_playlist.json");
        // With this flag set, the manager also saves the result; onStop skips its own save while
        // expanding.
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls back
     * to the position savePlaybackState stored, and then serves a pending autoplay request.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio448658);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is written by savePlaybackState; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

        // A pending request plays only when the service is stopped, or paused on a different
        // playlist. A service paused on this same playlist stays paused. For example,
        // autoPlayTrack 2 with the service paused on this list plays nothing, yet the request is
        // still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnConnect) {
                boolean playlistsEqual =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, nothing else needs doing.
                return;
            }
            playOnConnect = false;
        }
    }


    /**
     * Negative row indexes are ignored; any other index is played.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String key = getEventKey();
        String activityTitle =
                this.getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current on this playlist, hands the playlist to the service and sends a play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the
     * service is not connected, but the current index has already moved.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        RecyclerView.Adapter adp = this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adp != null) {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) adp;
            // The item is read through the adapter, so the index refers to the list as displayed.
            audioItem = (AudioItem) playlistAdapter.getItem(trackNum);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startFailureCount = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", trackNum);
                startService(intent);

                // Dropping the cached title view makes updatePlayerUi fetch the new now-playing
                // text.
                titleView = null;

                // The play intent doubles as the bind intent when the service is not bound, so
                // onServiceConnected runs and refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Named file that stores REPEAT_MODE and PLAYLIST_MODE. The list position and player state go
     * to getPreferences instead.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, redraws the icon and stores the enum
     * name. A toast appears only for non-empty text; the menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               String onToastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode =
                    repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (onToastString != null && onToastString.length() > 0) {
            showToast(onToastString);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, redraws the icon, stores the enum name
     * under PLAYLIST_MODE, and shows non-empty toast text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                String onToastString) {
        if (playlist != null) {
            playlist.shuffleMode =
                    shuffleMode;
            // Turning shuffle on reshuffles this playlist immediately; SEQUENTIAL only changes the
            // mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the mode too. It is reshuffled only when there is no local
        // playlist or hasSameOrder reports a different order from this screen's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode =
                    shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null
                        || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (onToastString != null && onToastString.length() > 0) {
            showToast(onToastString);
        }
    }

    /**
     * The stored name wins, and a missing key gives OFF. Playlist.RepeatMode.valueOf returns a
     * constant or throws IllegalArgumentException for an unknown name, so the fallbacks below run
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            String repeatString =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored name, with SEQUENTIAL for a missing key; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            String shuffleString =
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // save list position
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // save player state
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, always shows share as an icon, and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can expand it; a request made before the
        // menu existed is served now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the submenus always check the modes stored in preferences,
     * even after a change from the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                int checkId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    checkId = R.id.shuffle_mode_on;
                }
                MenuItem checkSubItem = shuffleSub.findItem(checkId);
                if (checkSubItem != null) {
                    checkSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId;
                // ONE_TRACK and ALL_TRACKS have their own items; anything else checks off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkSubItem = repeatSub.findItem(checkId);
                if (checkSubItem != null) {
                    checkSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles refresh, share, go to current track, stop, and the shuffle and repeat choices. The
     * shuffle cases leave handled false, so those items also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, so refreshAdapter can scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                this.expandPlaylist();
                String key = getEventKey();
                handled = true;
                String activityTitle =
                        this.getActivityTitleForAnalytics();
                break;
            }
            // Share text comes from the service's now-playing text unless it is empty or equals
            // no_track; a remote item adds its URI. Failing that it comes from this playlist's
            // current item. As a last resort it is listening_to with the app label.
            case R.id.share: {
                String shareText = "";
                // The service's text is preferred whenever it has a track, even if that track
                // belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String servicesTitle =
                            audioService.getNowPlayingText();
                    if (servicesTitle != null && servicesTitle.length() > 0
                            && !servicesTitle.equals
                            (getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to, servicesTitle);
                    }
                    AudioItem servicesItem =
                            audioService.getCurrentItem();
                    if (servicesItem != null && servicesItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += servicesItem.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current item, so the text stays empty and the label
                    // fallback applies.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText =
                                getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Example: with no service track and no current index, the text is listening_to
                // formatted with the app's label.
                if (shareText.length() == 0) {
                    String title =
                            AppInfo.getLabel(this, this.appId);
                    shareText =
                            getString(R.string.listening_to, title);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // This item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop goes through the service's own stop action; without a connection the item is
            // still reported as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices need a playlist; with none the item is not handled here.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        // Unhandled items, and the shuffle cases, are passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one. Controls, broadcasts
     * and seek handling act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The item id is the row index and the group id names the action: 6 track info, 1 ringtone
     * (phones only), 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
     * dispatches on that group.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            final AudioItem audioItem = playlist.getItem(rowIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, rowIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with telephony.
            if (this.ringtoneEnabled) {
                if (this.isPhoneDevice()) {
                    menu.add(1, rowIndex, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, rowIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, rowIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, rowIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row index as item id. Every handled group returns true;
     * unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 is not a row index.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups: 6 info, 11 download then play, 12 download, 13 cancel download, 19 delete cache,
        // 14 and 15 play, 16 pause, 17 stop, 18 rewind, 4 share, 1 to 3 set as sound.
        int groupId = item.getGroupId();
        // Storing the item and showing progress dialog 3 is all that is needed; onPrepareDialog
        // for 3 starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } else if (groupId == 11) {
            // Only downloadable, non-live items. A PLAY intent for this row (track index, player
            // type 0, playlist id, manager prefix, optional title, and a PendingIntent that
            // reloads the playlist JSON) is wrapped in a PendingIntent and given to the download
            // as its autoplay action.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.trackType.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX",
                            index);
                    playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                            0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio448658_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TITLE",
                                title);
                    }
                    // The load intent is wrapped for the service; whatever receives the PLAY
                    // intent can reload the playlist from Audio448658_playlist.json.
                    Intent loadIntent = Audio448658_PlaylistManager.createLoadIntent(this,
                            "Audio448658_playlist.json");
                    playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // With a bound cache service the download starts directly; otherwise an
                        // explicit DOWNLOAD intent carries the same URI and autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent =
                                    new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        String key = getEventKey();
                        String activityTitle =
                                this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (groupId == 12) {
            // Plain download: same eligibility as group 11 but without autoplay.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable()
                        && !audioItem.trackType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(
                                audioItem.uri);
                    } else {
                        Intent intent =
                                new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == 13) {
            // Cancelling needs a bound cache service; without one nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(
                            audioItem.uri);
                }
            }
        } else if (groupId == 19) {
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(
                                audioItem.uri);
                    } else {
                        Intent intent =
                                new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == 14) {
            // Groups 14 and 15 both play the row.
            this.playTrack(index);
            String key = getEventKey();
            String activityTitle =
                    this.getActivityTitleForAnalytics();
        } else if (groupId == 15) {
            this.playTrack(index);
            String key = getEventKey();
            String activityTitle =
                    this.getActivityTitleForAnalytics();
        } else if (groupId == 16) {
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track; other rows are ignored.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsEqual =
                        playlist.isSameAs(servicePlaylist);
                if (playlistsEqual && playlist.isCurrentIndex(index)) {
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
        } else if (groupId == 17) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsEqual =
                        playlist.isSameAs(servicePlaylist);
                if (playlistsEqual && playlist.isCurrentIndex(index)) {
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
        } else if (groupId == 18) {
            // Rewind. For the current row of the playing list it seeks to 0 and clears saved
            // progress; for any other row it only clears the cached progress, and only with a
            // bound cache service. The list redraws only when something changed.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsEqual =
                        playlist.isSameAs(servicePlaylist);
                boolean repeated = false;
                if (playlistsEqual && playlist.isCurrentIndex(index)) {
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService
                                .setProgress(playlist.getUri(index), 0);
                    }
                    repeated = true;
                } else if (audioCacheService != null) {
                    // For a row that is not playing, only the stored progress is reset, so its
                    // next play starts from the beginning.
                    audioCacheService
                            .setProgress(playlist.getUri(index), 0);
                    repeated = true;
                }
                if (repeated) {
                    RecyclerView.Adapter adp =
                            this.recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == 4) {
            // Shares the row's text, falling back to listening_to with the app label when that
            // text is empty; missing playlist or item each get their own error toast.
            Intent shareIntent = null;
            if (this.shareEnabled) {
                String shareText = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            String title =
                                    AppInfo.getLabel(this, this.appId);
                            shareText =
                                    getString(R.string.listening_to, title);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                shareText);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        } else if (groupId == 1 || groupId == 2 || groupId == 3) {
            // Maps the group to request code 1, 2 or 3 while that sound type is enabled. The
            // write-settings permission is dealt with first, then storage.
            int requestCode = -1;
            switch (groupId) {
                case 1:
                    if (this.ringtoneEnabled) {
                        requestCode = 1;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        requestCode = 2;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        requestCode = 3;
                    }
                    break;
                default:
                    break;
            }
            // The write-settings check comes first; on devices before Android M canWriteSettings
            // is always true.
            if (requestCode != -1) {
                if (this.canWriteSettings()) {
                    requestSoundPermission(requestCode, index);
                } else {
                    requestWriteSettings(requestCode, index);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the sound type and row for the callbacks. With storage already granted it sets the
     * sound at once and clears them. Otherwise it asks for permission, first showing a rationale
     * dialog when the platform says to. The permission request code is the sound type, which
     * onRequestPermissionsResult switches on.
     */
    private void requestSoundPermission(final int callbackCode,
                                        final int listLocation) {
        this.pendingRequestCode = callbackCode;
        this.pendingRequestArg = listLocation;
        if (ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale
                            (this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks again on OK; cancel or back forgets the pending
                // request.
                showConfirmDialog(getString
                                (R.string.file_save_permission_request),
                        new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio448658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        callbackCode);
            }
        } else {
            // Permission is already granted, so the sound is set right away.
            switch (callbackCode) {
                case 1:
                    setTrackAsSound(listLocation,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(listLocation,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(listLocation,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener
                                           cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 set the sound only when the first result is granted; an empty result array, as
     * when the request is interrupted, does nothing. The pending fields are cleared after every
     * result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // Clearing here ensures a denied or interrupted request cannot be resumed later by
        // onActivityResult.
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Stores the request, then asks before opening the system write-settings page for this package
     * with request code 50. onActivityResult checks the setting again and carries on to
     * requestSoundPermission.
     */
    private void requestWriteSettings(final int callbackCode,
                                      final int listLocation) {
        this.pendingRequestCode = callbackCode;
        this.pendingRequestArg = listLocation;
        showConfirmDialog(getString
                        (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The page is opened for result so that onActivityResult runs when
                                // the user comes back.
                                Intent intent = new Intent(
                                        android.provider.Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.christmass.song.offline"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Before Android M, changing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called when a fetch has ended, with station info or StationInfo.empty(). It clears the
     * pending fetch at once, then on the main thread closes progress dialog 3, fills the
     * track-info fields and opens dialog 2.
     */
    void loadTrackInfo(final AudioItem audioItem, final StationInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        // Fetch callbacks may run off the main thread, so dialog and field work is posted to the
        // handler.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one.
                    removeDialog(3);
                    // This is a reference comparison: only the exact instance returned by
                    // StationInfo.empty() counts as no data.
                    if (shoutcastInfo != null
                            && shoutcastInfo != StationInfo.empty()) {
                        String newLine =
                                System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song; without one it is the item title alone.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String scInfo = "";
                        // Builds one line each for status, current and unique listeners, peak,
                        // maximum and bitrate. A status other than 0 reads as online.
                        scInfo += getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        scInfo += newLine;
                        scInfo += getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        scInfo += newLine;
                        scInfo += getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        scInfo += newLine;
                        scInfo += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        scInfo += newLine;
                        scInfo += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                        trackInfoShoutcast = scInfo;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so dialog 2 hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean newTrack = isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers when their fetch has ended, so a later save no longer
     * records a pending fetch.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A newly opened info dialog starts at the top.
     */
    void setupTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills dialog 2 from the trackInfo fields each time it opens, so there is
     * nothing more to update here.
     */
    void requestUpdate() {
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI counts as not new, so
     * a live stream with no URI opens its dialog without fetching.
     */
    private boolean isNewTrack(final String trackUri) {
        boolean result = false;
        if (trackUri != null && !trackUri.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Builds dialog 2 once per activity and keeps its view in trackInfoView for onPrepareDialog.
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels a running fetch. Other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated without a parent because the dialog provides the container.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so onPrepareDialog and the
                                // saved state stop treating the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress dialog 3 only announces the fetch; onPrepareDialog starts the fetch
                // each time it is shown.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling removes the dialog only when a fetch was running. The fetch's
                // callback is then not expected, so nothing else would close it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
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
        return dialog;
    }

    /**
     * For dialog 2, each section shows its heading, rule and text only when its string is
     * non-empty, and hides all three otherwise. For dialog 3, it starts the fetch that matches
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        // Dialog 2 is filled only while it is meant to be visible and its view exists.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows track_has_no_title.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year and station info share one pattern: show all three views with
            // the text, or hide all three.
            view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // The description section follows the same pattern, and it also restores the scroll
            // position when it is shown.
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                view = trackInfoView.findViewById(R.id.description_heading);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                view = trackInfoView.findViewById(R.id.description_line);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                textView = trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after layout, once the scroll view knows
                        // its content height. trackInfoScrollY is 0 for a new dialog and the saved
                        // offset after recreation.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3 && trackInfoItem != null) {
            // Dialog 3 with a pending item: the fetch is chosen by track kind.
            AudioItem item = trackInfoItem;
            // Live streams fetch station metadata with MetadataTask unless isNewTrack is false.
            if (item.trackType.isLiveStream()) {
                if (isNewTrack(item.uri)) {
                    trackInfoItem = item;
                    AudioLoadCallback callback =
                            new AudioLoadCallback(this, item);
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // A stream that is not new opens dialog 2 at once with no station block.
                    loadTrackInfo(item, StationInfo.empty());
                }
            } else {
                // Other tracks read their own tags, from the packaged assets or from the remote
                // URI.
                trackInfoItem = item;
                TrackInfoCallback callback =
                        new TrackInfoCallback(this, item);
                // Assets are opened by file descriptor here on the main thread and read by the
                // task.
                if (item.isAsset()) {
                    AssetLoaderTask task = new AssetLoaderTask(callback);
                    trackInfoTask = task;
                    try {
                        String audioFile = item.uri;
                        // A dialog restored before an expandable playlist has arrived has no
                        // playlist yet, and so no folder.
                        String subfolder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist's folder when one is set. For
                        // example, folder a and file b.mp3 open a/b.mp3.
                        if (subfolder != null && !"".equals(subfolder)) {
                            audioFile = subfolder + "/" + audioFile;
                        }
                        task.execute(getAssets().openFd(audioFile));
                    } catch (IOException e) {
                        // If the asset cannot be opened (openFd throws IOException, for example
                        // for a missing or compressed file), the pending fetch is cleared and a
                        // task that shows default info is posted.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoDefaultsTask(this,
                                    item));
                        }
                    }
                } else {
                    RemoteLoaderTask task = new RemoteLoaderTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        } else if (id == 3) {
            // Dialog 3 with nothing pending, as after a restore without a saved item, posts the
            // error task.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Code 50 comes back from the write-settings page. The result code is not consulted;
     * canWriteSettings decides whether to continue to the storage step or forget the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled request has already reset
                // them to -1.
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    requestSoundPermission(this.pendingRequestCode,
                            this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a telephony service the device still counts as a phone, because result starts true;
     * otherwise PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager tele =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (tele != null) {
            result = tele.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for a ringtone, that the device is a phone. Each failed
     * check shows its own toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int listLocation, final int type) {
        String storageState =
                Environment.getExternalStorageState();
        // External storage must be mounted for the service to take the file.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listLocation)) {
                    audioItem = playlist.getItem(listLocation);
                }
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused with the sound type
                    // named in the toast.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The phone check is repeated here because the permission callbacks can reach
                    // this method without passing the menu filter.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent along because an asset's file name is relative to the
                    // playlist's folder.
                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds the share text for one item. Example: title T, artist A, no album, year Y gives "T
     * (A, Y)", and a remote item then adds a space and its URI. With no title the URI alone is
     * used. With no item, or no title and no URI, an empty string is passed to listening_to.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses appear only when at least one of artist, album or year is
                // present, with the present ones joined by comma and space.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their URI appended so the shared text points at the stream or
                // file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                s = title;
            } else {
                // An item without a title is described by its URI.
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when it is empty.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Handles the control buttons. Play, pause and stop need the service; previous and next either
     * drive the service or, when the service is not playing this list, only move this list's
     * index.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play starts the playlist's current index, or 0 when there is no playlist, and hands this
        // playlist to the service first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startFailureCount = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                // With no current track the index may be -1, and it is passed to the service as
                // is.
                intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                        0);
                startService(intent);
                String key = getEventKey();
                String activityTitle =
                        getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing another list, previous and next move this playlist's
            // index and redraw the rows without starting playback.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adp =
                        this.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(
                        Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adp =
                        this.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE and names the new state in a
            // toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each toast
            // names the mode being switched to.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastString = null;
            switch (repeatMode) {
                case ALL_TRACKS:
                    toastString = getString(R.string.repeat_is_off);
                    repeatMode = Playlist.RepeatMode.OFF;
                    break;
                case OFF:
                    toastString = getString(R.string.repeating_current_song);
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    toastString = getString(R.string.repeating_all_songs);
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, toastString);
        }
    }

    /**
     * Expanding the refresh action view shows the spinner. Without a menu item yet, the request
     * waits in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .expandActionView(this.refreshItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * A pending request is dropped even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat
                    .collapseActionView(this.refreshItem);
        }
        this.startProgressPending = false;
    }

    /**
     * Redraws the controls from the service when it is playing this playlist; otherwise resets
     * them to idle with a disabled bar, 0:00 times, the no_track title, the play button shown,
     * blinking stopped and the rows redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is looked up on every call, because onStop drops the cached reference.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped or the status
                    // is empty or no_track, so an error or stream text already shown survives a
                    // refresh.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call. It seeks only on user drags, and only
                // while this playlist is playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new android.widget.SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo
                                                (progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        });
                // The play/pause choice uses the service's playing state, further limited inside
                // setPlayPauseVisible to this playlist.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Idle state when there is no service or the service plays another list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adp =
                        recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD for Audio448658_playlist.json with the given maximum age in milliseconds.
     * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which
     * starts an expansion) or ERROR.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.action.LOAD",
                null, Audio448658.this,
                Audio448658_PlaylistManager.class);
        serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448658_playlist.json");
        serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Sends SAVE for Audio448658_playlist.json. The manager takes the playlist from its static
     * current slot, so that slot is set before the intent is sent.
     */
    private void savePlaylist() {
        final Intent serviceIntent =
                new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.action.SAVE",
                null, Audio448658.this,
                Audio448658_PlaylistManager.class);
        serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448658_playlist.json");
        Audio448658_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    /**
     * Shows pause only when the service is playing this playlist, and play otherwise. Example: the
     * service playing another screen's list leaves the play button visible here.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean isCurrentPlaylist =
                isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the plain shuffle drawable with the inactive tint;
     * SHUFFLE keeps the current drawable and tints it active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon inactive; ONE_TRACK shows the repeat-one
     * icon active; ALL_TRACKS shows the plain icon and ends with the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getColor(this,
                            R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(this.activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one Toast is created lazily, and its text is
     * replaced on every call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The time views are cached lazily on first use and skipped when the layout lacks them.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons with no_track
     * still see the intended text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Makes the time visible after stopping, because the timer may have stopped during a hidden
     * tick.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings the cache records for every item in this playlist in line with
     * files on disk and with what the service is playing. It returns true when any record changed,
     * and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it at once.
         */
        Audio448658 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // checkFiles turns on the file-existence checks; requeueDownloads makes queued
                // items download again.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean requeueDownloads = CacheSettings.isQueueEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist =
                            owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When another list is playing, currentItem is AudioItem.empty(); every use of
                    // equalsCurrent below is paired with isCurrentPlaylist.
                    if (isCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // it between items.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean equalsCurrent =
                                    item.isSameTrack(currentItem);
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(url);
                                // A saved record whose file is missing loses its saved flag. With
                                // checkFiles off, fileExists stays false, so every saved record is
                                // unflagged.
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (checkFiles && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setSavedFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unsaved record becomes saved when its file
                                    // exists and is reset to NONE otherwise; both outcomes count
                                    // as a change.
                                    boolean fileExists = false;
                                    if (checkFiles && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setSavedFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state read here was taken before any update in this pass, so
                                // an item just reset still uses its earlier state for the checks
                                // below.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is requeued only when it is downloadable and not a
                                // live stream.
                                if (requeueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.download(
                                                item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current item of this list is marked STOPPED.
                                    if (!isCurrentPlaylist || !equalsCurrent) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves it as it is.
                            if (isCurrentPlaylist && equalsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run; playback states are
                    // left unchanged.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    boolean fileExists = false;
                                    if (checkFiles && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setSavedFlag(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (checkFiles && owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String filePath =
                                                owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setSavedFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return result;
        }

        @Override
        protected final void onPostExecute(Object updatedResult) {
            // The Object result from doInBackground is always a Boolean.
            boolean updated = ((Boolean) updatedResult).booleanValue();
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adp =
                        owner.recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, so the controls keep showing
            // this screen's idle state.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.extra.STATE");
                intent.getIntExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                        0);

                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button and rewinds the bar and
                    // time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused switches to the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing redraws everything through updatePlayerUi, which also restarts the
                    // progress updater.
                    case Playing: {
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Stopped rewinds to 0:00, shows play, and stops blinking.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The title is cleared to "" unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(getString
                                        (R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing marks follow.
                RecyclerView.Adapter adp =
                        recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position update is dropped.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.valmelia.lagu.natal.christmass.song.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    return;
                }
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra(
                                "com.valmelia.lagu.natal.christmass.song.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped player replaces a new title with "" unless
                // the title already reads no_track, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState =
                            audioService.getPlaybackState();
                    if (playerState == AudioService.PlaybackState.Stopped
                            && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title as it is.
                String errorText =
                        intent.getStringExtra(
                                "com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both install the manager's playlist with
     * the stored modes; LOADED also saves it back and refreshes the controls, and EXPANDED stops
     * the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist, before the field is replaced. It is true when
                // the service holds no playlist or the same one, and false when there is no
                // service.
                boolean playlistsEqual =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap, so the loaded playlist gets the
                // user's choices rather than the ones saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistNew =
                        Audio448658_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves everything unchanged.
                if (playlistNew != null) {
                    playlist = playlistNew;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    // When the service held this screen's old list or none, it now gets the new
                    // instance.
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startFailureCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                } else {
                    return;
                }
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so one is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a load, except that nothing is saved here and the controls are
                // not redrawn.
                boolean playlistsEqual =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistNew =
                        Audio448658_PlaylistManager.getCurrentPlaylist();
                if (playlistNew != null) {
                    playlist = playlistNew;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startFailureCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448658.PlaylistManager.broadcast.ERROR".equals
                    (action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for an unknown
                // name.
                String error = intent.getStringExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error has a spinner to stop.
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }

                }
            }
        }

        /**
         * Moves the service's current track onto a freshly loaded playlist and hands that playlist
         * to the service. If the service's list neither matches the old one nor isSameAs the new
         * one, it returns and leaves the service alone. With no service playlist, the new one is
         * set directly without copying player state.
         */
        private void applyLoadedPlaylist(final Playlist newPlaylist) {
            final Audio448658 activity = Audio448658.this;
            if (activity.audioService != null && newPlaylist != null) {
                Playlist servicePlaylist =
                        activity.audioService.getPlaylist();
                // The index is remapped only when the service's list no longer matches this
                // screen's old one but is the same list as the new one.
                if (servicePlaylist != null) {
                    Playlist.checkInstances();
                    if (!servicePlaylist.matches(activity.playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service's own index is trusted only when the item at that index in
                        // the new list is the item the service reports as current. Otherwise the
                        // current item is looked up in the new list, first by item and then by URI.
                        // An index of -1 means it was not found, and the new playlist keeps its own
                        // index.
                        int index = servicePlaylist.getCurrentIndex();
                        // Example: the service reports index 3 but the new list holds a different
                        // item there. The current item is looked up by item, then by URI, and
                        // becomes index 5 if found there. If it is not found, -1 leaves the new
                        // list's own index.
                        if (index == -1 || !AudioItem.areSame(
                                newPlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                            AudioItem currentItem =
                                    activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(
                                        currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(
                                            currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // -1 and other invalid indexes leave the new playlist's own current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's playback state so it shows the same
                    // playing, paused or stopped state.
                    newPlaylist.playerState =
                            activity.audioService.getPlaybackState();
                }
                // The service gets the new instance, and its failure count is reset.
                activity.audioService.setPlaylist(newPlaylist);
                activity.audioService.startFailureCount = 0;
            }
        }
    }

}

/*
 * Runs one audio playlist screen: a list of tracks, a bar of playback controls, and menus for
 * sharing, repeat and shuffle, and for setting a track as a system sound. Playback runs in
 * AudioService, which is reached through a bound ServiceConnection. The AudioCacheService handles
 * downloads and cached files, and Audio448700_PlaylistManager loads, expands and saves the
 * playlist. Results from these services come back as local broadcasts to three inner receivers,
 * which update the shared playlist field and the controls. onCreate builds the playlist or asks
 * the manager for it, and onStart binds the player and registers the receivers. The player
 * connection then reconciles the screen's playlist with the service's and runs any requested
 * autoplay, and onStop saves and undoes what onStart set up.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The same instance serves as the click listener for the control buttons and, through
 * refreshPlaylistView, as the item click listener and context menu listener of PlaylistAdapter.
 */
public class Audio448700
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One static checker is shared by every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when the player service connects and cleared in onDestroy, so nearly every path
     * checks it for null. A play request made before the connection completes does nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Written only by cacheConnection; cacheService stays null until that connection delivers a
     * service, and the download and delete paths then fall back to startService intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Any running cache scan is cancelled and dropped in onStop.
     */
    private CacheStateTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * dialog's scroll view, and onPrepareDialog posts a scrollTo with it once the description row
     * is laid out.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of track info dialog 2. They go into the saved bundle so a
     * recreated screen can show the same dialog without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info lookup is in progress, together with its cancellable task. Dialog
     * 3 reads pendingItem when it is prepared, and both fields are cleared as soon as a result is
     * handled or the lookup is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status lookup returned nothing. hasNewHtml compares
     * against it so that the same stream is answered with empty info instead of a new lookup. It
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be turned into a playlist by Audio448700_PlaylistManager.
     * It decides whether onRestart and onStop load, expand or save through that manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, and the service is stopped or paused on another playlist, track 0 is played once
     * the playlist and the service are both available. onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress. It is null before the options menu
     * exists and whenever needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu replays
     * it, and the saved bundle carries it across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is meant to be on screen. Its OK and cancel handlers clear
     * it, and a restored true value makes onCreate skip the one-day age limit when loading.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheCallbacks cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getLabelId, and it supplies the
     * app label used in share text when there is nothing better to share.
     */
    int appId = -1;
    /**
     * The pending sound request: a context-menu group (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position, kept while permission prompts are open. -1 in both means nothing is
     * pending, and every end of the permission flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new mode message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Initial values only. applyColorTheme, called at the end of onCreate, always reassigns
     * secondaryColor, and reassigns accentColor whenever a colour or a toolbar theme is found.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceStarted becomes true as soon as bindService is called, and serviceBound becomes true
     * only when the connection arrives. onStop resets both, so a bind that is still pending is
     * unbound as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These four flags decide which sound and share entries populateContextMenu adds. Ringtone
     * additionally needs a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick gives the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialization on the thread that constructs the activity, so posted
     * work runs on that thread's looper. The track info results use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, and -1 when there is
     * none. It is consumed once, either by the service connection or by refreshPlaylistView,
     * whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the player service from bindService and reconciles the screen's playlist with
     * whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service is read from its serviceRef.
            // The checks that follow allow the result to be null.
            Audio448700.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio448700.this.serviceBound = true;
            // The controls are refreshed before the playlist reconciliation, so a service that is
            // already playing this playlist shows its position right away.
            Audio448700.this.updatePlaybackUi();
            // On reconnecting to a paused player of this playlist, the time display starts
            // blinking again.
            if (Audio448700.this.audioService != null && Audio448700.this.isPlayingPlaylist() && Audio448700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio448700.this.startBlinking();
            }
            // A non-empty service playlist that isSameAs the screen's replaces the screen's own,
            // so the list shows the service's current index and state. An empty or missing one
            // receives the screen's playlist. A different non-empty playlist is left alone, and
            // the service keeps playing it.
            if (Audio448700.this.playlist != null && Audio448700.this.audioService != null) {
                Playlist servicePlaylist = Audio448700.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio448700.this.playlist.isSameAs(servicePlaylist)) {
                        Audio448700.this.playlist = servicePlaylist;
                        // Each hand-over of a playlist resets the service's start failure count
                        // and turns its resume flag off.
                        Audio448700.this.audioService.startFailureCount = 0;
                        Audio448700.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter)Audio448700.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio448700.this.audioService.setPlaylist(Audio448700.this.playlist);
                    Audio448700.this.audioService.startFailureCount = 0;
                    Audio448700.this.audioService.setResumeEnabled(false);
                }
                // Autoplay wins over resumePending. Example: launched with AutoPlayTrack 3, the
                // connection plays track 3, then sets autoPlayTrack to -1 and resumePending to
                // false, so a later reconnection does not replay it. With a null playlist, both
                // wait for refreshPlaylistView.
                if (Audio448700.this.autoPlayTrack >= 0) {
                    Audio448700.this.playTrack(Audio448700.this.autoPlayTrack);
                    Audio448700.this.autoPlayTrack = -1;
                    Audio448700.this.resumePending = false;
                } else if (Audio448700.this.resumePending) {
                    Audio448700.this.playTrack(0);
                    Audio448700.this.resumePending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences after the service
            // is known.
            Audio448700.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference itself is kept.
            Audio448700.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service. It sets the cache service's current file and then merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio448700.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio448700.this.cacheBound = true;
            // The current file is named before the merge; both file names are passed as they
            // stand.
            Audio448700.this.cacheService.setCurrent("audio_cache.dat");
            Audio448700.this.cacheService.loadAndMerge("Audio448700_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio448700.this.cacheBound = false;
            // The cache callback is dropped with the connection.
            Audio448700.this.cacheCallback = null;
        }
    };
    /**
     * While paused, the current time toggles between VISIBLE and INVISIBLE on each tick.
     * INVISIBLE keeps the view's space, so the controls bar does not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // currentTimeView is found lazily by setCurrentTimeText. Until it is found, ticks
            // change nothing, and blinkVisible does not toggle.
            if (Audio448700.this.currentTimeView != null) {
                if (Audio448700.this.blinkVisible) {
                    Audio448700.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio448700.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each tick. Starting from false, the first tick hides the
                // time, the second shows it, and so on.
                Audio448700.this.blinkVisible = !Audio448700.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position. It reposts itself every 1000 ms
     * only while the service reports that it is playing, so pausing ends the loop without any
     * cancel call.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio448700.this.audioService != null && Audio448700.this.seekBar != null) {
                int currentPosition = Audio448700.this.audioService.getCurrentPosition();
                // A position of -1 means the service has none. The bar is set to -1, which SeekBar
                // clamps to its minimum, and the text reads 0:00.
                if (currentPosition != -1) {
                    Audio448700.this.seekBar.setProgress(currentPosition);
                    Audio448700.this.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    Audio448700.this.seekBar.setProgress(currentPosition);
                    Audio448700.this.setCurrentTimeText("0:00");
                }
                if (Audio448700.this.audioService.isPlaying()) {
                    Audio448700.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen's title resource doubles as the title reported to analytics.
        return this.getString(R.string.Audio448700_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: broadcast manager, controls bar, buttons, list, restored state,
     * autoplay request, then the playlist. The playlist is either built at once or requested from
     * the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio448700_activity_title);
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds it as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new root. If it returns null, the stub is hidden so the layout
            // keeps no empty controls area.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
        // them often; the other controls only need their click listener.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Each control that is present in the layout is routed to onClick; a missing view is
        // skipped.
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is used without a null check, so the layout must contain R.id.recycler.
        // Fixed size tells RecyclerView that adapter changes do not change its own bounds.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // An app id that is already set is kept.
        if (this.appId == -1) {
            this.appId = AppInfo.getLabelId(this);
        }
        boolean restoringTrackInfo;
        // A lookup in progress (a saved pendingItem) counts as restoring track info as well.
        // Either case makes the load below pass a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view straight away, before any
            // service is connected.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // Only a fresh start takes the launch's autoplay request; a recreated screen took it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The notification flag is read, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }
        this.resumePending = false;
        // When the manager is already loading, the result arrives later as a broadcast. In that
        // case the flags are restored, the list shows the manager's current playlist, and the
        // spinner restarts if an expansion is running.
        if (!Audio448700_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track type and file arrays need expanding decides between an
            // asynchronous load through the manager and a playlist built in place.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio448700_track_types, R.array.Audio448700_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // One day is the maximum age of the saved playlist file on a plain start.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The non-expandable path builds the playlist synchronously from four resource
                // arrays. It uses the stored shuffle and repeat modes and this class name as
                // owner, and then fills the list at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same path, so both branches give the playlist the
                // same location.
                playlistBuilder.path = "Audio448700/playlist_874830_245788_448700";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio448700_track_files, R.array.Audio448700_track_titles, R.array.Audio448700_track_descriptions, R.array.Audio448700_track_types);
                tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After recreation the flags already came from the bundle; only a fresh start computes
            // them here.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio448700_track_types, R.array.Audio448700_track_files);
            }
            // Until the manager's broadcast comes, the list shows the playlist it already holds.
            this.playlist = Audio448700_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshPlaylistView();
            }
            // An expansion that is already running restarts the spinner. If the menu is not built
            // yet, the request waits in startProgressWhenReady.
            if (Audio448700_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the name of the window manager system service.
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColorTheme for the toolbar theme's own text colour; onToolbarSwatchReady
        // calls it again later with a real colour.
        this.applyColorTheme(-1);
    }

    /**
     * Tints the control bar. play, pause, prev, next and the title and time texts get accentColor,
     * while shuffle and repeat get secondaryColor. A color of -1 means take the primary text
     * colour of the toolbar theme. Since -1 is also the int value of opaque white, a passed opaque
     * white is handled as that case.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, themeResId));
            }
        } else {
            this.accentColor = color;
        }
        // secondaryColor starts equal to the accent and becomes the theme's inactive variant of it
        // when a toolbar theme exists. The shuffle and repeat tints set here are later replaced by
        // the indicator methods according to the current mode.
        this.secondaryColor = this.accentColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeResId), this.accentColor);
        }
        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged. The text colour always goes
     * through applyColorTheme, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
    }

    /**
     * Returns "audio_event": the literal "Audio" lower-cased plus "_event". Its callers discard
     * the result.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * serviceStarted prevents a second bindService call while a bind is already in progress.
     * Receivers are only registered when null, and onStop unregisters and nulls them, so each
     * start registers them exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start, before the service is bound.
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts for playback state, position, now-playing text, track change and
        // errors. They go to AudioServiceReceiver, which ignores them unless the service plays
        // this screen's playlist.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        // Ringtone service results: RINGTONE_SET and ERROR.
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        // The manager's load, save, expand and error results. They reach PlaylistManagerReceiver
        // only between onStart and onStop.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date from whatever service reference is held at this point.
        this.updatePlaybackUi();
    }

    /**
     * Only expandable playlists react here. An EXPANDED status triggers a fresh expansion, and a
     * SAVED status reloads the file with a one-day maximum age. Other statuses leave the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Audio448700_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback state are written to preferences on every pause, so
     * refreshPlaylistView can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart and stops background work. Saving is skipped while the manager is already
     * saving or expanding, so two writes do not overlap.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio448700_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still connecting or disconnected is unbound too. Both flags are reset so that the
        // next onStart binds again.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached title view makes the next updatePlaybackUi write the title again.
        // The seek bar is looked up again there as well.
        this.trackTitleView = null;
        this.seekBar = null;
        // A spinner still expanded would otherwise stay on after the screen returns.
        this.stopRefreshAnimation();
    }

    /**
     * A running track info lookup is cancelled so its result cannot try to show a dialog on a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Called only when the activity is being recreated for a configuration change, so
     * configChanging marks that case until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, its pending lookup and the refresh flags. The keys must
     * match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only read while the dialog is shown. Otherwise no offset is stored,
        // and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resources. A builder-made playlist
     * with the shared path, the current modes and the owner class is first placed in the manager.
     * The resource ids and file name then travel in the intent, and SAVE_AFTER_EXPANDING makes the
     * manager write the result. The spinner runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio448700_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio448700/playlist_874830_245788_448700";
        playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio448700_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448700_track_files);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448700_track_titles);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448700_track_descriptions);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448700_track_types);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448700_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list and scrolls to the saved row. It then consumes any
     * autoplay or resume request. The adapter is created on the first call, and later calls only
     * swap its playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio448700));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own preference file. listIndex is written by
        // savePlaylistState and defaults to row 0.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Example: with AutoPlayTrack 2 and the service already playing this playlist, nothing
            // restarts, but the request is still cleared.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without autoplay or a pending resume, the method returns early and leaves
                // resumePending as it is.
                if (!this.resumePending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.resumePending = false;
        }
    }

    /**
     * Negative positions, such as an adapter's "no position" value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio448700.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Makes the position current in the local playlist even when nothing can play yet. The service
     * is only told to play when the adapter has an item there and a service is connected. The play
     * intent is also used to bind if the connection was lost.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startFailureCount = 0;
            this.audioService.setResumeEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view forces updatePlaybackUi to show the new now-playing
            // text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes are kept in this named preference file under PLAYLIST_MODE and
     * REPEAT_MODE, apart from the per-activity file that holds the list position.
     */
    private SharedPreferences getPreferencesStore() {
        return this.getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, then stores it with a
     * synchronous commit. Menu calls pass a null message and so show no toast, while the repeat
     * button passes its text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPreferencesStore();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists. The service playlist is only
     * reshuffled when its order differs from the local one. If the two are the same instance, the
     * local shuffle already reordered it, hasSameOrder is true, and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPreferencesStore();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The stored name defaults to OFF, and valueOf throws on a stored name that matches no
     * RepeatMode. The playlist and service fallbacks are only reached when the preference store is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPreferencesStore();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPreferencesStore();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * saved as 0. When a playlist exists, its player state name and current index are stored as
     * well.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is set, and a spinner request made before the menu
     * existed is replayed. The call to super uses its three-argument form with this inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Exactly one shuffle entry is checked: off for SEQUENTIAL and on for any other
                // mode.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat off is the default check; ONE_TRACK and ALL_TRACKS select the single and
                // all entries.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers with a "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position before the manager replaces the playlist, then starts an
            // expansion with its spinner.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Audio448700.getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat entries do nothing without a playlist and then report that the item
            // was not handled.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Builds the share text from the playing track and falls back to the selected local
            // track, then to the app label. Example: the service plays "Song A" from remote URI u,
            // giving the listening_to string with "Song A", then a space, then u.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The "no track" text is not shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningTo(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries change the mode but leave handled false, so the selection also
            // goes to super.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop works through the service's own stop action, and nothing is sent when no
            // service is connected.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSameAs this screen's. Most playback
     * controls and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected decodes. Groups 1 to 4 and 6 are added here; groups 11 to 19 are only
     * handled in onContextItemSelected.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 cannot be a list position, so such items go to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item becomes pendingItem, and showDialog(3) shows the progress dialog.
        // onPrepareDialog for id 3 starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need two grants. When system settings can be written, the flow goes
            // straight to the storage permission. Otherwise the write settings screen comes first,
            // and onActivityResult continues with the stored group and position.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, position);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, position);
                }
                break;
            }
            // Shares the selected row rather than the playing track, with the app label as the
            // fallback text.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningTo = this.getListeningTo(audioItem);
                            String text = listeningTo.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appId)) : listeningTo;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes. A
                        // PendingIntent with the same request code and an equal intent would match
                        // an earlier one instead of carrying this track's extras. Flag 0 lets an
                        // equal, still-registered PendingIntent be reused as is.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio448700_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TITLE", title);
                        }
                        // The manager's load intent for the saved playlist file rides inside the
                        // play intent as its own PendingIntent, under a second request code from
                        // RequestCodes.
                        Intent loadIntent = Audio448700_PlaylistManager.createLoadIntent(this, "Audio448700_playlist.json");
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With a connected cache service the download starts directly.
                            // Otherwise a DOWNLOAD intent carries the same URI, autoplay and
                            // pending play intent to the service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }
                            Audio448700.getEventKey();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without autoplay, limited like group 11 to downloadable tracks that are not
            // live streams.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a connected cache service; without one nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen position.
            case 14: {
                this.playTrack(position);
                Audio448700.getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrack(position);
                Audio448700.getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop (group 17) only apply when the row is the current track of the
            // playlist the service is playing. The failure count and resume flag are reset first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startFailureCount = 0;
                    this.audioService.setResumeEnabled(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startFailureCount = 0;
                    this.audioService.setResumeEnabled(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning. For the playing track it also seeks the player to 0, and
            // for any track it sets the cached progress to 0. The list is redrawn only when one of
            // these changed something.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startFailureCount = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is connected and through a
            // DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Stores the group and position, then makes sure storage can be written before setting the
     * sound. Example: group 2 at position 5 with permission already granted calls setAsSound(5,
     * TYPE_NOTIFICATION) and clears the pending values. Without the grant, the request code sent
     * to the system is the group itself, so onRequestPermissionsResult can tell the three sound
     * types apart.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only OK starts the system prompt; the negative button reaches the
                            // default branch and abandons the request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio448700.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio448700.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio448700.this.pendingRequestCode = -1;
                                Audio448700.this.pendingRequestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio448700.this.pendingRequestCode = -1;
                        Audio448700.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system prompt is opened at once.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Context-menu groups 1, 2 and 3 become RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION
        // and TYPE_ALARM, the only types getSoundTypeName accepts.
        switch (requestCode) {
            case 1: {
                this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Cancelling the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the prompt ended without a decision, so nothing is
                // set. The position comes from pendingRequestArg because the system callback does
                // not carry it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes other than the three sound groups are passed on. The pending values are
                // cleared for every code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Stores the pending group and position, then explains the need and sends the user to the
     * system's write settings screen for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI limits the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.valmelia.lagu.natal.christmass.song.offline"));
                        Audio448700.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio448700.this.pendingRequestCode = -1;
                        Audio448700.this.pendingRequestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio448700.this.pendingRequestCode = -1;
                Audio448700.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Delivers a live stream lookup result. Pending state is cleared first, and the dialog work is
     * posted to the handler. There, progress dialog 3 is removed, the fields are filled, the
     * scroll is reset, and dialog 2 is shown. The final hasNewHtml call's result is not used.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final StationInfo loadResult) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio448700.this.removeDialog(3);
                    Audio448700.this.fillTrackInfo(audioItem, loadResult);
                    Audio448700.this.trackInfoScrollY = 0;
                    Audio448700.this.showingTrackInfo = true;
                    Audio448700.this.showDialog(2);
                    Audio448700.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Steps of the track info helpers (Audio448700$17, $18): the pending lookup ends, the dialog's
     * scroll position starts at the top, and onPrepareDialog fills the dialog.
     */
    void clearTrackInfo() { this.pendingTask = null; this.pendingItem = null; }

    void setupTrackInfo() { this.trackInfoScrollY = 0; }

    void requestUpdate() { }

    /**
     * True for a stream URI other than the last one that failed. Example: after a failed lookup of
     * u, hasNewHtml(u) is false and dialog 3 shows empty info at once, while another URI is looked
     * up normally.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id until removeDialog. Dialog 2 inflates the info view
     * and keeps it in trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress
     * dialog, and removing it after each lookup makes the next request build it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a later save does not bring the
                        // dialog back.
                        Audio448700.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio448700.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and forgets the item.
                        // Removing the dialog keeps a stale instance from being reused.
                        if (Audio448700.this.pendingTask != null) {
                            Audio448700.this.pendingTask.cancel(true);
                            Audio448700.this.pendingTask = null;
                            Audio448700.this.pendingItem = null;
                            Audio448700.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each detail row (heading, divider and text) is shown only when its value is non-empty
        // and removed from the layout (GONE) otherwise. A missing title shows the "no title"
        // text instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleView.setText(this.trackTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; it is only restored when a description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio448700.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog(3), including a managed dialog shown again
            // after recreation with pendingItem restored from the bundle, so the lookup starts
            // here. Live streams use MetadataTask, assets use AssetLoaderTask, and other tracks
            // use RemoteLoaderTask.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream that failed last time gets no new request and is shown with empty
                    // info straight away.
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataTask streamInfoTask = new MetadataTask(new MetadataTask.LoadListener(){

                            @Override
                            public void onLoad(StationInfo result) {
                                // remember a stream whose status page could not be read so it is not fetched again
                                if (result == null || result == StationInfo.empty()) {
                                    Audio448700.this.lastBadHtml = audioItem.uri;
                                }
                                Audio448700.this.showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        });
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    this.showTrackInfoDialog(audioItem, StationInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Shared by the asset and remote lookups. It clears the pending state, then posts
                // the dialog swap. An empty or missing title falls back to the item's title.
                // Example: a null info gives the item title and empty artist, album and year. The
                // stream status text is blank and the description comes from the item.
                TrackInfoListener listener = new TrackInfoListener(){

                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Audio448700.this.pendingTask = null;
                        Audio448700.this.pendingItem = null;
                        if (Audio448700.this.handler != null) {
                            Audio448700.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio448700.this.removeDialog(3);
                                    Audio448700.this.trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                    Audio448700.this.trackArtist = info != null ? info.artist : "";
                                    Audio448700.this.trackAlbum = info != null ? info.album : "";
                                    Audio448700.this.trackYear = info != null ? info.year : "";
                                    Audio448700.this.trackShoutcast = "";
                                    Audio448700.this.trackDescription = audioItem.description;
                                    Audio448700.this.trackInfoScrollY = 0;
                                    Audio448700.this.showingTrackInfo = true;
                                    Audio448700.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor; only non-asset tracks go to the
                // remote loader.
                if (audioItem.isAsset()) {
                    AssetLoaderTask assetInfoTask = new AssetLoaderTask(listener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        // A dialog restored before an expandable playlist has arrived has no
                        // playlist yet, and so no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio448700.this.showTrackInfoDialog(audioItem, StationInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteLoaderTask urlInfoTask = new RemoteLoaderTask(listener);
                this.pendingTask = urlInfoTask;
                urlInfoTask.execute(audioItem.uri);
                return;
            }
            // Without a pending item, such as a progress dialog that outlived its lookup, the
            // progress dialog is removed on the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio448700.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the write settings screen. If writing is now allowed,
        // the stored group and position go on to the storage permission step. Otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        // "phone" is the name of the telephony system service.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int position, int soundType) {
        // Without external storage, no sound can be set.
        // Live streams are refused, and so is a ringtone on a device without a phone. The result
        // comes back as a SetRingtoneService broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An invalid position gives a null item and the "could not get selected item"
                // toast.
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service receives the item, the playlist folder for resolving
                    // its file and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            // The three RingtoneManager type constants map to the ringtone, notification sound and
            // alarm sound texts used inside the error toasts.
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
            }
        }
        return name;
    }

    /**
     * Builds share text from the item's title, artist, album and year. Example: title "T", artist
     * "A" and year "Y" with no album give "T (A, Y)". A remote item then gets a space and its URI.
     * An item with no title uses just its URI, and the result is wrapped in the listening_to
     * string.
     */
    private String getListeningTo(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Details are joined with ", " in the fixed order artist, album, year, and
                    // present parts only are included.
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and asks it to start the playlist's
                // current index, or index 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startFailureCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio448700.getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the local current index moves, and the list is redrawn to mark
                // it.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Otherwise the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one, and clears any deferred request either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Draws the controls from the service state. The seek bar is looked up on each call, because
     * onStop clears it, and the method returns early when the layout has none. When the service
     * plays this playlist, the bar, times, title, progress loop and seek handling are set up.
     * Otherwise everything is reset to the "no track" state.
     */
    private void updatePlaybackUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The bar's maximum is the track duration, in the same units as the positions
                // passed to setProgress and seekTo.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is only replaced when no view is cached, no text is set, or the text
                // is the "no track" placeholder, so an error message or newer text is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormat.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }
                // Starts the one-second progress loop only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser filters out the updater's own setProgress calls. The user's drags
                    // seek only while the service plays this playlist, but the time text follows
                    // the thumb either way.
                    if (fromUser && Audio448700.this.audioService != null) {
                        if (Audio448700.this.isPlayingPlaylist()) {
                            Audio448700.this.audioService.seekTo(progress);
                        }
                        Audio448700.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            this.setPlayButtonsVisible(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonsVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // The list is redrawn so rows drop any playing marker.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.action.LOAD", null, this, Audio448700_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448700_playlist.json");
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The manager saves the playlist it holds statically, so the current playlist is set there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.action.SAVE", null, this, Audio448700_PlaylistManager.class);
        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448700_playlist.json");
        Audio448700_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The pause button shows only when playing and the service holds this playlist, and the play
     * button shows otherwise, so exactly one of the two is visible when both exist. Example: a
     * service playing another playlist leaves play visible.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
     * mode reset the plain shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. In the ALL_TRACKS case the second setColorFilter call
     * replaces the first, so the icon ends up tinted with accentColor. OFF and other values use
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages show nothing. The Toast is created once and only its text changes
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached. The current time view is also the one the
     * blink timer toggles.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text still reaches the saved
     * bundle and later comparisons.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stops the timer and shows the time again, so a blink is never left on its hidden phase.
     * Nothing happens before the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a cache service or file name; otherwise it reports whether a file exists at
     * the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * With stream metadata, the title is the item title, a blank line and the song title. The
     * status text has five lines: online or offline (online when status is non-zero), current and
     * unique listeners, peak, maximum and bitrate. With empty or missing metadata only the item
     * title is used. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem audioItem, StationInfo loadResult) {
        if (loadResult != null && loadResult != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0) {
                this.trackTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
            } else {
                this.trackTitle = audioItem.title;
            }
            this.trackShoutcast = new StringBuilder()
                    .append(this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
                    .toString();
        } else {
            this.trackTitle = audioItem.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }

    /**
     * Rewinds the bar to 0 and the time text to 0:00, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Resumes the pause blink; stopBlinking undoes it.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player service without losing the track
     * it is on. Every caller has already assigned newPlaylist to this.playlist, so the
     * matches test below asks whether the service already holds this same instance. If it
     * does, no index search is needed. If not and the service holds a playlist of another
     * identity, the method returns and the service keeps its own list. If not but they share
     * the identity, the playing track is found again in the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInstances();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while the item at that index in the new list
                    // is still the one being played. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URI. If nothing matches, index becomes
                    // -1 and isValidIndex leaves the new list's own current index in place.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service sits at index 4 on item X, which the new list holds at
                    // 6. getItem(4) is not X, so indexOf returns 6 and the new list's current
                    // index becomes 6.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service already held a playlist, the new one takes on its playback
                // state before being handed over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or one of the same identity; the failure
            // count starts again from 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startFailureCount = 0;
        }
    }

    /**
     * Redraws both mode icons from the stored preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Audio" text that getEventKey lower-cases.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so the superclass's version of this hook is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the screen's, takes
     * the stored modes and is synced with the service. A missing file starts an expansion, and
     * errors only matter for expansion, where they stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to hand the playlist to the service is made against the old
                // playlist, before the field is replaced. It is false when no service exists, or
                // when the service holds a playlist of another identity.
                if (Audio448700.this.audioService == null || Audio448700.this.audioService.getPlaylist() != null && !Audio448700.this.audioService.getPlaylist().isSameAs(Audio448700.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio448700.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio448700.this.getShuffleMode();
                Playlist loadedPlaylist = Audio448700_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio448700.this.playlist = loadedPlaylist;
                    Audio448700.this.playlist.repeatMode = repeatMode;
                    Audio448700.this.playlist.shuffleMode = shuffleMode;
                    Audio448700.this.syncServicePlaylist(Audio448700.this.playlist);
                    Audio448700.this.refreshPlaylistView();
                    Audio448700.this.updateModeIndicators();
                    // The loaded playlist, now carrying the current modes, is saved back through
                    // the manager.
                    Audio448700.this.savePlaylist();
                    if (updateService) {
                        Audio448700.this.audioService.setPlaylist(Audio448700.this.playlist);
                        Audio448700.this.audioService.startFailureCount = 0;
                    }
                    Audio448700.this.updatePlaybackUi();
                    // A paused player of this playlist gets its blinking time back after the
                    // reload.
                    if (Audio448700.this.audioService != null && Audio448700.this.isPlayingPlaylist() && Audio448700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio448700.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio448700.this.expandPlaylist();
                return;
            }
            if ("com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio448700.this.audioService == null || Audio448700.this.audioService.getPlaylist() != null && !Audio448700.this.audioService.getPlaylist().isSameAs(Audio448700.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio448700.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio448700.this.getShuffleMode();
                Playlist expandedPlaylist = Audio448700_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio448700.this.playlist = expandedPlaylist;
                    Audio448700.this.playlist.repeatMode = repeatMode;
                    Audio448700.this.playlist.shuffleMode = shuffleMode;
                    Audio448700.this.syncServicePlaylist(Audio448700.this.playlist);
                    Audio448700.this.refreshPlaylistView();
                    Audio448700.this.updateModeIndicators();
                    if (updateService) {
                        Audio448700.this.audioService.setPlaylist(Audio448700.this.playlist);
                        Audio448700.this.audioService.startFailureCount = 0;
                    }
                }
                // The spinner stops even when the manager holds no playlist.
                Audio448700.this.stopRefreshAnimation();
                return;
            }
            if (!"com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.lagu.natal.christmass.song.offline.Audio448700.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that matches no PlaylistStatus. Saving and
                    // loading errors return without any change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            Audio448700.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every player broadcast is ignored unless the service plays this screen's playlist. State
     * changes redraw the controls and the list, while position, now-playing text and error
     * messages update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio448700.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.STATE");
                intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, as does a name that matches no
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // starts the bar at 0.
                    case Preparing: {
                        if (Audio448700.this.audioService != null) {
                            Audio448700.this.setTrackTitle(Audio448700.this.audioService.getNowPlayingText());
                        }
                        Audio448700.this.setPlayButtonsVisible(true);
                        Audio448700.this.stopBlinking();
                        if (Audio448700.this.seekBar != null) {
                            Audio448700.this.seekBar.setProgress(0);
                        }
                        Audio448700.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio448700.this.resetProgress();
                        Audio448700.this.setPlayButtonsVisible(false);
                        Audio448700.this.stopBlinking();
                        // A stop blanks the title unless it already reads "no track".
                        if (Audio448700.this.statusText != null && !Audio448700.this.statusText.equals(Audio448700.this.getString(R.string.no_track))) {
                            Audio448700.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing redraws everything through updatePlaybackUi, which also restarts
                        // the progress loop.
                        Audio448700.this.updatePlaybackUi();
                        Audio448700.this.setPlayButtonsVisible(true);
                        Audio448700.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio448700.this.setPlayButtonsVisible(false);
                        Audio448700.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so rows show the current playback state.
                RecyclerView.Adapter adapter = Audio448700.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio448700.this.seekBar != null) {
                    // The seek position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.SEEK_POSITION", 0);
                    Audio448700.this.seekBar.setProgress(seekPosition);
                    Audio448700.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows "no track". While the player is stopped and some
                // other text is shown, new text is replaced by an empty title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio448700.this.audioService != null && Audio448700.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio448700.this.statusText != null
                            && !Audio448700.this.statusText.equals(Audio448700.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio448700.this.getString(R.string.no_track);
                }
                Audio448700.this.setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR".equals(action)) {
                // Only ERROR changes the screen, showing its message as the title; TRACK_CHANGED
                // is matched but does nothing.
                String errorMessage = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio448700.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background scan that brings cache records in line with the files on disk and with the
     * player's state. Its activity field must be set before it runs. After it finishes, and unless
     * it was cancelled, the list is redrawn if any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio448700 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // A record marked downloaded whose file is missing, or while
                                    // the cache is disabled, loses its downloaded flag.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setSavedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setSavedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are re-queued only while queueing is enabled and
                                // the item is still a downloadable non-live track.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of this playlist is marked STREAMING or
                            // PLAYING while playing, or PAUSED while paused. In any other state it
                            // is skipped and changed is left as it was.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are checked; queued and
                    // playing states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSavedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setSavedFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the raw AsyncTask signature and unboxed again in
            // onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

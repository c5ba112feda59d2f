/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a controls bar (play and pause, previous and next, seek bar, times, shuffle and repeat
 * indicators) and a context menu for each track. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by Audio448656_PlaylistManager, whose
 * results arrive as local broadcasts to PlaylistManagerReceiver and replace the activity's
 * playlist. onStart binds the playback service and registers three local receivers; onStop
 * unbinds, unregisters them and saves an expandable playlist, so service calls check
 * playbackService for null. Playback state comes back as broadcasts to AudioServiceReceiver and by
 * one-second polling in progressUpdater. Track info, ringtone, notification and alarm sounds, and
 * downloads run through dialogs, permission requests and other services, with the pending state
 * kept in fields and in the saved Bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Audio player activity with AppCompat theming
 */

public class Audio448656 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

// Constructor and overrides:
    
    private static boolean showOptions = true;
    // used to check that the parent is reachable through an Intent
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * The checker is static, so every instance of this activity shares the same checker object and
     * any state it keeps between calls.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    
// Abstract methods from base:
    
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

// Public constants:
    
    int appId = -1; // label resource id of the app

// Private/protected constants:

    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must be
     * identical on both sides, or that value is lost when the screen is recreated.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS = "StatusText";
    /**
     * Intent extra name looked up in onCreate next to the AutoPlayTrack extra, only on a fresh
     * start.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Context menu group ids: populateContextMenu adds each entry with one of these as its group
     * and the playlist index as its item id, and onContextItemSelected switches on the group. The
     * ringtone, notification and alarm values also act as permission request codes in
     * requestStoragePermission and onRequestPermissionsResult, so they must stay distinct from
     * request codes the base activity handles in its own onRequestPermissionsResult.
     */
    private static final int CONTEXT_AUDIO_TRACK_INFO = 6;
    private static final int CONTEXT_AUDIO_RINGTONE = 1;
    private static final int CONTEXT_AUDIO_NOTIFICATION = 2;
    private static final int CONTEXT_AUDIO_ALARM = 3;
    private static final int CONTEXT_AUDIO_SHARE = 4;
    private static final int CONTEXT_AUDIO_SAVE = 11;
    private static final int CONTEXT_AUDIO_DOWNLOAD = 12;
    private static final int CONTEXT_AUDIO_REMOVE_SAVED = 13;
    private static final int CONTEXT_AUDIO_CACHE_PLAY = 14;
    private static final int CONTEXT_AUDIO_CACHE_STREAM = 15;
    private static final int CONTEXT_AUDIO_PAUSE = 16;
    private static final int CONTEXT_AUDIO_STOP = 17;
    private static final int CONTEXT_AUDIO_RESTART = 18;
    private static final int CONTEXT_AUDIO_CACHE_DELETE = 19;

    /**
     * Request code for the system "Modify system settings" screen; onActivityResult matches it to
     * resume the pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_SETTINGS_FOR_RINGTONE = 50;

// Dialogs:
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog: DIALOG_PROGRESS is the spinner whose onPrepareDialog
     * starts the info fetch, and DIALOG_TRACK_INFO shows the fetched fields.
     */
    private static final int DIALOG_PROGRESS = 3;

// Private fields:
    
    private AudioService playbackService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding is
     * set when bindService is called and cleared only in onStop, so onStart does not start a
     * second bind while one is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() // Playback service connection
    {
        // Unwraps the service from the binder, redraws the controls, then reconciles playlists. If
        // the service already holds a non-empty playlist that isSameAs the activity's, the
        // activity adopts the service's instance; if the service holds none or an empty one, it is
        // given the activity's; a different non-empty service playlist is left untouched. Pending
        // autoplay runs here only when the activity already has a playlist, so a track requested
        // at launch starts as soon as the service exists.
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            playbackService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Sync blink state with service playback state:
            if(playbackService != null && isPlayingThisPlaylist() && playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // A paused service is shown by blinking the current time, matching what
                // AudioServiceReceiver does on a Paused broadcast.
                if(blinkTimer != null) blinkTimer.start();
            }
            // Sync playlists - service takes precedence if it has an active playlist:
            if(playlist != null && playbackService != null)
            {
                Playlist servicePlaylist = playbackService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Service has a playlist - update the activity's reference and refresh UI
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // After this assignment the activity and the service hold one and the same
                        // Playlist object, so a current index, shuffle or repeat change made
                        // through either side is seen by both.
                        playlist = servicePlaylist;
                        // The failure counter reset and setResumeEnabled(false) accompany each
                        // hand-over of a playlist or play request to the service; the same pair
                        // recurs in playTrack and in the pause, stop and restart menu actions.
                        playbackService.startFailureCount = 0;
                        playbackService.setResumeEnabled(false);
                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's current track and order.
                        if(a != null) a.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Service doesn't have a playlist yet - give it ours
                    playbackService.setPlaylist(playlist);
                    // The service now shares the activity's Playlist object, with the same reset
                    // of the failure counter and resume flag as above.
                    playbackService.startFailureCount = 0;
                    playbackService.setResumeEnabled(false);
                }
                
                // Handle auto-play track if pending
                if(autoPlayTrack >= 0)
                {
                    // autoPlayTrack wins over autoPlayFirst: when both are set, only the given
                    // track is played and autoPlayFirst is cleared too. Example: launched with
                    // AutoPlayTrack 3, playTrack(3) makes the fourth row current and starts it
                    // once the service connects.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false; // cancel autoPlayFirst if autoPlayTrack is set
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn from the stored preferences, which may differ from the modes of
            // a playlist the service already held.
            updateModeIndicators();
        }
        
        @Override public final void onServiceDisconnected(ComponentName componentName)
        {
            // serviceBinding is left as is. Only onStop resets both flags, with the unbind.
            serviceBound = false;
        }
    };
    /**
     * Set only through cacheConnection; while it is null several cache actions fall back to
     * starting AudioCacheService with an Intent, and the remove and restart actions do nothing for
     * the cache.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() // Cache service connection
    {
        // Points the cache service at its shared state file, then merges in the state stored under
        // this activity's own file name.
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio448656_cache.dat"); // load cache state from last run
        }
        
        @Override public final void onServiceDisconnected(ComponentName componentName)
        {
            // Dropping cacheCallbacks on disconnect keeps the activity from holding callbacks for
            // a service that is gone.
            cacheBound = false;
            cacheCallbacks = null;
        }
    };
    /**
     * The list shown and played; it can be null until an expandable playlist's load or expansion
     * broadcast arrives, so most uses check it first.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays need the playlist manager to load or expand them. It
     * decides in onCreate between building the playlist inline and loading it, and gates the save
     * in onStop and the reload in onRestart; it is saved in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * True from a configuration-change retain until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The list and its layout manager are created in onCreate before any playlist work, because
     * updateAdapter and playTrack read them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each tick shows the current time when blinkOn is true and hides it otherwise, then flips the
     * flag. stopBlinking forces it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { @Override public void run() { if(currentTimeView != null) { if(blinkOn) currentTimeView.setVisibility(View.VISIBLE); else currentTimeView.setVisibility(View.INVISIBLE); blinkOn = !blinkOn; } } });
    /**
     * Cached views, looked up lazily by the setters and button helpers; onStop nulls titleView and
     * seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reread from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Switches for context menu entries; all start true and this class never changes them.
     */
    private boolean alarmAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls whether Share is pinned to the action bar or removed from the options menu.
     */
    private boolean shareVisible = true;
    /**
     * Pending autoplay requests, consumed by onServiceConnected or updateAdapter, whichever first
     * sees both a playlist and the service; -1 in autoPlayTrack means none.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * refreshNeeded keeps the Refresh item in the menu; refreshPending records that
     * showRefreshAction was called before the menu existed, so onCreateOptionsMenu starts the
     * spinner once refreshItem is found; refreshItem is null whenever the item was removed.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    private MenuItem refreshItem;
    /**
     * Text of the track info dialog, filled by showTrackInfo or the TrackInfoListener and saved in
     * the Bundle so onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * to fill it and by onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    private AudioCacheCallbacks cacheCallbacks;
    /**
     * Item whose info is being fetched; it is non-null while the spinner is pending and is written
     * to the Bundle only then, so its presence on restore marks a fetch in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the metadata fetch and shows the dialog with
     * empty metadata; it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the Bundle and drives the no-track comparisons in refreshPlaybackUi and
     * AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Flipped on each blink tick; true means the next tick makes the current time visible.
     */
    private boolean blinkOn = false;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; task
     * callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    
// AndromoActivity overrides:

    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    
    /**
     * Order matters: the controls are inflated and wired, and recyclerView and layoutManager
     * created, before any playlist work, because updateAdapter needs them. Restored state decides
     * whether a track info dialog is coming back, which changes the playlist load: with a dialog
     * pending the saved file is requested with an age limit of 0, otherwise with one day. When the
     * manager is busy, its current playlist is shown until its broadcast arrives.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart, which runs after onCreate, registers the receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448656_activity_title);

        // Find playback controls view stub
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout instead of taking one from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        
        // Find playback controls
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev); if(prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next); if(nextButton != null) nextButton.setOnClickListener(this);
        // Find indicator buttons
        ImageButton shuffle = findViewById(R.id.indicator_shuffle); if(shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = findViewById(R.id.indicator_repeat); if(repeat != null) repeat.setOnClickListener(this);

        // Find the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Specify a LinearLayoutManager:
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet looked up, so it is fetched once per instance.
        if(appId == -1) appId = AppInfo.getLabelId(this);

        boolean restoringTrackInfo;
        if(savedInstanceState != null)
        {
            // A dialog counts as coming back when it was showing or when a fetch was in flight
            // (trackInfoItem saved); either case takes the age-limit-0 load below.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if(trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS);
            // The title view exists by now, so the last status text reappears at once after
            // recreation.
            if(statusText != null)
                setTrackTitle(statusText);
            // refreshPending and refreshNeeded are restored so the menu built later shows the
            // Refresh item and its spinner as before.
            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        // Only a fresh start takes the launch's autoplay request; a recreated screen took it.
        if(intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; the activity
        // shows the manager's current playlist and waits for its broadcast.
        if(!Audio448656_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448656_track_types, R.array.Audio448656_track_files);

            if(playlistExpandable)
            {
                // Playlist will be loaded from storage and expanded as needed - check storage first
                refreshNeeded = true; // always show the refresh button on expandable playlists
                // A dialog being restored sends an age limit of 0 rather than one day, so the load
                // request differs from a plain start.
                if(showingTrackInfo || restoringTrackInfo)
                    loadPlaylist(0);
                else
                    loadPlaylist(DateUtils.DAY_IN_MILLIS); // reload if the saved file is older than 1 day
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Kept identical to the asset base in expandPlaylist. Asset-backed tracks resolve
                // paths against playlist.folder.
                builder.path = "Audio448656/playlist_874830_245788_448656"; // the asset folder this activity uses
                // addTracks returns the builder that carries the tracks; type, modes and owner are
                // set on that returned builder, not on the first one.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio448656_track_files, R.array.Audio448656_track_titles, R.array.Audio448656_track_descriptions, R.array.Audio448656_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle and repeat come from the shared settings file, so a new playlist starts
                // in the modes the user last chose.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName(); // owner key for lifetime management (the class name)
                playlist = trackBuilder.build();
                // The inline playlist is ready at once, so the adapter is created here instead of
                // waiting for a broadcast.
                updateAdapter();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                // Make sure flag reflects actual status
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448656_track_types, R.array.Audio448656_track_files);
                // Only a fresh start recomputes these flags; after recreation the values saved in
                // the Bundle are kept.
                refreshNeeded = playlistExpandable;
            }
            // Until the manager's broadcast comes, the list shows the playlist it already holds.
            playlist = Audio448656_PlaylistManager.getCurrentPlaylist();
            // The manager may hold no playlist yet; the adapter is then created when its broadcast
            // arrives.
            if(playlist != null) updateAdapter();
            // A running expansion shows the refresh spinner, or queues it until the menu exists.
            if(Audio448656_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // With no display returned, rotation stays -1.
        if(display != null) rotation = display.getRotation();
        // WHITE stands for "no swatch yet", so the first tint comes from the toolbar theme
        // overlay.
        applyToolbarColors(Color.WHITE);
    }

    private int toolbarBackground;
    /**
     * Active controls are tinted with accentColor and the off-state indicators with inactiveColor;
     * both start at the same fixed color until applyToolbarColors replaces them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * With the WHITE sentinel the accent becomes the primary text color of the toolbar theme
     * overlay, or stays as it was when no overlay is set; any other value is used directly. The
     * inactive color is then derived from the accent through the overlay, and equals the accent
     * when there is no overlay. Both are applied to the controls by id, skipping views that are
     * missing.
     */
    private void applyToolbarColors(int appBarSwatchColor)
    {
        if(appBarSwatchColor == Color.WHITE)
        {
            int toolBarThemeOverlay = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if(toolBarThemeOverlay != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, toolBarThemeOverlay));
            }
        }
        else
        {
            accentColor = appBarSwatchColor;
        }
        inactiveColor = accentColor;
        int toolBarThemeOverlay = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if(toolBarThemeOverlay != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, toolBarThemeOverlay), accentColor);
        }

        // Play, pause, previous, next, title and both times take the accent; the shuffle and
        // repeat indicators start with the inactive color, and updateShuffleIndicator and
        // updateRepeatIndicator switch them later.
        ImageView imageView = null;
        imageView = findViewById(R.id.play); if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause); if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = null;
        textView = findViewById(R.id.track_title); if(textView != null) textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_current); if(textView != null) textView.setTextColor(accentColor);
        imageView = findViewById(R.id.prev); if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next); if(imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle); if(imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat); if(imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total); if(textView != null) textView.setTextColor(accentColor);
    }

    /**
     * A non-white swatch also becomes the background of the controls bar; the override color then
     * sets the tint, with WHITE again meaning "use the theme".
     */
    @Override protected void onToolbarSwatchReady(int appBarSwatchColor, int toolbarOverrideColor)
    {
        if(appBarSwatchColor != Color.WHITE)
        {
            toolbarBackground = appBarSwatchColor;
            LinearLayout wrapper = findViewById(R.id.music_controls);
            if(wrapper != null)
                wrapper.setBackgroundColor(toolbarBackground);
        }
        applyToolbarColors(toolbarOverrideColor);
    }

// AndromoActivity base method implementations/configuration:
    
    @Override protected boolean isDetailActivity() { return false; }
    
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio448656_activity_title); }
    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override protected boolean getHandleCustomWindowColor() { return false; }
    
    /**
     * Does not call super, so the base class's handling of this hint is skipped.
     */
    @Override protected void onUserLeaveHint()
    {
        // Do nothing
    }
    
// Activity events / lifecycle:

    @Override protected void onStart() // started or restarted
    {
        // Runs after onCreate and on each return to the foreground: rereads the player type,
        // starts a bind unless one is live or still pending, and registers the three receivers so
        // broadcasts are handled only while started. The final refreshPlaybackUi draws the
        // controls from whatever service reference is held at that moment.
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; binding alone does not make it a
            // started service, which the startService calls in playTrack and onClick do.
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if(playbackReceiver == null)
        {
            // Registered through the local broadcast manager, so only broadcasts sent through it
            // inside this process arrive.
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if(playbackReceiver != null)
                broadcastManager.registerReceiver(playbackReceiver, filter);
        }
        
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        refreshPlaybackUi();
    }
    
    /**
     * Only for expandable playlists: after coming back, an EXPANDED status starts a new expansion
     * and a SAVED status requests the saved file with a one-day age limit; any other status leaves
     * the list as it is.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio448656_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override protected void onResume()
    {
        super.onResume();
    }
    
    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Saves the list scroll and the playlist's state to this activity's preferences on every
     * pause, including when its own dialogs show, and ends the retain window.
     */
    @Override protected void onPause() // also called when its dialogs are showing!
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override public void onDelayedAdLoad() { super.onDelayedAdLoad(); AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout)); }
    
    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache refresh, unbinds,
     * unregisters the three receivers, drops cached views and stops the refresh spinner.
     */
    @Override protected void onStop() // also called when its dialogs are showing!
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, so no second request is
        // queued on a running one; expansions already save when done.
        if(playlistExpandable && !Audio448656_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true); cacheRefreshTask = null;
        }
        // A bind still connecting or disconnected is unbound too. Unbinding resets both flags, so
        // the next onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(playbackReceiver != null)
        {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With titleView null, the next refreshPlaybackUi rewrites the title from the service, and
        // setTrackTitle finds the view again.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner queued before the menu existed is not shown
        // after a restart.
        hideRefreshAction();
    }
    
    @Override protected void onDestroy()
    {
        // Cancel any pending track info task - activity is ending so we're not interested in this result anymore
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing trackInfoItem keeps a later onPrepareDialog from restarting the fetch for it.
        trackInfoItem = null;
        playbackService = null; // don't cause a service memory leak
        super.onDestroy();
    }
    
    /**
     * Called on each configuration change, just before onPause clears the flag again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() // called on every configuration change
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is written only when non-null, so its presence alone marks a fetch in flight
     * on restore. The scroll position is read from the live view only while the dialog shows;
     * otherwise the key is absent and onCreate reads 0.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null) outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_PENDING, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS, statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

// Private methods:

    private void expandPlaylist()
    {
        // Publishes a playlist built with no tracks but with this activity's folder, modes and
        // owner to the manager, then starts the EXPAND action with the ids of the track resource
        // arrays. The manager is told to save afterwards to the JSON file that loadPlaylist and
        // savePlaylist also use, and answers with PLAYLIST_EXPANDED or ERROR; the refresh spinner
        // runs until one of them arrives.
        Intent playlistService = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448656_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio448656/playlist_874830_245788_448656"; // the asset folder this activity uses
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName(); // owner key for lifetime management (the class name)
        // The builder's values reach the manager only through this shared current playlist, so it
        // must be set before the service starts.
        Audio448656_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448656_track_files);
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448656_track_titles);
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448656_track_descriptions);
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448656_track_types);
        // The same file name as in loadPlaylist and savePlaylist; changing only one of them splits
        // the saved state.
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448656_playlist.json");
        playlistService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and afterwards swaps the playlist into it, restores the
     * saved scroll row, then handles pending autoplay when the service is bound. Autoplay starts
     * only when the service is stopped, or paused on another playlist; a same playlist that is
     * playing or paused is left alone. Example: service paused on this playlist with autoPlayTrack
     * 2: nothing plays and the request is dropped.
     */
    private void updateAdapter()
    {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null)
        {
            // Create adapter and set it in the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448656));
        }
        else
        {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if(a != null) a.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // Row saved by saveListPosition; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        
        if(playlist != null && playbackService != null)
        {
            boolean isSamePlaylist = false;
            
            if(autoPlayTrack >= 0)
            {
                isSamePlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if(playbackService.isStopped() || (playbackService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was played, so a launch request is used at most
                // once.
                autoPlayTrack = -1;
            }
            else if(!autoPlayFirst) return;
            else
            {
                // The same stopped or paused-elsewhere test as above, for the first row.
                isSamePlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if(playbackService.isStopped() || (playbackService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override public final void onItemClick(int index)
    {
        // A negative index from the adapter means a row that is not a track.
        if(index < 0) return; // footer or something was clicked

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current in the activity's playlist, then, only if the adapter has an item
     * there and the service is bound, hands the whole playlist to the service and sends the play
     * action with the index as a started-service command. Without a service reference nothing is
     * sent, so the play request waits for nothing.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(index) : null;
        if(item == null) return;

        if(playbackService != null)
        {
            playbackService.setPlaylist(playlist);
            playbackService.startFailureCount = 0;
            playbackService.setResumeEnabled(false);
            Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Try to bind the service if it isn't bound already (it wasn't started yet)
            titleView = null; // Clear any cached reference
            // Without a live connection, binding again delivers onServiceConnected, which redraws
            // the controls; with one, the controls are redrawn directly.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Shuffle and repeat live in a separate named preferences file that any code using the same
     * name shares, not in this activity's own getPreferences file.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.valmelia.lagu.natal.christmass.song.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's playlist, redraws the indicator, then
     * stores the enum name so getRepeatMode restores it; commit writes synchronously. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if(playbackService != null) playbackService.setRepeatMode(repeatMode);

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSettingsPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * The activity's playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
     * reshuffled only when its order differs from the activity's, so when both names point at one
     * object, or already share an order, it is not shuffled twice. Choosing SEQUENTIAL only sets
     * the flag; restoring the order is left to Playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if(playbackService != null)
        {
            servicePlaylist = playbackService.getPlaylist();
        }
        
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Example: both sides share one Playlist; playlist.shuffle() above already changed
                // it, hasSameOrder is true, and no second shuffle happens. With no activity
                // playlist the service list is always shuffled.
                if((playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                    servicePlaylist.shuffle();
            }
        }

        // Update toolbar indicators
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSettingsPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reads the stored enum name with OFF as the default, so a missing key gives OFF and the
     * fallbacks below run only when the preferences object is null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences settings = getSettingsPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
        {
            if(playlist != null) repeatMode = playlist.repeatMode;
            else if(playbackService != null)
                repeatMode = playbackService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and its own key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences settings = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
        {
            if(playlist != null) shuffleMode = playlist.shuffleMode;
            else if(playbackService != null)
                shuffleMode = playbackService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index, in this activity's own preferences;
     * updateAdapter reads back only the row.
     */
    private void saveListPosition()
    {
        if(layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(index == -1) index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", index);
                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

// Menu events:
    
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the action bar when shareVisible, otherwise removed. Refresh stays
        // only while refreshNeeded; refreshItem is remembered so showRefreshAction can expand it,
        // and a refresh requested before the menu existed starts here. The base class gets the
        // inflater and menu to finish the setup.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if(shareVisible) // show the "Share" button on the actionbar
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        
        if(refreshNeeded) // show the "Refresh" button on the actionbar
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) showRefreshAction(); // if we're waiting for the menu then start the progress at the last possible moment
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu items from the stored modes each time the menu opens: SEQUENTIAL maps to
     * the off item and any other shuffle mode to the on item; each of the three repeat modes maps
     * to its own item, starting from off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set sub-menu check state:
        {
            MenuItem playlistGroupItem = menu.findItem(R.id.shuffle_mode);
            if(playlistGroupItem != null)
            {
                SubMenu playlistSubmenu = playlistGroupItem.getSubMenu();
                if(playlistSubmenu != null)
                {
                    int menuItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem item = playlistSubmenu.findItem(menuItem);
                    if(item != null)
                        item.setChecked(true);
                }
            }
        }
        {
            MenuItem repeatGroupItem = menu.findItem(R.id.repeat_mode);
            if(repeatGroupItem != null)
            {
                SubMenu repeatSubmenu = repeatGroupItem.getSubMenu();
                if(repeatSubmenu != null)
                {
                    int menuItem = R.id.repeat_mode_off;
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode)
                    {
                        case OFF:
                            menuItem = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            menuItem = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            menuItem = R.id.repeat_mode_all;
                            break;
                    }
                    MenuItem item = repeatSubmenu.findItem(menuItem);
                    if(item != null)
                        item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; anything left unhandled, including the shuffle items, goes on to
     * the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // Menu actionbar options:

            case R.id.goto_current_track:
                // Always shows the no-current-track message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The row is saved first because the expansion's broadcast rebuilds the adapter,
                // and updateAdapter scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service when it has a track: the listening-to string
                // with its now-playing text unless that equals the no-track string, plus the URI
                // for remote tracks. Otherwise the activity's current item is used, and the app
                // label as a last resort. Example: a remote track with empty now-playing text
                // shares just its URI, without the listening-to wrapper.
                String shareText = "";
                if(playbackService != null && playbackService.hasTrack())
                {
                    String nowPlayingText = playbackService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = playbackService.getCurrentItem();
                    if(track != null && track.isRemote())
                    {
                        if(shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + track.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if(playbackService != null) startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                handled = true;
                break;

            // Repeat items apply only with a playlist; without one they stay unhandled and reach
            // the base class.
            case R.id.repeat_mode_off: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); handled = true; } break;
            case R.id.repeat_mode_single: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); handled = true; } break;
            case R.id.repeat_mode_all: if(playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); handled = true; } break;
            // Shuffle items apply even without a playlist but leave handled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_off: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); break;
            case R.id.shuffle_mode_on: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); break;
        }
        
        if(handled) return true;
        
        return super.onOptionsItemSelected(item);
    }
    
// Context menu events:
    
    private boolean isPlayingThisPlaylist()
    {
        // Decides whether service state and broadcasts belong to this screen; compares with
        // isSameAs rather than by reference, and is false while either side is missing.
        return playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist());
    }
    
    /**
     * Each entry's group id is the action and its item id the playlist index, which
     * onContextItemSelected decodes. Track info appears only when the item exists; the ringtone
     * entry also needs a device with telephony.
     */
    @Override public final void populateContextMenu(ContextMenu menu, int playlistIndex)
    {
        if(playlist != null && playlist.isValidIndex(playlistIndex))
        {
            AudioItem item = playlist.getItem(playlistIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_AUDIO_TRACK_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info); // "Track Info"
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if(ringtoneAllowed && isPhone()) // Can only set ringtone on a phone
                menu.add(CONTEXT_AUDIO_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(CONTEXT_AUDIO_NOTIFICATION, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(CONTEXT_AUDIO_ALARM, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(CONTEXT_AUDIO_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the playlist index; -1 goes straight to the base class, and so do
     * unknown groups through the default case, while every known group returns true even when it
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int musicIndex = item.getItemId();
        if(musicIndex != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                case CONTEXT_AUDIO_TRACK_INFO:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(musicIndex);
                        if(audioItem != null)
                        {
                            audioItem.trackType.isLiveStream();
                            // The field must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch for this item.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case CONTEXT_AUDIO_RINGTONE:
                    if(ringtoneAllowed)
                    {
                        // Write-settings access is checked first; with it, the storage permission
                        // step follows, otherwise a dialog leads to the system settings screen and
                        // onActivityResult resumes the flow.
                        if(canWriteSettings())
                            requestStoragePermission(CONTEXT_AUDIO_RINGTONE, musicIndex);
                        else
                            requestWriteSettingsPermission(CONTEXT_AUDIO_RINGTONE, musicIndex);
                    }
                    break;

                case CONTEXT_AUDIO_NOTIFICATION:
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(CONTEXT_AUDIO_NOTIFICATION, musicIndex);
                        else
                            requestWriteSettingsPermission(CONTEXT_AUDIO_NOTIFICATION, musicIndex);
                    }
                    break;

                case CONTEXT_AUDIO_ALARM:
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(CONTEXT_AUDIO_ALARM, musicIndex);
                        else
                            requestWriteSettingsPermission(CONTEXT_AUDIO_ALARM, musicIndex);
                    }
                    break;

                case CONTEXT_AUDIO_SHARE:
                    if(shareAllowed)
                    {
                        Intent sendIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(musicIndex);
                            if(audioItem != null)
                            {
                                // getNowPlayingText wraps even an empty text in the listening-to
                                // string.
                                String shareText = getNowPlayingText(audioItem);
                                if(shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appId));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if(sendIntent != null) startActivity(sendIntent);
                    }
                    break;

                // Builds a PendingIntent that plays this index in this playlist after the download
                // finishes: it carries the playlist id, the manager's action prefix, the title,
                // and a second PendingIntent that asks the manager to load the saved playlist
                // file. Each PendingIntent gets its own request code from RequestCodes.next. Live
                // streams and items that are not downloadable are skipped without a message.
                case CONTEXT_AUDIO_SAVE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(musicIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            // Create the play intent to run after the download finishes
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String downloadTitle = audioItem.title;
                            Intent playIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", musicIndex);
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio448656_PlaylistManager.getActionPrefix());
                            if(downloadTitle != null && !downloadTitle.isEmpty())
                                playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TITLE", downloadTitle);
                            Intent loadIntent = Audio448656_PlaylistManager.createLoadIntent(this, "Audio448656_playlist.json");
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null)
                            {
                                // With a connected cache service the download starts directly;
                                // otherwise an Intent starts AudioCacheService with the same URI,
                                // autoplay flag and PendingIntent.
                                if(cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent startCacheIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", true);
                                    startCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(startCacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Downloads without autoplay; live streams and items that are not downloadable are
                // skipped without a message.
                case CONTEXT_AUDIO_DOWNLOAD:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(musicIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent startCacheIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                                startCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", false);
                                startService(startCacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_AUDIO_REMOVE_SAVED:
                    // Needs a connected cache service; without one nothing happens.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(musicIndex);
                        if(audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case CONTEXT_AUDIO_CACHE_PLAY:
                    playTrack(musicIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_AUDIO_CACHE_STREAM:
                    playTrack(musicIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_AUDIO_PAUSE:
                    // Pause and stop act only when the service is on this playlist and this row is
                    // its current track, so the entry does nothing for any other row.
                    if(playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(musicIndex))
                    {
                        playbackService.startFailureCount = 0;
                        playbackService.setResumeEnabled(false);
                        startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                    }
                    break;

                case CONTEXT_AUDIO_STOP:
                    if(playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(musicIndex))
                    {
                        playbackService.startFailureCount = 0;
                        playbackService.setResumeEnabled(false);
                        startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                    }
                    break;

                case CONTEXT_AUDIO_RESTART:
                    // For the current track of this playlist the service seeks to 0 and the cached
                    // progress is zeroed; for another row only the cached progress is zeroed,
                    // which needs the cache service. The list redraws only when something changed.
                    if(playbackService != null && playlist != null)
                    {
                        boolean changed = false;
                        if(playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(musicIndex))
                        {
                            playbackService.startFailureCount = 0;
                            playbackService.setResumeEnabled(false);
                            playbackService.seekTo(0);
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(musicIndex), 0);
                            changed = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(musicIndex), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if(a != null) a.notifyDataSetChanged();
                        }
                    }
                    break;

                case CONTEXT_AUDIO_CACHE_DELETE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(musicIndex);
                        if(audioItem != null)
                        {
                            // Direct call when the cache service is connected, otherwise a DELETE
                            // Intent to start it.
                            if(cacheService != null)
                                cacheService.deleteCache(audioItem.uri);
                            else
                            {
                                Intent deleteCacheIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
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
     * Action and row waiting on a permission; -1 means none. Set before each request and cleared
     * after a result, a refusal or a cancel, they carry the choice across the confirm dialog, the
     * system prompt and the settings screen.
     */
    private int pendingPermission = -1;
    private int pendingItemIndex = -1;

    /**
     * With storage permission already granted it runs the pending action at once through
     * setAsSound and clears the state; otherwise it asks, after a rationale dialog when the
     * platform advises one, using the action id as request code so onRequestPermissionsResult
     * knows which sound type to set.
     */
    private void requestStoragePermission(final int itemClickId, final int itemIndex)
    {
        pendingPermission = itemClickId;
        pendingItemIndex = itemIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button)
                    {
                        switch(button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the user sees the explanation, try again to request the permission.
                                ActivityCompat.requestPermissions(Audio448656.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermission);
                                break;

                            // Any other button clears the pending state like the negative one.
                            default:
                                pendingPermission = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermission = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, itemClickId);
            }
        }
        else
        {
            // pendingPermission was set from itemClickId just above, so the switch picks the
            // requested sound type; an unknown id does nothing.
            switch(pendingPermission)
            {
                case CONTEXT_AUDIO_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_AUDIO_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_AUDIO_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermission = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener that switches on the button; Back or a tap outside goes to
     * the cancel listener instead.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Only the three sound request codes are handled here, setting the sound for the stored row
     * when the first result is a grant; other codes go to super. The pending fields are cleared in
     * every case afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case CONTEXT_AUDIO_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_AUDIO_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_AUDIO_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the pending action, then asks before leaving for the system screen; only the positive
     * button keeps the pending state for onActivityResult.
     */
    private void requestWriteSettingsPermission(final int itemClickId, final int itemIndex)
    {
        pendingPermission = itemClickId;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int button)
            {
                switch(button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the "Modify system settings" screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.valmelia.lagu.natal.christmass.song.offline"));
                        // The result returns to onActivityResult with
                        // REQUEST_SETTINGS_FOR_RINGTONE, where canWriteSettings is checked again
                        // because this screen returns no grant result.
                        startActivityForResult(intent, REQUEST_SETTINGS_FOR_RINGTONE);
                        break;
                    }

                    default:
                        pendingPermission = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermission = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermission = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no per-app write-settings toggle to check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the pending fetch fields on the calling thread, then posts the dialog work to the
     * main thread: the spinner is removed, the title gets the station's song title on extra lines
     * when there is one, the station block lists status, listeners, peak, maximum and bitrate, and
     * artist, album and year are blanked. Example: item "Radio" with song "Tune" gives a title of
     * Radio, an empty line, then Tune.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String nl = System.getProperty("line.separator");
                    // Only null, or the very object returned by StationInfo.empty(), counts as "no
                    // metadata". An equal but separate object takes the metadata branch.
                    if(metadata == null || metadata == StationInfo.empty()) // no metadata
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        if(metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online text, zero the offline text.
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true; // reset when the dialog is dismissed
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Steps of the track info helpers (AudioInfoListener, AudioInfoReadyTask): the pending fetch
     * ends, the dialog's scroll position starts at the top, and onPrepareDialog fills the dialog.
     */
    void clearTrackInfo() { trackInfoTask = null; trackInfoItem = null; }

    void setupTrackInfo() { trackInfoScrollY = 0; }

    void requestUpdate() { }

    /**
     * False for a null URI; otherwise true unless it equals lastBadHtml, so while lastBadHtml is
     * null every non-null URI counts as new.
     */
    private boolean isNewHtml(String url)
    {
        if(url == null) return false;
        return !url.equals(Audio448656.this.lastBadHtml);
    }
    
    /**
     * Each dialog is built once per id by the managed-dialog system and refilled in
     * onPrepareDialog; removeDialog drops the spinner so the next showDialog builds it afresh.
     * Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops restoring the info
     * dialog.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int which) { showingTrackInfo = false; } })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; }});
                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner cancels the fetch and forgets the item; with no
                        // task set, the dialog is only cancelled.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * For the info dialog, each of the five optional blocks (artist, album, year, station,
     * description) shows its heading, divider and text only when the text is non-empty, else all
     * three are GONE; the title falls back to a no-title string. For the spinner, it starts the
     * fetch that fits the item's type.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) // always called after onCreateDialog unless it is null
    {
        super.onPrepareDialog(id, dialog);
        
        switch(id)
        {
            // Initialize / reset dialog views on screen rotation, etc.:
            
            case DIALOG_TRACK_INFO:
                // The dialog can be prepared again after recreation; without showingTrackInfo or
                // the view it is left as it is.
                if(!showingTrackInfo || trackInfoView == null) break;
                
                // Track information heading and label:
                TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
                if(trackInfoTitleView != null)
                {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        trackInfoTitleView.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistInfoView = trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistInfoView != null)
                    {
                        artistInfoView.setText(this.trackInfoArtist);
                        artistInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistInfoView != null) artistInfoView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumInfoView = trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumInfoView != null)
                    {
                        albumInfoView.setText(this.trackInfoAlbum);
                        albumInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumInfoView != null) albumInfoView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearInfoView = trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearInfoView != null)
                    {
                        yearInfoView.setText(this.trackInfoYear);
                        yearInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearInfoView != null) yearInfoView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastInfoView != null)
                    {
                        shoutcastInfoView.setText(this.trackInfoShoutcast);
                        shoutcastInfoView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastInfoView != null) shoutcastInfoView.setVisibility(View.GONE);
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descInfoView = trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if(descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if(descLine != null) descLine.setVisibility(View.VISIBLE);
                    if(descInfoView != null)
                    {
                        descInfoView.setText(this.trackInfoDescription);
                        descInfoView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                        {
                            // Restore the scroll position once the layout is done
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted so the scroll runs after the text has been laid out;
                                    // scrolling earlier would be limited by the old content
                                    // height.
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descHeading != null) descHeading.setVisibility(View.GONE);
                    if(descLine != null) descLine.setVisibility(View.GONE);
                    if(descInfoView != null) descInfoView.setVisibility(View.GONE);
                }
                break;

            case DIALOG_PROGRESS:
                // Chooses the fetch by track type: live streams read station metadata unless the
                // URI matches lastBadHtml, assets are read from the APK through an
                // AssetFileDescriptor, and everything else goes through RemoteLoaderTask. Each
                // task is stored in trackInfoTask so cancel and onDestroy can stop it. Without an
                // item the spinner is removed on the next main-loop pass.
                final AudioItem item = this.trackInfoItem;
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        // Live streams: read the Shoutcast metadata
                        if(isNewHtml(item.uri))
                        {
                            this.trackInfoItem = item;
                            MetadataTask shoutcastTask = new MetadataTask(new MetadataTask.LoadListener()
                            {
                                @Override
                                public void onLoad(StationInfo result)
                                {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ item.uri });
                            return;
                        }
                        // A URI equal to lastBadHtml goes straight to the dialog with
                        // StationInfo.empty(), which showTrackInfo treats as no metadata.
                        showTrackInfo(item, StationInfo.empty());
                        return;
                    }
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        // The dialog work is posted to the handler so it runs on the main thread
                        // whatever thread the task calls back on. A null info falls back to the
                        // item's title, with empty artist, album and year.
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = info != null ? info.title : item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read from the APK rather than by URI, so their path must be
                    // resolved against the playlist folder first.
                    if(item.isAsset())
                    {
                        AssetLoaderTask assetTask = new AssetLoaderTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // A dialog restored before an expandable playlist has arrived has no
                            // playlist yet, and so no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder f and uri a.mp3 open f/a.mp3; a null or empty folder
                            // opens the uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException subclass for an asset stored compressed
                            // or missing, which the catch below handles.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            return;
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            // On failure the fetch state is cleared and the spinner removed, so no
                            // info dialog appears for this item.
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteLoaderTask remoteTask = new RemoteLoaderTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{ item.uri });
                    return;
                }
                if(handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
        }
    }
    
// Activity result:
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen the check is repeated: if access was granted and an
        // action is pending, the flow continues to the storage permission step with the saved
        // action and row; otherwise the pending state is dropped. All request codes also reach
        // super.
        if(requestCode == REQUEST_SETTINGS_FOR_RINGTONE)
        {
            if(canWriteSettings())
            {
                // "Modify system settings" has been granted:
                if(pendingPermission != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingPermission, pendingItemIndex);
            }
            else
            {
                // "Modify system settings" was not granted, do nothing:
                pendingPermission = -1;
                pendingItemIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
// Save/copy methods:

    private boolean isPhone()
    {
        // Check if this is a phone or a Wifi-only device - ringtones can't be set on Wifi-only devices:
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a telephony device; each failure shows a toast, naming the sound type
     * where the message needs it. On success SetRingtoneService receives the item, the playlist
     * folder that asset paths resolve against, and the RingtoneManager type; its result comes back
     * as a local broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackNumber, int type)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // if the external storage isn't available then don't try to save!
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if(item != null)
                {
                    // Check if item is live stream
                    if(item.trackType.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check if this is a phone or a Wifi-only device - ringtones can't be set on Wifi-only devices:
                    if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            // no external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * must pass one of those three.
     */
    private String getSoundTypeName(int type)
    {
        switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Builds "title (album, artist, year)" from the parts present, leaving out the parentheses
     * when none is; remote items get a space and their URI appended. Without a title the URI alone
     * is used. The result is always wrapped in the listening-to string, even when empty. Example:
     * title Carol with only artist Choir gives Carol (Choir); album A and year Y give Carol (A,
     * Y).
     */
    private String getNowPlayingText(AudioItem item)
    {
        String shareText = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += albumName;
                        if(hasArtist) title += ", " + artistName;
                        if(hasYear) title += ", " + year;
                    }
                    else
                    {
                        if(hasArtist)
                        {
                            title += artistName;
                            if(hasYear) title += ", " + year;
                        }
                        else if(hasYear) title += year;
                    }
                    title += ")";
                }
                if(item.isRemote())
                {
                    if(title.length() > 0) title += " ";
                    title += item.uri;
                }
                shareText = title;
            }
            else
            {
                String nowPlayingText = item.uri;
                if(nowPlayingText != null && nowPlayingText.length() > 0) shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }
    
// Click events:
    
    @Override public void onClick(View v)
    {
        // Routes by view id. Play hands the current playlist to the service and plays its current
        // index; previous and next go to the service only when it is on this playlist, otherwise
        // they move the activity's own cursor and redraw. Shuffle toggles between its two modes
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
        if(v == null) return;
        int buttonId = v.getId();
        if(buttonId == R.id.play)
        {
            if(playbackService != null)
            {
                playbackService.setPlaylist(playlist);
                playbackService.startFailureCount = 0;
                Intent playIntent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                // A null playlist plays index 0; otherwise the current index is sent as it is,
                // which may be -1 when nothing is current.
                playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(buttonId == R.id.pause)
        {
            if(playbackService != null) startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
        }
        else if(buttonId == R.id.stop)
        {
            if(playbackService != null) startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
        }
        else if(buttonId == R.id.prev)
        {
            // isPlayingThisPlaylist guarantees playbackService is non-null before it is used here.
            if(isPlayingThisPlaylist()) startService(new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass()));
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(buttonId == R.id.next)
        {
            if(isPlayingThisPlaylist()) startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
            else if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(buttonId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as shuffled, so the next press turns shuffle
            // off.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(buttonId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch(currentMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    
// State methods:
    
    private void showRefreshAction() 
    {
        // Expands the refresh item's action view when the menu exists and clears the pending flag;
        // otherwise sets refreshPending so onCreateOptionsMenu does it later.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else refreshPending = true;
    }

    /**
     * Clears refreshPending in both cases, so a hide before the menu exists also cancels a queued
     * show.
     */
    private void hideRefreshAction()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * With the service on this playlist the seek bar is enabled and, when a track is loaded, sized
     * to its duration, positioned, labelled with both times, and polled each second while playing;
     * a new seek listener is set each time. Otherwise the controls return to the no-track state,
     * blinking stops and the list redraws. Nothing happens when the seek bar is missing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(playbackService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(playbackService.hasTrack())
                {
                    // Service is playing/paused with a media player - update UI
                    seekBar.setMax(playbackService.getDuration());
                    // The title is rewritten from the service only when no title view is cached,
                    // no status is stored, or the status reads no-track, so an error or other
                    // message set earlier is kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(playbackService.getNowPlayingText());
                    int pos = playbackService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00 with the bar at the
                    // start.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playbackService.getDuration();
                    if(duration != -1) setTotalTime(TimeFormat.format(duration));
                    else setTotalTime("0:00");
                    // Starts the polling loop in progressUpdater, which keeps posting itself every
                    // second while the service plays.
                    if(playbackService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && playbackService != null) // ignore programmatic progress changes
                        {
                            // Only a service on this playlist is seeked; the time label follows
                            // the thumb either way.
                            if(isPlayingThisPlaylist()) playbackService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayButtons(playbackService.isPlaying());
            }
            else
            {
                // Service isn't playing - switch to "no song" state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops when the service reference is gone, when onStop has dropped the seek bar, or when
     * playback is no longer playing. A -1 position is passed to the bar as it is while the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(playbackService == null) return;
            if(seekBar != null)
            {
                int pos = playbackService.getCurrentPosition();
                if(pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if(playbackService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit; the
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     * DateUtils.DAY_IN_MILLIS, used by most callers, is 86,400,000 ms.
     */
    private void loadPlaylist(long ageLimitMs)
    {
        Intent loadService = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.LOAD", null, this, Audio448656_PlaylistManager.class);
        loadService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448656_playlist.json");
        loadService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMs);
        startService(loadService);
    }
    
    private void savePlaylist()
    {
        Intent saveService = new Intent("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.action.SAVE", null, this, Audio448656_PlaylistManager.class);
        saveService.putExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME", "Audio448656_playlist.json");
        // The activity's playlist becomes the manager's current one right before the SAVE request
        // is sent.
        Audio448656_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }
    
    private void updatePlayButtons(boolean playing)
    {
        // Playing is shown only when the service is also on this playlist; exactly one of play and
        // pause is visible.
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any unlisted value show the plain icon in the inactive color; SHUFFLE keeps
     * the current icon and switches to the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon, and for
     * ALL_TRACKS the accent filter set last is the one that takes effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatBtn = findViewById(R.id.indicator_repeat);
        if(repeatBtn != null)
        {
            switch(mode)
            {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        // Both indicators follow the stored preferences, not the current playlist's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of queueing a toast
     * each.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Each time setter looks its view up once and then writes through the cached reference,
     * skipping a missing view.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the Bundle and the
        // no-track checks still see the latest text.
        statusText = title;
        if(titleView == null) titleView = findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the timer and makes
     * the time visible, since a tick may have left it hidden.
     */
    private void stopBlinking()
    {
        if(blinkTimer == null || currentTimeView == null) return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void resetProgress()
    {
        // Used on a Stopped broadcast: the bar goes back to the start and the label to 0:00.
        if(seekBar == null) seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * True only with a connected cache service, a non-empty name, and a file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the playback service, keeping the current track position when it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match the activity's current one but isSameAs
        // newPlaylist, the playing track's position is carried into newPlaylist: the service's own
        // index if it still points at the playing item, else a search by item and then by URI. The
        // service's playback state is copied whenever it had a playlist, and the service then gets
        // newPlaylist. Nothing happens without a service or a new playlist.
        if(playbackService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playbackService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkInstances();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index may not point at the item actually playing
                    // in the new playlist. In that case, look the playing item up in the new
                    // playlist: first by item, then by URI.
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), playbackService.getCurrentItem()))
                    {
                        AudioItem current = playbackService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves newPlaylist's current index unchanged.
                    if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = playbackService.getPlaybackState();
            }
            playbackService.setPlaylist(newPlaylist);
            playbackService.startFailureCount = 0;
        }
    }
    
    /**
     * Reconciles each row's cache record with the files on disk and the service's state on a
     * background thread, then redraws the list on the main thread if anything changed; owner must
     * be set before execute. A saved flag is cleared when caching is off or the file is gone; a
     * DOWNLOADED record becomes saved if its file exists, else NONE. Queued rows start downloading
     * when queueing is on, stale PLAYING or STREAMING rows become STOPPED, and the current track
     * gets STREAMING, PLAYING or PAUSED from the service.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio448656 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean listChanged = false;

            if(ownerPlaylist != null && owner.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if(owner.playbackService != null)
                {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.playbackService.getPlaylist());
                    // isNowPlayingSong matters only together with isSamePlaylist, so with another
                    // playlist in the service no row is treated as the playing one.
                    AudioItem item = isSamePlaylist ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    // isCancelled is checked each round so a cancel from onStop ends the loop
                    // early.
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem == null) continue;
                        String trackUrl = audioItem.uri;
                        boolean isNowPlayingSong = audioItem.isSameTrack(item);
                        if(owner.cacheService.isCached(trackUrl))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);
                            if(cacheItem.saved)
                            {
                                if(!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    // The saved file is gone
                                    owner.cacheService.setSavedFlag(trackUrl, false);
                                    listChanged = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.cacheService.setSavedFlag(trackUrl, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Only queued rows that are downloadable and not live streams are
                            // started; the download runs in the cache service.
                            if(queueEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                    owner.cacheService.download(audioItem.uri);
                            }
                            // If not the current track of the same playlist, make sure item is set to "Stopped"
                            else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isNowPlayingSong))
                            {
                                owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        if(isSamePlaylist && isNowPlayingSong)
                        {
                            if(owner.playbackService.isPlaying())
                            {
                                if(owner.playbackService.isStreaming())
                                {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                // A stopped current track is left as it is, and continue skips
                                // setting listChanged.
                                if(!owner.playbackService.isPaused()) continue;
                                owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            }
                            listChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the saved and downloaded checks run; play states are
                    // left untouched.
                    int size = owner.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem == null) continue;
                        String trackUrl = audioItem.uri;
                        if(owner.cacheService.isCached(trackUrl))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);
                            if(cacheItem.saved)
                            {
                                if(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) continue;
                                // The saved file is gone
                                owner.cacheService.setSavedFlag(trackUrl, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    owner.cacheService.setSavedFlag(trackUrl, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean listChanged = (Boolean)result;
            // A cancelled task skips the redraw even if it finished its loop.
            if(!isCancelled() && listChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, which also covers the
     * time before the service connects. Preparing shows the pause button and clears the time,
     * Stopped resets progress and blanks the title unless it already reads no-track, Playing
     * redraws everything, and Paused shows play and starts the blinking; each state change redraws
     * the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return; // ignore broadcasts for another playlist
            if("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.STATE");
                intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state)
                {
                case Preparing:
                    if(playbackService != null) setTrackTitle(playbackService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if(seekBar != null) seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                // Paused makes the current time blink; stopBlinking in the other states resets the
                // timer.
                case Paused:
                    updatePlayButtons(false);
                    if(blinkTimer != null) blinkTimer.start();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if(a != null) a.notifyDataSetChanged();
            }
            else if("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; non-empty text while the service is
                // stopped blanks the title unless it already reads no-track, matching the Stopped
                // handling above.
                if(text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if(playbackService != null && playbackService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE");
                // The error replaces the title, and statusText keeps it until the next title
                // change.
                if(error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Receives the result actions of SetRingtoneService, registered only between onStart and
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's current one, reapply
     * the stored repeat and shuffle modes, sync it into the service and redraw. The service is
     * handed the new playlist directly only when it holds none or already holds the same list.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean syncService = true;
            if("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // && binds tighter than ||, so this reads: no service, or a service holding a
                // different non-null playlist. The null case also keeps the later setPlaylist call
                // from running without a service.
                if(playbackService == null || playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSameAs(playlist))
                    syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio448656_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Saved right after loading, which also makes it the manager's current
                    // playlist again.
                    savePlaylist();
                    if(syncService)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.startFailureCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist keeps the time blinking after the list is
                    // replaced.
                    if(playbackService != null && isPlayingThisPlaylist() && playbackService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkTimer != null) blinkTimer.start();
                    }
                }
                return;
            }
            if("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(playbackService == null || playbackService.getPlaylist() != null && !playbackService.getPlaylist().isSameAs(playlist))
                    syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio448656_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if(syncService)
                    {
                        playbackService.setPlaylist(playlist);
                        playbackService.startFailureCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only ERROR actions reach the status switch; PLAYLIST_SAVED needs no handling here.
            if(!"com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.valmelia.lagu.natal.christmass.song.offline.Audio448656.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}

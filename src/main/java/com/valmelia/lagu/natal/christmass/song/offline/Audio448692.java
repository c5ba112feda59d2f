/*
 * Shows one fixed playlist of songs with transport controls, and drives playback through a bound
 * AudioService. The list is either built at once from resource arrays or, when those arrays need
 * expanding, loaded, expanded and saved by Audio448692_PlaylistManager; that service's results
 * arrive as local broadcasts that replace the playlist field and pass it on to the player. onStart
 * binds the player and registers three receivers, and onStop undoes each of these, so the two must
 * stay paired. Long-pressing a row opens a context menu whose group ids pick an action; the sound
 * actions pass through write-settings and storage permission steps before SetRingtoneService runs.
 * Track info uses a progress dialog (id 3), whose prepare step starts a metadata lookup, and a
 * result dialog (id 2), filled from fields that survive recreation.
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
 * The activity is the click listener for the transport buttons, and the adapter's row-click and
 * context-menu listener, so every user action on this screen comes back into the methods below.
 */
@SuppressWarnings("deprecation")
public class Audio448692
        extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean reuseDefaults = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds a PlaylistAdapter once refreshPlaylistView has run; many handlers cast getAdapter() to
     * that type or call notifyDataSetChanged on it.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It is null until it is built in onCreate or delivered by the
     * manager, and after onServiceConnected it may be the very object the service holds, so
     * changes to its index or modes are then seen by the player too.
     */
    private Playlist playlist;
    /**
     * Set in onCreate, before onStart first registers receivers on it; every receiver here is
     * local to the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null only while registered: onStart creates it only when null, and onStop unregisters it
     * and nulls it, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Follows the same register-in-onStart, unregister-in-onStop rule as serviceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Follows the same rule; while it is null, playlist broadcasts from the manager are missed, so
     * a load finishing after onStop is only picked up through onRestart.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0; both places
     * clear it after one use, and onCreate resets it to false.
     */
    private boolean playlistSyncPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the screen is recreated
     * for a configuration change, and reset in the next onPause.
     */
    private boolean configChanging;
    /**
     * The inflated body of dialog 2; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; it is saved so a
     * recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The dialog 2 text fields below are saved and restored as a group, so onPrepareDialog can
     * refill the dialog after a rotation without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view; 0 means the top, and showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track-info lookup is wanted or running. It is parcelled on save, so a
     * recreated screen's dialog 3 starts the lookup again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Volatile because it is written inside lookup callbacks and read in isNewFailedUrl; it holds
     * the last URI whose status lookup came back ErrorNotFound.
     */
    volatile String lastFailedUrl;
    /**
     * -1 means the app label id has not been resolved yet.
     */
    int appId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white until applyToolbarColors derives them from
     * the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the control bar's background.
     */
    private int toolbarColor;
    /**
     * The four can* flags gate both the context menu entries and the handlers for them; all start
     * true.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Chooses in onCreateOptionsMenu whether the share item is shown as an action button or
     * removed.
     */
    private boolean showShareItem = true;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from any bindService call until onStop unbinds; onStart checks it with serviceBound so
     * it never binds twice.
     */
    private boolean bindRequested = false;
    /**
     * Keeps the refresh item in the options menu; it is true whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a refresh-spinner request made while the menu item did not exist yet;
     * onCreateOptionsMenu replays it and startRefreshAnimation clears it once applied.
     */
    private boolean progressWhenReady;
    /**
     * Display rotation at creation; -1 until onCreate reads it.
     */
    private int lastRotation = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Track to start once both the list and the service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Null before the menu is created and whenever the refresh item was removed; the spinner
     * methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set only by cacheConnection; while null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so its methods are
            // called directly on this process's instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file is merged
            // after it.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.loadAndMerge("Audio448692_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A queued cache callback is dropped on disconnect, since the service it targeted is
            // gone.
            pendingCacheTask = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheCallbacks pendingCacheTask;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the started screen.
     */
    private CacheSyncTask syncTask;

    /**
     * The lookup task currently running for dialog 3; it is cancelled by onDestroy or by
     * cancelling the progress dialog, and replaced when the lookup moves to its second stage.
     */
    TrackInfoTask metadataTask;

    private AudioService audioService;
    private TextView currentTimeView;
    /**
     * Flipped by each blinker tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so posted work, such as the track-info
     * updates, runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text written by setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a real title is showing.
     */
    private String statusText;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the cache connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed as soon as the service exists, before the playlist is reconciled
            // below.
            refreshPlayerUi();

            // A service already paused on this list makes the current time blink, as in the Paused
            // broadcast handler.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is handed this screen's list, with the
                // failure counter reset and resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startFailureCount = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over a pending sync, and both are cleared, so neither
                // fires again on a later rebind.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;

                    playlistSyncPending = false;
                } else if (playlistSyncPending) {
                    playTrack(0);
                    playlistSyncPending = false;
                }
            }

            // The icons are redrawn from the stored modes, which may differ from what the service
            // used before.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindRequested stays true here, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
        }
    };

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // The result comes from the shared static checker, so every instance gives the same answer
        // for the same context.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio448692_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and the music_controls stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in a set order: the controls are inflated and wired, state is restored
     * from the bundle or taken from the launch intent, and then the playlist is obtained from one
     * of three sources. A fixed list is built at once from resource arrays; an expandable one is
     * loaded by the manager, and its result arrives later as a broadcast; if the manager is
     * already busy, its current list is shown meanwhile. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These keys must equal the string literals written in onSaveInstanceState, or the two
        // flags would come back false after recreation.
        final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448692_activity_title);

        // The control bar lives in a stub; with the inflated id set to NO_ID, the inflated root
        // keeps the id declared in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The other buttons are only wired to onClick and not kept, since their look is changed
        // through findViewById when needed.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; the next line, and several handlers later, use it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Row changes never change the recycler's own size, so adapter updates skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is resolved once per instance; the share fallbacks use it.
        if (appId == -1) {
            appId = AppInfo.getLabelId(this);
        }

        // Set when the info dialog was open or a lookup was pending, and then used to choose the
        // age limit for loading the playlist.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                restoringTrackInfo = true;
            }

            // Read under the same key that onSaveInstanceState writes.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // The pending item comes back as the parcel saved earlier; dialog 3, restored by the
            // framework, then restarts its lookup from it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, so an error or status text survives rotation
            // instead of being replaced by the no-track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was running is replayed when the menu is created.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            // The flag is restored so onRestart and onStop keep treating the list as expandable
            // before the manager answers.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent's extras are read only on a fresh start, so a recreated screen does not
        // autoplay again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. The value is consumed once, either on bind or in
            // refreshPlaylistView, and only on a fresh start: a recreated screen took it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // A sync from an earlier instance never carries over.
        playlistSyncPending = false;
        // While the manager is idle, this instance decides how to build the list; while it is
        // loading or expanding, its result is awaited instead.
        if (!Audio448692_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability depends only on the track type and file arrays, so it is the same on
            // every start of this build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448692_track_types, R.array.Audio448692_track_files);

            // DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist up to one day old is reused.
            if (playlistExpandable) {
                needRefresh = true;
                // With track info being restored the maximum age is 0 ms.
                loadPlaylist((restoringTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The fixed list is complete at once, so it is shown without any service round
                // trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key must match the one in expandPlaylist, or isSameAs would treat the
                // two lists as different playlists.
                builder.path = "Audio448692/playlist_874830_245788_448692";
                // addTracks returns the builder, which is reassigned so later settings apply to
                // the same builder.
                builder = builder.addTracks(this,
                        R.array.Audio448692_track_files,
                        R.array.Audio448692_track_titles,
                        R.array.Audio448692_track_descriptions,
                        R.array.Audio448692_track_types
                );

                // The shuffle and repeat modes come from the stored preferences, so the list
                // starts in the last mode the user chose.
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records which screen owns the list.
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Creates the adapter and, if the service is already connected, applies any
                // requested autoplay.
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags came from the bundle; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio448692_track_types, R.array.Audio448692_track_files);
                needRefresh = playlistExpandable;
            }

            // Until the manager's broadcast comes, the list shows the playlist it already holds.
            playlist = Audio448692_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }

            // An expansion already in progress shows the refresh spinner; if the menu does not
            // exist yet, progressWhenReady replays it later.
            if (Audio448692_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color, since no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Colors the control bar. An adjustment of -1 takes the primary text color from the toolbar
     * theme; any other value is used as given. Since -1 is also opaque white (0xFFFFFFFF), passing
     * white takes the theme path. The inactive color is derived from the active one, and only the
     * shuffle and repeat icons get it here.
     */
    private void applyToolbarColors(int toneAdjustmentColor) {
        if (toneAdjustmentColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is absent, so activeColor keeps its
            // previous value.
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemeAttributes(this, resId)
                );
            }
        } else {
            activeColor = toneAdjustmentColor;
        }

        // The inactive color falls back to the active one when the theme supplies no toolbar
        // resource.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            // ThemeUtils derives the dimmer color from the theme and the active color.
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemeAttributes(this, resId),
                    activeColor
            );
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // change them per mode.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch rgb of -1 means none was found, so the bar background stays as it is, but the
     * control colors are still recomputed from the adjustment color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int adjustmentColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(adjustmentColor);
    }

    /**
     * Runs before the screen is visible. It binds the player unless a bind is already live or
     * requested, registers the three broadcast receivers that are not yet registered, and
     * refreshes the controls. Until onServiceConnected runs, that refresh shows the no-track
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a preference changed elsewhere applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind when onStart runs again before onStop has unbound.
        if (
                !serviceBound && !bindRequested
                ) {
            bindRequested = true;
            // The explicit class makes the intent target AudioService; the START action and a
            // player type of 0 go with the bind.
            Intent intent = new Intent(
                    "com.valmelia.lagu.natal.christmass.song.offline.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                    0
            );
            // BIND_AUTO_CREATE creates the service if needed, so onServiceConnected fires even
            // when nothing is playing.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (
                serviceReceiver == null
                ) {
            // These five actions cover the player's state, title, position, track and error
            // broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR");
            // Intent.CATEGORY_DEFAULT is added, so broadcasts must carry a set of categories this
            // filter matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // The ringtone result actions come from SetRingtoneService after setAsSound starts it.
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // These are all the results the playlist manager broadcasts: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from the current service state, or resets them if the service is
        // not connected yet.
        refreshPlayerUi();
    }

    /**
     * Called when the screen comes back from being stopped. For expandable lists only, it asks the
     * manager what state it reached while this screen was not listening: EXPANDED starts an
     * expansion and returns; SAVED reloads the saved file with a one-day age limit. Any other
     * status changes nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad state is reset before the playlist is refreshed.
            AdManager.reset();

            PlaylistStatus status = Audio448692_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The list position and player state are saved on every pause, because the next onCreate or
     * refreshPlaylistView reads them back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        // A configuration change that set this flag is over once the screen pauses again.
        configChanging = false;
    }

    /**
     * Loads the banner into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(
                this, (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Undoes onStart: it saves an expandable list unless the manager is busy, cancels any cache
     * sync, unbinds the player, unregisters all three receivers and drops the cached view
     * references. Each step clears its field, so the next onStart rebuilds it without duplicates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is saving or expanding, since that job already
        // writes the file.
        if (
                playlistExpandable &&
                        !Audio448692_PlaylistManager.isSavingOrExpanding(this)
                ) {
            savePlaylist();
        }

        if (
                syncTask != null
                ) {
            // cancel(true) may interrupt the background pass; onPostExecute then skips its
            // refresh.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind not yet connected, or disconnected, is unbound too. bindRequested is reset only
        // together with the unbind, so the next onStart binds again.
        if (
                serviceBound || bindRequested
                ) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (
                serviceReceiver != null
                ) {
            // After this, nothing from the player reaches the screen until onStart registers a new
            // receiver.
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (
                ringtoneReceiver != null
                ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (
                playlistReceiver != null
                ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, the next refreshPlayerUi rewrites the title, and setTrackTitle
        // looks the view up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so no spinner is replayed on the next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running lookup and drops the pending item, so no callback shows a dialog for
     * this instance after it is gone.
     */
    @Override
    protected void onDestroy() {
        if (
                metadataTask != null
                ) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        // The service reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks the coming destroy as part of a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is read from the live dialog
     * view, so reopening the dialog returns to the same spot. pendingItem is written only when
     * non-null; a missing key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Written under the key that onCreate reads back.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        // Saved so a recreated screen keeps treating the list as expandable before the manager
        // answers.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Saves the last title, including error texts, so onCreate can reapply it.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The framework restores view state here; this screen's own fields were already restored
        // in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True when the track arrays hold entries that the manager must expand; this drives loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it. The manager first
     * gets an empty list with the same key and modes, and then the expansion request; the result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio448692_PlaylistManager.class
        );

        // The shell has no tracks, only the key, type, modes and owner that the expanded list
        // should carry.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as in onCreate, so isSameAs treats the expanded list as the same playlist the
        // service may already be playing.
        builder.path = "Audio448692/playlist_874830_245788_448692";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio448692_PlaylistManager.setCurrentPlaylist(
                builder.build()
        );

        // Resource ids are passed instead of contents, so the manager reads the four arrays
        // itself.
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio448692_track_files
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio448692_track_titles
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448692_track_descriptions
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448692_track_types
        );
        // The same file name is used by loadPlaylist, savePlaylist and createLoadIntent, so all
        // four refer to one file.
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448692_playlist.json"
        );
        // Saving right after expanding lets the next onCreate load the file instead of expanding
        // again.
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);

        // The spinner stops only on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist field in the recycler and then applies any pending autoplay or sync. The
     * first call creates the adapter and later calls only swap its list; the saved scroll position
     * is restored each time. A track is started only when the service is stopped, or paused on
     * another list; a service playing anything is left alone, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        if (
                recyclerView == null
                ) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio448692
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity; savePlaybackState wrote listIndex there, and
        // 0 means the top.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (
                pref != null
                ) {
            int listIndex = pref.getInt("listIndex", 0);
            if (
                    layoutManager != null
                    ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (
                        autoPlayTrack >= 0
                        ) {
                    // Example: with autoPlayTrack 2 and the service paused on another list,
                    // playingOtherPlaylist is true, so track 2 starts and the request is cleared.
                    boolean playingOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && playingOtherPlaylist)
                            ) {
                        // If the service is playing, this branch is skipped, yet autoPlayTrack is
                        // still reset below, so the request is not retried.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                    playlistSyncPending = false;
                } else if (playlistSyncPending) {
                    boolean playingOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && playingOtherPlaylist)
                            ) {
                        playTrack(0);
                    }
                    playlistSyncPending = false;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a row's track. The list's current index is moved first, and the item is taken from
     * the adapter; without one, the method returns after the index change. With the service
     * connected, it gets this list and a play intent for the index. Binding follows if not yet
     * bound, so onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        AudioItem currentItem = null;
        // The recycler is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (
                adapter != null
                ) {
            currentItem = (AudioItem) adapter.getItem(trackNumber);
        }
        if (currentItem == null) {
            return;
        }

        if (audioService != null) {
            // The service is given this list whatever it held before, unlike onServiceConnected,
            // which keeps a different list.
            audioService.setPlaylist(playlist);
            // Each explicit play resets the service's start-failure counter and turns resume off.
            audioService.startFailureCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra(
                    "com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX",
                    trackNumber
            );
            startService(intent);

            trackTitleView = null; // cleared so that title will be reinitialized later
            // Binding with the play intent makes onServiceConnected run refreshPlayerUi once the
            // service is ready.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A preferences file with a fixed name, separate from the per-activity file that holds the
     * list position; it stores the shuffle and repeat modes.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences(
                "com.valmelia.lagu.natal.christmass.song.offline.AudioActivity", MODE_PRIVATE
        );
    }

    /**
     * Applies a repeat mode to the service, to the local list and to the icon, stores it, and
     * shows the message only when it is non-empty. Menu choices pass null, so they stay silent;
     * the repeat button passes the text to show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after already sees
                // the new mode.
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * The local list is reshuffled whenever shuffle is turned on. The service's list is reshuffled
     * only when hasSameOrder reports a different order from ours, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeMessage) {
        // When both refer to one object, as after the adoption in onServiceConnected, this shuffle
        // already reorders the service's list as well.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (
                servicePlaylist != null
                ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local list, the service list is always reshuffled when shuffle turns on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (
                    playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true
            )
                    ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * Resolves the repeat mode, with the stored preference first. As the default name is OFF, the
     * result is null only when the preferences object is null; then the local list, the service
     * and finally OFF are tried in turn. Example: nothing stored gives "OFF" and RepeatMode.OFF. A
     * stored name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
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
     * Same lookup as getRepeatMode, for the shuffle mode, with SEQUENTIAL as the default and the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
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
     * Records where the list is and what is playing, in the activity's own preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. The player state and index are written only when
     * a list exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. Share is either forced into the action bar with its icon or
     * removed; refresh is kept and referenced only when needRefresh is set, and a spinner
     * requested earlier is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The reference lets startRefreshAnimation and stopRefreshAnimation expand and
            // collapse this item's action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With the item gone, startRefreshAnimation only records progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored modes, even after they changed through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every shuffle mode other than SEQUENTIAL checks the on entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF has no case below, so this preset covers it, as well as any other value.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Share, stop, refresh and the current-track entry always count as
     * handled; the repeat entries count only when a list exists. The shuffle entries apply their
     * mode but leave handled false, so the item is also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The share text is chosen in order: the service's now-playing text, plus the URI for
            // a remote item; or else the local list's current item; or else "listening to"
            // followed by the app label.
            case R.id.share:
                handled = true;
                String shareItem = "";
                if (
                        audioService != null
                                && audioService.hasTrack()
                        ) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is skipped like an
                    // empty title.
                    if (
                            currentTitle != null
                                    && currentTitle.length() > 0
                                    && !currentTitle.equals(getString(R.string.no_track))
                            ) {
                        shareItem = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareItem.length() > 0) {
                                shareItem += " ";
                            }
                            // Only remote items add their URI, since a local file path means
                            // nothing to the recipient.
                            shareItem += currentItem.uri;
                        }
                    }
                } else if (
                        playlist != null
                                && playlist.getCurrentIndex() != -1
                        ) {
                    shareItem =
                            buildShareText(
                                    playlist.getCurrentItem()
                            );
                }
                // Example: with no service track and no current index, the text becomes
                // listening_to formatted with the app label.
                if (shareItem.length() == 0) {
                    shareItem = getString(
                            R.string.listening_to,
                            AppInfo.getLabel(this, appId)
                    );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareItem);
                startActivity(shareIntent);

                break;

            case R.id.refresh:
                // The scroll position is saved first, because the expanded list replaces the
                // adapter contents.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (
                        audioService != null
                        ) {
                    // An explicit stop intent to the service; without a connection, nothing
                    // happens.
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null
                );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null
                );
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a local list exists, so the mode is not stored
                // with nothing to apply it to.
                if (
                        playlist != null
                        ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (
                        playlist != null
                        ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (
                        playlist != null
                        ) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a local list exists and the service plays that same
     * list; the receivers, the seek bar and prev/next check this before acting.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Fills a row's context menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back. An invalid position adds nothing at all.
     * The ringtone entry appears only on devices with phone service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (
                !(
                        playlist != null && playlist.isValidIndex(position)
                )
                ) {
            return;
        }
        AudioItem singleItem = playlist.getItem(position);

        if (
                singleItem != null
                ) {
            // Track info is offered only when the row has an item; otherwise a generic header is
            // used.
            menu.setHeaderTitle(singleItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // show track info
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // set ringtone
            }
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // set notification sound
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // set alarm sound
        }
        if (
                canShare
                ) {
            menu.add(4, position, 0, R.string.audio_context_menu_share); // share
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the row index. Groups 1 to 3 set a sound,
     * through the permission steps; 4 shares; 6 shows track info; 11 to 19 download, play, pause,
     * stop, reset progress or delete from the cache. Each known group returns true even when its
     * action did nothing; unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean done = false;
        switch (item.getGroupId()) {
            // Setting a sound first needs the write-settings grant and then storage permission;
            // without the grant, the settings screen is offered first, and onActivityResult
            // resumes from there.
            case 1: // set ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                done = true;
                break;

            case 2: // set notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                done = true;
                break;

            case 3: // set alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                done = true;
                break;

            // Shares one row's text; an empty result falls back to the app label, as in the
            // options menu.
            case 4: // share
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem singleItem = playlist.getItem(itemId);

                        if (singleItem != null) {
                            String shareItem = buildShareText(singleItem);
                            if (shareItem.length() == 0) {
                                shareItem = getString(
                                        R.string.listening_to,
                                        AppInfo.getLabel(this, appId)
                                );
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                done = true;
                break;

            // pendingItem must be set before showDialog(3), because onPrepareDialog for that
            // dialog reads it to start the lookup.
            case 6: // show track info
                if (
                        playlist != null
                        ) {
                    AudioItem singleItem = playlist.getItem(itemId);
                    if (
                            singleItem != null
                            ) {
                        singleItem.trackType.isLiveStream();
                        pendingItem = singleItem;
                        showDialog(3); // get track info
                    }
                }
                done = true;
                break;

            // Download and play: the cache service downloads the file and fires a prepared play
            // intent when done. Each PendingIntent gets a fresh request code, so one differing
            // only in extras does not replace an earlier one. Live streams and non-downloadable
            // items are skipped.
            case 11: // download and play
                if (
                        playlist != null
                        ) {
                    AudioItem singleItem = playlist.getItem(itemId);
                    if (
                            singleItem != null
                                    && singleItem.isDownloadable() && !singleItem.trackType.isLiveStream()
                                    ) {
                        // The request code is taken before the intent is built, so it is distinct
                        // from the one used for the nested load intent below.
                        int requestId = RequestCodes.next();

                        String title = singleItem.title;
                        Intent playIntent = new Intent(
                                "com.valmelia.lagu.natal.christmass.song.offline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra(
                                "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                                0
                        );

                        if (
                                playlist != null
                                ) {
                            // The list id and the manager prefix let the service find this
                            // playlist when the play intent fires.
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra(
                                "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448692_PlaylistManager.getActionPrefix()
                        );
                        if (
                                title != null
                                        && !title.isEmpty()
                                ) {
                            playIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TITLE", title);
                        }
                        // The nested intent lets the service reload the saved playlist file, as it
                        // may no longer be in memory.
                        Intent playlistManagerIntent = Audio448692_PlaylistManager.createLoadIntent(
                                this,
                                "Audio448692_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        playlistManagerIntent,
                                        0
                                )
                        );
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this,
                                requestId,
                                playIntent,
                                0
                        );

                        if (
                                autoplayIntent != null
                                ) {
                            if (
                                    cacheService != null
                                    ) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                                cacheService.startDownload(singleItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                        singleItem.uri
                                );
                                intent.putExtra(
                                        "com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent
                                );
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                done = true;
                break;

            // Plain download: the same checks as above, but no play intent is attached and
            // AUTOPLAY is false.
            case 12: // download
                if (
                        playlist != null
                        ) {
                    AudioItem singleItem = playlist.getItem(itemId);
                    if (
                            singleItem != null
                                    && singleItem.isDownloadable() && !singleItem.trackType.isLiveStream()
                                    ) {
                        if (
                                cacheService != null
                                ) {
                            cacheService.download(singleItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                    singleItem.uri
                            );
                            intent.putExtra(
                                    "com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY",
                                    false
                            );
                            startService(intent);
                        }
                    }
                }
                done = true;
                break;

            // Cancelling needs the connected cache service; there is no intent fallback for it.
            case 13: // cancel download
                if (
                        playlist != null
                                && cacheService != null
                                ) {
                    AudioItem singleItem = playlist.getItem(itemId);
                    if (
                            singleItem != null
                            ) {
                        cacheService.cancelDownload(singleItem.uri);
                    }
                }
                done = true;
                break;

            // Groups 14 and 15 both start the row's track through playTrack.
            case 14: // play
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();

                done = true;
                break;

            case 15: // play
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();

                done = true;
                break;

            // Pause acts only when the row is the current track of the list the service plays; any
            // other row is ignored.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startFailureCount = 0;
                        audioService.setResumeEnabled(false);

                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                }
                done = true;
                break;

            // Stop follows the same rule: only the service's current track of this list.
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startFailureCount = 0;
                        audioService.setResumeEnabled(false);

                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                )
                        );
                    }
                }
                done = true;
                break;

            // Resetting the current track also seeks the player to 0; any other row only has its
            // stored cache progress cleared. The list is redrawn only if one of these happened.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startFailureCount = 0;
                        audioService.setResumeEnabled(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                done = true;
                break;

            // Deleting works through the connected cache service, or through a DELETE intent when
            // it is not connected.
            case 19: // delete from cache
                if (
                        playlist != null
                        ) {
                    AudioItem singleItem = playlist.getItem(itemId);
                    if (singleItem != null) {
                        if (
                                cacheService != null
                                ) {
                            cacheService.deleteCache(singleItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI",
                                    singleItem.uri
                            );
                            startService(intent);
                        }
                    }
                }
                done = true;
                break;
        }

        if (done) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * -1 means nothing is pending. The request code chooses ringtone (1), notification (2) or
     * alarm (3); the item position is the track's index. Both must survive the permission dialogs
     * and the settings screen, and are cleared once the flow ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Stores the request first, so the later callbacks can finish it. Without storage permission,
     * it shows a rationale dialog or asks directly, using the request code (1 to 3) as the
     * permission request code so onRequestPermissionsResult maps it back. With the permission, it
     * sets the sound at once and clears the pending pair.
     */
    private void ensureStoragePermissionAndSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the stored code,
                                        // not the parameter.
                                        ActivityCompat.requestPermissions(
                                                Audio448692.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button, and any other button, end the flow and
                                    // clear the pending request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // Dismissing with back or by tapping outside clears the request as
                                // well.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Request codes 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, the only types soundTypeName accepts.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 each set the matching sound type when storage permission is granted. Any
     * other code goes to the base class. The pending pair is cleared after every outcome,
     * including denial and codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The position comes from the pending field, because this callback carries no
                    // row.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Stores the request, explains why the settings grant is needed, and on OK opens the system
     * screen for that grant with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings page of this app in
                                // particular.
                                intent.setData(Uri.parse("package:com.valmelia.lagu.natal.christmass.song.offline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) the permission is granted at install, so the result is always true there;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Called from the lookup callbacks. It clears the task and the pending item at once, then
     * posts the dialog work to the main thread: dialog 3 is removed, the info fields are filled
     * and dialog 2 is shown. Artist, album and year are always blank here, so onPrepareDialog
     * hides those sections.
     */
    void showTrackInfo(AudioItem item, StationInfo result) {
        metadataTask = null;
        pendingItem = null;
        if (
                handler != null
                ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // StationInfo.empty() is compared by identity, so only that shared instance is
                    // treated as having no stream data.
                    if (
                            result != null
                                    && result != StationInfo.empty()
                                    ) {
                        // The platform's line separator is used to break lines.
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Song" and song title "Live Now" give "Song", an
                            // empty line, then "Live Now".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The remaining lines format the
                        // listener counts and bitrate from the result.
                        trackInfoShoutcast = getString(
                                result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        )
                                + newline
                                + getString(
                                R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners
                        )
                                + newline
                                + getString(
                                R.string.metadata_peak_listeners, result.peakListeners
                        )
                                + newline
                                + getString(
                                R.string.metadata_max_listeners, result.maxListeners
                        )
                                + newline
                                + getString(
                                R.string.metadata_bitrate, result.bitrate
                        )
                        ;
                    } else {
                        // Without station data, the title stands alone and the status section is
                        // hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description is the item's own text from the playlist, not from the
                    // lookup.
                    trackInfoDescription = item.description;
                    // Each new track's info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first showDialog(2) creates the dialog; each call then runs
                    // onPrepareDialog, which copies the fields above into it.
                    showDialog(2); // show track info dialog
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the last one whose status lookup came back
     * ErrorNotFound. Example: after "a" failed, "a" gives false and "b" gives true; null always
     * gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return (
                url != null
                        && !url.equals(lastFailedUrl)
        );
    }

    // Used by the top-level *Secondary helpers: clear the finished lookup, reset the dialog's
    // scroll, and (no-op) let onPrepareDialog(2) fill the dialog.
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    void setupTrackInfo() {
        trackInfoScrollY = 0;
    }

    void requestUpdate() {
    }

    /**
     * Handles the stream-status lookup and moves to the UI thread through a UiRunner. Success with
     * non-empty HTML parses a StationInfo from it; an empty body, Error and Failed show the info
     * with the empty StationInfo. ErrorNotFound only records the URI, so the next request for it
     * skips this lookup; Canceled does nothing.
     */
    final private class AudioLoadCallbackSecondary extends AudioLoadCallbacks {
        AudioItem mItem;

        AudioLoadCallbackSecondary(Context context, AudioItem item) {
            super(context);

            mItem = item;
        }

        @Override
        public final void run() {
            runOnUiThread(
                    new UiRunner(mItem, false) {
                        public final void run() {
                            switch (mStatus) {
                                case Success:
                                    if (
                                            mResult != null
                                                    && mResult.statusHtml != null
                                                    && mResult.statusHtml.getBytes() != null
                                                    && mResult.statusHtml.getBytes().length > 0
                                            ) {
                                        showTrackInfo(
                                                item, StationInfo.parse(mResult.statusHtml, "ASCII")
                                        );
                                    } else {
                                        showTrackInfo(item, StationInfo.empty());
                                    }
                                    break;

                                case ErrorNotFound:
                                    // Recorded for isNewFailedUrl; no info dialog is shown for
                                    // this outcome.
                                    lastFailedUrl = item.uri;
                                    break;

                                case Error:
                                case Failed:
                                    showTrackInfo(item, StationInfo.empty());
                                    break;

                                case Canceled:
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * First stage for non-live tracks. When the loaded metadata yields a stream URL, a second,
     * stream-status lookup on item.uri is chained, and its result arrives in
     * AudioLoadCallbackSecondary.
     */
    final private class TrackInfoCallbackSecondary extends AudioLoadCallbacks {
        AudioItem mItem;

        TrackInfoCallbackSecondary(Context context, AudioItem item) {
            super(context);

            mItem = item;
        }

        @Override
        public final void run() {
            runOnUiThread(
                    new UiRunner(mItem, true) {
                        public final void run() {
                            switch (mStatus) {
                                case Success:
                                    // With no stream URL, there is nothing to query, so the info
                                    // is shown without a status section.
                                    if (
                                            mResult == null
                                                    || mResult.streamUrl == null
                                                    || mResult.streamUrl.length() == 0
                                            ) {
                                        showTrackInfo(item, StationInfo.empty());
                                    } else {
                                        // pendingItem is set again and metadataTask replaced, so
                                        // saving state or cancelling dialog 3 reaches the second
                                        // stage.
                                        pendingItem = item;
                                        AudioLoadCallbackSecondary callbacks = new AudioLoadCallbackSecondary(
                                                Audio448692.this, item
                                        );
                                        MetadataTask loaderTask = new MetadataTask(callbacks);
                                        metadataTask = loaderTask;
                                        loaderTask.execute(new String[] {item.uri});
                                    }

                                    break;
                                // ErrorNotFound has no case at this stage, so it changes nothing
                                // here.
                                case Error:
                                case Failed:
                                    showTrackInfo(item, StationInfo.empty());

                                    break;
                                case Canceled:
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Although it extends Thread, it is only passed to handler.post, so run executes on the main
     * thread as a plain Runnable, and runOnUiThread then runs its body at once. It closes dialog 3
     * and shows the item's title and description without station data.
     */
    final private class TrackInfoDefaultsTaskSecondary extends Thread {
        Audio448692 mActivity;
        AudioItem mItem;

        TrackInfoDefaultsTaskSecondary(Audio448692 activity, AudioItem item) {
            mActivity = activity;
            mItem = item;
        }

        @Override
        public final void run() {
            if (
                    mActivity != null
                    ) {
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public final void run() {
                                if (
                                        mActivity != null
                                        ) {
                                    mActivity.removeDialog(3);
                                    mActivity.showTrackInfo(mItem, StationInfo.empty());
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Runs like TrackInfoDefaultsTaskSecondary, but only closes dialog 3; it is used when dialog 3
     * has no pending item.
     */
    final private class TrackInfoErrorTaskSecondary extends Thread {
        Audio448692 mActivity;

        TrackInfoErrorTaskSecondary(Audio448692 activity) {
            mActivity = activity;
        }

        @Override
        public final void run() {
            if (
                    mActivity != null
                    ) {
                mActivity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public final void run() {
                                if (
                                        mActivity != null
                                        ) {
                                    mActivity.removeDialog(3);
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Creates the two dialogs this screen uses. Id 2 inflates the info layout and keeps it in
     * trackInfoView; id 3 is an indeterminate progress dialog whose cancel stops the lookup. The
     * framework creates each only once until removeDialog, so removing dialog 3 after each lookup
     * makes the next one fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null
                );
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear the flag, so a later recreation
                                        // does not bring the dialog back.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel acts only while a lookup task exists; once a result has
                                // cleared the task, the dialog is already being removed.
                                if (
                                        metadataTask != null
                                        ) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;

                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For id 2 it copies the info fields into the view: each section's
     * heading, divider and text are shown or hidden together, depending on whether its text is
     * non-empty. For id 3 it starts the lookup for the pending item, by one of three routes:
     * stream status, asset file or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The view is filled only while the info is meant to show and the view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (
                            trackInfoTitle != null
                                    && trackInfoTitle.length() > 0
                            ) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (
                        trackInfoArtist != null
                                && trackInfoArtist.length() > 0
                        ) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (
                        trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0
                        ) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (
                        trackInfoYear != null
                                && trackInfoYear.length() > 0
                        ) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (
                        trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0
                        ) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (
                        trackInfoDescription != null
                                && trackInfoDescription.length() > 0
                        ) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is restored in a post, after layout has measured the text; it
                        // runs only in the branch where a description is present.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (
                                scrollView != null
                                ) {
                            scrollView.post(
                                    new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // With no pending item, nothing can be looked up, so a posted task just closes the
                // progress dialog.
                AudioItem item = pendingItem;
                if (item == null) {
                    if (
                            handler != null
                            ) {
                        handler.post(new TrackInfoErrorTaskSecondary(this));
                    }
                    break;
                }

                // Live streams go straight to the status lookup, unless their URI already came
                // back not found, in which case the plain info is shown at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;
                        AudioLoadCallbackSecondary callbacks =
                                new AudioLoadCallbackSecondary(this, item);
                        MetadataTask task = new MetadataTask(callbacks);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    // Non-live tracks first load the file's own metadata, and
                    // TrackInfoCallbackSecondary may then chain the status lookup.
                    pendingItem = item;
                    TrackInfoCallbackSecondary callbacks =
                            new TrackInfoCallbackSecondary(this, item);
                    if (item.isAsset()) {
                        AssetLoaderTask task = new AssetLoaderTask(callbacks);
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when one is set, for
                            // example folder "songs" and file "a.mp3" give "songs/a.mp3". A dialog
                            // restored before an expandable playlist has arrived has no playlist
                            // yet, and so no folder.
                            if (folder != null && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, for example because it is stored compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure, the lookup state is cleared and a posted task shows the
                            // plain info instead.
                            metadataTask = null;
                            pendingItem = null;

                            if (
                                    handler != null
                                    ) {
                                handler.post(new TrackInfoDefaultsTaskSecondary(this, item));
                            }
                        }
                    } else {
                        // Remote files are read by URI instead of by file descriptor.
                        RemoteLoaderTask task = new RemoteLoaderTask(callbacks);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen. If the grant is now present and a
     * request is pending, the flow moves on to the storage permission step; without the grant, the
     * pending request is dropped. The base class is always called afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        ensureStoragePermissionAndSetSound(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A null telephony manager counts as having phone service; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid, that the track is not a live stream and, for ringtones, that the device has phone
     * service. Each failure shows a toast and stops. On success, SetRingtoneService gets the item,
     * the playlist folder and the sound type, and its result comes back as a broadcast.
     */
    private void setAsSound(int selectedTrack, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (
                Environment.MEDIA_MOUNTED.equals(state)
                ) {
            if (
                    playlist != null
                    ) {
                AudioItem singleItem = null;
                if (
                        playlist.isValidIndex(selectedTrack)
                        ) {
                    singleItem = playlist.getItem(selectedTrack);
                }

                if (
                        singleItem != null
                        ) {
                    if (
                            singleItem.trackType.isLiveStream()
                            ) {
                        // soundTypeName puts the sound type's name into the message, so the type
                        // must be one of the three it accepts.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // The folder is passed along, because asset names are relative to it, as in
                    // onPrepareDialog.
                    Intent serviceIntent = new Intent(
                            this,
                            SetRingtoneService.class
                    );
                    serviceIntent.putExtra(
                            "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_ITEM",
                            singleItem
                    );
                    serviceIntent.putExtra(
                            "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    serviceIntent.putExtra(
                            "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                    );
                    startService(serviceIntent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws.
     */
    private String soundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Builds the share line for one item. Album, artist and year that are present are added in
     * parentheses after the title, separated by commas; a remote item then adds its URI. With no
     * title, the URI alone is used. Example: title "Silent Night", album "Carols", no artist, year
     * "1990" gives "Silent Night (Carols, 1990)". The result is always wrapped in the listening_to
     * format.
     */
    private String buildShareText(AudioItem item) {
        String shareItem = "";

        if (
                item != null
                ) {
            String title = item.title;
            if (
                    title != null
                            && title.length() > 0
                    ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumExists = (album != null && album.length() > 0);
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three parts is present.
                if (albumExists || artistExists || yearExists) {
                    title += " (";
                    if (albumExists) {
                        title += album;

                        if (artistExists) {
                            title += ", " + artist;
                        }
                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (artistExists) {
                        title += artist;

                        if (yearExists) {
                            title += ", " + year;
                        }
                    } else if (yearExists) {
                        title += year;
                    }

                    title += ")";
                }

                shareItem = title;
                if (item.isRemote()) {
                    if (shareItem.length() > 0) {
                        shareItem += " ";
                    }
                    shareItem += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareItem = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareItem);
    }

    /**
     * Handles the control bar buttons. Play hands this list to the service and plays its current
     * index; pause and stop send their actions. Prev and next move the service when it plays this
     * list, and otherwise only move the local cursor and redraw the rows. Shuffle toggles its
     * mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always replaces the service's list with this one, like playTrack.
                    audioService.setPlaylist(playlist);
                    audioService.startFailureCount = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra(
                            "com.valmelia.lagu.natal.christmass.song.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                            "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    // Without the service on this list, prev and next only move the highlighted
                    // row; nothing starts playing.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any stored mode other than SEQUENTIAL counts as on, so the next tap turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode in the cycle and shows its message.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each track with the files on disk and with the player's
     * state, on a background thread; it returns whether any record changed, and onPostExecute then
     * redraws the list. owner must be set before execute, and the pass reads the owner's fields
     * from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio448692 owner;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean probablyDirty = false;

            if (
                    currentPlaylist != null
                            && owner.cacheService != null
                    ) {
                // Both settings are read once, so one pass uses one consistent view of them.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueueEnabled = CacheSettings.isQueueEnabled();

                if (
                        owner.audioService != null
                        ) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another list, an empty item stands in as the playing
                    // item.
                    AudioItem playingItem = isCurrentPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numTracks = owner.playlist.size();
                    // The loop checks isCancelled on each track, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        boolean isPlayingTrack = track.isSameTrack(playingItem);
                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            // A saved record loses its flag when caching is off or its file is
                            // gone.
                            if (cacheItem.saved) {
                                if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setSavedFlag(url, false);
                                    probablyDirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setSavedFlag(url, true);
                                } else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                probablyDirty = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are restarted only when the queue is enabled and
                            // the track is a downloadable, non-live file.
                            if (downloadQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    owner.cacheService.download(track.uri);
                                }
                            } else if (
                                    (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isCurrentPlaylist || !isPlayingTrack)
                                    ) {
                                owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                probablyDirty = true;
                            }
                        }

                        // The playing track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused; when the player is neither, the
                        // record is left as it is.
                        if (isCurrentPlaylist && isPlayingTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            probablyDirty = true;
                        }
                    }
                } else {
                    // Without a service, only the saved-file checks run.
                    int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        if (owner.cacheService.isCached(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            if (cacheItem.saved) {
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setSavedFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setSavedFlag(url, true);
                                } else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            probablyDirty = true;
                        }
                    }
                }
            }

            // The result is boxed, because the task's generic types are raw Object.
            return Boolean.valueOf(probablyDirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = ((Boolean) result).booleanValue();

            // A cancelled task, a clean pass or a missing recycler leaves the list as it is.
            if (
                    !isCancelled()
                            && refresh
                            && owner.recyclerView != null
                            ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * True only with a connected cache service and a non-empty name whose resolved path exists on
     * disk; an empty or null name gives false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // A service with no list just receives the new one below, unchanged.
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            // checkInstances is called before matches so that the comparison starts from fresh
            // state.
            Playlist.checkInstances();

            // Both callers pass the playlist field itself, so this compares against the same
            // object as newPlaylist. A match skips the index recovery, but the player state is
            // still copied.
            if (!oldPlaylist.matches(playlist)) {
                // A different playlist is left playing, and the service keeps its own list.
                if (!oldPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The old index is trusted only if the item at it in the new list is the one the
                // service is actually playing. Otherwise the track is looked up in the new list,
                // first by item and then by URL.
                int trackIndex = oldPlaylist.getCurrentIndex();
                if (
                        trackIndex == -1
                                || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())
                        ) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Example: the old index 3 now holds another item and the service's item
                        // is found at 5, so the new list's current index becomes 5; if neither the
                        // item nor its URI is found, the index is left as it is.
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The player state is copied, so the rows show the real playing or paused state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // The service now holds the new list, and its start-failure counter is reset.
        audioService.setPlaylist(newPlaylist);
        audioService.startFailureCount = 0;
    }

    /**
     * Expands the refresh item's action view when the item exists and clears the replay flag;
     * otherwise it records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (
                refreshMenuItem != null
                ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears the replay flag, so a stale
     * request is never replayed.
     */
    private void stopRefreshAnimation() {
        if (
                refreshMenuItem != null
                ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up on every call, since
     * onStop drops it. When the service plays this list, it sets the range, title, position and
     * total time, starts one-second polling while playing and installs a seek listener. Otherwise
     * everything is reset to zero and the no-track title, the blinking stops and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);

        if (
                seekBar != null
                ) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached, no title is set, or the
                    // no-track text shows, so an error text from the service stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))
                            ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    // -1 means the player has no position yet, so the bar and clock show zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(
                                TimeFormat.format(pos)
                        );
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormat.format(duration)
                        );
                    } else {
                        setTotalTime("0:00");
                    }

                    if (
                            audioService.isPlaying()
                            ) {
                        // Polling starts only while playing; progressUpdater reschedules itself
                        // for as long as that lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only user drags count, and they seek
                // only while this list plays.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (
                                        fromUser
                                                && audioService != null
                                                ) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(
                                            TimeFormat.format(progress)
                                    );
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) { }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The rows are redrawn so none stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible. It starts when
     * playback pauses and is stopped by stopBlink, which leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (
                            currentTimeView != null
                            ) {
                        if (
                                blinkVisible
                                ) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Updates the seek bar and clock once a second while playing; once the service stops playing,
     * the chain ends because it no longer reposts itself. It needs the seek bar, so after onStop
     * has dropped it the next tick does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (
                    audioService != null
                            && (seekBar != null)
                    ) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(
                            TimeFormat.format(pos)
                    );
                } else {
                    // With no position, the clock shows 0:00.
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (
                        audioService.isPlaying()
                        ) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file if it is no newer than the given age; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion. An
     * age of 0 ms comes from onCreate when track info is being restored; otherwise one day is
     * used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.action.LOAD",
                null,
                this,
                Audio448692_PlaylistManager.class
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448692_playlist.json"
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    /**
     * The manager's current list is set before the request goes out, because the manager saves its
     * current list to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.action.SAVE",
                null,
                this,
                Audio448692_PlaylistManager.class
        );
        intent.putExtra(
                "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.FILENAME",
                "Audio448692_playlist.json"
        );
        Audio448692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A playing service counts only when it plays this list; exactly one of play and pause is
     * visible afterwards, with play for every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the button with the active color and keeps its drawable; SEQUENTIAL,
     * and any other value, resets the shuffle drawable in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable, ALL_TRACKS the plain repeat drawable in the active
     * color, and OFF the plain drawable in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (
                repeatView != null
                ) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatView.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary)
                    );
                    repeatView.setColorFilter(
                            activeColor, PorterDuff.Mode.SRC_IN
                    );
                    break;

                case OFF:
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatView.setColorFilter(
                            inactiveColor, PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the one shared toast gets the text and is
     * shown again.
     */
    private void showToast(CharSequence message) {
        if (
                message != null
                        && message.length() > 0
                ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (
                    toast != null
                    ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; it stays null when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (
                totalTimeView != null
                ) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (
                currentTimeView != null
                ) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the no-track
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (
                trackTitleView != null
                ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs both the blinker and the time view; afterwards the time is left visible, whatever
     * phase the blink was in.
     */
    private void stopBlink() {
        if (
                blinker != null
                        && currentTimeView != null
                ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Listens, while the activity is started, for the two result actions that SetRingtoneService
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
                    "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.RINGTONE_SET".equals(action)
                    ) {
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.SetRingtoneService.ERROR".equals(action)
                    ) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's list, give it
     * the stored modes, reconcile it with the service, redraw the rows and icons, and hand it to
     * the service if that service held no list or this same one. LOADED also saves the list and
     * refreshes the controls; EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
                    "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    ) {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old local one.
                boolean replaceCurrent = audioService != null
                        && (
                                audioService.getPlaylist() == null
                                        ||
                                        audioService.getPlaylist().isSameAs(playlist)
                        )
                        ;

                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio448692_PlaylistManager.getCurrentPlaylist();
                if (
                        loadedPlaylist != null
                        ) {
                    // The manager's object becomes the local list itself, so the manager and this
                    // screen share it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load sets the manager's current list to this same
                    // object and writes it back.
                    savePlaylist();

                    if (
                            replaceCurrent
                            ) {
                        audioService.setPlaylist(playlist);
                        audioService.startFailureCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)
                    ) {
                // A missing or too old saved file is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)
                    ) {
                boolean replaceCurrent = audioService != null
                        && (
                                audioService.getPlaylist() == null
                                        ||
                                        audioService.getPlaylist().isSameAs(playlist)
                        )
                        ;

                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio448692_PlaylistManager.getCurrentPlaylist();
                if (
                        loadedPlaylist != null
                        ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (
                            replaceCurrent
                            ) {
                        audioService.setPlaylist(playlist);
                        audioService.startFailureCount = 0;
                    }
                }

                // The spinner stops even when the manager had no list to hand over.
                stopRefreshAnimation();
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    ) {
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.Audio448692.PlaylistManager.broadcast.ERROR".equals(action)
                    ) {
                String statusStr = intent.getStringExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.PlaylistManager.extra.STATUS"
                );
                if (statusStr != null) {
                    // The STATUS extra holds a PlaylistStatus name; an unknown name makes valueOf
                    // throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service plays this
     * screen's list; broadcasts about any other list are ignored. State changes update the
     * buttons, clock, title and blinking and then redraw the rows; the position, now-playing text
     * and error broadcasts update just their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.valmelia.lagu.natal.christmass.song.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateMsg = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.STATE");
                intent.getIntExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.extra.PLAYER_TYPE", 0
                );

                // The STATE extra holds the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateMsg);

                switch (state) {
                    // Stopped resets the bar and clock, and clears the title to blank unless the
                    // no-track text already shows.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the one-second polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the clock.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (
                                blinker != null
                                ) {
                            blinker.start();
                        }
                        break;

                    // Preparing takes its title from the service and shows the pause button, with
                    // the bar and clock at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                }

                // The rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (
                        adapter != null
                        ) {
                    adapter.notifyDataSetChanged();
                }
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.broadcast.POSITION_CHANGED".equals(action)
                    ) {
                // The position is applied only when the seek bar is known; after onStop it is
                // null.
                if (
                        seekBar != null
                        ) {
                    int pos = intent.getIntExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(
                            TimeFormat.format(pos)
                    );
                }
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    ) {
                String nowPlayingText = intent.getStringExtra(
                        "com.valmelia.lagu.natal.christmass.song.offline.extra.NOW_PLAYING_TEXT"
                );

                // An empty text becomes the no-track text. A non-empty text that arrives while the
                // service is stopped and a title already shows becomes blank, which matches what
                // Stopped does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (
                            audioService != null
                                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))
                                    ) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.broadcast.TRACK_CHANGED".equals(action)
                    ) {
            } else if (
                    "com.valmelia.lagu.natal.christmass.song.offline.broadcast.ERROR".equals(action)
                    ) {
                // An error message replaces the title, and later refreshPlayerUi calls keep it,
                // since they rewrite only the no-track text.
                String errorMessage = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE");
                if (
                        errorMessage != null
                        ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

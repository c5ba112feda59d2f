/*
 * Keeps an in-memory audio cache map for the current cache name and drives the background services
 * that fill it and store it. FileDownloader fetches files, AudioCacheLoader reads stored maps,
 * AudioCacheSaver writes them, and AudioCacheUpdater records finished downloads that belong to a
 * cache name other than the current one. Requests arrive as start intents or as direct calls on
 * the bound service. Each worker reports back through local broadcasts, which four inner receivers
 * turn into map updates and into this service's own broadcasts. A static registry ties cache names
 * to map objects, and a count of active downloads keeps the service in the foreground until the
 * last one ends.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android may create and destroy this service many times within one process. Instance fields start
 * fresh each time, but cachesByName is static and keeps its entries for as long as the process
 * lives.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * The process-local broadcast channel, used both to receive worker results and to send this
     * service's events. It is set in onCreate, which Android runs before any start command or bind
     * reaches the service.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Empty means no cache name is assigned yet. setCurrent treats that case specially and adopts
     * the working map instead of saving it first.
     */
    private String currentFile="";
    /**
     * Holds a name to load once the running save ends. The saver receiver starts its loader and
     * then clears the field, and startLoader clears it when it loads that name itself.
     */
    private String pendingFile="";
    /**
     * Holds the name whose load is in flight. startLoader skips a request for the same name, and
     * the loader receiver acts on CANCELLED, ERROR and FILE_NOT_FOUND only for this name,
     * resetting it to empty afterwards.
     */
    private String loadingFile;
    /**
     * Holds the name whose save is in flight. startSaver refuses a second save of the same name,
     * and the saver receiver handles only results for this name before resetting it to empty.
     */
    private String savingFile;

    /**
     * Both stamps are wall-clock milliseconds and both start at 0. Only hasUnsavedChanges compares
     * them.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs with a download in flight. The set is created lazily and set back to null once it
     * empties, so null and empty both mean none.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads started by startDownload whose end has not been handled yet. When a
     * receiver brings it to 0 or below, it is clamped to 0, the map is saved if it changed, and
     * the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the private SharedPreferences file that holds the not-found marks written by
     * markNotFound.
     */
    private static final String settingsFile = "AudioCacheService";

    /**
     * Receives the outcome of deletions done by the map itself. Success is rebroadcast as
     * BROADCAST_DELETED with the key and path, and failure as an error whose message names the
     * path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This is the working map. switchCache replaces it, a merging load replaces it, and onDestroy
     * sets it to null, which is why the accessors below check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * When set, this listener receives each status change after the local broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Attached to every map that becomes the working map (in onCreate, switchCache and the merging
     * load), so that changes from any of them are timed and broadcast.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState status) {
            // Every status change bumps lastChangeTime. A change at t=1500 after a confirmed save
            // at t=1000 makes 1500 > 1000, so the next saveCurrentIfChanged() writes the map again.
            lastChangeTime = System.currentTimeMillis(); // mark as changed since the last save
            broadcastStatusChange(file, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Static registry from cache name to map, created on first registration and backed by a
     * ConcurrentHashMap. An intent carries only the name, so a map is published here under that
     * name before work on it starts.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Actions named here are start-intent commands read by onStartCommand. The BROADCAST_ names
     * are local broadcasts this service sends, and the EXTRA_ names are keys in those intents.
     */
    static final String ACTION_SAVE_CACHE = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.LOAD_CACHE";

    static final String BROADCAST_STATUS_CHANGE = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_SAVED = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DOWNLOADED = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_START = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DOWNLOAD";
    static final String ACTION_SET_ITEM = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.SET_ITEM";
    /**
     * Private, unlike the other names, so a listener has to use the same literal action string.
     */
    private static final String BROADCAST_DELETED = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.DELETED";
    static final String ACTION_DELETE = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.action.DELETE";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.valmelia.lagu.natal.christmass.song.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String EXTRA_FILENAME = "com.valmelia.lagu.natal.christmass.song.offline.extra.FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED = "com.valmelia.lagu.natal.christmass.song.offline.extra.ONLY_IF_CHANGED";
    static final String EXTRA_STATUS = "com.valmelia.lagu.natal.christmass.song.offline.extra.STATUS";
    static final String EXTRA_FILE = "com.valmelia.lagu.natal.christmass.song.offline.extra.FILE";
    static final String EXTRA_FROM_URI = "com.valmelia.lagu.natal.christmass.song.offline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.valmelia.lagu.natal.christmass.song.offline.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.valmelia.lagu.natal.christmass.song.offline.extra.ERROR_MESSAGE";

    /**
     * Used both for the channel created on Android O and later and for the notification builder,
     * so the two must stay equal.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * The manager is fetched in onCreate. Progress updates post through it with the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the static folder for all maps inside the app's private files directory. It is
        // assigned on each creation, before any command can use a map.
        AudioCacheMap.folder = new File(getFilesDir(), "audio_cache");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. IMPORTANCE_LOW posts without sound, and
        // the settings below hide the notification on the lock screen and turn off the badge,
        // lights and vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY counts as missing here, so the service always starts with a real map that its
        // listeners can be attached to.
        if (cache==null||cache== AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Without this listener, status changes on the initial map would be neither broadcast nor
        // counted as unsaved changes.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the fields
        // after unregistering them, so a receiver is never registered twice.
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.ERROR");
            // An intent filter matches only when it lists every category the intent carries, so
            // adding CATEGORY_DEFAULT lets broadcasts tagged with it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the save guard, so the first save of any name is allowed.
                savingFile = "";
            }
        }

        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the load guard, so the first load of any name is allowed.
                loadingFile = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads its own extras. SAVE_CACHE and LOAD_CACHE fall back to currentFile
        // when no name is given, and if both are empty, the empty name makes startSaver or
        // startLoader do nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do at startup
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ( (file==null) || (file.length()==0) ) {
                if ( (currentFile!=null) && (currentFile.length()>0) ) {
                    file = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED, every request saves. With it, a save starts only when a
            // change came after the last save the saver confirmed.
            if ( intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false)==false ) {
                save(file);
            } else {
                if (hasUnsavedChanges()) {
                    save(file);
                }
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if ( (file==null) || (file.length()==0) ) {
                if ( (currentFile!=null) && (currentFile.length()>0) ) {
                    file = currentFile;
                }
            }
            startLoader(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent, in which
            // case a null PendingIntent is passed on.
            boolean overwrite = intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY",false);
            PendingIntent autoplayAction = intent.getParcelableExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayAction);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here, so the caller learns the outcome only through
            // the delete or error broadcasts.
            deleteCache(fromUri);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Used when the last download ends and in onDestroy. It always saves under currentFile and
     * does nothing when no change came after the last confirmed save.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile,cache);
        }
    }

    /**
     * This saves unconditionally. startSaver still drops an empty name and a name whose save is
     * already running.
     */
    private void save(String file) {
        startSaver(file,cache);
    }

    private void startSaver(String file, AudioCacheMap cache) {
        if ( (file!=null)&&(file.length()>0) ) {
            // Start intent
            if ( (cache!=null)&&(!file.equals(savingFile)) ) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, cache);
                saverIntent.putExtra(EXTRA_FILENAME,file);
                // Set before the service starts so that a second request for the same name is
                // refused until the saver reports SAVED, CANCELLED or ERROR.
                savingFile = file;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts a plain load of a stored map. The result comes back as a LOADED broadcast, which
     * makes the map current only if its name is still currentFile.
     */
    final void startLoader(String file) {
        if ( (file!=null) && (file.length()>0) && (!file.equals(loadingFile)) ) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(intent);

            // A load that starts directly also covers a load that was waiting for a save, so that
            // pending name is dropped.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Puts cache under the name, or removes the name when cache is null. Registering a name again
     * replaces its map, and null or empty names are ignored. For example, registerCache("a", m)
     * followed by registerCache("a", null) leaves findCache("a") returning null.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if ( (file!=null) && (file.length()>0) ) {
            if (cachesByName==null) {
                cachesByName = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cachesByName!=null) {
                if (cache!=null) {
                    cachesByName.put(file,cache);
                } else {
                    cachesByName.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when the name has no
     * entry.
     */
    public static AudioCacheMap findCache(String file) {
        AudioCacheMap result = null;
        if ( (file!=null) && (file.length()>0) ) {
            if (cachesByName != null) {
                result = cachesByName.get(file);
            }
        }
        return result;
    }

    /**
     * Records that the named map has no stored file, under the key "notfound_" plus the name; for
     * example, "old" becomes "notfound_old". loadAndMerge reads this mark and skips such a name
     * from then on. apply() writes in the background.
     */
    private static void markNotFound(Context context, String file) {
        if ( (file!=null) && (file.length()>0) ) {
            SharedPreferences prefs = context.getSharedPreferences(settingsFile, Context.MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a load whose contents are merged into the working map instead of replacing it, with
     * MERGE_AND_DELETE set. Names marked not found, and the current name, start nothing. The merge
     * itself happens in the loader receiver.
     */
    public final void loadAndMerge(String file) {
        if (file.length()>0) {
            boolean notfound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(settingsFile, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (notfound==false) {
                if (!file.equals(currentFile)) {
                    // Start intent
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME,file);
                    intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.MERGE_AND_DELETE",true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Without a registered map for the name, the working map (with merge set) or else an empty map
     * becomes current right away and is registered under that name, and its stored contents arrive
     * later through the loader. With
     * a registered map and merge set, the working map's entries are merged into the registered map
     * before it replaces the working map. The listeners are moved over first so its changes are
     * still broadcast and counted.
     */
    private void switchCache(String file, boolean merge) {
        AudioCacheMap cache = findCache(file);
        if (cache == null) {
            // Create new, unless the working map is adopted
            if (!merge || this.cache == null) this.cache = new AudioCacheMap(this.cacheListener);
            this.cache.statusListener = this.statusListener;
            // Registering before the loader starts makes the name map to this working map in the
            // meantime. When LOADED returns for the current name, switchCache(file, true) works
            // with whatever the registry holds at that point.
            registerCache(file, this.cache);
            // Load the saved map
            startLoader(file);
        } else {
            cache.deleteListener = this.cacheListener;
            cache.statusListener = this.statusListener;
            // Merge
            if (merge) {
                // If the registered map is the working map itself, there is nothing to merge and
                // only the listeners are reset.
                if ( (this.cache!=null) && (cache!=this.cache) ) {
                    cache.merge(this.cache);
                }
            }
            // Switch
            this.cache = cache;
        }
        // This is set on both paths, so results tagged with the old name are no longer treated as
        // current from here on.
        this.currentFile = file;
    }

    /**
     * Makes the named map the working map. Asking for the name that is already current does
     * nothing.
     */
    public final void setCurrent(String file) {
        if (file.length()>0) {
            if (cache!=null) {
                if (file.equals(currentFile)) {
                    return;
                }
                // On the first assignment there is no previous name to save under, so the working
                // map is adopted or merged instead of being discarded.
                if ( (currentFile==null) || (currentFile.length()<=0) ) {
                    // Global map filename is not yet set.
                    // Assign global map to new filename
                    // Merge global map with existing map if it is available.
                    switchCache(file,true);
                    return;
                }
                // Save first
                registerCache(currentFile,cache);
                save(currentFile);
            }
            // Switch
            switchCache(file,false);
        }
    }

    /**
     * This is true only when a change came after the last save the saver confirmed. lastChangeTime
     * is bumped by status changes and by completed loads, and lastSaveTime only when the saver
     * reports SAVED. With both still 0 at startup it returns false, so nothing is saved until
     * something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set semantics apply: adding a URI twice keeps a single entry, so one end broadcast is enough
     * to clear it.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI or a missing set both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return ( (pendingDownloads!=null) && (fromUri!=null) && (pendingDownloads.contains(fromUri)) );
    }

    /**
     * One builder is kept and reused, so the start of a download and every progress update change
     * text and bar on the same notification. setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file already exists on disk, or when
     * a new download starts. It returns false when there is no map, the URI is null or empty, or
     * caching is disabled.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayAction) {

        boolean result = false;
        // A second request for an in-flight URI starts nothing and leaves the count alone.
        if (isPending(fromURI)) {
            result = true;
        } else {
            // Foreground notification
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if ((cache != null) && (fromURI != null) && (fromURI.length() > 0)) {
                // See if it is already in (partial or completed) cache
                String toPath = null;
                // When overwrite is true, the reuse check is skipped. An entry whose file is
                // missing from disk also falls through to a new download.
                if (!overwrite && cache.hasEntry(fromURI)) {
                    toPath = cache.getFilePath(fromURI);
                    File file = new File(toPath);
                    if (file.exists()) {
                        result = true;
                    }
                }
                // Reuse path: the existing file becomes READY and listeners get ALREADY_IN_CACHE
                // with its path, without any download or foreground state.
                if (result == true) {
                    cache.setStatus(fromURI, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    result = true;
                } else {
                    // When caching is disabled, nothing is queued and the method returns false.
                    if (CacheSettings.isEnabled()) {
                        cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);

                        // Make sure the folder exists now
                        new File(cache.getFolderPath()).mkdirs();

                        // The new file name is set before the intent is built, so getFilePath
                        // below yields the target path of this download.
                        String filename = cache.createFileName(fromURI);
                        cache.setFileName(fromURI, filename);

                        // Start intent
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
                        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromURI));
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", autoplay);
                        // Tags the result with the cache name that is current now. The receivers
                        // compare this tag with currentFile when results arrive, to tell whether
                        // the working map still owns the download.
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayAction != null) {
                            intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT", autoplayAction);
                        }
                        // Only the reuse check above reads the overwrite argument; the downloader
                        // always receives false here.
                        intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.OVERWRITE", false);
                        ArrayList<String> unacceptablemimetypes = new ArrayList<String>();
                        unacceptablemimetypes.add("text/html");
                        // These MIME types are passed on to the downloader as ones it should not
                        // accept for this download.
                        intent.putStringArrayListExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptablemimetypes);
                        startService(intent);
                        // Marked pending before the count rises, so a repeated call for the same
                        // URI returns early at the top.
                        addPending(fromURI);
                        // Each started download raises the count and enters the foreground. The
                        // count is lowered only by the receivers, when they handle the end of a
                        // current or pending download.
                        activeDownloads++;
                        // Each download calls startForeground with the same id, which replaces the
                        // single ongoing notification instead of adding another.
                        startForeground(R.id.audio_download_notification, notification);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then sets the status and lowers the count in the receiver.
     */
    public final void cancelDownload(String fromUri) {
        if ( (cache!=null) && (fromUri!=null) && (fromUri.length()>0) ) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if ((state== CacheItem.CacheState.QUEUED)
                ||(state== CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any existing entry even though the file removal runs asynchronously. It
     * returns false when there is no map, the URI is empty, caching is disabled, or there is no
     * entry.
     */
    public final boolean deleteCache(String fromUri) {
        boolean result = false;
        if ( (cache!=null) && (fromUri!=null) && (fromUri.length()>0) && CacheSettings.isEnabled() ) {
            if (cache.hasEntry(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null) {
                    if (path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback runs after the delete task finishes. Only a successful
                            // delete resets the entry and broadcasts BROADCAST_DELETED, and a
                            // failure sends an error message naming the path.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cache.setSavedFlag(fromUri,false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri,path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            // With no file on disk, the entry is reset right away and no delete
                            // broadcast is sent.
                            cache.setSavedFlag(fromUri,false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * This and the following delegates act on the working map. After onDestroy sets it to null
     * they return empty or false defaults, or do nothing.
     */
    public final CacheItem getCacheItem(String fromUrl) {
        if (cache!=null) {
            return cache.getItem(fromUrl);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(String fromUrl) {
        if (cache!=null) {
            return cache.isCached(fromUrl);
        } else {
            return false;
        }
    }

    public final boolean hasEntry(String fromUrl) {
        if (cache!=null) {
            return cache.hasEntry(fromUrl);
        } else {
            return false;
        }
    }

    public final void setSavedFlag(String fromUrl, boolean value) {
        if (cache!=null) {
            cache.setSavedFlag(fromUrl,value);
        }
    }

    public final void setProgress(String fromUrl, int progress) {
        if (cache!=null) {
            cache.setProgress(fromUrl,progress);
        }
    }

    public final void setStatus(String fromUrl, CacheItem.CacheState state) {
        if (cache!=null) {
            cache.setStatus(fromUrl,state);
        }
    }

    /**
     * Returns "" when there is no working map.
     */
    public final String getFilePath(String fromUrl) {
        String result = "";
        if (cache!=null) {
            result = cache.getFilePath(fromUrl);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late worker result can act on the map during
        // teardown.
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save of the current map if it changed since the last confirmed save. No
        // receiver of this instance remains to handle the saver's result.
        saveCurrentIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it from
        // calling into this destroyed instance.
        if (cache!=null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With the map gone, every accessor falls back to its default.
        cache = null;

        super.onDestroy();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Turns downloader broadcasts into status changes on the working map, keeps the pending set
     * and the download count in step, and hands results for other cache names to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUDIO_CACHE_FILENAME");
            // current is true only when the broadcast is tagged with the name that is current now.
            // A missing tag counts as not current.
            boolean current = ( (cacheFile!=null)&&(cacheFile.equals(currentFile)) );

            if ("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Marked as DOWNLOADING
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ( (fromUri!=null) && (fromUri.length()>0) ) {
                    // Updates reach the working map when the result belongs to the current name or
                    // the map already holds the URI as cached.
                    if ( (current) || (cache.isCached(fromUri)) ) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Also marks the URI as pending, so that its end broadcast is later
                        // treated as counted.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download complete, marked as DOWNLOADED
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ( (fromUri!=null) && (fromUri.length()>0) ) {
                    if ( (current) || (cache.isCached(fromUri)) ) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The saved flag is set before the status changes, so listeners woken by
                        // the DOWNLOADED status already see the file as saved.
                        cache.setSavedFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay runs here as soon as the file is known, and a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Played now: the updater started below must not play it again.
                        intent.removeExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY");

                        // Must be read before the URI is removed from the pending set below, or
                        // isPending would always be false here.
                        boolean counted = (current || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads running, the first DOWNLOADED brings the
                        // count to 1 and the service stays in the foreground. The second brings it
                        // to 0, which saves if changed and removes the notification.
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update cache for this downloaded file
                    if (!current) {
                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        startUpdater(cacheFile,intent,fromUri,toPath);
                    }
                }
            }

            // ---------------- Just a progress update
            if ("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update download progress
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Progress only updates the notification; the map and the broadcasts are left
                // unchanged.
                if ( (fromUri!=null) && (fromUri.length()>0) ) {
                    if ( (current) || (cache.isCached(fromUri)) ) {
                        long progressBytes = intent.getLongExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PROGRESS_BYTES", 0);
                        long progressTotalBytes = intent.getLongExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The bar is labelled with the last path segment, looking for '/' first
                        // and then '\'. For example, "/files/audio_cache/track.mp3" gives
                        // "track.mp3", and a path with no separator is used whole.
                        String currentText = "";
                        if (toPath != null) {
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) {
                                p = toPath.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                currentText = toPath.substring(p + 1);
                            } else {
                                currentText = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(currentText)
                                .setProgress((int) progressTotalBytes, (int) progressBytes, false)
                                .build();
                        // Posts under the id used by startForeground, so the ongoing notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // ----------------

            if ("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelled, marked as CANCELLED
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ( (fromUri!=null) && (fromUri.length()>0) ) {
                    // The CANCELLED status is set only for the current name or an entry the map
                    // holds as cached, but the count below is also lowered for any URI still
                    // pending.
                    if ( (current) || (cache.isCached(fromUri)) ) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                        if ((current) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                }
            }

            if ("com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error, marked as ERROR
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if ( (fromUri!=null) && (fromUri.length()>0) ) {
                    if ( (current) || (cache.isCached(fromUri)) ) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // Notify
                        String errorMsg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // A non-empty message is forwarded together with the URI. Otherwise the
                        // generic error broadcast goes out with an empty file.
                        if ( (errorMsg!=null) && (errorMsg.length()>0) ) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMsg);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }

                        // Remove this pending download
                        if ((current) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }

                }
            }
        }
    }


    /**
     * Needs a cache name, a URI and a path; if any of them is null or empty, nothing starts.
     */
    private void startUpdater(String cacheFile, Intent intent, String fromUri, String path) {
        if ( (cacheFile!=null) && (!cacheFile.isEmpty()) ) {
            if ((fromUri != null) && (!fromUri.isEmpty())) {
                if ((path != null) && (!path.isEmpty())) {
                    Intent serviceIntent = new Intent("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies every extra of the downloader broadcast, including
                        // AUTOPLAY_INTENT and any AUTOPLAY still present, and then sets the cache
                        // name, key and path explicitly.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUDIO_CACHE_FILENAME", cacheFile);
                    serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.KEY", fromUri);
                    serviceIntent.putExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PATH", path);
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded in a cache other than the current one: it runs any
     * autoplay left over and settles the pending set and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // User download from audio cache is completed,
                // use action from this intent now.
                String key = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.PATH");
                    // Fires only if the flag survived, which happens when the downloader receiver
                    // did not play the item and remove the flag.
                    if (intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The count is lowered only while the key is still pending, so a download the
                    // downloader receiver already counted is not counted twice. Listeners get
                    // DOWNLOADED in both cases.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Cancel and error end the pending entry without any broadcast from this
                    // service.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    //-------------------------- Broadcasting ----------------------

    final void broadcastDownloaded(String fromUri, String toUri) {
        // The broadcasts below are sent only within this app's process and tagged
        // CATEGORY_DEFAULT, so a filter has to list that category to receive them.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, which a receiver can turn back with
        // CacheState.valueOf.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the cache name under EXTRA_FILENAME, not a URI.
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toUri) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty file and no message.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in EXTRA_ERROR_MESSAGE and the item or cache name in EXTRA_FILE.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    //-------------------------- Private receivers

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the end of a save. A result for any name other than savingFile is ignored,
            // and after every handled result the load that was waiting for the save, if any,
            // starts.
            String action = intent.getAction();

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ( (file!=null) && (file.equals(savingFile)) ) {
                    // A confirmed save stamps lastSaveTime, which marks the map as unchanged. A
                    // status change at t=2000 against this stamp at t=2100 gives 2000 > 2100 =
                    // false, so no further save is needed.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    // Listeners learn the saved name only after lastSaveTime is stamped, so a
                    // change made in reaction to SAVED still counts as unsaved.
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A load waiting on this save starts only now, after the save has finished.
                    if ( (pendingFile!=null) && (pendingFile.length()>0) ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ( (file!=null) && (file.equals(savingFile)) ) {
                    // lastSaveTime is not stamped here, so hasUnsavedChanges stays true and the
                    // next save-if-changed tries again.
                    broadcastCancelled(file);
                    savingFile = "";
                    if ( (pendingFile!=null) && (pendingFile.length()>0) ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ( (file!=null) && (file.equals(savingFile)) ) {
                    // As with a cancel, the unsaved state remains and the next save-if-changed
                    // retries. Listeners get only the generic error.
                    broadcastError();
                    savingFile = "";
                    if ( (pendingFile!=null) && (pendingFile.length()>0) ) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles loader results. A merging load (MERGE_AND_DELETE) folds another stored map
            // into the working map and deletes its file, while a plain load makes a stored map
            // current.
            String action = intent.getAction();

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.MERGE_AND_DELETE", false)) {
                    // This is just a pure merging load, so just merge and be done with it,
                    // if it is not the current file.
                    if ( (file!=null) && (file.length()>0) && (!file.equals(currentFile)) ) {
                        boolean cleared = false;
                        // Without a registered map for that name, nothing is merged, deleted or
                        // broadcast.
                        AudioCacheMap tempcache = findCache(file);
                        if (tempcache != null) {
                            tempcache.deleteListener = cacheListener;
                            tempcache.statusListener = statusListener;
                            if ( (tempcache!=cache) && (cache!=null) ) {
                                // Entries of the working map are merged into the loaded map, which
                                // then becomes the working map under the current name.
                                tempcache.merge(cache);
                            }
                            cache = tempcache;
                            registerCache(currentFile,cache);
                            cleared = true;
                        }
                        if (cleared) {
                            // Delete cache
                            File f = getFileStreamPath(file);
                            final String csvfilepath = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean success) {}
                                });
                                task.execute(csvfilepath);
                            }
                            // Marking the name as not found stops loadAndMerge from loading it
                            // again, and the name is then dropped from the registry.
                            markNotFound(AudioCacheService.this,file);
                            // Remove cache
                            if ( (file!=null) && (file.length()>0) ) {
                                if (cachesByName != null) {
                                    cachesByName.remove(file);
                                }
                            }
                            // Bumping the change time makes the next save-if-changed write the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                } else {
                    // Switch current
                    if ( (file != null) && (file.length() > 0) ) {
                        // A load that finishes after the user switched to another name is dropped.
                        // loadingFile is still cleared, so that name can be loaded again.
                        if (file.equals(currentFile)) {
                            switchCache(file,true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Counts as a change, so the freshly merged working map is saved by
                            // the next save-if-changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                        loadingFile = "";
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if ( (file!=null) && (file.equals(loadingFile)) ) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // For a merging load, a missing file only sets the not-found mark. Listeners are
                // told nothing.
                if (intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this,file);
                } else {
                    // For a plain load, only the name in flight reports an error and releases the
                    // load guard.
                    if ( (file!=null) && (file.equals(loadingFile)) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else

            if ("com.valmelia.lagu.natal.christmass.song.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.valmelia.lagu.natal.christmass.song.offline.extra.MERGE_AND_DELETE", false)) {
                    // Errors of merging loads are ignored
                } else {
                    // Errors in a plain load are reported only for the name in flight, and the
                    // guard is then released for a later retry.
                    if ( (file!=null) && (file.equals(loadingFile)) ) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

}

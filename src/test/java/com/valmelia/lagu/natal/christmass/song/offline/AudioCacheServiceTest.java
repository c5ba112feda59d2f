/*
 * Drives AudioCacheService directly under Robolectric, with a local HTTP server standing in for
 * remote audio. setUp starts the server, registers a local broadcast recorder for the cache
 * broadcasts and creates the service, reaching its instance through the binder. Work that the
 * service hands to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater is
 * picked up from the started-service queue by next and run by run. waitFor then polls the
 * service's cache items while idling the main looper. The tests cover downloading, deleting,
 * errors, progress and cancelling, and saving, loading, merging and updating the cache map under
 * the current file name.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the action and extra names the service broadcasts and reads; for example, the
     * DELETED broadcast is P + "AudioCache.broadcast.DELETED".
     */
    private static final String P = "com.valmelia.lagu.natal.christmass.song.offline.";
    /**
     * 20000 zero bytes served as every audio body; the slow path sends them as two halves of
     * 10000, and the notification's progress maximum must equal this length.
     */
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Holds the slow response halfway until a test or tearDown counts it down; tearDown always
     * counts it down, so no server thread stays blocked.
     */
    private final CountDownLatch slowLatch = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService svc;
    /**
     * Collects every matching broadcast in arrival order, so tests can look one up by action or
     * take the last one.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the bound port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // Paths containing "page" are served as text/html, so base + "page.mp3" reaches
                // the download's MIME check as HTML despite its .mp3 ending and must end in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is announced even on the slow path, so the download knows its
                // total of 20000 before the second half arrives.
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream out = exchange.getResponseBody();
                // Writes and flushes the first half, so the client sees progress above 0, then
                // waits on the latch before sending the rest.
                if (path.contains("slow")) {
                    out.write(SONG, 0, 10000);
                    out.flush();
                    try {
                        slowLatch.await();
                    } catch (InterruptedException e) {
                    }
                    out.write(SONG, 10000, 10000);
                } else {
                    out.write(SONG);
                }
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + b);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The service is created but never started by the controller; tests call its methods on
        // the instance taken from the binder.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The screens reach the service through its binder.
        svc = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still waiting on the slow
        // path can finish.
        slowLatch.countDown();
        server.stop(0);
        // The broadcast manager outlives the test: its receivers go.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep each, idling the main looper so that posted
     * callbacks and local broadcasts run, and fails after about ten seconds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The next intent that started a service of the class, others skipped. */
    private Intent next(Class<?> c) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; intents for
        // other classes are taken off the queue and dropped.
        final Intent[] found = new Intent[1];
        final String name = c.getName();
        // Wrapped in waitFor because the service may be started only after background work
        // finishes.
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(name)) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private <T extends Service> ServiceController<T> run(Class<T> c) throws Exception {
        // Creates the service with the very intent that asked for it and delivers that intent as
        // start id 1; this is how queued cache work actually runs in the test.
        return Robolectric.buildService(c, next(c)).create().startCommand(0, 1);
    }

    private Intent receivedIntent(String broadcast) {
        // Returns the first broadcast with that action, not the latest.
        for (Intent i : received) if (i.getAction().equals(P + "AudioCache.broadcast." + broadcast)) return i;
        return null;
    }

    private void waitForState(final String uri, final CacheItem.CacheState state) throws Exception {
        waitFor(() -> svc.getCacheItem(uri).state == state);
    }

    private PendingIntent playIntent() {
        // FLAG_IMMUTABLE is required on newer platforms; plays counts how many times this
        // PendingIntent was sent as a broadcast.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private int plays() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("test.PLAY".equals(i.getAction())) n++;
        return n;
    }

    private String downloaded(String uri) throws Exception {
        // Asks for a download with autoplay, runs the FileDownloader it starts, waits until the
        // item is DOWNLOADED and returns the stored path.
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()), 0, 1);
        run(FileDownloader.class);
        waitForState(uri, CacheItem.CacheState.DOWNLOADED);
        return svc.getFilePath(uri);
    }

    @Test
    public void downloadStoresTheFileMarksItSavedAndPlaysIt() throws Exception {
        String uri = base + "song.mp3";
        File file = new File(downloaded(uri));
        // The file is stored under the app's files directory in audio_cache.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(svc.getCacheItem(uri).saved);
        assertEquals(uri, receivedIntent("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Exactly one play shows the autoplay PendingIntent was sent once, on completion.
        assertEquals(1, plays());
        assertTrue(shadowOf(svc).isForegroundStopped());
        // A second request finds the file and leaves no "Downloading" notification on.
        assertTrue(svc.download(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), receivedIntent("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "song.mp3";
        File file = new File(downloaded(uri));
        // Start id 2, following the download's id 1.
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        waitFor(() -> receivedIntent("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(svc.getCacheItem(uri).saved);
        // After deletion the item goes back to READY with the saved flag cleared.
        assertEquals(CacheItem.CacheState.READY, svc.getCacheItem(uri).state);
    }

    @Test
    public void unreachableUrlAndRefusedMimeTypeEndInError() throws Exception {
        // Binding port 0 and closing the socket leaves a port with no listener, so connecting to
        // it fails.
        ServerSocket socket = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3";
        socket.close();
        String page = base + "page.mp3";
        // The error of a download started for a map no longer current still ends the notification.
        svc.setCurrent("old.dat");
        svc.download(dead);
        svc.setCurrent("new.dat");
        run(FileDownloader.class);
        waitFor(() -> shadowOf(svc).isForegroundStopped());
        svc.download(page);
        run(FileDownloader.class);
        waitForState(page, CacheItem.CacheState.ERROR);
        // The last recorded broadcast is the error; it names the failed uri in EXTRA_FILE and the
        // refused type in its message.
        Intent error = received.get(received.size() - 1);
        assertEquals(page, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // Neither the final file nor its .part temporary file may remain after a refused download.
        assertFalse(new File(svc.getFilePath(page)).exists());
        assertFalse(new File(svc.getFilePath(page) + ".part").exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void progressShowsInTheNotificationAndCancelStopsTheDownload() throws Exception {
        final String uri = base + "slow.mp3";
        svc.download(uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above 0 means the first 10000 bytes have arrived while the server holds the
        // rest.
        waitFor(() -> shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals("Downloading", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(new File(svc.getFilePath(uri)).getName(), n.extras.getString(Notification.EXTRA_TEXT));
        // The maximum equals the 20000 bytes announced in Content-Length.
        assertEquals(20000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        svc.cancelDownload(uri);
        // The cancel request is delivered as start id 2 to the already running downloader, so it
        // can stop the transfer in progress; only then is the server let go.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        slowLatch.countDown();
        waitForState(uri, CacheItem.CacheState.CANCELLED);
        assertFalse(new File(svc.getFilePath(uri)).exists());
        assertFalse(new File(svc.getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    private static String text(AudioCacheMap map) throws Exception {
        // Writing the map out as UTF-8 text lets two maps be compared by content, not by identity.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        return out.toString("UTF-8");
    }

    @Test
    public void setCurrentThenSaveAndLoadGiveBackTheSameMap() throws Exception {
        String uri = base + "song.mp3";
        // Entries made before the first setCurrent are kept under its name.
        svc.setStatus(uri, CacheItem.CacheState.QUEUED);
        svc.setSavedFlag(uri, true);
        svc.setProgress(uri, 42);
        svc.setCurrent("save.dat");
        run(AudioCacheLoader.class); // nothing stored yet
        assertEquals(42, svc.getCacheItem(uri).progress);
        // The save runs in AudioCacheSaver; its SAVED broadcast is posted to the main looper,
        // hence the idle before reading it.
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 2);
        run(AudioCacheSaver.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("save.dat", receivedIntent("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheService.findCache("save.dat");
        svc.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 3);
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.findCache("save.dat");
        // Loading builds a new map object for the name, and its written text must equal the saved
        // one.
        assertNotSame(saved, loaded);
        assertEquals(text(saved), text(loaded));
        // One tab-separated line per entry: the uri, an empty field, the saved flag, the state and
        // the progress, so 42 here.
        assertTrue(text(loaded).contains(uri + "\t\ttrue\tQUEUED\t42"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("save.dat", receivedIntent("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(42, svc.getCacheItem(uri).progress);
    }

    @Test
    public void loadAndMergeFoldsTheFileInAndDeletesIt() throws Exception {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        // A map made apart from the service and written straight to own.dat with
        // AudioCacheSaver.save.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(a, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "own.dat", own);
        svc.setCurrent("global.dat");
        run(AudioCacheLoader.class);
        svc.setStatus(b, CacheItem.CacheState.QUEUED);
        svc.loadAndMerge("own.dat");
        // loadAndMerge starts a loader for own.dat; it folds in the entries and deletes the file,
        // which the wait below watches for.
        run(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("own.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getCacheItem(a).state);
        // The merge adds a.mp3 and keeps b.mp3, which was set before it.
        assertTrue(svc.hasEntry(b));
        assertEquals("own.dat", receivedIntent("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The file is marked not found, so it is not asked for again.
        svc.loadAndMerge("own.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAMapNoLongerCurrentIsSavedByTheUpdater() throws Exception {
        final String uri = base + "song.mp3";
        svc.setCurrent("a.dat");
        run(AudioCacheLoader.class);
        svc.startDownload(uri, false, true, playIntent());
        // After a.dat stops being current, the new map also queues the same uri; the finished
        // download must still reach a.dat through AudioCacheUpdater.
        svc.setCurrent("b.dat");
        svc.setStatus(uri, CacheItem.CacheState.QUEUED);
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Read back from storage, so the updater's write to a.dat is checked, not the map held in
        // memory.
        CacheItem item = AudioCacheLoader.load(app, "a.dat").getItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(new File(app.getFilesDir(), "audio_cache"), item.fileName).exists());
        assertEquals(uri, receivedIntent("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(1, plays());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}

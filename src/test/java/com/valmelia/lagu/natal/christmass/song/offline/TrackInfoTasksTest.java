/*
 * Drives MetadataTask, AssetLoaderTask and RemoteLoaderTask against a local HttpServer or against
 * metadata registered with Robolectric's ShadowMediaMetadataRetriever. Both listeners and the
 * server handler append to one shared calls list, so each test checks the whole order of requests
 * and callbacks with a single string comparison. finish pumps the main looper until a task
 * completes, which is what delivers the callbacks. The latch lets a test hold the server's answer
 * back, and the @After step releases it before stopping the server.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private final List<String> calls = new ArrayList<String>();
    /**
     * Count of one: a handler serving with block set waits here until the test or stopServer
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final MetadataTask.LoadListener statusListener = new MetadataTask.LoadListener() {
        @Override
        public void onLoad(StationInfo info) {
            // Compared by identity with StationInfo.empty(), so only that shared instance prints
            // as "empty"; any other info prints its figures and song title.
            calls.add(info == StationInfo.empty() ? "empty" : info.status + " " + info.currentListeners + "/"
                    + info.uniqueListeners + " " + info.peakListeners + " " + info.maxListeners + " "
                    + info.bitrate + " " + info.getSongTitle());
        }

        @Override
        public void onError(String html, int code) {
            calls.add(code + " " + html);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info.title + "|" + info.artist + "|" + info.album + "|" + info.year + "|" + info.streamUrl);
        }
    };

    @After
    public void stopServer() {
        // Counting down first frees a handler still waiting on the latch, so stopping the server
        // does not leave it hanging.
        release.countDown();
        if (server != null) server.stop(0);
    }

    /** Serves every path on 127.0.0.1 with the given answer; returns a stream URL on that server. */
    private String serve(final int code, final String body, final boolean block) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress for the returned
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    if (block) release.await();
                    // The path and User-Agent are recorded before the answer is sent, so they
                    // always come ahead of the task's own callback in calls.
                    calls.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
                    // ISO-8859-1 gives one byte per character, so the length sent in the headers
                    // matches the written body exactly.
                    byte[] bytes = body.getBytes("ISO-8859-1");
                    exchange.sendResponseHeaders(code, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task's callbacks on the main looper until it has finished. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, before the assertion below fails the
        // test.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            // Runs callbacks posted to the main looper, such as onPostExecute, which would
            // otherwise never reach the listeners.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageGivesFiguresAndSongTitle() throws Exception {
        String url = serve(200, "<html><body>12,1,40,100,9,128,Silent Night, Holy Night</body></html>", false);
        MetadataTask task = new MetadataTask(statusListener);
        task.execute(url);
        finish(task);
        // The stream URL ends in "/;stream.mp3" yet the request goes to /7.html. From the body
        // 12,1,40,100,9,128 the expected line reads status 1, current 12, unique 9, peak 40, max
        // 100, bitrate 128, and the title keeps its comma.
        assertEquals("[/7.html Mozilla/5.0, 1 12/9 40 100 128 Silent Night, Holy Night]", calls.toString());
    }

    @Test
    public void otherPagesGiveErrorCodeWithPageThenEmpty() throws Exception {
        String page = "<html><body>Icecast 2.4</body></html>";
        MetadataTask task = new MetadataTask(statusListener);
        task.execute(serve(200, page, false));
        finish(task);
        server.stop(0);
        task = new MetadataTask(statusListener);
        task.execute(serve(404, "File Not Found", false));
        finish(task);
        server.stop(0);
        // Nothing listens there any more: no page to keep.
        task = new MetadataTask(statusListener);
        // After stop, getAddress still gives the old port, so this URL points where nothing
        // answers any more.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        finish(task);
        // Each failure reaches onError and is then followed by an empty load: a page without
        // figures gives -1 with the page, a 404 gives -3 with its body, and a refused connection
        // gives -2 with null.
        assertEquals("[/7.html Mozilla/5.0, -1 " + page + ", empty, /7.html Mozilla/5.0, -3 File Not Found, empty, "
                + "-2 null, empty]", calls.toString());
    }

    @Test
    public void tagTasksGiveTheTagsOfTheirSource() throws Exception {
        File file = File.createTempFile("carol", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Built from the same file descriptor and offsets as afd, so the metadata registered here
        // matches what the asset task reads.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silent Night");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        String remote = "http://127.0.0.1:9/carol.mp3";
        String stream = "http://127.0.0.1:9/live";
        // The shadow answers from the metadata registered for this URL string, so nothing has to
        // listen at that address.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Carols");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1818");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_TITLE, "Radio");
        AssetLoaderTask assetTask = new AssetLoaderTask(tagListener);
        assetTask.execute(afd);
        finish(assetTask);
        RemoteLoaderTask remoteTask = new RemoteLoaderTask(tagListener);
        remoteTask.execute(remote);
        finish(remoteTask);
        // A source without a duration is a stream: its URL is handed on.
        remoteTask = new RemoteLoaderTask(tagListener);
        remoteTask.execute(stream);
        finish(remoteTask);
        // The asset gives only title and artist, and the remote file only album and year. Both
        // carry a duration, so their streamUrl stays null, while the stream has none and hands its
        // URL on.
        assertEquals("[Silent Night|Choir|null|null|null, null|null|Carols|1818|null, Radio|null|null|null|" + stream
                + "]", calls.toString());
        file.delete();
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        MetadataTask task = new MetadataTask(statusListener);
        task.execute(serve(200, "<html><body>1,1,1,1,1,1,x</body></html>", true));
        // Cancelled while the server is still held by the latch, so no answer can arrive before
        // the cancel.
        task.cancel(true);
        release.countDown();
        finish(task);
        // The handler may or may not have logged its request by now; remove drops it if present,
        // leaving only listener callbacks to check.
        calls.remove("/7.html Mozilla/5.0");
        assertEquals("[]", calls.toString());
    }
}

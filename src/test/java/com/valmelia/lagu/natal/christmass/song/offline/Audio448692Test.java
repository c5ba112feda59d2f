/*
 * Runs Audio448692 against two local HTTP servers that act as live stations: one serves a
 * Shoutcast status page, the other answers 404. The test loads both as the screen's playlist
 * through the playlist manager and its PLAYLIST_LOADED broadcast. It then opens track info for
 * each row and checks the dialog text and the number of status requests the servers received.
 * After each test the screen, the host and the servers are shut down.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What Audio448692 does unlike the other screens: its own callback classes take the track-info
 * lookups through AudioLoadCallbacks, and a station without a status page is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448692Test
{
    /**
     * Every server started, so each one can be stopped after the test.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * Synchronized because the servers' handler threads add to it while the test thread reads its
     * size.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private AppHost host;
    private ActivityController<Audio448692> controller;
    private Audio448692 activity;

    @After
    public void stopServers()
    {
        controller.pause().stop().destroy();
        host.close();
        // stop(0) closes each server at once, without waiting for open exchanges.
        for(HttpServer server : servers) server.stop(0);
    }

    @Test
    public void liveStreamInfoRunsThroughItsCallbacksAndAStationWithoutStatusIsNotAskedAgain() throws Exception
    {
        host = new AppHost();
        controller = host.launch("Audio448692");
        activity = controller.get();
        // Body fields: 5 listeners, status 1, peak 9, max 100, 4 unique, 128 kbps, and the title
        // "Carol Live".
        String online = station(200, "<html><body>5,1,9,100,4,128,Carol Live</body></html>");
        String noStatus = station(404, "not here");
        // The playlist manager hands over a list of two live streams, as after a LOAD.
        Audio448692_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("streams", "Streams").addTracks(
            new String[]{ online, noStatus }, new String[]{ "Radio A", "Radio B" }, new String[]{ "a", "b" },
            new String[]{ "stream", "stream" }).build());
        // The screen takes the new list when this broadcast arrives, and settle lets it act on the
        // broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            new Intent(AppHost.PKG + "Audio448692.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();

        trackInfo(0);
        // The song title follows the station title after a blank line.
        assertEquals("Radio A\n\nCarol Live", text(R.id.title_text));
        // Each line comes from one field of the parsed page, and status 1 shows as online.
        assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
            text(R.id.shoutcast_text));

        // No status page: ErrorNotFound keeps the URL, then the empty result shows title and description.
        trackInfo(1);
        assertEquals(noStatus, activity.lastFailedUrl);
        assertEquals("Radio B", text(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("b", text(R.id.description_text));
        trackInfo(1);
        assertEquals("Radio B", text(R.id.title_text));
        // One request per station; the second lookup of row 1 reached no server.
        assertEquals(2, requests.size());
    }

    /** A station on 127.0.0.1 whose status page /7.html answers with the code and body. */
    private String station(final int code, final String body) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler()
        {
            @Override public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // Records the port and code of every request to /7.html.
                requests.add(exchange.getLocalAddress().getPort() + " " + code);
                // Sent one byte per char, matching the ISO-8859-1 reading that StationInfo.parse
                // undoes.
                byte[] bytes = body.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        servers.add(server);
        // The stream's URL on this server; only /7.html has a handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Chooses track info from the row's context menu and waits for the lookup to end. */
    private void trackInfo(int row)
    {
        // Robolectric's showDialog prepares a dialog only when it creates it (Android does it on
        // every show), so the last info dialog is removed first.
        activity.removeDialog(2);
        // Chooses track info on the row's context menu and lets the app settle.
        host.chooseFromContextMenu(activity, row, R.string.audio_context_menu_track_info);
        // The lookups run on worker threads and the servers answer on their own threads, so settle
        // repeats until pendingItem clears or 10 seconds pass.
        for(long end = System.currentTimeMillis() + 10000; activity.pendingItem != null && System.currentTimeMillis() < end; )
            host.settle();
        // One more settle, so the dialog that follows the lookup is shown.
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        // If the latest dialog is not open, the lookup did not end in a shown dialog.
        assertTrue(info.isShowing());
    }

    private String text(int id)
    {
        // Reads from the latest dialog, the one trackInfo has just shown.
        return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}

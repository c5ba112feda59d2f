/*
 * Checks, under Robolectric, what Audio448700 does beyond the shared screen behaviour: the text it
 * shares and how track info falls back. openScreen launches the screen through AppHost before each
 * test and closeScreen ends it afterwards. Each test edits items of the playlist the player
 * service holds, chooses an entry from a row's context menu, and then reads the started intent or
 * the newest dialog. The track info cases poll with waitFor, because the dialog can appear only
 * after work that host.settle drives. One case runs a local HTTP server that answers 404 and
 * counts how often the stream's status page is requested.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What Audio448700 does otherwise than the other screens (the common jobs run in ScreenTest):
 * its share text, and its track info for an untagged or unreadable file and for a failed stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio448700Test
{
    private AppHost host;
    private ActivityController<Audio448700> controller;
    /**
     * The live activity, taken from the controller, so that context menus can be opened on it and
     * its started intents read.
     */
    private Audio448700 screen;

    @Before
    public void openScreen() throws Exception
    {
        host = new AppHost();
        controller = host.launch("Audio448700");
        screen = controller.get();
    }

    @After
    public void closeScreen()
    {
        controller.pause().stop().destroy();
        host.close();
    }

    private AudioItem track(int index)
    {
        // The screen hands its playlist to the player service when it binds.
        return host.audioService().getPlaylist().getItem(index);
    }

    /**
     * Reads the title row of the newest dialog; String.valueOf keeps the comparison working even
     * if getText returns a styled CharSequence.
     */
    private String shownTitle()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return String.valueOf(((TextView)dialog.findViewById(R.id.title_text)).getText());
    }

    @Test
    public void sharedTrackNamesArtistThenAlbumThenYear()
    {
        AudioItem track = track(1);
        track.artist = "Choir";
        track.album = "Carols";
        track.year = "1999";
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The expected text is "Listening to", the playlist title, then the artist, album and year
        // in that order, in parentheses and joined by a comma and a space.
        assertEquals("Listening to Hark the Herald Angels Sing (Choir, Carols, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoWithoutATitleTagOrAReadableFileShowsThePlaylistTitle() throws Exception
    {
        AudioItem track = track(0);
        track.trackType = AudioItem.TrackType.REMOTE;
        // The uri only has to match the DataSource key registered below; the shadow retriever
        // answers with metadata for that exact uri and an empty header map.
        track.uri = "http://127.0.0.1:9/untitled.ogg";
        DataSource source = DataSource.toDataSource(track.uri, new java.util.HashMap<String, String>());
        // A duration and an artist are registered but no title, so the dialog must fall back to
        // the playlist title "Jingle Bells" while still showing the tagged artist "Choir".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Jingle Bells", shownTitle());
        assertEquals("Choir", String.valueOf(((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText()));
        // A bundled track that cannot be opened shows its playlist title and description too.
        AudioItem missing = track(1);
        missing.uri = "missing.ogg";
        // Robolectric's showDialog prepares a dialog only when it creates it; Android does each time.
        screen.removeDialog(2);
        // Clears the newest dialog so that the wait below cannot pass on the dialog from the first
        // request.
        ShadowDialog.reset();
        host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Hark the Herald Angels Sing", shownTitle());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception
    {
        // Counted in an AtomicInteger because the server's handler runs on the HttpServer's own
        // threads, not on the test thread.
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the uri
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try
        {
            AudioItem track = track(2);
            track.trackType = AudioItem.TrackType.STREAM;
            track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Track info is opened twice for the same stream, and both times must fall back to the
            // playlist title.
            for(int i = 0; i < 2; i++)
            {
                ShadowDialog.reset();
                host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_track_info);
                waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
                assertEquals("O Come All Ye Faithful", shownTitle());
            }
            // Exactly one request across the two openings shows that the failed status result is
            // kept and not fetched again.
            assertEquals(1, asked.get());
        }
        finally
        {
            // Stopped in finally, with no delay, so a failed assertion does not leave the server
            // running.
            server.stop(0);
        }
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 500 times with a 10 ms sleep, about five seconds, and returns without
        // failing on timeout; the assertions that follow then report the failure.
        for(int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            host.settle();
        }
    }
}

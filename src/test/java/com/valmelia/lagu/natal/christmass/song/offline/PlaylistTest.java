/*
 * Unit checks of Playlist and its builder and loader. They cover how next and previous move under
 * each repeat and shuffle mode, and how podcast entries expand into the tracks of a feed served by
 * a local HTTP server. They also check that a playlist survives a Parcel and a save-and-load
 * through a file, including the missing, malformed and cancelled cases.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens rest on: moves by mode, shuffle, expansion of groups, the playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds n tracks t0.ogg, t1.ogg, … using each name as file, title and description; the given
	 * types fill the first kinds and the rest default to asset, e.g. tracks(2, "asset", "stream")
	 * gives one asset and one stream.
	 */
	private static Playlist tracks(int n, String... types) {
		String[] files = new String[n], kinds = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "t" + i + ".ogg";
			kinds[i] = i < types.length ? types[i] : "asset";
		}
		return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, kinds).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = tracks(3);
		// In the default mode previous at index 0 stays at 0; next goes 0→1→2 whether manual or on
		// completion, and at the last track it returns false and stays put.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL) && p.next(Playlist.AdvanceReason.COMPLETED));
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: completing track 2 goes to 0, and previous from 0 goes back
		// to 2.
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, p.getCurrentIndex());
		// ONE_TRACK repeats only on completion; a manual next still moves on, here wrapping from 2
		// to 0.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist p = tracks(10);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// After shuffling, the order differs from the plain 0..9 order.
		assertFalse(p.hasSameOrder(tracks(10)));
		Set<Integer> seen = new HashSet<Integer>();
		do
			seen.add(p.getCurrentIndex());
		while (p.next(Playlist.AdvanceReason.MANUAL));
		// Walking next until it returns false visits all ten tracks once; nine previous steps then
		// land back on index 4, so the shuffled order starts at the track that was current.
		assertEquals(10, seen.size());
		for (int i = 0; i < 9; i++)
			p.previous();
		assertEquals(4, p.getCurrentIndex());
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		p.setCurrentIndex(4);
		p.next(Playlist.AdvanceReason.MANUAL);
		// Back in SEQUENTIAL, next from 4 goes to 5, following the plain order again.
		assertEquals(5, p.getCurrentIndex());
	}

	@Test
	public void podcastGroupsExpandIntoTheirFeedsTracks() throws Exception {
		assertFalse(Playlist.isExpandable(app, R.array.Audio448658_track_types, R.array.Audio448658_track_files));
		// Port 0 lets the system pick a free port, which is read back to build the feed URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// Three items, of which the middle one has no enclosure.
				byte[] rss = ("<rss><channel><title>Carols</title><item><title>One</title><description>d1</description>"
						+ "<enclosure url=\"http://127.0.0.1/1.mp3\"/></item><item><title>No audio</title></item>"
						+ "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item></channel></rss>").getBytes("UTF-8");
				x.sendResponseHeaders(200, rss.length);
				x.getResponseBody().write(rss);
				x.close();
			}
		});
		server.start();
		try {
			String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
			Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "t")
					.addTracks(new String[] {"a.ogg", feed}, new String[] {"A", "P"}, new String[] {"", ""}, new String[] {"asset", "podcast"});
			Playlist p = b.build();
			// The asset plus the two items with enclosures make three tracks; the item without an
			// enclosure is dropped.
			assertEquals(3, p.size());
			assertTrue(p.getItem(0).isAsset());
			AudioItem one = p.getItem(1);
			// Title and description come from the RSS item, and the album from the channel title.
			assertEquals("One d1 Carols", one.title + " " + one.description + " " + one.album);
			assertTrue(one.isDownloadable() && !one.trackType.isLiveStream());
			assertEquals(2, p.indexOfUri("http://127.0.0.1/2.mp3"));
			b.cancel();
			// Once cancelled, the builder's build returns null.
			assertNull(b.build());
			// The server serves nothing at this path, so the only group yields no tracks and build
			// returns null.
			assertNull(new Playlist.PlaylistBuilder("id", "t").addTracks(new String[] {feed.replace("feed", "none")}, new String[] {"P"},
					new String[] {""}, new String[] {"podcast"}).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void playlistFileRoundTripAndFailures() throws Exception {
		Playlist p = tracks(2, "asset", "stream");
		AudioItem stream = p.getItem(1);
		stream.artist = "Choir";
		Parcel parcel = Parcel.obtain();
		stream.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The parcel round trip must give back the same track.
		assertTrue(AudioItem.CREATOR.createFromParcel(parcel).isSameTrack(stream));
		new Playlist.PlaylistLoader(p).save(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "p.json");
		Playlist back = loader.createPlaylist(app);
		// The loaded copy is the same playlist by isSameAs but not by matches, and it keeps the
		// artist and the live-stream type.
		assertTrue(back.isSameAs(p) && !back.matches(p) && back.size() == 2);
		assertEquals("Choir", back.getItem(1).artist);
		assertTrue(back.getItem(1).trackType.isLiveStream());
		// The loader's timestamp is the saved file's modification time.
		assertEquals(new File(app.getFilesDir(), "p.json").lastModified(), loader.timestamp);
		try {
			// A missing file throws FileNotFoundException, unlike the truncated file below, which
			// only marks the loader as failed.
			new Playlist.PlaylistLoader().load(app, "none.json");
			throw new AssertionError();
		} catch (FileNotFoundException expected) {
		}
		FileWriter w = new FileWriter(new File(app.getFilesDir(), "bad.json"));
		// Truncated JSON: load returns normally and hasFailed reports the parse failure.
		w.write("{\"tracks\": [");
		w.close();
		loader = new Playlist.PlaylistLoader();
		loader.load(app, "bad.json");
		assertTrue(loader.hasFailed());
		loader = new Playlist.PlaylistLoader();
		// A loader already in the CANCELLED state reports cancelled after load, even though p.json
		// exists and is readable.
		loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		loader.load(app, "p.json");
		assertTrue(loader.isCancelled());
	}
}

/*
 * Drives AudioService directly under Robolectric, checking playback state, titles and the order of
 * its local broadcasts. setUp makes every media source a five-second track, records each
 * broadcast's single payload extra as a string in events, and reaches the service instance through
 * its binder. Tests give it a playlist of asset tracks built by playlist, send actions through
 * onStartCommand with send, and let tracks finish with playToEnd. Each step idles the main looper,
 * so preparing, completion and broadcasts happen before the next assertion. The last case checks
 * that a PLAY carrying a playlist id first loads the playlist through Audio448656_PlaylistManager.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.valmelia.lagu.natal.christmass.song.offline.";
	/**
	 * The playlist's owner class; the notification's content intent must open this screen.
	 */
	private static final String OWNER = P + "Audio448656";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One string per broadcast, in arrival order; for example, a pause adds "Paused".
	 */
	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp() {
		// The host's media player: every data source is a 5 s track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.POSITION_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast's own extra: the state, the text, the position or the message.
				final Bundle extras = intent.getExtras();
				// With the player type removed, the broadcast's own value is the only extra left,
				// so the first key is the one wanted.
				extras.remove(P + "extra.PLAYER_TYPE");
				events.add(String.valueOf(extras.get(extras.keySet().iterator().next())));
			}
		}, filter);
		// Player type 0 selects the player that the broadcasts and actions are checked against;
		// the instance comes from the binder, not from the controller.
		final Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
		final AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		service = (AudioService) ((ServiceBinder<?>) created.onBind(bind)).serviceRef.get();
	}

	private Playlist playlist(String... files) {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "audioservice";
		builder.ownerClassName = OWNER;
		final String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		// Every track is typed "asset" and stored under path "audioservice" with owner OWNER.
		return builder.addTracks(files, new String[] { "One", "Two", "Three" }, new String[files.length], types).build();
	}

	private void send(String action, int index) {
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		// Idling runs the posted prepare and start callbacks, so the state is settled when send
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String title() {
		return service.getCurrentItem().title;
	}

	/** Lets the current track play to its end. */
	private void playToEnd() {
		// Advances the clock by the 5000 ms every track lasts, so its completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
	}

	@Test
	public void playsTheTrackThatPlayNamesInTheForeground() {
		service.setPlaylist(playlist("one.wav", "two.wav", "three.wav"));
		send(service.getPlayAction(), 1);

		assertTrue(service.isPlaying());
		assertEquals("Two", title());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertEquals(Arrays.asList("Preparing", "Two", "Playing"), events);
		// The PendingIntent's saved intent shows which screen the notification opens and that it
		// is flagged fromNotification.
		final Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(OWNER, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseResumeSeekAndStop() {
		service.setPlaylist(playlist("one.wav", "two.wav", "three.wav"));
		send(service.getPlayAction(), 0);
		service.seekTo(1200);
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		assertEquals(1200, service.getCurrentPosition());
		// Pausing takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		// PLAY of the paused track goes on from where it was.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(1200, service.getCurrentPosition());

		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		// After a stop, both position and duration read -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(-1, service.getDuration());
		// Play gives Preparing, the title One and Playing; the seek broadcasts 1200; then Paused,
		// Playing on resume, Stopped, and an empty now-playing text.
		assertEquals(Arrays.asList("Preparing", "One", "Playing", "1200", "Paused", "Playing", "Stopped", ""), events);
	}

	@Test
	public void nextAndPrevious() {
		service.setPlaylist(playlist("one.wav", "two.wav", "three.wav"));
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), 0);
		assertEquals("Two", title());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), 0);
		assertEquals("One", title());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndMovesOnByTheRepeatMode() {
		service.setPlaylist(playlist("one.wav", "two.wav", "three.wav"));
		// ONE_TRACK replays "Two"; with OFF it moves on to "Three" and stops after the last track;
		// with ALL_TRACKS it wraps from index 2 to "One".
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		playToEnd();
		assertEquals("Two", title());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playToEnd();
		assertEquals("Three", title());
		playToEnd();
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		playToEnd();
		assertEquals("One", title());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsTheShuffledOrder() {
		final Playlist playlist = playlist("one.wav", "two.wav", "three.wav");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		final List<Integer> order = new ArrayList<Integer>();
		// Reshuffles until the order differs from 0, 1, 2, so that following the shuffle can be
		// told apart from straight order; each pass restarts at index 0 and walks it with next.
		do {
			playlist.setCurrentIndex(0);
			playlist.shuffle();
			order.clear();
			do order.add(playlist.getCurrentIndex()); while (playlist.next(Playlist.AdvanceReason.MANUAL));
		} while (order.equals(Arrays.asList(0, 1, 2)));
		service.setPlaylist(playlist);

		send(service.getPlayAction(), 0);
		final List<Integer> played = new ArrayList<Integer>();
		// The loop ends when playback stops after the last track of the shuffled order.
		while (service.isPlaying()) {
			played.add(playlist.indexOf(service.getCurrentItem()));
			playToEnd();
		}
		assertEquals(order, played);
	}

	@Test
	public void aTrackThatFailsIsSkippedUntilAllHaveFailed() {
		service.setPlaylist(playlist("missing.wav", "two.wav"));
		send(service.getPlayAction(), 0);
		assertEquals("Two", title());
		assertTrue(service.isPlaying());
		// The error for the failed first track is the third broadcast, and playback has moved on
		// to "Two".
		assertEquals("Unable to play One", events.get(2));

		service.setPlaylist(playlist("missing.wav", "gone.wav"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		// Both tracks of the second playlist failed, so the service stops with a failure count of
		// 2.
		assertEquals(2, service.startFailureCount);
	}

	@Test
	public void aDownloadsPlayLoadsItsPlaylistThroughTheManagerFirst() throws Exception {
		final Playlist saved = playlist("one.wav", "two.wav", "three.wav");
		// Stored under the same name that the load intent below asks the manager for.
		new Playlist.PlaylistLoader(saved).save(app, "Audio448656_playlist.json");
		// The PLAY intent a screen hands to the cache service for after a download.
		final Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio448656_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Two")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio448656_PlaylistManager.createLoadIntent(app, "Audio448656_playlist.json"), 0));
		service.onStartCommand(play, 0, 1);
		// Until the playlist is loaded the service stays stopped and sends the load PendingIntent,
		// which starts the manager.
		assertTrue(service.isStopped());

		final Intent load = shadowOf(app).getNextStartedService();
		// The manager is run by hand with that intent; once the looper is idled, the service plays
		// index 1 of the loaded playlist.
		Robolectric.buildIntentService(Audio448656_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("Two", title());
	}
}

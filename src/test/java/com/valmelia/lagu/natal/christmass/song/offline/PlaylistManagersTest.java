/*
 * Drives each of the five screen playlist managers through one scripted run and records the local
 * broadcasts each one sends. It calls the manager's onHandleIntent directly, so every action
 * finishes on the test thread. The run covers LOAD before any file exists, EXPAND with saving,
 * LOAD of the saved file, and a second EXPAND that is handed on to AudioService. It then covers a
 * stale file, an unreadable file, SAVE and finally CANCEL. At the end it checks the whole
 * broadcast sequence and the status the manager keeps afterwards.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five playlist managers, one template: each runs LOAD, EXPAND, SAVE and CANCEL as its screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String PKG = "com.valmelia.lagu.natal.christmass.song.offline.";
	/**
	 * Extra keys are the same for every manager, while action and broadcast names carry each
	 * screen's own prefix, built in runManager.
	 */
	private static final String EXTRA = PKG + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shortened broadcast names in arrival order, cleared at the start of each manager's run; the
	 * receiver appends to it and the final assertion reads the whole list.
	 */
	private final List<String> received = new ArrayList<String>();

	@Test
	public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
		// Each manager class is looked up by name, so a screen without its manager fails here with
		// ClassNotFoundException.
		for (String n : new String[] {"448656", "448658", "448692", "448698", "448700"})
			runManager(n, Class.forName(PKG + "Audio" + n + "_PlaylistManager").asSubclass(IntentService.class));
	}

	private void runManager(String n, Class<? extends IntentService> cls) throws Exception {
		final String prefix = PKG + "Audio" + n + ".PlaylistManager.";
		final String file = "Audio" + n + "_playlist.json";
		received.clear();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(EXTRA + "STATUS");
				// Keeps only the action's last segment plus the STATUS extra when present, e.g.
				// ...broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND becomes
				// PLAYLIST_NOT_LOADED:NOT_FOUND.
				received.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		IntentService service = (IntentService) Robolectric.buildService(cls).create().get();
		// Reflection runs onHandleIntent synchronously instead of on the IntentService worker
		// thread, so each step's effect on the file and the current playlist can be asserted right
		// away.
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);

		Intent load = new Intent(prefix + "action.LOAD", null, app, cls);
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		// No playlist file exists yet, so this first LOAD yields PLAYLIST_NOT_LOADED:NOT_FOUND;
		// the maximum age is one day in milliseconds.
		handle.invoke(service, load);

		// The screen's expandPlaylist: an empty template, then the four arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.path = "Audio" + n + "/assets";
		builder.ownerClassName = PKG + "Audio" + n;
		Playlist template = builder.build();
		cls.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template);
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, cls);
		for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
			expand.putExtra(EXTRA + kind + "_RES_ID", array(n, kind.toLowerCase().replace("track_", "")));
		expand.putExtra(EXTRA + "FILENAME", file);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		handle.invoke(service, expand);
		Playlist expanded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		// Expanding keeps the template's identity, folder and owner while filling in three tracks,
		// and SAVE_AFTER_EXPANDING has written the playlist file.
		assertEquals(3, expanded.size());
		assertTrue(expanded.isSameAs(template));
		assertEquals(template.folder, expanded.folder);
		assertEquals(template.ownerClassName, expanded.ownerClassName);
		assertTrue(new File(app.getFilesDir(), file).exists());

		handle.invoke(service, load);
		Playlist loaded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		// A new object that matches the expanded one rather than the same instance, so the data
		// really came back from the file.
		assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.size() == 3);
		assertEquals(template.folder, loaded.folder);
		assertEquals(template.ownerClassName, loaded.ownerClassName);

		// Expanding again hands AudioService the new playlist: a download's PLAY for it plays from it.
		handle.invoke(service, expand);
		Playlist reexpanded = (Playlist) cls.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		audio.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, reexpanded.id), 0, 1);
		assertTrue(audio.getPlaylist() == reexpanded);

		// Dating the file two days back exceeds the one-day maximum age, so this LOAD reports
		// STALE.
		new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		handle.invoke(service, load);
		// Rewriting the file also makes it fresh again, so the next LOAD fails on parsing
		// (ERROR_LOADING) rather than on age.
		Files.write(new File(app.getFilesDir(), file).toPath(), "not a playlist".getBytes("UTF-8"));
		handle.invoke(service, load);
		handle.invoke(service, new Intent(prefix + "action.SAVE", null, app, cls).putExtra(EXTRA + "FILENAME", file));

		// CANCEL goes through onStartCommand, not onHandleIntent; after it both the EXPAND and the
		// LOAD report cancellation instead of doing their work.
		service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
		handle.invoke(service, expand);
		handle.invoke(service, load);
		// LocalBroadcastManager delivers through the main looper, so idling it flushes every
		// queued broadcast into received before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		// The manager's number is the assertion message, so a failure names the manager that
		// broke.
		assertEquals(n, "[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_EXPANDED, "
				+ "PLAYLIST_SAVED, PLAYLIST_NOT_LOADED:STALE, PLAYLIST_NOT_LOADED:ERROR_LOADING, PLAYLIST_SAVED, ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_LOADING]", received.toString());
		// The manager keeps its last status where getStatus can read it, and here that is the
		// cancelled LOAD.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, cls.getDeclaredMethod("getStatus", android.content.ContextWrapper.class).invoke(null, app));
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** The screen's own array, or Audio448658's when the screen has none. */
	private int array(String n, String kind) {
		// getIdentifier returns 0 when the screen has no such array, which triggers the fallback.
		int id = app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier("Audio448658_track_" + kind, "array", app.getPackageName());
	}
}

/*
 * Holds tracks and the current one, walked in list order or through a shuffled array of indexes.
 * currentIndex is always a list index; position() and playOrder() translate between it and a place
 * in the play order. PlaylistBuilder creates instances from arrays and fetches podcast feeds over
 * HTTP. PlaylistLoader stores a playlist as JSON and rebuilds it through a builder. The methods
 * that move the current track lock the instance, and save locks on it as well.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, repeat and shuffle modes and the player's
 * state. Shared by a screen and the playback service, so its methods are synchronized.
 */
public class Playlist {

	public enum PlaylistType { AUTOMATIC }
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	/** MANUAL: the user asked for the next track; COMPLETED: the current one ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * When the builder has no id, the id falls back to ownerClassName, so isSameAs treats two
	 * playlists of the same screen as one.
	 */
	public final String id;
	public final String title;
	public final String description, version, author, artwork;
	/** The asset folder that asset tracks are relative to. */
	public final String folder;
	public final String ownerClassName;
	public final PlaylistType type;
	public RepeatMode repeatMode;
	/**
	 * next and previous read this field on each call. Setting SHUFFLE here does not reorder order
	 * until shuffle() runs.
	 */
	public ShuffleMode shuffleMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * The builder's list is kept as it is, not copied.
	 */
	private final List<AudioItem> items;
	/** The play order: item indexes, shuffled by shuffle(). */
	private final Integer[] order;
	/**
	 * This is -1 only for an empty list. setCurrentIndex ignores out-of-range values, so otherwise
	 * it always points into items.
	 */
	private int currentIndex;

	Playlist(PlaylistBuilder b, List<AudioItem> items) {
		id = b.id != null ? b.id : b.ownerClassName;
		title = b.title;
		description = b.description;
		version = b.version;
		author = b.author;
		artwork = b.artwork;
		folder = b.path;
		ownerClassName = b.ownerClassName;
		type = b.type;
		repeatMode = b.repeatMode;
		shuffleMode = b.shuffleMode;
		this.items = items;
		order = new Integer[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		currentIndex = items.isEmpty() ? -1 : 0;
		// The shuffle runs after currentIndex is set to 0, so track 0 stays first.
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	/** True when a track type in the arrays is a group (podcast) that a manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesRes);
		final String[] files = res.getStringArray(filesRes);
		// The loop stops at the shorter array, so types beyond the last file are not checked.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST)
				return true;
		return false;
	}

	/** Called before the identity tests; they keep no state between calls, so nothing is reset. */
	public static void checkInstances() {
	}

	public synchronized int size() {
		return items.size();
	}

	/** The same list: the same instance or the same id. False for null. */
	public boolean isSameAs(Playlist other) {
		// Reads only the final id, so it takes no lock.
		return other != null && (other == this || id != null && id.equals(other.id));
	}

	/** The same instance. */
	public boolean matches(Object other) {
		return other == this;
	}

	/** Both play in the same order. */
	public synchronized boolean hasSameOrder(Playlist other) {
		return other != null && (other == this || Arrays.equals(order, other.order));
	}

	/** Puts the play order in a new random order that starts with the current track. */
	public synchronized void shuffle() {
		// order is an Integer array, not an int array, so Arrays.asList returns a view that writes
		// through and the shuffle reorders the array itself.
		Collections.shuffle(Arrays.asList(order));
		if (currentIndex != -1) {
			// For example, order [2,0,1] with currentIndex 1 finds it at position 2, and the swap
			// gives [1,0,2].
			final int position = Arrays.asList(order).indexOf(currentIndex);
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	public synchronized void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	/** -1 when the playlist is empty. */
	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The track's URI as written (an asset's is relative to folder); null for an invalid index. */
	public synchronized String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** Moves to the previous track of the play order; before the first, to the last if repeating. */
	public synchronized void previous() {
		// In an empty list the position is -1, so neither branch runs.
		final int position = position();
		if (position > 0)
			currentIndex = playOrder(position - 1);
		else if (position == 0 && repeatMode != RepeatMode.OFF)
			currentIndex = playOrder(order.length - 1);
	}

	/**
	 * Moves to the next track of the play order. A completed track repeats with ONE_TRACK; past
	 * the last track the list starts again unless repeat is OFF, when false is returned.
	 */
	public synchronized boolean next(AdvanceReason reason) {
		if (currentIndex == -1)
			return false;
		// Only a completed track repeats. A MANUAL next under ONE_TRACK moves on and wraps at the
		// end, just like ALL_TRACKS.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
			return true;
		final int position = position() + 1;
		// For example, sequential with three tracks at index 2: position 3 is past the end, so
		// ALL_TRACKS wraps to index 0, while OFF returns false and leaves the index unchanged.
		if (position < order.length)
			currentIndex = playOrder(position);
		else if (repeatMode != RepeatMode.OFF)
			currentIndex = playOrder(0);
		else
			return false;
		return true;
	}

	/** Where the current track is in the play order. */
	private int position() {
		// In sequential order a list index is its own position. When shuffled, the index is
		// searched in order with a linear scan.
		return shuffleMode == ShuffleMode.SHUFFLE ? Arrays.asList(order).indexOf(currentIndex) : currentIndex;
	}

	private int playOrder(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	public synchronized int indexOfUri(String uri) {
		// Entries with a null uri never match, so a null argument returns -1.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Builds a playlist: a screen's from a Context and its four resource arrays, a manager's from
	 * an id, a title and four string arrays. build() may run on a worker thread and be cancelled
	 * from another one; it expands each podcast entry into the tracks its feed lists.
	 */
	public static class PlaylistBuilder {
		private enum State { NEW, STARTED, RUNNING, DONE }

		public String id, title;
		public String description, version, author, artwork;
		public String path;
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;

		private String[] files = {}, titles = {}, descriptions = {}, types = {};
		/**
		 * NEW until addTracks, STARTED until build begins, RUNNING while it works, then DONE
		 * whatever the outcome. The field is volatile so that other threads polling it see these
		 * changes.
		 */
		private volatile State state = State.NEW;
		/**
		 * Volatile so a cancel() from another thread is seen by the loops in build and readFeed.
		 * It is never cleared, so a cancelled builder always returns null.
		 */
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/** Parallel arrays: file or URL, title, description and track type of each entry. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// files and types decide the entries; titles and descriptions may be shorter.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			state = State.STARTED;
			return this;
		}

		/** Tracks are added and build() has not ended yet. */
		public boolean isStarted() {
			return state == State.STARTED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** The playlist, or null when cancelled or when a podcast feed could not be read. */
		public Playlist build() {
			state = State.RUNNING;
			try {
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.TrackType trackType = AudioItem.TrackType.parse(types[i]);
					if (trackType == AudioItem.TrackType.PODCAST)
						readFeed(files[i], items);
					else
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
				}
				// Checked again because a cancel ends the loops early and leaves a partial list.
				return cancelled ? null : new Playlist(this, items);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on every exit, so the state never stays RUNNING.
				state = State.DONE;
			}
		}

		private static String at(String[] array, int i) {
			return i < array.length ? array[i] : null;
		}

		/** Adds the enclosures of an RSS feed's items as remote tracks, the feed's title as album. */
		private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				final InputStream in = connection.getInputStream();
				final XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the document itself.
				parser.setInput(in, null);
				String album = null, itemTitle = null, itemDescription = null, enclosure = null;
				boolean inItem = false;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					final String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							inItem = true;
							// Clearing these fields keeps values from the previous item from
							// carrying over.
							itemTitle = itemDescription = enclosure = null;
						} else if ("enclosure".equals(name) && inItem) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && !inItem && album == null) {
							// The first title outside any item, normally the channel's, becomes
							// the album of every track in the feed.
							album = parser.nextText();
						} else if ("title".equals(name) && inItem) {
							itemTitle = parser.nextText();
						} else if ("description".equals(name) && inItem) {
							itemDescription = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure has nothing to play and is skipped.
						if (enclosure != null) {
							final AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE);
							item.album = album;
							items.add(item);
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files folder and loads it back with the
	 * file's time stamp. The state may be set to CANCELLED from another thread while it works.
	 */
	public static class PlaylistLoader {
		public enum StoreState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.IDLE;
		/** Epoch ms of the loaded file. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == StoreState.LOADING;
		}

		public boolean isSaving() {
			return state == StoreState.SAVING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		/** Sets the state unless the load or save has been cancelled. */
		private boolean enter(StoreState next) {
			// Once CANCELLED, the state never changes, so a later DONE or FAILED is refused. A
			// false result makes load and save return before they start.
			if (state == StoreState.CANCELLED)
				return false;
			state = next;
			return true;
		}

		/** Reads the file; a missing one throws FileNotFoundException, unreadable JSON fails. */
		public void load(Context context, String fileName) throws IOException {
			if (!enter(StoreState.LOADING))
				return;
			final File file = new File(context.getFilesDir(), fileName);
			final FileInputStream in = new FileInputStream(file);
			final byte[] bytes;
			try {
				bytes = new byte[(int) file.length()];
				int n = 0;
				// A cancel ends the read early, and enter keeps the state CANCELLED whatever the
				// parse below produces.
				while (n < bytes.length && state != StoreState.CANCELLED) {
					final int read = in.read(bytes, n, bytes.length - n);
					if (read < 0)
						break;
					n += read;
				}
			} finally {
				in.close();
			}
			timestamp = file.lastModified();
			try {
				json = new JSONObject(new String(bytes, "UTF-8"));
				enter(StoreState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
				enter(StoreState.FAILED);
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			// json is set only by load, so this needs a load that has already run.
			final PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
			b.description = json.optString("description", null);
			b.version = json.optString("version", null);
			b.author = json.optString("author", null);
			b.artwork = json.optString("artwork", null);
			b.path = json.optString("folder", null);
			// Modes are not stored, so the rebuilt playlist is SEQUENTIAL, repeat OFF, AUTOMATIC.
			b.ownerClassName = json.optString("owner", null);
			final List<AudioItem> items = new ArrayList<AudioItem>();
			final JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				final JSONObject t = tracks.optJSONObject(i);
				final AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
						t.optString("description", null), AudioItem.TrackType.valueOf(t.optString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				items.add(item);
			}
			return new Playlist(b, items);
		}

		public void save(Context context, String fileName) throws IOException {
			if (!enter(StoreState.SAVING))
				return;
			try {
				final JSONObject o = new JSONObject();
				final JSONArray tracks = new JSONArray();
				// Uses the same monitor as Playlist's synchronized methods, so the fields and
				// items are copied in one consistent state. The file is written after the lock is
				// released.
				synchronized (playlist) {
					// org.json drops a key whose value is null, and optString with a null fallback
					// reads that missing key back as null.
					o.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
							.put("version", playlist.version).put("author", playlist.author).put("artwork", playlist.artwork)
							.put("folder", playlist.folder).put("owner", playlist.ownerClassName).put("tracks", tracks);
					for (AudioItem item : playlist.items)
						tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
								.put("description", item.description).put("type", item.trackType.name())
								.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				enter(StoreState.DONE);
			} catch (JSONException e) {
				// A JSON error is marked FAILED and reaches the caller as an IOException.
				enter(StoreState.FAILED);
				throw new IOException(e);
			}
		}
	}
}

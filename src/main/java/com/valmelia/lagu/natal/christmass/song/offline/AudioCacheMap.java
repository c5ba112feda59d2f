/*
 * Map from source URI to CacheItem, guarded by the instance lock. Setters create missing entries
 * through item(), while getItem and getStatus answer with CacheItem.empty() and add nothing.
 * Status listeners are called after the lock is released. write and read turn the map into
 * tab-separated lines and back; AudioCacheSaver and AudioCacheLoader use them.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each source URI, whose files lie in one folder. It may be used
 * from any thread. Each change of an item's status is reported to statusListener.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/**
	 * Shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the cached files. AudioCacheService sets it when it is created. */
	static File folder;

	volatile AudioCacheCallbacks.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The item of the key, made when there is none yet. The caller holds the lock. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Folds the other map's entries into this one; where both have a key, the other's wins. */
	public void merge(AudioCacheMap other) {
		// Copies the other map under its own lock first and only then takes this lock, so the two
		// locks are never held together. The copy is shallow, so both maps afterwards share the
		// same CacheItem objects.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public boolean hasEntry(String key) {
		return isCached(key);
	}

	public synchronized boolean isCached(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() and adds no entry.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(key);
			// For a newly created item, the comparison is against CacheItem's initial state.
			changed = item.state != state;
			item.state = state;
		}
		// The listener is read once into a local, so one cleared by another thread between the
		// check and the call cannot cause a null dereference.
		AudioCacheCallbacks.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized void setSavedFlag(String key, boolean saved) {
		item(key).saved = saved;
	}

	/** Remembers the playback position of the item. */
	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setFileName(String key, String name) {
		item(key).fileName = name;
	}

	public String getFolderPath() {
		// Throws NullPointerException if folder has not been set yet.
		return folder.getPath();
	}

	/** A name for the URI's file: its hash and its last path segment, e.g. "1a2b3c_song.mp3". */
	public String createFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and hyphen become "_", so "My
		// Song (1).mp3" turns into "My_Song__1_.mp3". A URI with no path segment gives "".
		name = (name == null) ? "" : name.replaceAll("[^\\w.-]", "_");
		// The hash prefix keeps equal last segments of different URIs apart. Only the first 100
		// characters of the name are kept.
		return Integer.toHexString(key.hashCode()) + "_" + name.substring(0, Math.min(name.length(), 100));
	}

	/**
	 * The full path of the file of the item with this key, or "" if the item has no file name. The
	 * screens pass an item's file name instead of its key, which gives that file's path.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A plain file name finds no item, so the argument itself is used as the name.
		String name = (item != null) ? item.fileName : key;
		return (name == null || name.length() == 0) ? "" : new File(getFolderPath(), name).getPath();
	}

	/** Writes one line an item: key, file name, saved flag, state and position, split by tabs. */
	public synchronized void write(OutputStream out) throws IOException {
		// The writer is flushed but never closed; the caller owns the stream and closes it.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.saved + "\t" + item.state + "\t" + item.progress + "\n");
		}
		// Without this flush, the writer's buffered characters would never reach out.
		writer.flush();
	}

	public static AudioCacheMap read(InputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line; (line = reader.readLine()) != null; ) {
			// The -1 limit keeps trailing empty fields, so an empty file name still yields five
			// fields.
			String[] fields = line.split("\t", -1);
			CacheItem item = map.item(fields[0]);
			item.fileName = fields[1];
			item.saved = Boolean.parseBoolean(fields[2]);
			// An unknown state name throws IllegalArgumentException, a non-numeric position throws
			// NumberFormatException, and a line with fewer than five fields throws
			// ArrayIndexOutOfBoundsException; each one fails the whole read.
			item.state = CacheItem.CacheState.valueOf(fields[3]);
			item.progress = Integer.parseInt(fields[4]);
		}
		return map;
	}
}

/*
 * Runs each download request on a single background thread, so requests run strictly in arrival
 * order. Cancel intents are handled at once on the main thread: each records a cancel time for its
 * URI, and the running copy loop checks that time between chunks. A counter of unfinished jobs,
 * changed only on the main thread, decides when the service stops itself. Every outcome goes out
 * as a local broadcast that copies the request's extras.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one file after the other, and reports with
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's
 * extras. The CANCEL action cancels the downloads of its URI asked for before its TIMESTAMP.
 */
public class FileDownloader extends Service {

	static final String ACTION_CANCEL = "com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.valmelia.lagu.natal.christmass.song.offline.FileDownloader.broadcast.";
	private static final String EXTRA = "com.valmelia.lagu.natal.christmass.song.offline.extra.";

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the latest cancel time per source URI. A download stops when its TIMESTAMP is at or
	 * below that time, so a later request for the same URI is not stopped by an older cancel.
	 * Writes happen on the main thread and reads on the worker, which the concurrent map allows.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Counts requests accepted but not yet finished. It is read and written only on the main
	 * thread, in onStartCommand and in the posted decrement, so it needs no lock.
	 */
	private int jobs;
	/**
	 * stopSelf with the newest start id does nothing if another start arrived after it, so a late
	 * decrement cannot stop the service while a fresh request is pending.
	 */
	private int lastStartId;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel intent without a TIMESTAMP records 0, which cancels only requests whose own
			// TIMESTAMP is 0 or missing.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
			// With no download pending, a cancel needs no worker, so the service can stop at once.
			if (jobs == 0) {
				stopSelf(startId);
			}
		} else {
			jobs++;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// The decrement is posted back to the main thread, so jobs is never changed
					// from two threads.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (--jobs == 0) {
								stopSelf(lastStartId);
							}
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	private void download(Intent request) {
		String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File to = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The file grows under another name, so that a file under TO_PATH is always whole.
		File part = new File(to.getPath() + ".part");
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		// An existing file counts as done unless OVERWRITE is set, and no connection is opened.
		if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			send(reply("DOWNLOADED", request));
			return;
		}
		send(reply("DOWNLOADING", request));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200–299 fails. For example, 404 / 100 is 4 and 304 / 100 is 3.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the lower-cased media type before any parameters is checked. For example,
			// "Audio/MPEG; charset=x" is looked up as "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable MIME type: " + type);
			}
			// An unknown length (-1) is reported as TOTAL_BYTES 0.
			long total = Math.max(connection.getContentLength(), 0);
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long lastProgress = 0;
				for (int n; (n = in.read(buffer)) > 0; ) {
					Long cancelTime = cancelTimes.get(from);
					// The check runs before each write, so a cancel takes effect within one
					// 8192-byte chunk.
					if (cancelTime != null && cancelTime >= timestamp) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					// Progress goes out at most every 500 ms. Because lastProgress starts at 0,
					// the first chunk always reports.
					if (System.currentTimeMillis() - lastProgress >= 500) {
						lastProgress = System.currentTimeMillis();
						send(reply("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (cancelled) {
				part.delete();
				send(reply("CANCELLED", request));
			} else if (part.renameTo(to)) {
				send(reply("DOWNLOADED", request));
			} else {
				throw new IOException("Unable to write " + to);
			}
		} catch (Exception e) {
			// Any failure, including a bad URL or a refused MIME type, removes the partial file
			// and sends e.toString() as the error message.
			part.delete();
			send(reply("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(String broadcast, Intent request) {
		// putExtras copies every request extra, so a receiver can tell which URI and path a
		// broadcast is about.
		return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// shutdown lets downloads that are already queued finish but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

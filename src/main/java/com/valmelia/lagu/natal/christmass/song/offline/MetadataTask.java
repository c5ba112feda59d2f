/*
 * Fetches the status page of a stream's server on a background thread and turns it into a
 * StationInfo. On failure, error() stores the page and code in two fields and returns null.
 * onPostExecute reads those fields on the main thread and calls onError before onLoad.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its Shoutcast server's status page, /7.html on the
 * stream's host and port. A page that is not a status page goes to onError with code -1, an HTTP
 * error with code -3 (both with the page), a failed connection with code -2 (no page); after an
 * error, onLoad gets StationInfo.empty(), so a screen always closes its progress dialog.
 */
final class MetadataTask extends TrackInfoTask<String, StationInfo> {

	interface LoadListener {
		void onLoad(StationInfo info);

		void onError(String html, int code);
	}

	private final LoadListener listener;
	private String errorHtml;
	private int errorCode;

	MetadataTask(LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StationInfo doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// A Shoutcast server sends the page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// For an error status the body is on the error stream, which may be null; the page is
			// then empty.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String html = in == null ? "" : read(in);
			if (code >= 400) {
				return error(html, -3);
			}
			String type = connection.getContentType();
			// The charset is everything after "charset=". For example, "text/html; charset=UTF-8"
			// gives "UTF-8". Without a charset, ISO-8859-1 is passed to parse.
			int charsetIndex = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			StationInfo info = StationInfo.parse(html, charsetIndex < 0 ? "ISO-8859-1" : type.substring(charsetIndex + 8).trim());
			// A null result from parse means the page is not a status page.
			return info != null ? info : error(html, -1);
		} catch (IOException e) {
			return error(null, -2);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returning null is the signal that onPostExecute uses to report the stored html and code.
	 */
	private StationInfo error(String html, int code) {
		errorHtml = html;
		errorCode = code;
		return null;
	}

	// The page one char per byte, so that StationInfo.parse can read it in any charset.
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StationInfo info) {
		if (info == null) {
			listener.onError(errorHtml, errorCode);
			info = StationInfo.empty();
		}
		listener.onLoad(info);
	}
}

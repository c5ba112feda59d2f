/*
 * Holds one reading of a Shoutcast status page. parse splits the page's body into six counters and
 * the song title. empty() supplies one shared placeholder for when there is no reading.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

/**
 * The status of a Shoutcast server, read from its status page /7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title" (the song title may hold commas).
 */
class StationInfo {
	/**
	 * Never filled in: its html stays null, its counters 0 and its title empty.
	 */
	private static final StationInfo EMPTY = new StationInfo();

	// The page as it was read, one char per byte (ISO-8859-1); null for empty().
	String html;
	int currentListeners;
	// Not 0 when the server has a source, i.e. the stream is online.
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/**
	 * The one instance that stands for "no status"; the screens compare with it by identity.
	 */
	static StationInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page that was read one char per byte, its text being in the given charset.
	 * Returns null when the page is not a status page.
	 */
	static StationInfo parse(String html, String charset) {
		try {
			// Turns the one-char-per-byte string back into bytes and decodes them in the page's
			// charset, so a UTF-8 title comes out right.
			String text = new String(html.getBytes("ISO-8859-1"), charset);
			// The tags are found whatever their case, and the fields start 6 chars after "<body>".
			int start = text.toLowerCase().indexOf("<body>");
			int end = text.toLowerCase().indexOf("</body>");
			if (start < 0 || end < start) {
				return null;
			}
			// The limit of 7 keeps commas in the title: "5,1,9,100,4,128,Carol, Live" gives the
			// title "Carol, Live".
			String[] fields = text.substring(start + 6, end).split(",", 7);
			StationInfo info = new StationInfo();
			info.html = html;
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			// With only six fields the title is empty; the title is not trimmed.
			info.songTitle = fields.length > 6 ? fields[6] : "";
			return info;
		} catch (Exception e) {
			// Too few fields, a figure that is not a number, or an unknown charset.
			return null;
		}
	}
}

/*
 * Parcelable value for one playlist entry: its type, URI and display tags. The type decides
 * whether the player opens the entry as an asset or by URI, and whether the cache can download it.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, a live stream, or a
 * podcast feed that the playlist manager expands into tracks.
 */
public class AudioItem implements Parcelable {

	/** What an entry is; parsed from the track-type strings "asset", "remote", "stream", "podcast". */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String s) {
			// The name is trimmed and upper-cased with a fixed locale, so " stream " parses to
			// STREAM whatever the device language. An unknown name throws IllegalArgumentException
			// and null throws NullPointerException.
			return valueOf(s.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The shared placeholder for "no track"; it matches no track of a playlist. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True for a web (http or https) URI. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** True for a file that can be downloaded into the cache: a remote track that is not a group. */
	public boolean isDownloadable() {
		// A REMOTE or STREAM item with an http or https URI qualifies. An asset or a podcast never
		// does, even with a web URI.
		return trackType != TrackType.ASSET && trackType != TrackType.PODCAST && isRemote();
	}

	public boolean isSameTrack(AudioItem other) {
		// Items match only when they have the same type and equal, non-null URIs; titles and tags
		// are ignored.
		return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in CREATOR. A null trackType fails here with
		// NullPointerException.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three reads fill uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * Describes one playable track and how it is compared and passed between components. Identity
 * comes in two strengths: isSameTrack matches only url and type, while equals and hashCode cover
 * every field. A retitled item is therefore the same track but not equal. The Parcelable methods
 * write the seven fields in a fixed order that CREATOR reads back in the same order, so the two
 * must change together.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. url is a file name relative to the playlist folder in the assets, or a
 * remote URL; type says which.
 */
public class AudioItem implements Parcelable {
	/**
	 * Written in R.array.*_track_types as the lower-case name: "asset" (a file in the assets),
	 * "remote" (a file at a URL), "stream" (a live stream at a URL) and "playlist" (a list of
	 * further tracks, which makes the playlist expandable).
	 */
	public enum TrackType {
		ASSET,
		REMOTE,
		STREAM,
		PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType decode(String name) {
			// Trims and upper-cases with Locale.US, so " remote " decodes to REMOTE whatever the
			// device locale; a name that matches no constant makes valueOf throw
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Its null url makes isSameTrack false on whichever side EMPTY stands, so it matches no track,
	 * not even itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String url;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** A non-null item that is the same track as no other item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// False when either item is null; two items whose urls are both null are not the same
		// track either.
		return a != null && a.isSameTrack(b);
	}

	/** The same file or stream, whatever the titles say. */
	public boolean isSameTrack(AudioItem other) {
		// Title, artist and the other tags are ignored here; a REMOTE item and a STREAM item with
		// the same URL still count as different tracks.
		return other != null && this.url != null && this.url.equals(other.url) && this.type == other.type;
	}

	public boolean isAsset() {
		return this.type == TrackType.ASSET;
	}

	/** A remote file, which can be downloaded into the cache. */
	public boolean isDownloadable() {
		return this.type == TrackType.REMOTE;
	}

	/** A remote item, whose URL means something to whoever the track is shared with. */
	public boolean isShareable() {
		return this.type == TrackType.REMOTE || this.type == TrackType.STREAM;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return TextUtils.equals(this.url, other.url) && TextUtils.equals(this.title, other.title)
				&& TextUtils.equals(this.artist, other.artist) && TextUtils.equals(this.album, other.album)
				&& TextUtils.equals(this.year, other.year) && TextUtils.equals(this.description, other.description)
				&& this.type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items always hash alike.
		return Arrays.hashCode(new Object[]{this.url, this.title, this.artist, this.album, this.year, this.description, this.type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.description);
		// The type travels by its constant name, and a null type is written as null so it survives
		// the round trip.
		out.writeString(this.type != null ? this.type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first two reads are url and title, in
			// the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			String type = in.readString();
			// Uses valueOf rather than decode because the string was produced by name() and needs
			// no trimming or case change.
			item.type = type != null ? TrackType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

/*
 * Holds an ordered list of AudioItem tracks with a current index and repeat and shuffle modes, and
 * steps through them in list order or in a shuffled order. A playlist comes from PlaylistExpander,
 * which reads track arrays from resources and expands "playlist" entries from JSON in assets or
 * over HTTP, or from Loader, which restores one saved as JSON in app-private storage. Both nested
 * classes fill the private items list directly, and both poll a cancel flag through Cancellable
 * while reading text. Expanders share a static map from playlist id to asset folder, so a builder
 * for an id must build before an expander for that id can find its folder.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, the current track and the play order. The screens, the audio service
 * and the playlist managers share it.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	public String id;
	public String name;
	public String description;
	public String imageUrl;
	public String author;
	public String copyright;
	/** The asset folder that the asset items' urls are relative to. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Kept on the playlist so an adapter bound to it can badge the current row.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Stays -1 until a track is chosen; getCurrentItem returns null for any index outside the
	 * list.
	 */
	private int currentIndex = -1;
	/** The shuffled play order, made by shuffle(); null until then. */
	private int[] order;

	Playlist() {
	}

	/** True when a track type entry is a playlist, which then goes through its manager to expand. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		// One PLAYLIST entry is enough to make the whole list expandable.
		for (String type : context.getResources().getStringArray(trackTypesRes)) {
			if (AudioItem.TrackType.decode(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/** Called before a screen carries the service's current track over; nothing needs doing. */
	public static void beginSync() {
	}

	public int size() {
		return this.items.size();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index gives null rather than throwing.
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/** -1 means no current track. */
	public int currentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The index is not range-checked here; an invalid one makes getCurrentItem return null and
		// makes move start again from the first of the play order.
		this.currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < this.items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == this.currentIndex;
	}

	public int indexOf(AudioItem item) {
		return this.items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < this.items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
			// url is null.
			if (TextUtils.equals(this.items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The same playlist: the same owner and folder, perhaps another copy or version. */
	public boolean isSameAs(Playlist other) {
		// Both comparisons are null-safe, so two playlists with null id and null folder count as
		// the same.
		return other != null && TextUtils.equals(this.id, other.id) && TextUtils.equals(this.folder, other.folder);
	}

	/** The same playlist with the same tracks in the same places. */
	public boolean matches(Playlist other) {
		// items.equals compares element by element with AudioItem's equals, so the order of the
		// tracks matters.
		return isSameAs(other) && this.items.equals(other.items);
	}

	/** The same instance, so a shuffle of one already shuffled the other. */
	public boolean isEquivalent(Playlist other) {
		// Identity, not content: two loaded copies of one file are never equivalent.
		return this == other;
	}

	/**
	 * Makes a new random play order, used while shuffleMode is SHUFFLE. The current track comes
	 * first, so every other track plays once before the order repeats.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		// Integer.valueOf makes remove look for the value; remove(int) would drop by position.
		// With tracks 0 to 3 and current 2, a shuffle of [3, 2, 0, 1] becomes [2, 3, 0, 1]; with
		// current -1 nothing is moved.
		if (indexes.remove(Integer.valueOf(this.currentIndex))) {
			indexes.add(0, this.currentIndex);
		}
		this.order = new int[indexes.size()];
		for (int i = 0; i < this.order.length; i++) {
			this.order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps round unless repeatMode is
	 * OFF, in which case the last track stays current. Repeating one track is the player's work
	 * when a track ends; a manual move always leaves the track. With no current track, the first
	 * of the play order becomes current.
	 */
	public void next(AdvanceReason reason) {
		// reason is not read; every call moves one step.
		move(1);
	}

	/** Like next, backwards; with repeatMode OFF the first track stays current. */
	public void previous() {
		move(-1);
	}

	private void move(int step) {
		int count = this.items.size();
		if (count == 0) {
			return;
		}
		// A missing order, or one made for a different number of tracks, is rebuilt first, so
		// playOrder never indexes past its end.
		if (this.shuffleMode == ShuffleMode.SHUFFLE && (this.order == null || this.order.length != count)) {
			shuffle();
		}
		int position = -1;
		// Finds where the current track sits in the play order; in SEQUENTIAL mode the position
		// equals the index.
		for (int i = 0; i < count; i++) {
			if (playOrder(i) == this.currentIndex) {
				position = i;
			}
		}
		// No current track, or one not in the order: the first of the play order becomes current.
		if (position == -1) {
			this.currentIndex = playOrder(0);
			return;
		}
		position += step;
		// With 5 tracks and ALL_TRACKS, going back from position 0 gives -1 and (-1 + 5) % 5 = 4,
		// the last track; going forward from 4 gives 5 % 5 = 0. With OFF the current index stays.
		if (position < 0 || position >= count) {
			if (this.repeatMode == RepeatMode.OFF) {
				return;
			}
			position = (position + count) % count;
		}
		this.currentIndex = playOrder(position);
	}

	private int playOrder(int position) {
		// In SHUFFLE mode this reads order, which move rebuilds first when needed; a Loader may
		// also restore order from a saved file.
		return this.shuffleMode == ShuffleMode.SHUFFLE ? this.order[position] : position;
	}

	private interface Cancellable {
		boolean isCancelled();
	}

	/** Reads the whole stream as UTF-8 text; it stops early when the task is cancelled. */
	private static String readText(InputStream in, Cancellable task) throws IOException {
		// Closing the reader in finally also closes the stream it wraps.
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			// Cancellation is checked between 4096-char reads, so a cancelled read returns the
			// text so far, and callers check isCancelled before parsing it.
			while (!task.isCancelled() && (count = reader.read(buffer)) != -1) {
				text.append(buffer, 0, count);
			}
			return text.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Two modes in one class. new PlaylistExpander(Context) is a screen's builder: it takes the
	 * tracks from the resource arrays (fromResources) and the fields below. new
	 * PlaylistExpander(id, name) is a manager's expander: on the manager's worker thread,
	 * addTracks puts each "playlist" entry's tracks in its place. Such an entry names a JSON
	 * array of {"file", "title", "description", "type"} objects (the same four columns as the
	 * resource arrays): an asset relative to the playlist folder, or a URL ("scheme://...").
	 * The expander finds the folder, and the context that opens assets, through the builder that
	 * last built a playlist with that id (the screen builds the template just before it starts
	 * the manager).
	 */
	public static class PlaylistExpander implements Cancellable {
		/**
		 * Static so that expanders made with (id, name) can open assets; every builder constructor
		 * replaces it.
		 */
		private static Context appContext;
		/**
		 * Synchronized because builders write it and expanders read it, possibly on different
		 * threads; the key is ownerClass.
		 */
		private static final Map<String, String> basePaths = Collections.synchronizedMap(new HashMap<String, String>());

		public String basePath;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Becomes the playlist id. */
		public String ownerClass;
		public String description;
		public String imageUrl;
		public String author;
		public String copyright;

		private String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that another thread polling isPending or isRunning, or calling cancel, sees
		 * changes at once.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name) {
			this.ownerClass = id;
			this.name = name;
			// Null when no builder with this id has built yet; asset entries are then opened from
			// the asset root.
			this.basePath = basePaths.get(id);
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			// The four arrays are the columns of one table and are matched by index.
			return addTracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
					context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry, and the listed tracks in place of a "playlist" entry. It
		 * reads assets and URLs, so an expandable list runs it off the main thread. A list that
		 * cannot be read or parsed makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started stays true afterwards, so isPending is false once addTracks has run, even if
			// it failed.
			this.started = true;
			this.running = true;
			try {
				// titles, descriptions and types must be at least as long as files; an
				// ArrayIndexOutOfBoundsException is not among the caught exceptions.
				for (int i = 0; i < files.length && !this.cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.decode(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						expand(files[i]);
					} else {
						this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// A failure stops the loop and keeps the items added so far, but makes build()
				// return null.
				e.printStackTrace();
				this.failed = true;
			} finally {
				this.running = false;
			}
			return this;
		}

		private void expand(String file) throws IOException, JSONException {
			String text;
			if (file.contains("://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
				try {
					// Any status other than 200 fails the whole expansion.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + ": " + file);
					}
					text = readText(connection.getInputStream(), this);
				} finally {
					connection.disconnect();
				}
			} else {
				// Folder "music" and file "list.json" give "music/list.json"; with no folder, the
				// file is opened from the asset root.
				text = readText(appContext.getAssets().open(TextUtils.isEmpty(this.basePath) ? file : this.basePath + "/" + file), this);
			}
			// A cancelled read may hold partial JSON, so it is not parsed and nothing is added.
			if (this.cancelled) {
				return;
			}
			JSONArray tracks = new JSONArray(text);
			for (int i = 0; i < tracks.length(); i++) {
				// file and type are required and throw JSONException when absent, while title and
				// description default to empty strings; a nested "playlist" type is added as an
				// ordinary item, not expanded again.
				JSONObject track = tracks.getJSONObject(i);
				this.items.add(new AudioItem(track.getString("file"), track.optString("title"),
						track.optString("description"), AudioItem.TrackType.decode(track.getString("type"))));
			}
		}

		/** Null when an expansion failed. */
		public Playlist build() {
			if (this.failed) {
				return null;
			}
			if (this.ownerClass != null) {
				// Records this id's folder so later expanders for the same id resolve asset paths
				// the same way; a later build for the id replaces it.
				basePaths.put(this.ownerClass, this.basePath);
			}
			Playlist playlist = new Playlist();
			playlist.id = this.ownerClass;
			playlist.name = this.name;
			playlist.folder = this.basePath;
			playlist.description = this.description;
			playlist.imageUrl = this.imageUrl;
			playlist.author = this.author;
			playlist.copyright = this.copyright;
			playlist.repeatMode = this.repeatMode;
			playlist.shuffleMode = this.shuffleMode;
			// addAll copies references, so the playlist and the expander share the same AudioItem
			// objects.
			playlist.items.addAll(this.items);
			return playlist;
		}

		public void cancel() {
			// addTracks checks the flag between entries and expand checks it after reading, so an
			// entry already being read still finishes reading.
			this.cancelled = true;
		}

		@Override
		public boolean isCancelled() {
			return this.cancelled;
		}

		/** Not started yet. */
		public boolean isPending() {
			return !this.started;
		}

		public boolean isRunning() {
			return this.running;
		}
	}

	/**
	 * Writes a playlist as JSON to an app-private file, with the time of the save, and reads it
	 * back. Setting state to CANCELLED from another thread stops a load or save in progress.
	 */
	public static class Loader implements Cancellable {
		public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED written by another thread is seen by the running load or save.
		 */
		public volatile State state = State.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			// save reads this.playlist, so a save needs this constructor.
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String fileName) throws IOException {
			setState(State.LOADING);
			try {
				// A missing file throws FileNotFoundException, an IOException, which the last
				// catch rethrows after marking FAILED.
				String text = readText(context.openFileInput(fileName), this);
				if (isCancelled()) {
					// Returns without parsing; state stays CANCELLED because setState never
					// overwrites it.
					return;
				}
				JSONObject json = new JSONObject(text);
				Playlist playlist = new Playlist();
				// optString with a null default keeps absent fields null rather than empty.
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.description = json.optString("description", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.author = json.optString("author", null);
				playlist.copyright = json.optString("copyright", null);
				playlist.folder = json.optString("folder", null);
				// An unknown or missing mode name throws, and the load ends FAILED with nothing
				// stored in playlist.
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// Restored without a range check, so it may point outside the tracks.
				playlist.currentIndex = json.getInt("currentIndex");
				JSONArray tracks = json.getJSONArray("tracks");
				// A cancel stops adding tracks, and the state still reads CANCELLED afterwards
				// because setState keeps it.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Types are stored by enum name, matching save's item.type.name(), so valueOf
					// reads them back rather than decode.
					AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					playlist.items.add(item);
				}
				// Present only when the saved playlist had a shuffle order.
				JSONArray order = json.optJSONArray("order");
				if (order != null) {
					playlist.order = new int[order.length()];
					for (int i = 0; i < order.length(); i++) {
						playlist.order[i] = order.getInt(i);
					}
				}
				this.timestamp = json.getLong("timestamp");
				this.playlist = playlist;
				setState(State.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				setState(State.FAILED);
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}

		/** A cancelled save writes nothing and throws InterruptedIOException. */
		public void save(Context context, String fileName) throws IOException {
			setState(State.SAVING);
			try {
				JSONObject json = new JSONObject();
				json.put("id", this.playlist.id);
				json.put("name", this.playlist.name);
				json.put("description", this.playlist.description);
				json.put("imageUrl", this.playlist.imageUrl);
				json.put("author", this.playlist.author);
				json.put("copyright", this.playlist.copyright);
				json.put("folder", this.playlist.folder);
				// Names are written so that load can read them back with valueOf.
				json.put("repeatMode", this.playlist.repeatMode.name());
				json.put("shuffleMode", this.playlist.shuffleMode.name());
				json.put("currentIndex", this.playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < this.playlist.items.size() && !isCancelled(); i++) {
					AudioItem item = this.playlist.items.get(i);
					JSONObject track = new JSONObject();
					track.put("url", item.url);
					track.put("title", item.title);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("description", item.description);
					track.put("type", item.type.name());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				if (this.playlist.order != null) {
					JSONArray order = new JSONArray();
					for (int index : this.playlist.order) {
						order.put(index);
					}
					json.put("order", order);
				}
				// Milliseconds since the epoch; load reads it back into timestamp.
				json.put("timestamp", System.currentTimeMillis());
				// Checked after the JSON is built and before the file is opened, so a cancelled
				// save never truncates an existing file.
				if (isCancelled()) {
					throw new InterruptedIOException("save cancelled: " + fileName);
				}
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					// UTF-8, matching what readText decodes.
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(State.DONE);
			} catch (JSONException e) {
				setState(State.FAILED);
				// JSON errors are wrapped so callers handle one exception type.
				throw new IOException(e);
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}

		/** Keeps CANCELLED once it is set, even when it came before the load or save began. */
		private void setState(State state) {
			if (this.state != State.CANCELLED) {
				this.state = state;
			}
		}

		public Playlist readPlaylist(Context context) {
			// Null for a Loader made empty until a load succeeds.
			return this.playlist;
		}

		@Override
		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}

		public boolean isFailed() {
			return this.state == State.FAILED;
		}

		public boolean isPending() {
			return this.state == State.PENDING;
		}

		public boolean isRunning() {
			return this.state == State.LOADING || this.state == State.SAVING;
		}
	}
}

/*
 * Keeps per-track cache state (file name, status, pin flag, position) in a HashMap and serializes
 * it to and from the index file. Mutating calls create an entry on first use through item(), whose
 * file name is the uri's hash in hex plus a guessed name. They then report the new status to
 * changeListener. Lookups never create entries: getCacheItem and getStatus fall back to
 * CacheItem.empty().
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one cache index file, keyed by track uri. The loader, saver and updater use a map on their
 * worker threads, so the methods are synchronized. Every entry change is passed to changeListener.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void deleteCompleted(String uri, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	AudioCacheControl.Listener changeListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The other map's entries are added; they replace entries for the same uri. */
	void addMap(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		// The other map is copied under its own lock and merged under this one, so the two locks
		// are never held together.
		synchronized (other) {
			entries = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/** True when the map has an entry for the uri. */
	synchronized boolean isDownloaded(String uri) {
		return items.containsKey(uri);
	}

	synchronized void updateStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		changed(uri);
	}

	synchronized void setInCache(String uri, boolean inCache) {
		item(uri).pinned = inCache;
		changed(uri);
	}

	/**
	 * An unknown uri counts as not in cache, and no entry is added.
	 */
	synchronized boolean isInCache(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	/** Stores the playback position. */
	synchronized void updateProgress(String uri, int progress) {
		item(uri).progress = progress;
		changed(uri);
	}

	/** The cache file of a uri, or of a stored file name (the screens pass CacheItem.fileName); "" for none. */
	synchronized String getLocalPath(String uriOrFileName) {
		CacheItem item = items.get(uriOrFileName);
		// A uri with an entry resolves to its stored name; anything else is taken as a file name
		// itself. Only the last path segment is kept, so a/b.mp3 maps to b.mp3 in the cache
		// folder.
		String name = item != null ? item.fileName : uriOrFileName;
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(getPath(), new File(name).getName()).getAbsolutePath();
	}

	/** The cache folder. Android points java.io.tmpdir at the app's cache directory (Context.getCacheDir()). */
	String getPath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	synchronized String getTempName(String uri) {
		// This creates the entry if it is missing, so the temp name is always the entry's file
		// name plus .part.
		return item(uri).fileName + ".part";
	}

	synchronized void addPartial(String uri, String tempName) {
		item(uri).partialName = tempName;
	}

	synchronized CacheItem.Status getStatus(String uri) {
		return getCacheItem(uri).status;
	}

	synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// The hash keeps apart tracks whose urls end in the same name.
			item.fileName = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		if (changeListener != null) {
			// Only called after item() has put the entry, so this lookup is never null.
			changeListener.onChange(uri, items.get(uri).status);
		}
	}

	/** The index file format: the entry count, then per entry uri, file name, status, pinned and position. */
	synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// partialName is not part of the format.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	static AudioCacheMap read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// The map that is read has neither a delete listener nor a change listener.
		AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or below reads no entries; an entry read later replaces an earlier one
		// for the same uri.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem();
			String uri = in.readUTF();
			item.fileName = in.readUTF();
			// An unknown status name makes valueOf throw IllegalArgumentException.
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.pinned = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}
}

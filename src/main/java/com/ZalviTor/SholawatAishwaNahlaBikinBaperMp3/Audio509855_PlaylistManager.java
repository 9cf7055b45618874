/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action. Load reads a file through Playlist.Loader and checks its age. Expand builds a new
 * playlist from the current one plus four string-array resources. Save writes the current
 * playlist. A loaded or expanded playlist is kept in the static currentPlaylist, so expand and
 * save rely on an earlier load or expand. Status goes both to a volatile field and to
 * SharedPreferences, which the static helpers read. Cancel is handled in onStartCommand on the
 * main thread by flagging the loader and expander, whose state the worker checks after each long
 * step.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509855_PlaylistManager extends IntentService {
	private static final String PACKAGE =
			"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3";
	private static final String CLASS = "Audio509855.PlaylistManager";
	/**
	 * PREFS_NAME is both the SharedPreferences file holding the persisted status and the root of
	 * every action and broadcast name.
	 */
	private static final String PREFS_NAME = PACKAGE + "." + CLASS;
	private static final String PREFIX = PREFS_NAME + ".";
	private static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";
	private static final String BROADCASTPREFIX =
			PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCASTPREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCASTPREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCASTPREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCASTPREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			BROADCASTPREFIX + "ERROR";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRAPREFIX =
			PACKAGE + ".PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID =
			EXTRAPREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRAPREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRAPREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRAPREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRAPREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRAPREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME =
			EXTRAPREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRAPREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			EXTRAPREFIX + "STATUS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread. broadcastError copies
	 * its current name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance; expand and save read it rather than
	 * taking a playlist in their intents.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only runs when maxAge >
	 * 0. An intent without the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio509855_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, leaving the reason in
	 * status. A cancelled loader hits neither branch, so status stays LOADING and onHandleIntent
	 * reports the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the time spent in load does not add to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// might be cancelled while loading playlist
				// is it being loaded well still or did it fail
				// for some reason?
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAge 86,400,000 (one day) and a timestamp two days old give age
					// 172,800,000, which is above maxAge, so the result is STALE and null. A
					// negative age, meaning a timestamp in the future, is also treated as stale.
					long age = currentTime - loader.timestamp;
					if (maxAge > 0) {
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is its
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences state = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((state != null) && state.contains("STATUS")) {
			return PlaylistStatus.valueOf(state.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Null or empty input reports ERROR_SAVING without touching storage. Otherwise the new Loader
	 * replaces the loader field, and onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.Loader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public Audio509855_PlaylistManager() {
		super("Audio509855_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast below has a
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is one day.
				final long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename is rejected before any Loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked even when a playlist came back, so a cancel that lands during loading
				// discards the result. A cancelled expander left over from an earlier expand in
				// this instance also counts.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						Audio509855_PlaylistManager.setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist from an earlier load or expand. Without one, the
				// error broadcast carries neither a filename nor an id.
				final Playlist playlist = Audio509855_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each ID defaults to 0 when absent, and Resources.getStringArray throws
				// NotFoundException for an ID that does not exist, so the request must supply all
				// four.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives null, and !"".equals(null) is true, so save then follows
				// EXTRA_SAVE_AFTER_EXPANDING. If that is true, savePlaylist gets a null filename
				// and reports ERROR_SAVING. Only an empty string forces save to false and filename
				// to null.
				boolean saveParameterPresent =
						!"".equals(filename);
				boolean save = saveParameterPresent;
				if (saveParameterPresent) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else {
					filename = null;
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the source id and name, copies its metadata, and
						// builds the new playlist from the four arrays taken as parallel per-track
						// values.
						expander = new Playlist.PlaylistExpander(playlist.id,
														playlist.name);
						if (expander != null) {
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles =
									resources.getStringArray(titlesResId);
							String[] descriptions =
									resources.getStringArray(descriptionsResId);
							String[] trackTypes =
									resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.copyright = playlist.copyright;
							expandedPlaylist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during addTracks or build throws the built playlist away.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);					
					return;
				}
				if (expandedPlaylist != null) {				
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before currentPlaylist is replaced and the expanded
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio509855_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving comes after the expanded broadcast, and savePlaylist moves status on
					// from EXPANDED to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio509855_PlaylistManager.getCurrentPlaylist();
				String savedFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, savedFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so a write under way is
		// left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The field is set before the preference write. commit writes synchronously, so getStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences state = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (state != null) {

			SharedPreferences.Editor editor = state.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();

			}

		}

	}

	/**
	 * Reads the status field for EXTRA_STATUS, so callers set the error status first. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}

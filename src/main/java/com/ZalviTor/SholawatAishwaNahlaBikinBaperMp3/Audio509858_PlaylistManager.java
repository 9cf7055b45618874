package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509858_PlaylistManager extends IntentService {
	/** Action: Load a playlist */
	static final String ACTION_LOAD = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.action.LOAD";

	/** Action: Expand a playlist */
	static final String ACTION_EXPAND = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.action.EXPAND";

	/** Action: Save the current playlist */
	static final String ACTION_SAVE = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.action.SAVE";

	/** Action: Cancel any or all actions being done by the playlist manager */
	static final String ACTION_CANCEL = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.action.CANCEL";

	/** Extra: (Input) Name of file containing the playlist */
	static final String EXTRA_FILENAME = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME";

	/** Extra: (Output) Playlist ID */
	static final String EXTRA_PLAYLIST_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra: (Input) A playlist may not be loaded if it was last modified this
	 * many milliseconds prior to now. If zero, then the playlist will always be
	 * loaded.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra: (Input) Resource ID of the string array of track files */
	static final String EXTRA_FILES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID";

	/** Extra: (Input) Resource ID of the string array of track titles */
	static final String EXTRA_TITLES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra: (Input) Resource ID of the string array of track descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra: (Input) Resource ID of the string array of track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra: (Input) Whether or not to save a playlist after expanding it. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra: (Output) The status of the playlist operation */
	static final String EXTRA_STATUS = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS";

	/** Broadcast: Playlist loaded event */
	static final String BROADCAST_PLAYLIST_LOADED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast: Playlist was not loaded */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast: Playlist expanded event */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast: Playlist saved event */
	static final String BROADCAST_PLAYLIST_SAVED = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast: Generic error event */
	static final String BROADCAST_ERROR = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.broadcast.ERROR";

	/** Current playlist status */
	private volatile PlaylistStatus status;

	/** Local broadcast manager */
	private LocalBroadcastManager broadcastManager;

	/** Playlist currently being loaded or saved. */
	private volatile Playlist.Loader loader;

	/** Playlist currently being expanded. */
	private volatile Playlist.PlaylistExpander expander;

	/** Current playlist. */
	private static Playlist currentPlaylist;

	/** Set once a cancel request has been received. */
	private volatile boolean cancelled;

	/**
	 * Create a load intent that can be passed to startService(Intent intent).
	 * 
	 * @param context
	 * @param filename
	 *            Name of file containing the playlist to be loaded
	 * @return
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Only this intent supplies a max age of 0, so the saved playlist loads however old it is.
		// Without the extra, onHandleIntent falls back to one day.
		Intent intent = new Intent(Audio509858_PlaylistManager.ACTION_LOAD, null, context, Audio509858_PlaylistManager.class);
		intent.putExtra(Audio509858_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio509858_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Constructor */
	public Audio509858_PlaylistManager() {
		// The name labels the IntentService worker thread. Status starts as UNKNOWN until the
		// first setStatus call.
		super("Audio509858_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Load a playlist from local disk. If a playlist was previously saved to
	 * disk, and that playlist is not more than maxAgeMillis milliseconds old,
	 * then it will be used to create the current playlist. Otherwise, null is
	 * returned.
	 * 
	 * @param filename
	 *            Filename of the playlist to be loaded
	 * @param maxAgeMillis
	 *            A playlist may not be loaded if it was last modified this many
	 *            milliseconds prior to now. If zero, then the playlist will
	 *            always be loaded.
	 * @return The current playlist if one was successfully loaded from disk and
	 *         was not too old. Null, if the cached playlist was too old, or if
	 *         an error occurred, or if the loading process has been cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy can cancel a load that is in progress on
		// the worker thread.
		loader = new Playlist.Loader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				long currMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					result = null;
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAgeMillis 86400000, a file modified 90000000 ms ago is
					// STALE. A negative age, from a timestamp later than now, is also STALE.
					long ageMillis = currMillis - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Status becomes FRESH and AudioService is told here. currentPlaylist is
						// assigned only by the caller, and only if the load was not cancelled.
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the status of a playlist operation that is currently in progress or
	 * the status of the last playlist operation to be completed.
	 * 
	 * @param c
	 * @return The playlist status
	 */
	static PlaylistStatus getStatus(final ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = c.getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must name an existing PlaylistStatus constant, otherwise valueOf
			// throws. Renaming a constant breaks reading values stored earlier.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Determine whether or not a playlist is currently being expanded.
	 * 
	 * @param c
	 * @return true, if a playlist is currently being expanded. Otherwise, false
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the prefix used for the actions and broadcasts of the playlist
	 * manager.
	 * 
	 * @return The action prefix
	 */
	public static String getActionPrefix() {
		return "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager.";
	}

	/**
	 * Save a playlist to local storage using the specified filename.
	 * 
	 * @param playlist
	 *            The playlist to be saved
	 * @param filename
	 *            Name of file used to store the playlist on local storage
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean completed = false;
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Loader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set only once save returns without an exception, so any IOException leads to
					// the error report.
					completed = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!completed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set the current playlist status and store it in the shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated before persisting because broadcastError reads this.status. Callers
		// must set the status before broadcasting an error.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509858.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a playlist error.
	 * 
	 * @param filename
	 *            Name of file that a playlist was attempted to be loaded from
	 *            or saved to
	 * @param playlistId
	 *            ID of a playlist that was being expanded
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so receivers learn the reason for
		// the error from EXTRA_STATUS.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current playlist. This method is not thread-safe. The current
	 * playlist can be null if no playlist has been loaded or expanded.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine whether or not a playlist is being expanded or saved in the
	 * background.
	 * 
	 * @param c
	 * @return
	 */
	static boolean isSaving(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine whether or not a playlist is being loaded or expanded in the
	 * background.
	 * 
	 * @param c
	 * @return
	 */
	static boolean isLoading(final ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 *            The new playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio509858_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Create/initialize resources.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Deallocate resources.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a save in progress keeps running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Process an intent and perform the requested action. If the service is
	 * already performing a task this action will be queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on its worker thread. Later actions queue
		// until this one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any source is checked after the load. A cancelled load is
					// reported as CANCELLED_LOADING through an error broadcast, not as not-loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				// The id is captured before expanding so that error broadcasts carry it even when
				// expansion fails.
				String playlistId = playlist != null ? playlist.id : null;
				// All four resource ids are required. The default 0 is not a valid resource id,
				// and getStringArray throws for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrives before the expansion starts skips the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.id : null);
					return;
				}
				else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that a cancel arriving through onStartCommand can
							// stop the expansion while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.copyright = playlist.copyright;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Without a current playlist there is nothing to expand, so it is reported as an error
				if (playlist == null || expander == null || !expander.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so that receivers see the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Start the service.
	 * 
	 * @param intent
	 *            Starting intent
	 * @param flags
	 *            Flags
	 * @param startId
	 *            Start ID
	 * @return The starting mode
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker thread is busy with another action.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so every later load or expand in this
				// service instance is reported as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Loader.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				this.stopSelf();
			}
		}
		// The superclass also queues CANCEL intents. onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}

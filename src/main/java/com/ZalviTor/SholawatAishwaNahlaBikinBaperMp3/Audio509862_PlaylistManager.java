/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through LocalBroadcastManager. Callers send intents carrying the action constants, and
 * onHandleIntent dispatches them. A successful load or expand replaces the static currentPlaylist,
 * and expansion builds a new playlist from that current one plus four string-array resources,
 * optionally saving it afterwards. Cancel requests arrive through onStartCommand on the main
 * thread and set volatile fields that the worker checks after each long step. Every status change
 * is written both to a volatile field and to SharedPreferences, so other components can read it
 * through readStatus and the is* helpers.
 */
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

public class Audio509862_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509862.PlaylistManager.";
    }

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.";

    /**
     * onHandleIntent matches these with equals; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them. LOADED carries filename and id, NOT_LOADED carries status and filename, EXPANDED
     * carries id, SAVED carries filename, and ERROR carries status plus whichever of filename and
     * id are known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The preferences file and key hold the name of the last status set, so other components can
     * query progress without binding to the service.
     */
    private static final String PLAYLIST_PREFS = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509862.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or below turns off the age check in loadPlaylist.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Read only when the filename extra is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is only ever set to true, so the flag lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save. onDestroy and the cancel path stop it by setting its state
     * to CANCELLED.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty. Load writes it, expand and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A max age of 0 skips the staleness check, so a saved playlist is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio509862_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio509862_PlaylistManager.class);
        i.putExtra(Audio509862_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Audio509862_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when the preferences are null or the key has never been written. Otherwise
     * it maps the stored name back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PLAYLIST_STATUS))
            {
                String statusName = preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio509862_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio509862_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before the first intent is handled, and every
        // broadcast path needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running loader is left alone while SAVING, so a save in progress is not cancelled from
        // this path. A pending or running expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (playlistExpander != null)
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is published before the filename check, so readers see progress. An
                // empty or null filename then turns it into ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any of the three cancellation sources turns the result into a CANCELLED_LOADING
                // error, even if a playlist was read.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced before the broadcast, so receivers can fetch it with
                // getCurrentPlaylist. loadPlaylist has already set FRESH.
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded. For example, it is STALE when
                    // the saved copy is older than the max age, or NOT_FOUND when there is no
                    // file.
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion works from a snapshot of the current playlist, which is replaced only
                // when a new one is built.
                Playlist rootPlaylist = currentPlaylist;
                if (rootPlaylist != null) {
                    String playlistId = rootPlaylist.id;

                    // All four ids must be supplied. A missing one reads as 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename still reads the save flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        return;
                    } else if (rootPlaylist != null) {
                        Resources rootResources = getResources();
                        if (rootResources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = rootResources.getStringArray(filesResId);
                                String[] titles = rootResources.getStringArray(titlesResId);
                                String[] descriptions = rootResources.getStringArray(descriptionsResId);
                                String[] trackTypes = rootResources.getStringArray(trackTypesResId);
                                // The volatile field is read once for this series of calls.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.author = rootPlaylist.author;
                                expander.copyright = rootPlaylist.copyright;
                                expander.description = rootPlaylist.description;
                                expander.imageUrl = rootPlaylist.imageUrl;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel can arrive while addTracks or build runs, so it is checked
                    // afterwards and reported even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is swapped and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Saves the newly built playlist, moving the status from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);

                } else {
                    // Expansion needs a playlist from an earlier successful load. Without one, it
                    // reports an error with neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once, even while the worker is busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Loader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which cancels pending or running work again. The
                // cancel intent is still passed to the superclass and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without changing the status, a failed one sets
                // ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;

                // With a max age of one day (86,400,000 ms) and a file saved two days earlier, the
                // age is 172,800,000, which exceeds the limit, so the status becomes STALE and
                // null is returned. A timestamp in the future gives a negative age and is also
                // STALE.
                long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The playlist is read only after the age check passes, so stale data is never
                // parsed.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename and a null playlist are rejected in the same way. The
        // broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. Because the status is SAVING, onDestroy leaves
        // this loader alone.
        loader = new Playlist.Loader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException ioe)  {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then persisted. commit writes synchronously, which is acceptable
     * on the worker thread, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets a status first, so receivers always get the specific failure reason.
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

}

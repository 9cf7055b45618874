/*
 * Loads a saved playlist from a file, expands the current playlist with tracks from string-array
 * resources, or saves it, all on the IntentService worker thread with one action per intent. Each
 * step records a status through setStatus, both in memory and in shared preferences, so other
 * components can poll it through the static getStatus, isLoading, isSavingOrExpanding and
 * isExpanding helpers. Outcomes go out as local broadcasts carrying a filename, playlist id or
 * status name. The static currentPlaylist links the actions: a load sets it, an expand reads and
 * replaces it, and a save writes it out. A cancel intent is caught in onStartCommand, which flags
 * the running loader and expander so the handler can see it.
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

import com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Playlist.Loader;
import com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Playlist.PlaylistExpander;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background and reports the results by local broadcast.
 */
public class Audio509856_PlaylistManager extends IntentService {

    /**
     * Request actions: load, expand and save are handled in onHandleIntent, and cancel is acted on
     * in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME serves as input
     * for load, expand and save and as output in their broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not empty; it defaults to false when absent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the last status name under the key "STATUS".
     */
    private static final String PREFS_NAME =
            "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy write these fields on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Loader loader;

    private volatile PlaylistExpander expander;

    /**
     * Set by a cancel intent; checked after a load and before an expand reads its resources.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status, read when building the status extra of broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio509856_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio509856_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service that asks it to load the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio509856_PlaylistManager.ACTION_LOAD, null, context, Audio509856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any saved file is accepted.
        // Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist from a file; returns null if the file is older than maxAgeMillis
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        // The new loader is kept in the field so that a cancel in onStartCommand or onDestroy can
        // mark it CANCELLED while load runs.
        loader = new Loader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // load began.
                long theDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with the one-day default (86,400,000 ms): a file stamped two hours
                    // ago has fileAge 7,200,000 and is accepted; a timestamp in the future gives a
                    // negative age and counts as STALE; a maxAgeMillis of 0 or less accepts any
                    // age.
                    long fileAge = theDate - loader.timestamp;
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        // Returning null here makes onHandleIntent send PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else{
                    // A cancelled loader returns null without changing the status, and the caller
                    // then checks for cancellation itself. A failed one sets ERROR_LOADING.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                // The exceptions fall through to return null, and the status they set goes out in
                // the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Returns the playlist manager's current status
    static PlaylistStatus getStatus(ContextWrapper ctx){
        // Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This matches the start of every ACTION_ string above. The EXTRA_ keys and PREFS_NAME do not
     * begin with it.
     */
    public static String getActionPrefix() {
        return "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.";
    }

    /**
     * Reads the static playlist that load, expand and save share; it lives as long as the process,
     * not the service instance.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl){
        currentPlaylist = pl;
    }

    private static Playlist currentPlaylist;

    // Save a playlist to a file locally.
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
        // error broadcast then carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves this loader alone, so a save that has
            // started is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Loader(playlist);
            if (loader != null) {
                try {
                    // On success the status becomes SAVED and PLAYLIST_SAVED goes out with the
                    // filename; an IOException instead gives ERROR_SAVING and an error broadcast.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio509856_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio509856_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Saves the current playlist manager's status in the shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that a following broadcastError reports the new value; commit
        // writes synchronously, so getStatus on another thread sees the new value once this
        // returns.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Issues a broadcast with an error code
    private void broadcastError(String fileName, String playlistId) {
        // The status extra comes from the current field, so callers call setStatus first; for
        // example, an empty filename on load sends ERROR with STATUS "ERROR_LOADING" and FILENAME
        // "".
        Intent intent = new Intent();
        intent.setAction(Audio509856_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio509856_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(Audio509856_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(Audio509856_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading as well, so this is true during both phases.
     */
    static boolean isLoading(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx){
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled; onCreate runs before
        // onHandleIntent, so it does.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is pending or running unless a save is under way, then cancels an
        // expander that is still active.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Loader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist theList = null;

        if (intent != null) {

            final String action = intent.getAction();

            if (Audio509856_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename moves
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio509856_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the age limit is one day; createLoadIntent sets it to 0
                // explicitly.
                long maxAgeMillis = intent.getLongExtra(
                        Audio509856_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    theList = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even if a playlist came back, the status
                    // becomes CANCELLED_LOADING and an error broadcast is sent instead of
                    // PLAYLIST_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (theList != null) {
                        if (theList != null) {
                            Intent bdIntent = new Intent();
                            bdIntent.setAction(Audio509856_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a load that succeeded and
                            // was not cancelled.
                            currentPlaylist = theList;
                            bdIntent.putExtra(Audio509856_PlaylistManager.EXTRA_FILENAME, filename);
                            bdIntent.putExtra(Audio509856_PlaylistManager.EXTRA_PLAYLIST_ID, theList.id);
                            broadcastManager.sendBroadcast(bdIntent);
                        }
                    } else{
                        Intent bdIntent = new Intent();
                        bdIntent.setAction(Audio509856_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        bdIntent.putExtra(Audio509856_PlaylistManager.EXTRA_STATUS, status.name());
                        bdIntent.putExtra(Audio509856_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bdIntent);
                    }
                }
            } else if (Audio509856_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first; every path below ends in EXPANDED,
                // CANCELLED_EXPANDING or ERROR_EXPANDING, and an EXPANDED result may go on to
                // SAVING and then SAVED.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                String playlistId = null;
                Playlist expandedList = null;
                if (original != null) {
                    playlistId = original.id;
                    // An absent resource id reads as 0, which names no resource, so callers must
                    // supply all four array ids for getStringArray to succeed.
                    int filesId = intent.getIntExtra(Audio509856_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(Audio509856_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(Audio509856_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(Audio509856_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the filename to save the expanded list under, plus the option
                    // whether to save or not.
                    String expandedPlaylistFilename = intent.getStringExtra(Audio509856_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean theSaveExpandedPlaylistFlag =
                            !"".equals(expandedPlaylistFilename) &&
                                    intent.getBooleanExtra(Audio509856_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came in before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so a cancel can reach it, and it
                            // takes the original's id, name and descriptive fields.
                            expander = new PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                expander.description = original.description;
                                expander.imageUrl = original.imageUrl;
                                expander.author = original.author;
                                expander.copyright = original.copyright;
                                // The four arrays are handed to addTracks together, and build
                                // produces the new playlist.
                                expandedList = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during expansion is reported even when build returned a list.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedList != null) {
                        // Order here: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced, PLAYLIST_EXPANDED broadcast, then an optional save that moves
                        // the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);
                        if (expandedList != null) {
                            Intent bdIntent = new Intent();
                            bdIntent.setAction(Audio509856_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            bdIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedList;
                            bdIntent.putExtra(Audio509856_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(bdIntent);
                        }
                        if (theSaveExpandedPlaylistFlag) {
                            savePlaylist(expandedList, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio509856_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist under the requested filename; a null playlist
                // or missing filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio509856_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio509856_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio509856_PlaylistManager.ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null) {
                    loader.state = Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist jobs one at a time on a background worker thread and keeps one process-wide
 * current playlist. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * Playlist.Loader and checks how old it is. EXPAND rebuilds the current playlist with tracks from
 * resource arrays through Playlist.PlaylistExpander and can go on to save it. SAVE writes the
 * current playlist to a file. Every state change goes through setStatus, which keeps the status in
 * a field and also persists it, so the static helpers can read it from any context. Results go out
 * as local broadcasts. A CANCEL intent is caught in onStartCommand, where it flags whatever loader
 * or expander is running.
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

public class Audio509857_PlaylistManager extends IntentService {

  public Audio509857_PlaylistManager() {
    super("Audio509857_PlaylistManager");
  }
  
  /**
   * Replaced by each load and save. It is volatile because onStartCommand and onDestroy run on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND in this service
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * In-memory copy of the status, used for the STATUS extra of broadcasts. Other components read
   * the persisted copy through readStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Prefix of the action and broadcast strings used below. The extra keys use a shorter prefix
   * without Audio509857.
   */
  public static String getActionPrefix() {
    return "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Static, so it outlives service instances. LOAD and EXPAND replace it only on success; SAVE and
   * EXPAND read it.
   */
  private static Playlist currentPlaylist;

  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.LOAD",
        null, context, Audio509857_PlaylistManager.class);
    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", filename);
    // 0 means no age limit in loadPlaylist. An intent without this extra gets onHandleIntent's
    // one-day default instead.
    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  // returns the loaded playlist, or null if it is stale, cancelled or could not be loaded
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.Loader();
    if (loader != null) {
      try {
        // Taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // If the loader reports cancelled, nothing is built, no status is set here (it stays
        // LOADING) and null is returned. A failed load sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // For example, a maxAge of 86,400,000 (one day) and a timestamp two days old give an age
          // of 172,800,000, which is STALE and returns null. A timestamp in the future gives a
          // negative age, which is also stale unless maxAge is 0 or less.
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            result = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN if no status has ever been stored. Enum valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
        "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so the write can finish. A pending or running load is
    // marked cancelled instead.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) ) {
      loader.state = Playlist.Loader.State.CANCELLED;     
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.LOAD".equals(action)) {
      // Persisted first so that isLoadingOrExpanding reports true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      Playlist playlist = null;
      String filename = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME");
      long maxAgeMillisecs = intent.getLongExtra(
          "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // ERROR_LOADING is set before broadcastError because the broadcast copies the status field.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAgeMillisecs);
      
      // Checked after loading because a CANCEL can arrive on the main thread mid-load. An expander
      // left cancelled by an earlier EXPAND also counts.
      if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Null covers stale, missing and failed files alike; receivers tell them apart by the STATUS
      // extra, which holds the value set in loadPlaylist.
      if (playlist == null) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
        return;
      } 
      if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced only here, after a successful load, so a failed load keeps the previous
        // playlist.
        currentPlaylist = playlist;
        broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(broadcast);
      }      
    } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist during
      // expansion.
      Playlist myCurrentPlaylist = currentPlaylist;
      if (myCurrentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = myCurrentPlaylist.id;
      // All four resource ids are required. A missing extra leaves 0, which is not a valid
      // resource id, so getStringArray would throw Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra(
          "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra(
          "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME");
      // Needs the flag to be true and the filename to be non-empty. A null filename passes this
      // check, but savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
          "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, myCurrentPlaylist.id);
        return;
      } else {
        Resources resources = getResources();
        if (resources != null) {
          expander = new Playlist.PlaylistExpander(myCurrentPlaylist.id, myCurrentPlaylist.name);
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);

            // Carries the current playlist's metadata over, so the expanded playlist differs only
            // in its tracks.
            expander.description = myCurrentPlaylist.description;
            expander.imageUrl = myCurrentPlaylist.imageUrl;
            expander.author = myCurrentPlaylist.author;
            expander.copyright = myCurrentPlaylist.copyright;

            playlist = expander
                .addTracks(files, titles, descriptions, types)
                .build();
          }
        }
      } 
      // Checked after build because a CANCEL during addTracks flags the expander.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before the PLAYLIST_EXPANDED broadcast goes out.
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
          localBroadcastManager.sendBroadcast(broadcast);
        }
        // Runs in the same worker call, so the status goes EXPANDED, SAVING, then SAVED or
        // ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(playlist, filename);
        }
      }      
    } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // A null current playlist or filename makes savePlaylist report ERROR_SAVING.
      savePlaylist(currentPlaylist,
          intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME"));
    } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.CANCEL".equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // at once instead of waiting behind the running job. The intent is still passed to super and
    // later reaches onHandleIntent, where it does nothing.
    if (intent != null && "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.CANCEL"
        .equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Loader.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service also runs onDestroy, which repeats the cancellation checks.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Wraps the playlist in a new Loader that replaces the field, so onDestroy sees the SAVING
   * status and leaves it running. Success returns early. Bad input or an IOException falls through
   * to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      } 
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus value) {
    this.status = value;
    SharedPreferences prefs = getSharedPreferences(
        "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", value.name());
        // commit writes synchronously, so a readStatus call on another thread sees the new value
        // before the next step runs.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers must call setStatus first. FILENAME and PLAYLIST_ID
   * are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcast);
  }
}

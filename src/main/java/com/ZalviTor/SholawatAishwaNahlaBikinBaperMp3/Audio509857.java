/*
 * Shows one playlist as a list and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and a playlist manager service loads, expands and saves the
 * list in the background. Data arrives mostly by local broadcasts: PlaylistManagerReceiver
 * installs new playlists, AudioServiceReceiver mirrors player state into the controls, and the
 * service connections reconcile the local and service playlists when they connect. Bindings and
 * receivers live from onStart to onStop; onCreate either builds the playlist from resources or
 * asks the manager for it. The track-info dialogs are driven by pendingItem and the trackInfo
 * fields, which survive recreation through the saved state bundle. Context-menu actions cover
 * info, sounds, sharing and cache control, with a two-step permission chain for setting sounds.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/** Displays the tracks of a playlist and shows playback controls to start, pause, or stop playing. */
public class Audio509857 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /** Saved instance state keys. */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Each key pairs a put in onSaveInstanceState with a get in onCreate. A key read without its
     * put yields null, false or the given default, so renaming only one side silently drops that
     * piece of state on the next recreation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /** Dialog ids for showDialog; the Audio509857_* track-info helpers use the same numbers. */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog also triggers the fetch: onPrepareDialog starts a new fetch for
     * pendingItem every time this dialog is shown, and its cancel listener stops the running one.
     * The track info dialog is then filled from the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Also used as permission request codes and dispatched in onRequestPermissionsResult. */
    private static final int REQUEST_GET_RINGTONE = 1;
    /**
     * getSoundType turns these three codes into RingtoneManager types, and
     * onRequestPermissionsResult accepts only these three before calling setItemAsSound; any other
     * request code goes to the superclass.
     */
    private static final int REQUEST_GET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_GET_ALARM_SOUND = 3;

    /** Activity result code for the system write settings screen, checked in onActivityResult. */
    private static final int ANDROID_WRITE_SETTINGS_REQUEST_CODE = 50;

    /** 24 h × 60 min × 60 s × 1000 ms. */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so one checker serves every instance of the activity; isParentReachable passes it
     * this activity and the theme name "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /** Service connection to play audio items and automatically unbind/rebind when system brings activity in/out of focus */
    private AudioService audioService;
    /**
     * Called on the main thread once the bindService call from onStart or playTrack connects. It
     * loads the service reference, refreshes the controls, restores blinking, reconciles the
     * playlists and plays a requested track, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a LocalBinder, or the cast throws. serviceReference.get() may
            // still give null, which is why the later steps check audioService again instead of
            // assuming it is set.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls first show whatever the service was already doing.
            updatePlaybackUi();

            // Restart blinking if the service is paused on our playlist.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A Paused broadcast may have been sent while this activity was not registered, so
                // the blink is started from the service's current state instead.
                blinkTimer.start();
            }

            // Reconcile the two playlists. An empty service takes ours. The same playlist makes us
            // adopt the service copy. A foreign playlist is left alone.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A size of 0 counts as empty, so a service left with an emptied list takes ours
                // just as one with no list at all.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty. Use local playlist
                    audioService.setPlaylist(playlist);
                    // The same two resets follow in the branch below; a foreign playlist leaves
                    // the service's startPosition and auto-resume setting untouched.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service may have changed the modes of the same playlist. Use its copy,
                    // and point the adapter at that same object.
                    playlist = servicePlaylist;
                    // The reassignment above means the local field now names the service's object,
                    // so later changes the service makes to it are seen here as well.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // The adapter is pointed at the same object, so the list and the service read
                    // one playlist from now on.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track named by the launch intent is played once.
                if (autoPlayTrack >= 0) {
                    // playTrack needs both the playlist and the service, so the requested track
                    // waits here or in refreshPlaylistView, whichever first finds both present;
                    // the other then sees -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }

            // The icons follow the saved preferences, not the playlist just adopted.
            updateShuffleIcon(getShuffleMode());
            // getShuffleMode and getRepeatMode read the settings preferences on each call, so both
            // icons follow what setShuffleMode and setRepeatMode last stored.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference, and only onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * serviceBound becomes true on connection and false on disconnect or in onStop. serviceBinding
     * is set just before bindService and reset only in onStop, so the two flags together keep
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set while AudioCacheService is bound. Callers send an intent to the service instead when it
     * is null.
     */
    private AudioCacheService cacheService;
    /**
     * Unlike the player connection, this one starts work at once: it prepares the cache files and
     * scans the playlist's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheService.switchFile("audio_cache.dat");
            // The calls keep this order: switchFile first, then the load of this activity's own
            // cache file, then the scan. startCacheTask returns without work while the playlist is
            // still null, and refreshPlaylistView starts the scan again once a playlist is shown.
            cacheService.requestLoad("Audio509857_cache.dat");
            startCacheTask();
        }

        // cacheService and cacheBound are left as they are here; onStop resets cacheBound after
        // unbinding.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    };
    /** True from bindService in onStart to unbindService in onStop. */
    private boolean cacheBound;
    /**
     * Set in onCreate and used by most handlers to reach the PlaylistAdapter; the adapter itself
     * is created lazily in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListPosition reads the first fully visible row through it, and refreshPlaylistView
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    // Broadcast receivers
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Both receivers exist only between onStart and onStop. onStart creates one only while the
     * field is null, and onStop sets it back to null after unregistering, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set first thing in onCreate; receivers registered through it are called on the main thread,
     * so they may touch views and fields directly.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown on screen. It is built in onCreate, replaced by the PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts, and may be swapped for the service's own object in
     * onServiceConnected, so it can be the very object the service plays from.
     */
    private Playlist playlist;

    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitleText. Saved across recreation and compared with the no-track
     * string.
     */
    private String statusText;

    /** Cleared in onStop and looked up again by updatePlaybackUi. */
    private SeekBar seekBar;
    /**
     * These three views are found lazily by their setters. Only titleView is cleared in onStop
     * among them; currentTimeView and totalTimeView stay cached for the activity's lifetime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Found once in onCreate; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Replaced by applyToolbarColors in onCreate and again when a swatch arrives. */
    private int activeColor = 0xDFFFFFFF;
    /**
     * applyToolbarColors recomputes inactiveColor from activeColor each time, so the two always
     * change together.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /** Whether the refresh spinner has to be started once the refresh action exists. */
    private boolean refreshSpinning;

    /** The refresh menu item. */
    private MenuItem refreshItem;

    /** True if playlist can be expanded. */
    private boolean playlistExpandable;

    /** If true the Refresh toolbar action is shown. */
    private boolean needRefreshAction;

    /** True if the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * Inflated once in onCreateDialog for the track info dialog and reused afterwards.
     * onPrepareDialog and onSaveInstanceState check it for null before reading its views;
     * showTrackInfoSection does not, and is only called after that check.
     */
    private View trackInfoView;

    /** Scroll offset of the track info dialog, restored after the dialog has been laid out. */
    int trackInfoScrollY;
    /**
     * Filled by setTrackInfo or by the track-info helper classes just before
     * showDialog(DIALOG_TRACK_INFO), saved in onSaveInstanceState and read back in onCreate.
     * onPrepareDialog hides every section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** Non-null while a track info fetch is pending; saved across recreation. */
    AudioItem pendingItem;
    /** The running fetch. It is cancelled from the progress dialog's cancel and in onDestroy. */
    MetadataTask pendingTask;
    /** The url of a stream whose status page could not be read (Audio509857_ResultHandler). */
    volatile String lastBad7Html;

    /**
     * Holds the visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /** Created on the main thread along with the activity, so posted runnables run there. */
    private final Handler handler = new Handler();

    /** Cancelled in onStop. */
    private CachePlaylistTask cacheTask;

    /** The app-name resource id used for sharing when there is no track; -1 until onCreate. */
    private int appNameResId = -1;

    /** Track to play once the playlist is ready, or -1. */
    private int autoPlayTrack = -1;

    // Temporary request parameters
    private int permissionRequestCode = -1;
    /** Holds the list position of a pending sound request; -1 when there is none. */
    private int permissionPosition = -1;

    /** Updates the cache state of the playlist items. */
    final class CachePlaylistTask extends AsyncTask {
        /** Must be set before execute(); the scan reads the activity's fields directly. */
        Audio509857 activity;

        /**
         * Runs off the main thread and reads the activity's playlist, cacheService and
         * audioService directly. Both loops test isCancelled on each row, so a cancel from onStop
         * or startCacheTask ends the scan at the next row.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache state is written, so onPostExecute repaints the list only if
            // some row changed.
            boolean changed = false;

            // Without a playlist or a bound cache service the scan writes nothing and returns
            // false, so no repaint follows.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once, so a change made while the scan runs applies only
                // from the next scan.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, the row of the current track also gets a live state.
                // Without one, only downloaded files are rechecked.
                if (activity.audioService != null) {
                    // playlistOwnsService decides whether the service's current item is used at
                    // all. For a foreign playlist currentItem is AudioItem.empty(), and the
                    // PLAYING and STREAMING reset below can apply to every row.
                    boolean playlistOwnsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistOwnsService) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // Rows are matched to the service's item with isSameTrack rather than
                            // by list index.
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only rows the cache service reports as downloaded go through the pin
                            // and status checks; every row still reaches the current-item step
                            // below.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A pinned item whose file is gone loses its pin; a DOWNLOADED one
                                // with its file present gets pinned, without it drops to NONE.
                                if (cacheItem.pinned) {
                                    // With caching turned off, fileExists is false whatever is on
                                    // disk, so every pinned row loses its pin on this scan.
                                    boolean fileExists = (cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    // Example: a DOWNLOADED row whose file is on disk with caching
                                    // on becomes pinned; the same row with caching off is reset to
                                    // NONE. Both outcomes count as a change.
                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // With auto-download on, a QUEUED item is queued again on every
                                // scan. Live streams and unplayable items are skipped.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    // Only rows that can be downloaded are queued again; the
                                    // Download context action checks the same two conditions.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playlistOwnsService || !isCurrentItem)) {
                                    // If playlist isn't service playlist or track isn't playing, set to stopped
                                    activity.cacheService.updateStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row of our playlist mirrors the player: STREAMING or
                            // PLAYING while it runs, PAUSED when paused.
                            if (playlistOwnsService && isCurrentItem) {
                                // isPlaying is asked before isPaused. Any other player state takes
                                // the continue below, so it writes nothing and does not set
                                // changed.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status cacheState = (activity.audioService.isStreaming()) ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    activity.cacheService.updateStatus(uri, cacheState);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service is not running.
                    int count = activity.playlist.size();
                    // Without a player every row is judged by its cache entry alone: no row is
                    // treated as current, and PLAYING or STREAMING states are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                    } else {
                                        // A pinned row whose file still exists needs no update, so
                                        // it skips the changed flag.
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        // As in the branch above, the file check decides between
                                        // pinning the DOWNLOADED row and resetting it to NONE.
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    // Not pinned and not downloaded
                                    continue;
                                }

                                // Reached only after setCached or updateStatus has written
                                // something for this row.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask hands an Object to onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast cannot fail because doInBackground returns a Boolean on every path.
            boolean changed = ((Boolean)result).booleanValue();

            // notifyDataSetChanged has to run here on the main thread, not in doInBackground.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onStart admits the four actions handled below; any other action
            // falls through every branch and does nothing.
            String action = intent.getAction();

            // AudioService is playing or last played a playlist that isn't this one.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // The extra must carry a PlaybackState name; valueOf throws for a missing or unknown
            // name, and the exception ends onReceive.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: show its title, switch to the pause button and reset
                    // the position to 0:00.
                    case Preparing:
                        // Before the connection arrives audioService is null and the title stays
                        // as it was.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // true only asks for the pause button; updatePlayPauseButtons still shows
                        // play unless the service holds our playlist.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // seekBar is null after onStop until updatePlaybackUi looks it up again,
                        // so the progress reset is skipped then.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stopped player clears the title, unless the title already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Example: statusText "Song" becomes ""; a statusText equal to the
                            // no_track text, or null, stays as it is.
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi refreshes title, times and seek range and, while
                        // playing, schedules progressUpdater, which keeps reposting itself every
                        // second.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The current time blinks while paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // blinkTimer flips currentTimeView's visibility on each tick until
                        // stopBlinking, which the other three states call.
                        blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Update play/pause icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Runs for every state, including the default branch, so the rows' play and pause
                // icons follow each change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar exists.
                if (seekBar != null) {
                    // The same int drives the seek bar and the label. A broadcast without the
                    // extra reads as 0 and shows the start of the track.
                    int position = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. A stopped service blanks the title
                // instead, matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // Example: an empty text shows no_track. A non-empty text while the service is
                    // Stopped and the title is not no_track clears the title instead. In every
                    // other case the text is shown as sent.
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                // setTrackTitleText also stores the text in statusText, which the Stopped branch
                // and updatePlaybackUi compare later.
                setTrackTitleText(nowPlaying);
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR".equals(action)) {
                // ERROR shows its message in the title line.
                String message = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service, which is started by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch runs on the main thread through LocalBroadcastManager, so it may
            // replace playlist and touch the views directly.
            String action = intent.getAction();

            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the AudioService is bound and plays no playlist or our playlist. It must
                // be computed before playlist is replaced.
                boolean ownPlaylist = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // getCurrentPlaylist reads the manager's static slot, the same one that
                // expandPlaylist and savePlaylist fill before starting the service.
                Playlist newPlaylist = Audio509857_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and the UI as they were; nothing else in
                // this branch runs.
                if (newPlaylist != null) {
                    // The user's saved shuffle and repeat choices override whatever modes the
                    // loaded playlist carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();

                    // The field is passed here, so inside syncServicePlaylist the names playlist
                    // and newPlaylist refer to the same object.
                    syncServicePlaylist(playlist);

                    // List has probably changed. Re-scan and refresh.
                    refreshPlaylistView();
                    // The icons are set from the preferences, the same values just written into
                    // the playlist.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded playlist is saved back with the applied modes.
                    savePlaylist();

                    // Only a service holding no playlist, or our previous one, is switched over.
                    if (ownPlaylist) {
                        // audioService is non-null here because ownPlaylist can only be true when
                        // it is. syncServicePlaylist may already have handed the playlist over;
                        // this repeats the hand-over for a service that held no playlist or our
                        // previous one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the service holds the new playlist, so isServicePlayingPlaylist
                    // and the controls reflect it.
                    updatePlaybackUi();

                    // Restart the pause blink here, because updatePlaybackUi only toggles the
                    // buttons.
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist: build one by expanding. The expansion saves its result
                // afterwards.
                expandPlaylist();
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the LOADED branch. There is no save here because expandPlaylist
                // asked the manager to save after expanding.
                boolean ownPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist newPlaylist = Audio509857_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();

                    // Same sequence as PLAYLIST_LOADED: sync first, then refresh the list and
                    // icons, then hand the playlist to a service that owned the old one.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (ownPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion has a visible effect, which is ending the refresh spinner.
                String status = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS");
                // status is compared by enum name; any other status, or a missing one, changes
                // nothing.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    stopRefreshSpinner();
                }
            }
        }
    }

    /**
     * Hands the specified playlist to the AudioService, keeping the current track of the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise nothing is handed over and the
        // service keeps its state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the new one is handed over directly, without carrying an
            // index across.
            if (servicePlaylist != null) {
                Playlist.beginSync();

                // matches is called with the field playlist, which both callers set to newPlaylist
                // first, so this compares the service list with the new one. When they match, the
                // index work is skipped and only the player state is carried over.
                if (!servicePlaylist.matches(playlist)) {
                    // A service busy with an unrelated playlist keeps its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // This return also skips setPlaylist and the startPosition reset below, so
                        // the service keeps its list untouched.
                        return;
                    }

                    // The service index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item, then by its url.
                    int requestedIndex = servicePlaylist.currentIndex();
                    // Example: the service index is 2, but the service now plays an item that is
                    // row 5 of the new list; row 2 fails areSameTrack, indexOf finds 5, and row 5
                    // becomes current. If neither indexOf nor indexOfUrl finds it, the index stays
                    // -1.
                    if (requestedIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(requestedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            requestedIndex = newPlaylist.indexOf(item);
                            if (requestedIndex == -1) {
                                requestedIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            requestedIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(requestedIndex)) {
                        newPlaylist.setCurrentIndex(requestedIndex);
                    }
                }

                // The new playlist takes over the player state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or when the two playlists match or are the
            // same.
            audioService.setPlaylist(newPlaylist);

            // Jump current index back to first item.
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns name and parentheticals for the specified audio item, inside the listening_to text.
     */
    private String getTrackLabel(AudioItem item) {
        // Example: title "Intro", album "Live", year "1999" and no artist give "Intro (Live,
        // 1999)". Adding artist "A" gives "Intro (A, Live, 1999)".
        String text = "";
        // A title is needed for the detailed form; the parentheses list only the non-empty parts,
        // always in the order artist, album, year.
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }

                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            // The url is appended after a single space.
            if (item.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            // Without a title only the url is used; artist, album and year are ignored.
            text = item.url;
        }

        // Build a complete sentence with the title in it
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields with the title and description of the item and the Shoutcast details.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastText;
        // none() is compared by identity, so only that shared instance counts as no data; any
        // other TrackMetadata, even an empty one, takes this branch.
        if (info != null && info != TrackMetadata.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" with song "Song" gives "Radio", two line separators,
            // then "Song". An empty song title keeps just the item title.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // Any non-zero status counts as online. The five lines are: status, current and
            // unique listeners, peak, maximum, and bitrate.
            shoutcastText = getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // item is read in both branches without a null check, so callers must pass a track.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from a previously shown track do not
        // reappear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, never from the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for the specified stream item.
     * Audio509857_ResultHandler calls it with the parsed status page.
     */
    void onParsedShout(final AudioItem item, final TrackMetadata info) {
        // Clearing the pending fields first means onDestroy will not cancel, and
        // onSaveInstanceState will not save, a request that has already finished.
        pendingTask = null;
        pendingItem = null;
        // The dialog work is posted to the main-thread handler, so this method may be called from
        // a background callback. The fields above are cleared at once, the dialogs only when the
        // post runs.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // removeDialog discards the progress dialog, so the next request builds a fresh
                // one and onPrepareDialog starts a new fetch.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // setTrackInfo fills the fields before showDialog, because onPrepareDialog reads
                // them when the info dialog is prepared.
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * True only for a non-null url that is not the one whose status page failed last.
     */
    private boolean differsFromLastBad7Html(String url) {
        // Example: with lastBad7Html set to "u", url "u" gives false and url "v" gives true; while
        // lastBad7Html is null, every non-null url gives true.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must be set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509857_activity_title);

        // Inflate the music controls; with NO_ID the inflated root keeps its own id.
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            container.setLayoutResource(R.layout.music_controls);
            container.setInflatedId(View.NO_ID);
            // The controls must exist before the button lookups below; without the stub each
            // lookup returns null and its listener is skipped.
            container.inflate();
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other four buttons only need this activity as click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The share action falls back to the app name found through this id when nothing is
        // playing.
        appNameResId = AppInfo.getResourceId(this);

        // True if the track info dialog was showing or was being prepared
        boolean trackInfoActive = false;
        // Restore the dialog and toolbar state saved in onSaveInstanceState. A restored pending
        // item means a track info fetch was in progress, which counts as active.
        if (savedInstanceState != null) {
            // Fields whose key is missing from the bundle come back as null, false or 0, which the
            // later code treats as nothing to restore.
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoActive;
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // pendingItem is restored so that onPrepareDialog has an item again if the progress
            // dialog is shown after recreation.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Shows the saved status right away, before the service binds.
                setTrackTitleText(statusText);
            }
            // A spin requested before recreation is restored here and started once
            // onCreateOptionsMenu has the refresh item.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            // These flags are restored first; the branch below recomputes playlistExpandable
            // unless the manager is busy with this playlist.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // When the manager is already loading, no second load is started, and its broadcast
        // delivers the playlist.
        if (!Audio509857_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists arrive from the manager service asynchronously. Others are
            // built here synchronously from resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509857_track_types, R.array.Audio509857_track_files);

            // Expandable playlists take the asynchronous path: the refresh action is shown and the
            // stored copy is requested from the manager.
            if (playlistExpandable) {
                // Show the refresh toolbar action
                needRefreshAction = true;

                // Reload the cached playlist if it is older than one day; while the track info
                // dialog is showing or pending, any age will do.
                long expiresMillisecs = (!showingTrackInfo && !trackInfoActive) ? ONE_DAY_MILLISECS : 0L;
                // The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; until it
                // arrives, playlist keeps its earlier value, which is null on a fresh start.
                // Example: a fresh start sends 86400000 ms as the maximum age, while an active
                // info dialog sends 0.
                loadPlaylist(expiresMillisecs);
            } else {
                // Playlist is not expandable. Initialize it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Base path and id match those in expandPlaylist; keep both builders in step.
                expander.basePath = "Audio509857/playlist_950645_417767_509857";
                // fromResources reads the same four resource arrays that expandPlaylist sends to
                // the manager, so both paths build from one source.
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio509857_track_files, R.array.Audio509857_track_titles, R.array.Audio509857_track_descriptions, R.array.Audio509857_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClass = getClass().getName();

                // playlist is set synchronously on this path, so the list can draw before any
                // service binds.
                playlist = tracksExpander.build();

                // Refresh list view
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags here, and needRefreshAction follows
                // playlistExpandable directly.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509857_track_types, R.array.Audio509857_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again for an expansion that is still running.
            if (Audio509857_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Play sounds from music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad view is filled again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // -1 selects colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Loads the playlist from the stored file if it is newer than the specified max age.
     *
     * @param expiresMillisecs maximum age of the stored playlist in milliseconds
     */
    private void loadPlaylist(long expiresMillisecs) {
        // Asynchronous. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.LOAD", null, this, Audio509857_PlaylistManager.class);
        // The file name must stay equal to the one used by savePlaylist, expandPlaylist and the
        // download-and-play load intent, so all of them read and write one stored playlist.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509857_playlist.json");
        // Sent as a long; onCreate passes 86400000 or 0, and onRestart passes 86400000.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillisecs);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509857_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the repeat and shuffle menu items according to the current modes

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the on item.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF, and any mode without a case below, checks the off item.
                int id = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item = menu.findItem(R.id.share);
        if (item != null) {
            // The share item is forced into the toolbar with its own icon, whatever the menu
            // resource says.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        // Only show the refresh option if the playlist is expandable
        if (needRefreshAction) {
            // refreshItem is the item startRefreshSpinner and stopRefreshSpinner expand and
            // collapse.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spin requested before the menu existed, from onCreate or restored from the
            // bundle.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // Cleared so the spinner calls do nothing when the action has been removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel an in-flight metadata fetch so its listener does not post dialog work to a
        // destroyed activity.
        if (pendingTask != null) {
            // The field is cleared after cancelling, so the progress dialog's cancel listener
            // finds nothing left to stop.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // audioService is dropped last; onStop has already unbound the player by this point.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items, so the superclass gets the item at the end.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String subject = "";

                // Subject priority: the service's title and url, then the label of our playlist's
                // current item, then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // Example: now-playing text "Song" with a shareable current item gives the
                        // listening_to sentence for "Song", a space and the item's url; an
                        // unshareable item gives the sentence alone.
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Used only when the service has no track; currentIndex -1 means no current
                    // row, and the app-name text follows below.
                    subject = getTrackLabel(playlist.getCurrentItem());
                }

                // Use the app name if there is no track to share
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // The stop is sent as an intent with the service's own stop action, not as a
                    // direct call on the bound service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            // Always reports that there is no current track, and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle items leave result false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one they go to the
                // superclass and no mode is stored.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // Record list position now since it could change as we update the list. The
                // spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
                saveListPosition();
                // saveListPosition has run first, so refreshPlaylistView can scroll back to the
                // row once the expanded list arrives.
                expandPlaylist();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Nothing happens before the service connects.
                    if (audioService != null) {
                        // Play always hands our playlist to the service, replacing whatever it
                        // held.
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 with the hand-over, as in playTrack.
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Index 0 is used only when playlist is null; otherwise currentIndex() is
                        // sent as it is.
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.currentIndex();
                        }
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
                        // PLAYER_TYPE 0 is the same value onStart sends with its bind intent.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause is sent whatever playlist the service holds.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays another playlist, prev and next only move our list's
                    // current index and do not start playback.
                    if (isServicePlayingPlaylist()) {
                        // isServicePlayingPlaylist is true only with a non-null audioService, so
                        // audioService is set here.
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // previous and next move only the local index; notifyDataSetChanged then
                        // redraws the row marked as current.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // setShuffleMode saves the new mode, so the next tap reads it back from
                        // the preferences.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the SharedPreferences that hold the shuffle and repeat settings. It is separate
     * from getPreferences(), which holds the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode setting from the activity shared preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored value must be a RepeatMode constant name; valueOf throws otherwise.
        return Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Returns the shuffle mode setting from the activity shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // As with the repeat mode, a stored string that is not a ShuffleMode name makes valueOf
        // throw.
        return Playlist.ShuffleMode.valueOf(getSettingsPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the saved preferences,
     * then shows toastString if it is non-empty. mode must not be null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            // The service gets the mode through its setter, the local playlist through its field;
            // with no service or playlist that step is skipped and the preference is still saved.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update repeat menu icon
        updateRepeatIcon(mode);

        // Save repeat mode in activity settings; commit writes before returning.
        getSettingsPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();

        if (toastString != null && toastString.length() > 0) {
            // A null or empty toastString, as sent from the options menu, changes the mode without
            // a toast.
            showToast(toastString);
        }
    }

    /**
     * Updates the shuffle icon to reflect the specified shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Looked up on every call rather than cached; a missing button makes the call do nothing.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle-on keeps the current drawable and only recolors it.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat button by mode: OFF and ALL_TRACKS share the plain repeat drawable and
     * differ only in tint, while ONE_TRACK uses the repeat-one drawable in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode to the specified value, displays toast to user, and changes the shuffle button icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set the playlist mode; choosing SHUFFLE reshuffles every time.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            // The service's playlist may be a different object, or the same object as ours after
            // onServiceConnected adopted it.
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The service playlist takes the mode even when it is not ours.
            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only when it is not the very object shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isEquivalent(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(mode);

        // Save shuffle mode in activity settings
        getSettingsPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Expands refreshItem's action view, or defers the request through refreshSpinning until
     * onCreateOptionsMenu sets refreshItem and calls this again.
     */
    private void startRefreshSpinner() {
        // If the refresh item doesn't exist yet, start spinning once the menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Cleared once applied, so a later menu creation does not start the spin again.
            refreshSpinning = false;
        } else {
            // Kept in refreshSpinning and saved in the bundle, so recreation keeps the request.
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists; called when an expansion ends, when it
     * fails, and from onStop.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops a deferred start.
        refreshSpinning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to AudioService while visible to sync with it
        if (!serviceBound && !serviceBinding) {
            // serviceBinding prevents a second bindService call while the first connection is
            // pending.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; playTrack binds with its
            // play intent instead.
            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService while visible, as to AudioService.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a bind that fails is tried again on the
            // next start and is never unbound.
            cacheBound = bindService(new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created once per start and released in onStop, which keeps register and
        // unregister calls paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registered through the local broadcast manager, so only broadcasts sent inside this
            // app reach it.
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Set the state of the play and pause buttons and the time views.
        updatePlaybackUi();
    }

    /**
     * Updates the title and time labels on the music controls and enables the seek bar
     * while the service is playing our playlist.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Without a seek bar in the layout nothing else is updated here, title and buttons
        // included.
        if (seekBar != null) {

            // The controls are live only while the service holds our playlist. Otherwise they
            // reset to 0:00 and show the no-track text.
            if (audioService != null && isServicePlayingPlaylist()) {

                // The seek bar is enabled whenever the service holds our playlist, even while it
                // has no track.
                seekBar.setEnabled(true);

                // With no track the range and time labels stay as they were, and only the progress
                // is reset.
                if (audioService.hasTrack()) {
                    // Max, progress and both time labels share the service's position and duration
                    // unit. -1 means unknown and shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unset or showing no-track, so status and
                    // error messages stay visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Example: a statusText holding an error message is kept; a statusText
                        // that is null or equal to no_track is replaced by the now-playing text.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    seekBar.setProgress(position != -1 ? position : 0);
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    int totalTimeMillisecs = audioService.getDuration();
                    setTotalTimeText(totalTimeMillisecs != -1 ? TimeFormatter.format(totalTimeMillisecs) : "0:00");

                    // Update the UI once per second while the service is playing
                    if (audioService.isPlaying()) {
                        // Each call posts one more update; progressUpdater then reposts itself
                        // every 1000 ms while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                        // Only user drags seek, so progress set from code does not feed back into
                        // the player.
                        if (fromTouch && audioService != null) {
                            // Checked again because the service may have switched playlists after
                            // this listener was set.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            // The time label follows the drag even when the seek itself is
                            // skipped.
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                // isPlaying is passed, so pause shows only while the service actually plays.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or another playlist: seeking is disabled and the rows are repainted
                // so none shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // The title shows no_track here, which later lets updatePlaybackUi replace it with
                // the now-playing text.
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Reset all tracks to not playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding; a finished expansion saves
        // on its own.
        if (playlistExpandable && !Audio509857_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist first puts the playlist into the manager's static slot, then starts the
            // save.
            savePlaylist();
        }

        // Cancel the cache scan; its result would arrive after the UI has stopped.
        if (cacheTask != null) {
            // cancel(true) stops the scan at its next isCancelled check, and its repaint in
            // onPostExecute is skipped.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Blinking stops with the screen; the reconnect of the next start resumes it while paused.
        stopBlinking();

        // Unbind from the services
        if (serviceBound || serviceBinding) {
            // Both flags are reset so onStart binds again. A bind whose connection has not
            // arrived is unbound too.
            unbindService(playerConnection);
            // serviceBinding is reset too, so a bind still pending when the activity stops does
            // not block the next onStart.
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to view objects; the setters and updatePlaybackUi find them again.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshSpinning, so a deferred start is not carried
        // into the next start.
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the list position and player state so the user can return to the same position.
        saveListPosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the reused track info view each time the dialog is shown.
        if (id == DIALOG_TRACK_INFO) {
            // Does nothing until onCreateDialog has inflated trackInfoView.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // The title line is never hidden: an empty or null title shows the
                    // track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section (heading, divider line, text) is shown only when its value is
                // non-empty.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset is restored only when the description section is shown.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    // Restore the scroll position once the dialog is laid out; trackInfoScrollY
                    // is read when the post runs.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem. Live streams query their Shoutcast status page,
            // assets are read from the app's assets, and anything else is read by url.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams take their own path and never reach the metadata readers below.
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed before is not asked again; the dialog
                    // then opens with the item's own fields.
                    if (differsFromLastBad7Html(item.url)) {
                        // The fetch runs asynchronously; the progress dialog stays up until the
                        // result handler answers.
                        Downloader shoutcastTask = new Downloader(new Audio509857_ResultHandler(this, item));
                        // Kept so the progress dialog's cancel and onDestroy can stop the fetch.
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    // A stream that failed before gets TrackMetadata.none(), so setTrackInfo shows
                    // only the item's title and description and no Shoutcast block.
                    onParsedShout(item, TrackMetadata.none());
                    return;
                }

                // Shared by the asset and url fetches; it answers on the main thread.
                InfoCallback metadataListener = new Audio509857_InfoHandler(this, item);

                if (item.isAsset()) {
                    // pendingTask is set before execute, so cancelling the progress dialog reaches
                    // this task.
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String folder = playlist.folder;
                        // playlist must be set here, since its folder is read without a null
                        // check.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                        // openFd throws IOException when the asset cannot be opened, which the
                        // catch turns into a dialog with the item's own fields.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // Nothing to read: the dialog still opens, with the item's own fields.
                        e.printStackTrace();
                        // Posted rather than run directly, so the helper runs after
                        // onPrepareDialog has returned and the progress dialog is up.
                        handler.post(new Audio509857_ShowInfoTask(this, item));
                    }
                    return;
                }

                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                pendingTask = urlTask;
                // Anything that is neither a live stream nor an asset is read from its url by
                // UrlMetadataTask.
                urlTask.execute(new String[]{item.url});
                return;
            }

            // No pending item: close the progress dialog and say so. Posted so the removal runs
            // after the dialog has been shown.
            handler.post(new Audio509857_UnableInfoTask(this));
        }
    }

    /**
     * Shows the heading, line and text of one track info section with the value, or hides all
     * three when the value is empty. Returns true when the section is shown.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Example: value "" hides heading, line and text; value "Rock" shows all three and sets
        // the text to "Rock".
        boolean show = value != null && value.length() > 0;
        int visibility = show ? View.VISIBLE : View.GONE;

        // trackInfoView must be non-null; onPrepareDialog checks it before any call.
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (text != null) {
            if (show) {
                // A hidden text keeps its old value, which is overwritten the next time the
                // section is shown.
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return show;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a dismissed dialog from being restored
                                // after recreation. The cancel listener does the same.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                // A Dialog is cancelable by default, so pressing back on this dialog reaches the
                // cancel listener below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch. If the task has
                        // already finished, pendingTask is null and nothing happens.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog discards the dialog instead of just hiding it, so the
                            // next request builds a fresh one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio509857_PlaylistManager.readStatus(this);
            // EXPANDED: expand again. SAVED: reload the stored copy with a one-day maximum age.
            // Other statuses wait for broadcasts.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // loadPlaylist answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // then leads to expandPlaylist.
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so that onCreate treats the track info dialog as active.
        if (pendingItem != null) {
            // Without a pending item the key is left out and onCreate reads null.
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);
        // The info dialog's OK and cancel listeners clear this flag, so a dismissed dialog is
        // saved as closed.
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                // With the dialog closed the key is left out, and onCreate falls back to 0.
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info strings
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // refreshSpinning carries a deferred spinner start across recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        // Both flags are saved because onCreate skips recomputing them while the manager is
        // loading or expanding.
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        // statusText comes back through setTrackTitleText in onCreate.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch, so the controls keep their color. The foreground is still
        // passed on, where -1 again means theme colors.
        if (backgroundColor != -1) {
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        // foregroundColor becomes activeColor for the buttons and labels, and inactiveColor is
        // derived from it.
        applyToolbarColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            // playTrack makes the row current and plays it once the service is bound.
            playTrack(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu adds items with the list position as item id and the action as
        // group id.
        int position = item.getItemId();

        // -1 marks an item without a position; the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        // Group ids match those added in onCreateItemContextMenu: 6 info, 1 to 3 sounds, 4 share,
        // and 11 to 19 cache and playback actions.
        switch (item.getGroupId()) {
            case 6:
                // Track info. onPrepareDialog starts the fetch when the progress dialog appears.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem is set before showDialog, because onPrepareDialog reads it
                        // to pick the fetch; with a null item no dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound takes two grants: writing system settings first, then storage. Both
            // steps carry the request code and position along.
            case 1:
                // Set as ringtone
                if (canWriteSystemSettings()) {
                    // Writing settings is already allowed, so the request goes straight to the
                    // storage step, which stores code and position and either asks or acts at
                    // once.
                    requestStoragePermission(REQUEST_GET_RINGTONE, position);
                } else {
                    // Writing settings is not yet allowed: the write-settings dialog stores code
                    // and position, and onActivityResult continues to the storage step.
                    requestWriteSettingsPermission(REQUEST_GET_RINGTONE, position);
                }
                break;

            case 2:
                // Set as notification sound
                if (canWriteSystemSettings()) {
                    requestStoragePermission(REQUEST_GET_NOTIFICATION_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_GET_NOTIFICATION_SOUND, position);
                }
                break;

            case 3:
                // Set as alarm sound
                if (canWriteSystemSettings()) {
                    requestStoragePermission(REQUEST_GET_ALARM_SOUND, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_GET_ALARM_SOUND, position);
                }
                break;

            case 4:
                // Share
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // getTrackLabel builds the listening_to sentence from the row's title,
                        // artist, album, year and, when shareable, its url.
                        intent.putExtra(Intent.EXTRA_TEXT, getTrackLabel(audioItem));

                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Same condition as in the menu builder, so the action is ignored for rows
                    // that could not show it.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Two fresh request codes keep the play and reload PendingIntents
                        // distinct. PendingIntents that differ only in extras would otherwise be
                        // treated as the same.
                        int playRequestCode = RequestCodes.next();

                        String title = audioItem.title;

                        // Intent that tells the AudioService to play the track once it is
                        // downloaded. The service may act after this activity is gone, so
                        // everything it needs to find and play the track travels in this intent.
                        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.PLAY", null, this, AudioService.class);
                        // The row position becomes the track index the service plays.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio509857_PlaylistManager.getActionPrefix());

                        // The title extra is added only when non-empty.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TITLE", title);
                        }

                        // A PendingIntent for the manager's load action, so the service can reload
                        // the stored playlist on its own.
                        Intent loadIntent = Audio509857_PlaylistManager.createLoadIntent(this, "Audio509857_playlist.json");
                        // The load PendingIntent gets its own fresh request code, separate from
                        // playRequestCode.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startIntent =
                                PendingIntent.getService(this, playRequestCode, intent, 0);

                        // The event is consumed even on failure, so no other handler reacts to it.
                        if (startIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service fires startIntent once the download completes.
                        // Without a binding, the same request goes out as a DOWNLOAD intent with
                        // AUTOPLAY set.
                        if (cacheService != null) {
                            // With the bound service the download starts by a direct call, and
                            // startIntent is handed over with it.
                            cacheService.download(audioItem.url, false, true, startIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT", startIntent);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 12:
                // Download. Live streams and unplayable items cannot be downloaded, and the choice
                // is ignored for them.
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // queueDownload is the same call the cache scan repeats for QUEUED
                            // rows while auto-download is on.
                            cacheService.queueDownload(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download; it needs the bound cache service, without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
                // Play
                playTrack(position);
                break;

            case 16:
                // Pause and stop act only on the row the service is currently playing from our
                // playlist. Other rows do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // The same two resets precede pause, stop and restart.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Reset the playback position. On the current row the player also seeks to 0. On
                // any row, the stored progress resets when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // The player seeks only when our playlist is in the service and this row is
                    // current.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        needUpdate = true;
                    }
                    if (cacheService != null) {
                        // playlist.getUri(position) serves as the key here, rather than the item
                        // url used by the other cases.
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        needUpdate = true;
                    }

                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // As in the download cases, a direct call when bound and an intent to
                            // the cache service otherwise.
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event.
        return true;
    }

    /*
     * Called before the context menu of a track is shown.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {

            // A valid index can still hold a null item; that row gets the generic title and no
            // info entry, but keeps the sound and share entries.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the context menu title to the name of the item
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone, and setItemAsSound also refuses ringtones when
            // there is none.
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);

            // The cache entries, for a remote file (not a live stream) while caching is on.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && CacheSettings.isCachingEnabled()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * Returns true if this device has a phone. Most tablets and wi-fi only devices do not.
     */
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE means no phone. A missing TelephonyManager counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Displays the specified text using a single reused Toast, so quick taps replace the text
     * instead of queueing toasts.
     */
    private void showToast(String message) {
        if (toast == null) {
            // Created once with empty text and short duration; later calls only change the text
            // and show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Sets the current time text to the specified value. If no UI element exists, does nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            // Cached after the first lookup; unlike titleView and seekBar, onStop does not clear
            // it.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time text to the specified value. If no UI element exists, does nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            // Like setCurrentTimeText, the view is looked up once and then kept.
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the track title text to the specified value. If no UI element exists, does nothing.
     */
    private void setTrackTitleText(String text) {
        // statusText is updated even when no view exists, because it is saved in the bundle and
        // compared with the no-track string.
        statusText = text;

        if (titleView == null) {
            // playTrack and onStop clear titleView, so the view is looked up again here.
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Updates the play and pause buttons: exactly one is visible, and pause shows only while the
     * service plays a track from this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean showPauseIfServicePlaying) {
        // Example: (true, service holds another playlist) gives false, so play shows and pause
        // hides; (false, anything) also shows play.
        boolean showPauseButton = showPauseIfServicePlaying && isServicePlayingPlaylist();

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blinks the visibility of the current time view on and off. Used when service is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Ticks while currentTimeView is still null change nothing, not even blinkVisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and leaves the label visible; both steps run only once currentTimeView has
     * been found.
     */
    private void stopBlinking() {
        // After stopping, the view is left visible.
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while playing and stops once the service pauses or stops.
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onStop clears seekBar the chain ends at its next run, and updatePlaybackUi has
            // to start it again.
            if (audioService != null && seekBar != null) {
                // -1 from the service shows as 0 and "0:00", as in updatePlaybackUi.
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Keep updating while the service is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns true if the audio service holds this activity's playlist, playing, paused or
     * stopped.
     */
    private boolean isServicePlayingPlaylist() {
        // isSameAs is asked on the local playlist with the service's list as argument, which may
        // be null.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts expanding the playlist in the playlist manager service and shows the refresh spinner.
     */
    private void expandPlaylist() {
        // This intent uses the application context, unlike loadPlaylist and savePlaylist.
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509857_PlaylistManager.class);

        // Define the playlist we're going to expand, with the same base path and id as the
        // non-expandable builder in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander carries base path, modes and owner class; the tracks' resource arrays
        // travel separately in the intent.
        expander.basePath = "Audio509857/playlist_950645_417767_509857";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio509857_PlaylistManager.setCurrentPlaylist(expander.build());

        // These four array ids are the ones onCreate reads for a playlist that is not expandable.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509857_track_files);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509857_track_titles);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509857_track_descriptions);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509857_track_types);

        // Same stored file as loadPlaylist and savePlaylist.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509857_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show a progress spinner in the toolbar
        startRefreshSpinner();
    }

    /**
     * Starts playback of the requested track.
     */
    private void playTrack(int index) {
        // The current index is set before the item is read, so the list marks the new row.
        if (playlist != null) {
            // setCurrentIndex gets the raw index; whether anything plays depends on the adapter
            // lookup below.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a playlist without an adapter plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter shows the same playlist, so its item at index is the row just made current.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        // Playback needs a connected service; without one, only the list index changes.
        if (item != null && audioService != null) {
            // Playing always hands our playlist to the service, replacing any other playlist it
            // held.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the title view so it is fetched again.
            titleView = null;

            // Not bound: bind with the play intent and leave the UI refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                // The bind reuses the play intent, and serviceBinding keeps onStart from binding a
                // second time while this bind is pending.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound: the controls are refreshed now instead of waiting for a connection.
            updatePlaybackUi();
        }
    }

    /**
     * Applies the specified color to the button icons and time labels. -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int swatchActiveColor) {
        // -1 takes the color from the toolbar theme. If the theme defines none, activeColor keeps
        // its previous value.
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // Example: a swatch color is used as it is; -1 with a toolbar theme takes that theme's
        // text color; -1 without one keeps the previous activeColor.
        if (swatchActiveColor == -1) {
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            activeColor = swatchActiveColor;
        }

        // Inactive defaults to the active color. A toolbar theme supplies a derived tint.
        inactiveColor = activeColor;
        if (toolbarTheme != 0) {
            // getTintColor derives the inactive tint from the toolbar style and the new active
            // color.
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
        }

        int[] activeIds = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        // The transport buttons always take activeColor.
        for (int id : activeIds) {
            ImageView imageView = (ImageView)findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
        }

        // Shuffle and repeat start inactive. updateShuffleIcon and updateRepeatIcon switch them to
        // activeColor when on.
        int[] inactiveIds = {R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : inactiveIds) {
            ImageView imageView = (ImageView)findViewById(id);
            if (imageView != null) {
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

        int[] textIds = {R.id.track_title, R.id.time_current, R.id.time_total};
        // Title and time labels share the active color with the transport buttons.
        for (int id : textIds) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null) {
                textView.setTextColor(activeColor);
            }
        }
    }

    /**
     * Refresh the playlist view since the playlist contents have changed.
     */
    private void refreshPlaylistView() {
        // No-op until onCreate has found the recycler.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call with the current playlist and this
            // activity's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509857));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }

        // Restore list position, which was set in saveListPosition(), or 0 if none was saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));

        // The rows' cache states are checked again for the playlist now shown.
        startCacheTask();

        // Auto-play a requested track unless the service already plays our playlist. A requested
        // track gets one attempt; it is cleared whether or not it played.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Example: a stopped service plays the track; a service paused on another playlist
            // plays it; a service paused on ours, or playing anything, keeps going and the request
            // is dropped.
            if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    /**
     * Starts a scan of the shown playlist's cache states once the cache service is bound,
     * replacing a scan still running.
     */
    private void startCacheTask() {
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                // cancel(true) ends the old scan at its next isCancelled check and skips its
                // repaint, so only the newest scan updates the list.
                cacheTask.cancel(true);
            }
            cacheTask = new CachePlaylistTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Saves the list position and player state to the activity preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // First fully visible row. NO_POSITION, for example with an empty list, stores 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with rows 4 to 9 fully visible, 4 is stored; with nothing fully visible, 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putInt("listIndex", index);
            if (playlist != null) {
                // playerState is stored by name; syncServicePlaylist copies it from the service
                // when a playlist is installed.
                editor.putString("playerState", playlist.playerState.name());
                // currentIndex() may be -1 when no track is current.
                editor.putInt("currentTrack", playlist.currentIndex());
            }
            // commit writes before returning, so the values are stored by the time onPause
            // returns.
            editor.commit();
        }
    }

    /**
     * Saves current playlist to persistent storage.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509857.PlaylistManager.action.SAVE", null, this, Audio509857_PlaylistManager.class);
        // Same file name as loadPlaylist, so the next load reads this save.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509857_playlist.json");

        // The manager saves whatever is in its static current playlist, so this must come before
        // startService.
        Audio509857_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private boolean canWriteSystemSettings() {
        // From API 23, setting sounds needs WRITE_SETTINGS granted by the user. Earlier versions
        // always allow it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * position is a playlist index and soundType is a RingtoneManager type. Refuses without
     * mounted external storage, for live streams, and for ringtones without a phone.
     * SetRingtoneService does the actual work.
     */
    private void setItemAsSound(int position, int soundType) {
        // Checked first, so the missing-storage message wins over every other refusal.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // isValidIndex guards getItem, so a stale position gives the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // Call a background service to retrieve and set the sound
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_ITEM", item);
                // The playlist folder goes along with the item, the same folder onPrepareDialog
                // prefixes to asset paths.
                intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
    }

    /**
     * Stores the request in the permission fields, then acts, explains or asks depending on the
     * current grant and the rationale flag.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // Stored in fields because the result comes back through onRequestPermissionsResult or a
        // dialog callback.
        permissionRequestCode = requestCode;
        permissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True after a previous denial: explain first, then ask again on OK. Cancel or back
            // clears the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio509857.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                } else {
                                    permissionRequestCode = -1;
                                    permissionPosition = -1;
                                }
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: act on the stored request at once, then clear it.
            setItemAsSound(permissionPosition, getSoundType(permissionRequestCode));

            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Called when the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Continue to the storage step if writing is now allowed and a request is stored;
        // otherwise drop the request.
        if (requestCode == ANDROID_WRITE_SETTINGS_REQUEST_CODE) {
            // resultCode is not checked; canWriteSystemSettings alone decides whether the request
            // continues.
            if (canWriteSystemSettings()) {
                // -1 marks an empty slot, so position 0 is valid.
                if (permissionRequestCode != -1 && permissionPosition != -1) {
                    requestStoragePermission(permissionRequestCode, permissionPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GET_RINGTONE:
            case REQUEST_GET_NOTIFICATION_SOUND:
            case REQUEST_GET_ALARM_SOUND:
                // An empty grantResults means the request was interrupted, and no sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permissionPosition still holds the row stored by requestStoragePermission;
                    // the sound type comes from the request code itself.
                    setItemAsSound(permissionPosition, getSoundType(requestCode));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset temporary flags, for every request code, handled or not.
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * Returns the RingtoneManager type of a sound request code, or -1 for another code.
     */
    private int getSoundType(int requestCode) {
        // Example: REQUEST_GET_ALARM_SOUND gives TYPE_ALARM; an unknown code gives -1, which
        // getSoundTypeName would reject.
        switch (requestCode) {
            case REQUEST_GET_RINGTONE:
                return RingtoneManager.TYPE_RINGTONE;
            case REQUEST_GET_NOTIFICATION_SOUND:
                return RingtoneManager.TYPE_NOTIFICATION;
            case REQUEST_GET_ALARM_SOUND:
                return RingtoneManager.TYPE_ALARM;
            default:
                return -1;
        }
    }

    private String getSoundTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Stores the request and shows the explanation; OK opens the system screen, Cancel clears the
     * request, and the answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // This app's own entry of the write settings screen. onActivityResult
                    // continues from here with ANDROID_WRITE_SETTINGS_REQUEST_CODE.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, ANDROID_WRITE_SETTINGS_REQUEST_CODE);
                } else {
                    permissionRequestCode = -1;
                    permissionPosition = -1;
                }
            }
        });
    }

    /**
     * Shows an OK / Cancel dialog with the message. One listener serves both buttons and tells
     * them apart by the which argument; Cancel, back and touching outside all clear the stored
     * sound request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener) {
        // Created and shown at once; no reference to the dialog is kept.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back or an outside touch cancels without a button click, so this
                        // listener clears the request as the Cancel branch does.
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                    }
                })
                .create()
                .show();
    }
}

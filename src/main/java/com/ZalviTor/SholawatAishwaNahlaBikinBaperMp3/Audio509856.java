/*
 * Shows one playlist of tracks in a list with a bar of playback controls, and drives two bound
 * services: AudioService plays tracks and AudioCacheService tracks downloaded copies. The playlist
 * is either built at once from resource arrays or, when it can be expanded, loaded or expanded by
 * Audio509856_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist and passes on to the player. AudioServiceReceiver mirrors the player's
 * state, position and title into the controls, but only while the player holds a playlist that
 * isSameAs this one. Binding and receiver registration happen in onStart and are undone in onStop,
 * so every service call here must tolerate a null service. Repeat and shuffle modes live in
 * SharedPreferences, and the ringtone path chains a system-settings grant, a storage grant and a
 * background service.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
public class Audio509856 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /** Saved instance state keys. */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Each key below is written in onSaveInstanceState and read back in onCreate under the same
     * constant, so renaming one side loses that value when the activity is recreated.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Holds refreshSpinning, the flag saying that the toolbar spinner must start as soon as the
     * refresh menu item exists.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the track info dialog is showing; when the key is absent onCreate falls
     * back to a scroll offset of 0.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /** Dialogs. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track metadata is fetched; preparing it in onPrepareDialog is
     * what starts the fetch, and its result replaces it with DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes serve both as permissionRequestCode values and as the request code passed
     * to requestPermissions, so onRequestPermissionsResult can map them straight to a sound type.
     */
    private static final int REQUEST_GET_RINGTONE = 1;
    private static final int REQUEST_GET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_GET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell that screen's return from anything else.
     */
    private static final int ANDROID_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms; passed to the playlist manager as the
     * largest age a cached playlist may have.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the current theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /** Service connection to play audio items and automatically unbind/rebind when system brings activity in/out of focus */
    private AudioService audioService;
    /**
     * Called on the main thread when the bind made in onStart or playTrack completes; it refreshes
     * the controls and hands playlists between activity and player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a LocalBinder; the null checks further down cover a
            // reference that yields null.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff below, so the controls first reflect whatever
            // playlist the player already has.
            updatePlaybackUi();

            // Restart blinking if the service is paused on our playlist.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // The blink timer only runs while the player is paused on this playlist; onStop
                // stopped it, so a reconnect has to restart it.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the playlist is still being loaded by the manager, playlist is null and the
            // handoff waits for PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing player playlist means nothing is queued, so this activity's
                // list is given to the player with playback reset to its first position and no
                // auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist is empty. Use local playlist
                    audioService.setPlaylist(playlist);

                    // Reset current track
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service may have changed the modes of the same playlist. Use its copy.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Adopting the player's copy means activity, adapter and player share one
                    // object, so shuffle or repeat changes made by the player appear here without
                    // copying.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent; it is cleared once played so a
                // later reconnect does not start the same track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed from the stored preferences, not from the playlist just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so the
            // calls elsewhere that only test audioService for null still reach it.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService cacheService;
    /**
     * Bound in onStart beside the player connection; once connected the cache scan can run,
     * because startCacheTask needs cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own file is requested, and
            // only then is the scan started.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio509856_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops loadingTask, so no stale cache control outlives its
            // service.
            cacheBound = false;
            loadingTask = null;
        }
    };
    /**
     * Set from the return value of bindService in onStart and again on connection, so a failed
     * bind leaves it false and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Looked up in onCreate and then used without null checks by the receivers and playTrack, so
     * it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Broadcast receivers
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Each flag gates both the entry added in onCreateItemContextMenu and the matching case in
     * onContextItemSelected.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;

    /**
     * showShareMenu gates the per-track share entry; showShareAction decides whether the toolbar
     * share item is shown always or removed in onCreateOptionsMenu.
     */
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded list, and by the
     * player's own copy in onServiceConnected; null until the first load when the playlist is
     * expandable.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl loadingTask;

    /**
     * One Toast is reused by showToast so quick repeated toggles replace its text instead of
     * queueing a toast each.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last put in the title label, even when no label exists; it is saved across
     * recreation and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily and cached; onStop clears seekBar and titleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /** Toolbar background color. */
    private int toolbarColor;
    /**
     * Starting colors for the controls, replaced by applyToolbarColors at the end of onCreate and
     * again from onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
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
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Restored onto the dialog's ScrollView after layout, and reset to 0 whenever new track info
     * is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track info dialog displays; setTrackInfo or the metadata callback
     * fill them, and they survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while track info is being fetched; saved as a Parcelable so the fetch restarts when
     * the progress dialog is prepared again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel and onDestroy can cancel the fetch in flight.
     */
    MetadataTask pendingTask;
    /**
     * Compared with a live stream's url before its info is fetched; volatile makes a write on one
     * thread visible to reads on another, and the value is kept across recreation.
     */
    volatile String lastBad7Html;

    /**
     * The visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * At most one scan runs at a time: startCacheTask cancels the previous task before starting
     * another, and onStop cancels it.
     */
    private CachePlaylistTask cacheTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * -1 means the application name resource has not been looked up yet; onCreate resolves it once
     * for the share fallbacks.
     */
    private int appNameResId = -1;

    /** True if the first track should be played once the playlist is ready. */
    private boolean autoPlayPending;

    /** Track to play once the playlist is ready, or -1. */
    private int autoPlayTrack = -1;

    /** Current display rotation. */
    private int displayRotation = -1;

    // Temporary request parameters
    private int permissionRequestCode = -1;
    /**
     * Hold the pending sound request between the permission dialogs and callbacks; both go back to
     * -1 whenever a flow finishes or is declined.
     */
    private int permissionPosition = -1;

    /** Updates the cache state of the playlist items. */
    final class CachePlaylistTask extends AsyncTask {
        /**
         * Set by startCacheTask before execute; the background work reads the activity's playlist
         * and both services through it.
         */
        Audio509856 activity;

        /**
         * Runs off the main thread and reconciles each playlist entry's cache record with the file
         * on disk and with the player's state, returning whether any row needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true only when a record was changed in a way the rows display.
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is scanned and false is
            // returned, so onPostExecute does nothing.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per scan, not once per entry.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player bound, playing states are reconciled too; the else branch below
                // only checks files.
                if (activity.audioService != null) {
                    // If the current playlist owns the audio service playlist, get current item.
                    boolean playlistOwnsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist owns the player, AudioItem.empty() is what each entry
                    // is compared against, so the current-item branch stays reserved for this
                    // playlist's own current track.
                    AudioItem currentItem = (playlistOwnsService) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is tested on every step so a cancelled scan stops between
                    // entries instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only entries the cache already knows as downloaded have records to
                            // reconcile here; other entries can still match the current-item step
                            // further down.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // The file check requires caching to be enabled, so with caching
                                // off a pinned entry counts as missing and is unpinned, for
                                // example an entry pinned earlier whose setting was then switched
                                // off.
                                if (cacheItem.pinned) {
                                    // Files can get deleted or go missing. Verify file exists
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // The status comes from the record fetched before the updates
                                // above.
                                CacheItem.Status state = cacheItem.status;
                                // Auto-download queues entries that were waiting, skipping items
                                // that cannot be downloaded and live streams.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!playlistOwnsService || !isCurrentItem)) {
                                    // If playlist isn't service playlist or track isn't playing, set to stopped
                                    activity.cacheService.updateStatus(uri, CacheItem.Status.STOPPED);
                                    // A leftover playing or streaming state is reset to STOPPED
                                    // unless this entry is the track the player is on for this
                                    // playlist.
                                    changed = true;
                                }
                            }

                            // Update current item, may be non-downloaded asset
                            if (playlistOwnsService && isCurrentItem) {
                                // The current track's status follows the player even when its file
                                // was never downloaded, for example a streamed track.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.Status cacheState = (activity.audioService.isStreaming()) ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    activity.cacheService.updateStatus(uri, cacheState);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.updateStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    // Neither playing nor paused: the status is left alone and
                                    // changed is not set for this entry.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service is not running.
                    int count = activity.playlist.size();
                    // With no player bound, only file presence is reconciled; no playing state is
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                    } else {
                                        // A pinned entry whose file is still there needs no
                                        // change, so the row is skipped.
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());

                                    if (fileExists) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.updateStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    // Not pinned and not downloaded
                                    continue;
                                }

                                // Reached only after one of the two record updates above.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            // The cancelled check guards a cancel that arrives after the background work finished.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    // Update list items in UI.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // All rows are rebound, since the scan does not report which entries
                        // changed.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only runs
     * while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so the controls never show another
            // list's progress.
            if (!isServicePlayingPlaylist()) {
                // AudioService is playing or last played a playlist that isn't this one.
                return;
            }

            // The state name is parsed with valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String state = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets progress to 0:00 before the new
                    // track's length is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // After onStop cleared seekBar it is looked up again so the reset still
                        // reaches the view.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks the title unless the title already shows the no_track
                        // text, which is left as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi sets the seek range and restarts the once-per-second
                        // progress updates for the new track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Pausing starts the blinking time label; Preparing, Stopped and Playing
                        // all stop it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update play/pause icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track play and pause icons, so any state change redraws them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached; the time label is only
                // updated together with it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a stopped player with a non-default
                // label gets a blank title, so a stop is not undone by a late title broadcast.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            } else if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED matches no branch and
                // changes nothing.
                String message = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests this activity
     * sends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ownPlaylist is computed before playlist is replaced, so it tells whether the player
            // held the old list, or none, and should follow to the new one.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the AudioService is bound and plays no playlist or our playlist
                boolean ownPlaylist = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // Modes are read from the stored preferences before the swap and forced onto the
                // loaded list, so the user's choices win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static current playlist, not through
                // the broadcast.
                Playlist newPlaylist = Audio509856_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both receiver branches assign playlist first, so inside syncServicePlaylist
                    // the argument and the field are the same object.
                    syncServicePlaylist(playlist);

                    // List has probably changed. Re-scan and refresh.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted list, with its forced modes, is written back through the manager
                    // right after loading.
                    savePlaylist();

                    if (ownPlaylist) {
                        // Sync the player to our new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed only here; the expanded branch below leaves them
                    // as they were.
                    updatePlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist could be loaded, a fresh expansion is started,
                // which later answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, without the save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean ownPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio509856_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // List probably changed.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (ownPlaylist) {
                        // Sync the player to our new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion errors stop the spinner; load and save errors change
                        // nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two actions of SetRingtoneService and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands the specified playlist to the AudioService, keeping the current track of the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound player or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // When the player holds no list, the new list is handed over without any index
            // matching.
            if (servicePlaylist != null) {
                Playlist.beginSync();

                // When matches reports that the service holds our current playlist, the index
                // matching below is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    // The player is on a different playlist, so it is left alone and the new list
                    // is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get current index of service playlist and the current item
                    int requestedIndex = servicePlaylist.currentIndex();
                    // The player's own index is kept only when the item at that index is really
                    // its current track; otherwise the track is searched for in the new list,
                    // first as the same item and then by url.
                    if (requestedIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(requestedIndex), audioService.getCurrentItem())) {
                        // Search for current item using current track.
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

                    // An index of -1 or beyond the new list leaves the new list's current index as
                    // it was; for example a track found at 4 in a list of 3 entries is ignored.
                    if (newPlaylist.isValidIndex(requestedIndex)) {
                        newPlaylist.setCurrentIndex(requestedIndex);
                    }
                }

                // Copying the player's state means saveListPosition stores the real player state
                // for this list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            // Jump current index back to first item.
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns name and parentheticals for the specified audio item.
     */
    private String getTrackLabel(AudioItem item) {
        // The result is built in stages: title, then a parenthetical of artist, album and year,
        // then the url for shareable items, and finally the listening_to sentence.
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Only the present parts are joined with commas: title "Song", artist "A" and year
            // "2001" give "Song (A, 2001)", and a year alone gives "Song (2001)".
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

            // Shareable items get their url after a space, so friends receiving the text can open
            // it.
            if (item.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            // Without a title the label is just the url, with no parenthetical.
            text = item.url;
        }

        // Build a complete sentence with the title in it
        text = getString(R.string.listening_to, text);

        // The text always goes through listening_to, so even an empty label comes back wrapped in
        // that sentence.
        return text;
    }

    /**
     * Fills the track info fields with the title and description of the item and the Shoutcast details.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastText;
        // none() is compared by reference, so only that exact object means no stream info was
        // found.
        if (info != null && info != TrackMetadata.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line, for example the item title,
            // two line separators, then the stream's current title.
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // A non-zero status selects the online string; the remaining lines list current and
            // unique listeners, peak and maximum listeners, and bitrate.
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
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared so values from an earlier dialog do not show for a
        // stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for the specified item.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Pending state is cleared at once, before the post runs, so a cancel arriving in between
        // finds nothing to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Callers include background fetch callbacks, so the dialog swap is posted to the main
            // thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next fetch
                    // creates it and prepares it anew.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // A new item always opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null value that is not equal to lastBad7Html. A null
     * lastBad7Html makes every non-null value differ.
     */
    private boolean differsFromLastBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout through setContentView() and the toolbar, so views
        // exist after this call.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509856_activity_title);

        // Inflate the music controls
        ViewStub container = (ViewStub) findViewById(R.id.music_controls);
        if (container != null) {
            // With NO_ID the inflated controls keep the id given in their own layout.
            container.setLayoutResource(R.layout.music_controls);
            container.setInflatedId(View.NO_ID);

            View inflated = container.inflate();

            // Hide the view stub if nothing was inflated
            if (inflated == null) {
                container.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayPauseButtons swaps their visibility on every
        // state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The remaining buttons are not kept; onClick tells them apart by view id.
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

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so adapter updates skip a full relayout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getResourceId(this);
        }

        // True if the track info dialog was showing or was being prepared
        boolean trackInfoActive;
        // A restored pendingItem means a fetch was running, which counts as active track info even
        // when no info dialog was showing.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoActive;
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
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
            // The saved title is shown again at once, before any service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // These three flags come from the bundle and are recomputed below only when no load is
            // in flight.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the launching intent carries no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When a load is already running, for example after a rotation, no new load or build
        // starts; its broadcast will deliver the list.
        if (!Audio509856_PlaylistManager.isLoading(this)) {

            // Whether the playlist needs expanding is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509856_track_types, R.array.Audio509856_track_files);

            // An expandable list shows the refresh action and asks the manager for its saved copy,
            // with a maximum age of one day, or 0 while track info is showing or being fetched.
            if (playlistExpandable) {
                // Show the refresh toolbar action
                needRefreshAction = true;

                // Reload the cached playlist if it is older than one day
                long expiresMillisecs = (!showingTrackInfo && !trackInfoActive) ? ONE_DAY_MILLISECS : 0L;
                // While the track info dialog is showing or pending, 0 is passed instead.
                loadPlaylist(expiresMillisecs);
            } else {
                // Playlist is not expandable. Initialize it now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // A list that cannot be expanded is built synchronously from the resource arrays,
                // with the stored modes and this class as its owner.
                expander.basePath = "Audio509856/playlist_950645_417767_509856";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio509856_track_files, R.array.Audio509856_track_titles, R.array.Audio509856_track_descriptions, R.array.Audio509856_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClass = getClass().getName();

                // The list is complete here, so the adapter can be installed right away.
                playlist = tracksExpander.build();

                // Refresh list view
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags; a restored one keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509856_track_types, R.array.Audio509856_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshSpinner only records that it must spin
            // later.
            if (Audio509856_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Play sounds from music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout container.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is available.
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Loads the playlist from the cached file if it is newer than the specified max age.
     *
     * @param expiresMillisecs maximum age of the cached playlist in milliseconds
     */
    private void loadPlaylist(long expiresMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; the file name matches the one used by savePlaylist and
        // expandPlaylist.
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.LOAD", null, this, Audio509856_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509856_playlist.json");
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresMillisecs);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        // Called by the base class during onCreate to set this activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509856_activity_title);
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
        // Runs each time the menu is about to show, so the checked entries always follow the
        // stored modes.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the "on" entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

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
                Playlist.RepeatMode mode = getRepeatMode();

                int id = 0;

                // Unknown repeat modes check the "off" entry.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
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

        // The share item is either pinned to the toolbar with its icon or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh option if the playlist is expandable
        if (needRefreshAction) {
            // Keeping the refresh item lets startRefreshSpinner expand it; a spin requested before
            // the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // With no refresh action, later spinner requests only set the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load refills the same content ad container.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch in flight is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The bind itself was released in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave result false fall through to the base class handler below.
        boolean result = false;

        switch (item.getItemId()) {

            case R.id.share: {
                String subject = "";

                // The player's now-playing text is used whenever it has a track, even for another
                // playlist; otherwise this list's current item is labelled.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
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
                    subject = getTrackLabel(playlist.getCurrentItem());
                }

                // Use the app name if there is no track to share
                if (subject.length() == 0) {
                    // With no track at all, the shared text names the application instead.
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);

                result = true;
                break;
            }

            // Stop is sent as an intent to the player's own class; the item counts as handled even
            // without a player.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            case R.id.goto_current_track: {
                result = true;

                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Shuffle entries change the mode silently and leave result false, so the base class
            // also sees the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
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

            // The visible position is stored first because refreshPlaylistView scrolls back to the
            // stored index once the expanded list arrives.
            case R.id.refresh: {
                // Record list position now since it could change as we update the list.
                saveListPosition();
                expandPlaylist();

                result = true;
                break;
            }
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
                // Play hands this playlist to the player unconditionally, taking it over from any
                // other list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);

                        // Start track index
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int index = 0;
                        if (playlist != null) {
                            // The current index is sent as is, including -1 when the list has no
                            // current track.
                            index = playlist.currentIndex();
                        }
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
                        // Every play intent from this activity carries player type 0.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                // Pause and stop act on the player whatever playlist it is playing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the player is on another playlist, only this list's current index moves
                    // and the rows are redrawn; nothing starts playing.
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // AudioService isn't playing our playlist. Move back in the list only.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // AudioService isn't playing our playlist. Advance in the list only.
                        if (playlist != null) {
                            // Advancing is marked MANUAL, as a user request.
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggle shuffle mode
                    Playlist.ShuffleMode mode = getShuffleMode();
                    // Shuffle toggles between two states with a toast for each.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (mode) {

                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

            }
        }
    }

    /**
     * Returns the SharedPreferences for the Activity.
     */
    private SharedPreferences getSettingsPrefs() {
        // A named file for the repeat and shuffle modes, separate from getPreferences, which holds
        // the list position.
        return getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode setting from the activity shared preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // The default is OFF's name, so mode is set whenever the preferences exist; a stored
            // name that is not a RepeatMode throws IllegalArgumentException.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Default to using repeat mode from playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the shuffle mode setting from the activity shared preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Default to using shuffle mode from playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the player, this playlist, the icon and the stored preferences,
     * then shows a toast when given text; the menu passes null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update repeat menu icon
        updateRepeatIcon(mode);

        // Save repeat mode in activity settings
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Updates the shuffle icon to reflect the specified shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle on only recolors the button and keeps its current image.
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    // Shuffle is off
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Chooses the repeat image and tint: ONE_TRACK gets its own image, and both active modes use
     * activeColor.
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
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This last filter is the one that stays, so the icon ends in activeColor.
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets shuffle mode to the specified value, displays toast to user, and changes the shuffle button icon.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set the playlist mode and shuffle if it's the shuffle mode
        if (playlist != null) {
            // The local list is reordered at once when shuffle is turned on; turning it off only
            // changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The player's list gets the mode even when it is another playlist.
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = false;
                if (playlist != null) {
                    // The player's list is reshuffled unless isEquivalent reports it matches this
                    // list, or always when this activity has no list.
                    needsShuffle = !servicePlaylist.isEquivalent(playlist);
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle icon
        updateShuffleIcon(mode);

        // Save shuffle mode in activity settings
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        // If the refresh item doesn't exist yet, start spinning once the menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not start a
     * spinner no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService while visible to sync with it
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stays true until onStop, so repeated starts, or a start before the
            // connection arrives, do not bind twice.
            serviceBinding = true;
            // The same START intent both creates the player if needed, through BIND_AUTO_CREATE,
            // and names it for the bind.
            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService while visible, as to AudioService.
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made, which leaves cacheBound
            // false for the next start.
            cacheBound = bindService(new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are null after each onStop, so each start registers one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                // Until a service connection arrives audioService may be null, so the following
                // refresh shows the idle state and onServiceConnected refreshes again.
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set the state of the play and pause buttons and the time views.
        updatePlaybackUi();
    }

    /**
     * Updates the title and time labels on the music controls and enables the seek bar
     * while the service is playing our playlist.
     */
    private void updatePlaybackUi() {

        // Looked up on every call because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            // Seeking is allowed only while the player holds this playlist.
            if (audioService != null && isServicePlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The range is the track length in milliseconds, for example 205000 for a 3:25
                    // track.
                    seekBar.setMax(audioService.getDuration());

                    // Set the title text
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the player only when no label is cached or it
                        // shows nothing or no_track, so an error message stays visible.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means unknown and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int totalTimeMillisecs = audioService.getDuration();
                    timeText = (totalTimeMillisecs != -1) ? TimeFormatter.format(totalTimeMillisecs) : "0:00";
                    setTotalTimeText(timeText);

                    // Update the UI once per second while the service is playing
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which reposts itself every second
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every refresh; only user drags seek, and only while
                // the player holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no player or another playlist playing, the controls show an idle, disabled
                // state and every row is redrawn as not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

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

        // Saving is skipped while the manager is busy with this list.
        boolean savingOrExpanding = Audio509856_PlaylistManager.isSavingOrExpanding(this);

        if (playlistExpandable && !savingOrExpanding) {
            savePlaylist();
        }

        // Stop cache tasks.
        if (cacheTask != null) {
            // The scan holds the activity and calls the cache service, so it stops before the
            // service is unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Blinking stops with the screen; the reconnect of the next start resumes it while paused.
        stopBlinking();

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Both flags are reset so onStart binds again. A bind whose connection has not
            // arrived is unbound too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            // cacheBound goes back to false so the next onStart binds again.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister BroadcastReceivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and cleared so onStart registers a fresh one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to view objects.
        titleView = null;
        // The seek bar is looked up again by the next refresh.
        seekBar = null;

        // Collapses the spinner and drops any pending spin request.
        stopRefreshSpinner();
    }

    @Override
    protected void onPause() {
        // Pausing stores the list position and player state so refreshPlaylistView can scroll back
        // later.
        super.onPause();

        // Store the list position and player state so the user can return to the same position.
        saveListPosition();

        // Cleared on each pause, after onRetainCustomNonConfigurationInstance may have set it.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are prepared before every show, so both dialogs are refilled from fields
        // on each call.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled from the trackInfo fields; every section with an empty or
            // null string is hidden with its heading and divider.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        // The scroll position is restored only when a description is shown, the
                        // one section inside the ScrollView that can be long.
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the view has a
                            // height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch target is the item stored by the track info menu entry or restored from
            // the bundle.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Shoutcast info is fetched only when the uri differs from lastBad7Html.
                    // Otherwise the dialog opens with empty info.
                    if (differsFromLastBad7Html(item.url)) {
                        pendingItem = item;
                        StreamInfoListener shoutcastListener = new StreamInfoListener() {
                            @Override
                            public void onStreamInfo(TrackMetadata info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader shoutcastTask = new Downloader(shoutcastListener);
                        // Kept so the progress dialog's cancel can stop the download.
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    // A stream whose url equals lastBad7Html opens with only its title and
                    // description.
                    showTrackInfo(item, TrackMetadata.none());
                    return;
                }

                pendingItem = item;
                // For files, metadata arrives through this callback, which clears the pending
                // state and posts the dialog swap to the main thread.
                InfoCallback metadataListener = new InfoCallback() {
                    @Override
                    public void onMetadata(final TrackMetadata metadata) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // The file's own title wins when present; artist, album and
                                    // year come from the metadata, and a null metadata gives empty
                                    // strings.
                                    trackInfoTitle = (metadata != null && metadata.title != null && metadata.title.length() > 0)
                                            ? metadata.title : item.title;
                                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                    trackInfoYear = (metadata != null) ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Asset files are read through a descriptor from the app's assets, under the
                // playlist folder when one is set.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist.folder;
                        // For folder "tracks" and url "a.mp3" the path is "tracks/a.mp3"; a null
                        // or empty folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException, for example for a missing asset, and the
                        // catch below then shows the dialog without metadata.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackMetadata.none());
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items have their metadata read from the url.
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }

            // With no pending item, for example a restored dialog whose fetch had finished, the
            // progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info layout is inflated once per dialog creation and kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so its next showing creates it anew.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

        // Only expandable lists refresh on restart: an expanded list is expanded again, and a
        // saved one is reloaded with a one-day age limit.
        if (playlistExpandable) {
            // The ad is refreshed on restart.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio509856_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running; onCreate treats its presence as active
        // track info.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo) {
            // Save scroll state
            if (trackInfoView != null) {
                // The scroll offset is read from the live view only while the dialog shows.
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        // Save track info strings
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        // Strings are saved even when null, and onCreate reads them back as null.
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // A spin that was waiting for the menu resumes after recreation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag a non-configuration change is happening.
        retainingConfig = true;

        // The flag is the only side effect; the retained object is whatever the base class
        // returns.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the current controls background; the foreground is always
        // passed on, where -1 means the theme color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the shared checker reports the "material" theme for
        // this activity.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track position as the item id and the action as the
        // group id; an id of -1 is left to the base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // this item.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                // Set as ringtone
                if (showRingtoneMenu) {
                    // The write-settings grant comes first, then the storage grant; for example on
                    // a device that needs the first, the user goes to the settings screen, returns
                    // through onActivityResult, and only then is storage asked for.
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_GET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_RINGTONE, position);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (showNotificationMenu) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_GET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (showAlarmMenu) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(REQUEST_GET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_GET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                // Share
                if (showShareMenu) {
                    // The shared text is the track label, or a sentence naming the application
                    // when the label is empty.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String subject = getTrackLabel(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);

                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    // Download and play applies only to downloadable items that are not live
                    // streams.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // A fresh request code per menu choice keeps this PendingIntent from being
                        // matched with an earlier one.
                        int messageId = RequestCodes.next();

                        Playlist selectedPlaylist = playlist;

                        String title = audioItem.title;

                        // Intent that tells the AudioService to play the track once it is downloaded
                        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries everything the player needs to find the track
                        // later: index, playlist id, manager prefix, title and a PendingIntent
                        // that reloads the playlist.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", position);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);

                        if (selectedPlaylist != null) {
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio509856_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TITLE", title);
                        }

                        // The AudioService needs the intent that reloads the playlist
                        Intent loadIntent = Audio509856_PlaylistManager.createLoadIntent(this, "Audio509856_playlist.json");
                        // The reload intent gets its own request code too, so it does not collide
                        // with the play intent.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startIntent =
                                PendingIntent.getService(this, messageId, intent, 0);

                        if (startIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Without a start intent the download is not requested; the menu
                            // choice still counts as handled.
                            return true;
                        }

                        // Tell the cache service to download the item and then start playback
                        if (cacheService != null) {
                            // A bound cache service downloads directly with the start intent;
                            // otherwise a DOWNLOAD intent with autoplay extras starts the cache
                            // service.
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
                // Download
                if (playlist != null) {
                    // Plain download queues the item on the bound service or asks the cache
                    // service through an intent with autoplay off.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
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
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrack(position);
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop apply only when the chosen row is the player's current track
                    // of this playlist.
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
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    // The current track is also sought back to 0; any other row only has its saved
                    // progress reset, which needs the cache service.
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }

                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);

                        needUpdate = true;
                    }

                    if (needUpdate) {
                        // Rows show download progress, so they are redrawn after a reset.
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
                    // Deletion goes through the bound cache service or, when unbound, a DELETE
                    // intent that starts it.
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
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

        return true;
    }

    /*
     * Called before the context menu of a track is shown.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids added here must match the cases in onContextItemSelected; positions outside
        // the list get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // Set the context menu title to the name of the item
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item to fetch.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone.
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache entries, for a remote file (not a live stream) while caching is on.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream() && CacheSettings.isCachingEnabled()) {
                // Cache entries appear only for downloadable, non-live items while caching is
                // enabled.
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
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE marks a device without telephony.
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // Can't get a TelephonyManager. Assume it has phone service.
            result = true;
        }

        return result;
    }

    /**
     * Displays the specified text using a single reused Toast.
     */
    private void showToast(String message) {
        // Empty or null text shows no toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the current time text to the specified value. If no UI element exists, does nothing.
     */
    private void setCurrentTimeText(String time) {
        // The view is looked up once and cached; without it the call does nothing.
        if (currentTimeView == null) {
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
        // statusText is updated even without a label, so saved state and later comparisons still
        // see the newest title.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Updates the play and pause buttons to display whether the audio service is playing a track
     * from this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean showPauseIfServicePlaying) {
        // Don't show pause if service is playing but not playing our playlist
        boolean showPauseButton = showPauseIfServicePlaying && isServicePlayingPlaylist();

        // For example, a player playing another playlist passes true yet gets the play button
        // shown, because isServicePlayingPlaylist is false.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blinks the visibility of the current time view on and off. Used when service is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Until the time label has been cached, ticks change nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // The label is left visible so a stop during a hidden tick does not leave it blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the player is playing; the chain ends once the player
     * stops playing or the seek bar or player reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating while the service is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns true if the audio service plays this activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // True whether playing, paused or stopped, as long as the player's list isSameAs this one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts expanding the playlist in the playlist manager service and shows the refresh spinner.
     */
    private void expandPlaylist() {
        // The request goes to the manager as an EXPAND intent, answered later by PLAYLIST_EXPANDED
        // or an ERROR broadcast.
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509856_PlaylistManager.class);

        // Define the playlist we're going to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // The list skeleton is registered as the manager's current playlist before the service
        // starts, with the stored modes and this class as owner.
        expander.basePath = "Audio509856/playlist_950645_417767_509856";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio509856_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids, not contents, and saves the result under the shared file
        // name after expanding.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509856_track_files);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509856_track_titles);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509856_track_descriptions);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509856_track_types);

        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509856_playlist.json");
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show a progress spinner in the toolbar
        startRefreshSpinner();
    }

    /**
     * Starts playback of the requested track.
     */
    private void playTrack(int index) {
        // The local index moves first so the rows reflect the choice even when no player is bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or a player, nothing is sent.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The player is given this list and told to start from its first position without
            // auto-resume.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Clear the title view so it is fetched again.
            titleView = null;

            // When the bind has not completed, the play intent is reused for binding and
            // onServiceConnected refreshes the controls instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Applies the specified color to the button icons and time labels. -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int swatchActiveColor) {
        // -1 takes the text color of the toolbar theme; when the theme attribute does not resolve,
        // activeColor keeps its previous value.
        if (swatchActiveColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchActiveColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                activeColor = swatchActiveColor;
            }
        } else {
            activeColor = swatchActiveColor;
        }

        // The inactive color defaults to the active one and becomes the theme's tint of it when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getStyle(this, toolbarTheme), activeColor);
        }

        // Transport buttons and labels use activeColor; shuffle and repeat start inactive until
        // their update methods recolor them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Refresh the playlist view since the playlist contents have changed.
     */
    private void refreshPlaylistView() {
        // Without a list view nothing is refreshed, not even the cache scan or auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for its listener
            // interfaces; later calls only swap in the new list.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509856));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position, which was set in saveListPosition()
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index stored by saveListPosition, or 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // The rows' cache states are checked again for the playlist now shown.
        startCacheTask();

        // Auto-play a requested track unless the service already plays our playlist.
        if (playlist != null && audioService != null) {

            // A requested track plays only when the player is stopped, or paused on another
            // playlist, so it never interrupts this list's playback.
            if (autoPlayTrack >= 0) {
                boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is cleared whether or not it played.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Without a pending request auto-play ends here.
                    return;
                }

                boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a player.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a new cache scan of the playlist once both the cache service and a playlist are there.
     */
    private void startCacheTask() {
        // A running scan is cancelled and a new task created each time, since an AsyncTask runs
        // only once.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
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
            // The first fully visible row is stored, or 0 when none is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are stored with the position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves current playlist to persistent storage.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509856.PlaylistManager.action.SAVE", null, this, Audio509856_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509856_playlist.json");

        // The manager reads the list to save from its static current playlist, so it is set before
        // the SAVE intent.
        Audio509856_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private boolean canWriteSystemSettings() {
        boolean can = true;

        // Starting in Android Marshmallow the WRITE_SETTINGS permission must be granted to set sounds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Since Android 6.0 the app must be allowed to modify system settings before it can
            // set sounds; older versions always pass.
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone for ringtones; any failure shows a toast instead.
     */
    private void setItemAsSound(int position, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Call a background service to retrieve and set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, its folder and the sound type go to SetRingtoneService, which
                        // fetches the file and sets the sound in the background.
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void requestStoragePermission(int requestCode, int position) {
        // Stored first so the dialog callbacks and the permission result know which sound and
        // track were requested.
        permissionRequestCode = requestCode;
        permissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal, the reason is explained before asking again; declining
            // clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                String text = getString(R.string.file_save_permission_request);
                showConfirmDialog(text, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio509856.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionPosition = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionPosition = -1;
                            }
                        }
                );

            } else {
                // The result arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission was previously granted
            switch (permissionRequestCode) {
                case REQUEST_GET_RINGTONE:
                    // With storage already granted the sound is set at once from the stored
                    // request.
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_GET_NOTIFICATION_SOUND:
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_GET_ALARM_SOUND:
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionPosition = -1;
        }
    }

    /**
     * Called when the user returns from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; whether the app can now write settings is
        // checked directly.
        if (requestCode == ANDROID_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                // The stored request continues to the storage step only when both values are set.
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
                // Only one permission is requested, so the first result decides; an empty result
                // array means the request was interrupted and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_GET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_GET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Reset temporary flags
        permissionRequestCode = -1;
        permissionPosition = -1;
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Stores the request, then asks the user whether to open the system write-settings screen for
     * this app.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionPosition = position;
        String text = getString(R.string.write_settings_permission_request);

        showConfirmDialog(text, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package scheme makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3"));
                        // The return lands in onActivityResult under request code 50.
                        startActivityForResult(intent, ANDROID_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionPosition = -1;
            }
        }
        );
    }

    /**
     * One click listener serves both buttons, so it must tell them apart through which.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}

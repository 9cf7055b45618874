/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * with a second binding to AudioCacheService for per-track downloads. The playlist is built
 * straight from resource arrays, or, when it is expandable, a PlaylistManager service loads or
 * expands it and reports back by local broadcast. The activity then hands that playlist to the
 * playback service and redraws the list. Player widgets are refreshed from the service on connect,
 * from AudioServiceReceiver broadcasts, and by a one-second poller while playing. Shuffle and
 * repeat modes persist in shared preferences, and setting a ringtone passes through write-settings
 * and storage permission steps before SetRingtoneService runs. Service bindings and receivers are
 * made in onStart and released in onStop.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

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

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so PlaylistAdapter and the buttons all call back into methods of this class.
 */
public class Audio509855
        extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.OnContextMenuCreateListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and used by isParentReachable to test whether the "material" theme
     * is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTitle, kept even when the title view is missing. It is saved in the
     * instance state, and several checks compare it with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Until the connection arrives it is null,
     * so nearly every method tests it before use.
     */
    private AudioService audioService;
    /**
     * Receivers are registered in onStart and unregistered in onStop. A null field means it is not
     * registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected. onStop
     * uses it to decide whether unbindService is needed.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate. All three receivers go through it, so only broadcasts sent through the
     * same LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * At most one sync runs at a time: startCacheSync cancels the old task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created and filled in onPrepareDialog. onSaveInstanceState reads
     * its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for each new lookup, saved
     * in the instance state, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is parceled
     * into the saved state, so after recreation onPrepareDialog starts the lookup again. It is
     * cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup (Downloader, AssetMetadataTask or UrlMetadataTask). It is kept so that
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Saved and restored with the instance state. differsFromLastBad7Html compares a URL against it.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes through PlaylistManager loading and expanding rather than
     * straight from resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are present. It
     * is reset to false once that check has run.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose action view serves as the spinner. It is null when the menu has
     * not been built or has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it and
     * hideRefreshSpinner clears it. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved in the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Either of its buttons or a
     * cancel resets it, and the value survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It may be the same instance the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private AudioCacheControl cacheFetchTask;
    /**
     * These widgets are looked up lazily on first use. onStop nulls titleView and progressBar so
     * the next lookup finds the current views.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up. onCreate fills it once, and the share fallback text uses it for
     * the app name.
     */
    int appNameResId = -1;
    /**
     * pendingType and pendingTrackIndex hold a ringtone request that is waiting for a permission.
     * Types 1, 2 and 3 mean ringtone, notification and alarm, -1 means none, and the type also
     * serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colors until applyThemeColors replaces them from the toolbar theme or swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested is
     * true from the moment a bind is issued, so a second bind is not started while the first is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and share action. All are true here, and each is
     * checked both when the menu is built and when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Current phase of the paused-time blink. The runnable applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built without a Looper attaches to the thread that creates the activity, the main
     * thread, so runnables posted to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none. It is played
     * once both the playlist and the service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback service binding. On connect it reconciles this activity's playlist with the one the
     * service already holds, then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to LocalBinder and its serviceReference dereferenced. The checks
            // below still test audioService for null before using it.
            Audio509855.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            Audio509855.this.serviceBound = true;
            Audio509855.this.updatePlayerUi();
            // If the service is already paused on this playlist when the screen reconnects, the
            // time label blinks again, matching what the Paused broadcast would do.
            if (Audio509855.this.audioService != null && Audio509855.this.isPlayingThisPlaylist() && Audio509855.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio509855.this.startBlinking();
            }
            // Three cases. The service holds a non-empty playlist that isSameAs ours, and its
            // instance is adopted so the list shows its current index and state. The service holds
            // none or an empty one, and it is given ours. It holds a different non-empty playlist,
            // and nothing is swapped.
            if (Audio509855.this.playlist != null && Audio509855.this.audioService != null) {
                Playlist servicePlaylist = Audio509855.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio509855.this.playlist.isSameAs(servicePlaylist)) {
                        Audio509855.this.playlist = servicePlaylist;
                        // startPosition 0 and setAutoResume(false) keep the service from resuming
                        // at a stored offset when the screen attaches to it.
                        Audio509855.this.audioService.startPosition = 0;
                        Audio509855.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio509855.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio509855.this.audioService.setPlaylist(Audio509855.this.playlist);
                    Audio509855.this.audioService.startPosition = 0;
                    Audio509855.this.audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending, and both flags are
                // cleared after playing. This runs only when the playlist already exists;
                // otherwise refreshAdapter handles autoplay once the playlist arrives.
                if (Audio509855.this.autoPlayTrack >= 0) {
                    Audio509855.this.playTrackAt(Audio509855.this.autoPlayTrack);
                    Audio509855.this.autoPlayTrack = -1;
                    Audio509855.this.autoPlayPending = false;
                } else if (Audio509855.this.autoPlayPending) {
                    Audio509855.this.playTrackAt(0);
                    Audio509855.this.autoPlayPending = false;
                }
            }
            // Runs even when no playlist exists yet, so the shuffle and repeat icons reflect the
            // stored modes at once.
            Audio509855.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio509855.this.serviceBound = false;
        }
    };
    /**
     * Cache service binding. On connect it selects the cache files and starts a row sync; on
     * disconnect it clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio509855.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio509855.this.cacheBound = true;
            // The cache service is pointed at "audio_cache.dat" and then asked to load this
            // screen's own "Audio509855_cache.dat". The calls run in that order.
            Audio509855.this.cacheService.switchFile("audio_cache.dat");
            Audio509855.this.cacheService.requestLoad("Audio509855_cache.dat");
            // The sync needs both the cache service and a playlist. If the playlist is not there
            // yet, refreshAdapter starts the sync later.
            Audio509855.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio509855.this.cacheBound = false;
            Audio509855.this.cacheFetchTask = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio509855.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the row does not jump while blinking.
                Audio509855.this.currentTimeView.setVisibility(Audio509855.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The phase flips after it is applied. Starting from false, the first tick hides
                // the label and the next shows it again.
                Audio509855.this.blinkVisible = !Audio509855.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and reposts itself only while isPlaying is true, so
     * the polling stops by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio509855.this.audioService != null) {
                if (Audio509855.this.progressBar != null) {
                    int position = Audio509855.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio509855.this.progressBar.setProgress(position);
                        Audio509855.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio509855.this.progressBar.setProgress(position);
                        Audio509855.this.setCurrentTime("0:00");
                    }
                    if (Audio509855.this.audioService.isPlaying()) {
                        Audio509855.this.progressBar.postDelayed(Audio509855.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track. Example: title "Song", artist "A", album empty,
     * year "2001" gives "Song (A, 2001)". If the item is shareable, a space and its URL are added,
     * and the whole is passed to the listening_to format. A null item still formats, with an empty
     * argument.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. Artist comes first,
                // then album and year separated by ", ". With no artist, album "B" and year "2001"
                // give "Song (B, 2001)", and a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title here is non-empty, so a shareable item always gets a separating space
                // before the URL. A non-shareable item shares the title alone.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // Without a title the URL is used, if there is one. Otherwise the text stays
                // empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for ringtone, notification and alarm sounds. It records the request,
     * then asks for WRITE_EXTERNAL_STORAGE if missing, first through a rationale dialog when the
     * platform says one is due. The answer arrives in onRequestPermissionsResult under request
     * code type. If the permission is already granted, the sound is set at once.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the user has denied the permission before. Confirming
            // requests it, and declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives both buttons this same listener, so which tells
                        // them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio509855.this.pendingType = -1;
                                Audio509855.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType (1, 2 or 3), which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio509855.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio509855.this.pendingType);
                                return;
                            // showConfirmDialog adds no neutral button, so this branch clears the
                            // request the same way the negative button does.
                            default: {
                                Audio509855.this.pendingType = -1;
                                Audio509855.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio509855.this.pendingType = -1;
                        Audio509855.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale due, the system dialog is shown directly. type is the request
            // code, and pendingTrackIndex stays set for the callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is already held, so the type maps straight to a RingtoneManager type: 1
        // ringtone, 2 notification, 3 alarm. Other values do nothing, and the pending request is
        // cleared either way.
        switch (type) {
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, accepting it only if it is
     * no older than maxAge milliseconds. The result comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.action.LOAD", null, this, Audio509855_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509855_playlist.json");
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With metadata, the title gets the stream
     * title after a blank line, and a status block lists online state, listeners, peak, maximum
     * and bitrate. Without metadata, only the item's own title and description show. Artist, album
     * and year are blanked so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        // TrackMetadata.none() is compared by reference, as a sentinel meaning no stream data.
        if (metadata != null && metadata != TrackMetadata.none()) {
            // The platform line separator is used for the line breaks in the dialog text.
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio One" with stream title "Now Song" gives "Radio One", an
            // empty line, then "Now Song". An empty stream title leaves just "Radio One".
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // metadata.status counts as online when non-zero. Each following line is a formatted
            // string resource, with current and unique listeners sharing one line.
            status = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            // No stream data, so the status section is empty and onPrepareDialog hides it.
            this.trackInfoTitle = item.title;
            status = "";
        }
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for a live stream. Clearing infoTask and pendingItem first means a
     * later cancel has nothing to stop and the saved state no longer holds a lookup. The dialog
     * work is posted to the main-thread handler, so the method may be called from a callback on
     * another thread.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // removeDialog(3) dismisses the progress dialog and drops the managed
                    // instance, so the next lookup creates a fresh one.
                    Audio509855.this.removeDialog(3);
                    Audio509855.this.setTrackInfo(item, metadata);
                    Audio509855.this.trackInfoScrollY = 0;
                    Audio509855.this.showingTrackInfo = true;
                    Audio509855.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses the tint color. SHUFFLE keeps the current
     * drawable and uses the accent color, so the icon's color alone shows the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and, separately, to the service's playlist,
     * then updates the icon, stores the mode and shows the message. The local playlist is
     * reshuffled each time SHUFFLE is set.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            // The service's playlist is reshuffled only when there is no local playlist or
            // isEquivalent reports that it differs from the local one.
            if (order == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isEquivalent(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(order);
        // The mode goes to the shared "AudioActivity" preferences file, so getShuffleMode, and
        // expandPlaylist through it, pick it up later.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name. getShuffleMode reads it back with valueOf, so renaming
                // a ShuffleMode constant makes old stored values throw.
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getShuffleMode right after sees the new value.
                editor.commit();
            }
        }
        // Menu selections pass a null message, so only the toolbar buttons produce a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Chooses the repeat icon and color. ONE_TRACK shows the repeat-one drawable and ALL_TRACKS
     * the plain one, both in the accent color. OFF uses the plain drawable in the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, so both agree even
     * when they are different instances. It then refreshes the icon, stores the mode name under
     * "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the which argument. Back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is running and the service is on this screen's
     * playlist. Otherwise the play button shows, even if another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // GONE lets only one of the two buttons take space at a time.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound and the file that getCachePath maps the cache name to
     * exists. A null or empty name gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    // True unless the URL is the one whose stream info failed last time
    private boolean differsFromLastBad7Html(String url) {
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * First permission step on API 23 and later. After the user confirms, it opens the system
     * "modify system settings" screen for this app with request code 50. onActivityResult checks
     * canWriteSettings again and goes on to ensureStoragePermission.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio509855.this.pendingType = -1;
                        Audio509855.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this app's package, so the settings screen opens on
                        // this app's own switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3"));
                        Audio509855.this.startActivityForResult(intent, 50);
                        return;
                    }
                    // Any other button clears the pending request, as in ensureStoragePermission.
                    default: {
                        Audio509855.this.pendingType = -1;
                        Audio509855.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio509855.this.pendingType = -1;
                Audio509855.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // Playlist.beginSync is called before the service's playlist is compared with the
                // new one.
                Playlist.beginSync();
                // When the service's playlist matches the one this screen held, the new playlist's
                // own current index is kept. Otherwise the new playlist must be isSameAs the
                // service's, or the service keeps its playlist untouched.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if it still points at the track the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URL.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays a track that was at index 3 but its
                            // playlist index no longer matches. In the new playlist the track sits
                            // at 5, so indexOf returns 5 and the new playlist's current index
                            // becomes 5.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // The URL lookup finds the track even when indexOf does not match
                                // it as the same item.
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the list shows the
                // same playing or paused state as before the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service gets the new playlist whenever it and the new playlist exist and its old
            // playlist is null, matching, or isSameAs the new one. startPosition 0 keeps it from
            // seeking when it takes the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid messages replace each other instead of queueing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the accent color used for the main controls and text, and the tint used for the shuffle
     * and repeat icons. A color of -1 means none was given, so the toolbar theme's text color is
     * used. If that theme cannot be resolved, the previous accent stays.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // The tint starts equal to the accent and is replaced by the toolbar theme's tint when
        // that theme resolves.
        this.tintColor = this.accentColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getStyle(this, themeRes), this.accentColor);
        }
        // The play, pause, previous and next icons and both time labels take the accent color.
        // Shuffle and repeat take the tint, which updateShuffleIndicator and updateRepeatIndicator
        // also use for their off states.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Last step of setting a sound. The checks run in order: external storage mounted, a playlist,
     * a valid row, not a live stream, and phone hardware for a ringtone. The first failing check
     * shows a long toast and stops. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream cannot become a ringtone. The toast names the sound type
                    // through getRingtoneTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without phone hardware refuse the ringtone but still accept
                    // notification and alarm sounds.
                    if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work runs in SetRingtoneService. It answers with broadcasts that
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                // Reached when the index is out of range or the playlist returns no item for it.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track and, when the adapter has an item there and the service is
     * known, gives the service this playlist and starts playback of that index. startService keeps
     * the service running past any unbind. If the service is not bound yet, a bind is made and
     * onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        // With a null service or no item at the index, only the playlist's current index changes
        // and nothing plays.
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlayerUi take the branch that sets the
            // title from the service's now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // The service is already bound, so the widgets are refreshed now rather than on
            // connect.
            this.updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Alarm is tested first, then ringtone and
     * notification. Any other value throws IllegalArgumentException, so callers must pass one of
     * these three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private void setTitle(String text) {
        // statusText is kept even when no title view exists, so updatePlayerUi and the receivers
        // compare against the last text set, not the view.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through PlaylistManager. An empty expander
     * carrying the stored modes and this class name is placed with setCurrentPlaylist, then the
     * service is asked to expand it from the four arrays and save it as JSON. The spinner shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509855_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.basePath = "Audio509855/playlist_950645_417767_509855";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // setCurrentPlaylist must run before startService, because the EXPAND request carries only
        // resource ids and the filename.
        Audio509855_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509855_track_files);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509855_track_titles);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509855_track_descriptions);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509855_track_types);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509855_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the JSON file itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Brings the rows' cache entries in line once both the cache service and a playlist are
     * there. onStop cancels the task.
     */
    private void startCacheSync() {
        if (this.cacheService != null && this.playlist != null) {
            // Cancelling the previous task with interrupt keeps two syncs from updating the same
            // cache entries at once.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            // The task reads the playlist and services through this field rather than the outer
            // instance.
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time with this activity as
     * all three listeners. It then starts a cache sync, restores the saved scroll position and
     * runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509855));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.startCacheSync();
        // "listIndex" lives in the activity's private preferences and is written by
        // saveListPosition. It defaults to 0, the top of the list.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a track already running on this playlist is not restarted.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. autoPlayTrack is cleared whether or not it played.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without autoPlayTrack or autoPlayPending there is nothing to start. The early
                // return also leaves autoPlayPending false as it was.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. The list position goes to the
        // activity's private getPreferences(Context.MODE_PRIVATE) file instead.
        return this.getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The stored name must
     * match a RepeatMode constant, or valueOf throws. The playlist, service and OFF fallbacks are
     * used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode order;
        if (sharedPreferences != null) {
            order = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so refreshAdapter can
     * scroll back to it. The playlist's player state name and current index are written alongside.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Main gate for the UI: most player widgets, receivers and prev/next routing act on the
     * service only when its playlist isSameAs this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that the method returns true without a
     * check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. If the menu is not built yet,
     * the request is stored in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Resets the seek bar to 0 and the time label to "0:00". Used when playback stops.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner if the menu item exists and drops any stored request, so a later menu
     * build does not show it again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the player from the service. When the service is on this playlist, it sets the seek
     * bar range, position, time labels and title and starts the poller. Otherwise it shows a
     * disabled, zeroed "no track" state and stops the blink.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call, because onStop clears the cached
        // reference.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.progressBar.setEnabled(true);
            // Duration becomes the seek bar maximum, so progress values are in the same units as
            // getCurrentPosition.
            if (this.audioService.hasTrack()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The title is replaced from the service only when no title view is cached or the
                // current text is empty or "no track". This keeps an error or stream title set by
                // a broadcast.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                String currentTime;
                if (position != -1) {
                    this.progressBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.progressBar.setProgress(0);
                    currentTime = "0:00";
                }
                this.setCurrentTime(currentTime);
                int duration = this.audioService.getDuration();
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The poller is started only while playing. It keeps itself going until playback
                // stops.
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // The service has no track, so the bar stays enabled but shows zero.
                this.progressBar.setProgress(0);
            }
            // Seeks run only for user drags. If another playlist took over the service meanwhile,
            // the label still moves but no seek is sent.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio509855.this.audioService != null) {
                        if (Audio509855.this.isPlayingThisPlaylist()) {
                            Audio509855.this.audioService.seekTo(progress);
                        }
                        Audio509855.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // This branch also covers a missing service, so before the connection the screen shows "no
        // track" and zeroed times.
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts this playlist in PlaylistManager's shared slot and asks the manager service to write it
     * to the JSON file that loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.action.SAVE", null, this, Audio509855_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509855_playlist.json");
        Audio509855_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            // Making the label visible after stopping keeps a stop during the hidden phase from
            // leaving the time hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are driven by the stored preferences, not by the playlist's own fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 to 19 cache actions. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item. Without one, the header
                // falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs phone hardware as well, matching the check in setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache actions are offered for a remote track that can be downloaded, while
            // caching is on.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio509855_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only when the theme checker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestSettingsPermission. If permission was granted and a request is pending, the flow
     * continues with the storage permission step. If not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set. A request cleared in the meantime is not
                // resumed.
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.ensureStoragePermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play and pause go to the service as intents. Prev and next use
     * the service when it is on this playlist and otherwise only move the list's selection.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Play, pause
     * and stop do nothing before the service connects.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play starts at the playlist's current index, or 0 when there is no playlist.
                    // PLAYER_TYPE 0 is sent with it, as in onStart's bind intent.
                    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                // When another playlist is playing, prev moves this playlist's selection without
                // touching playback, and the list is redrawn to show it.
                if (id == R.id.prev) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The mode is read back from preferences rather than from the playlist, so the
                // toggle follows what the icon shows.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // The case labels stand for OFF, ONE_TRACK and ALL_TRACKS. Each step stores the
                // next mode and shows a toast naming it.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the context menu from onCreateItemContextMenu: the item id is the row position and
     * the group id is the action. Every group handled here returns true, even when its checks
     * fail, so the event is consumed. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows progress dialog 3. onPrepareDialog starts the
        // actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Cases 1 to 3 pass through two permission steps: write-settings first, then storage. The
        // group id is the pendingType and the permission request code.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // The share text is built from the row's track. An empty result falls back to
            // "listening to" plus the app name.
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.buildShareText(selected);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download and play. An AudioService PLAY intent for this row, with playlist id,
            // manager prefix, optional title and a PendingIntent to reload the playlist, is
            // wrapped in a PendingIntent. The cache service fires it after the download finishes.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next, so one made
                        // for another row does not replace this one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The manager prefix and load intent let the service restore this playlist
                        // from its JSON file when it starts from the PendingIntent.
                        playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio509855_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio509855_PlaylistManager.createLoadIntent(this, "Audio509855_playlist.json");
                        playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags 0 create or reuse a PendingIntent without changing its extras.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound, it is called directly. Otherwise a
                        // DOWNLOAD intent carries the URL, autoplay flag and PendingIntent to a
                        // newly started cache service.
                        if (this.cacheService != null) {
                            this.cacheService.download(selected.url, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Queues a download without playback, through the bound cache service or a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service, and no intent is started as a fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                break;
            // Group 15 is not added by onCreateItemContextMenu but is handled like 14, playing the
            // row through playTrackAt.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing. Otherwise they fall through and still return true.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            // Restart seeks to 0 when the row is the playing track. In every case the cache's
            // stored progress for the row is set to 0 when the cache service is bound, and the
            // list is redrawn.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", selected.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by cases that broke out without acting, so they report the event as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcaster must exist before onStart registers receivers with it.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio509855_activity_title);
        // The music control bar is a ViewStub inflated here, so the buttons found next exist only
        // after this call.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it skips relayout of the view itself.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getResourceId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info dialog state. restoringTrackInfo is true when the dialog was
        // showing or a lookup was pending, and it affects the load age chosen below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            // A restored pendingItem makes onPrepareDialog(3) start the lookup again when the
            // managed dialog is recreated.
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // Restoring statusText puts the previous title back at once, before the service
            // connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A launching intent may ask to play one track as soon as the playlist and service are
        // ready.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;
        // When PlaylistManager is idle, an expandable playlist is loaded from its JSON file, and a
        // fixed one is built from resources and shown at once.
        if (!Audio509855_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509855_track_types, R.array.Audio509855_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours: a saved playlist newer than a day is accepted. While
                // track info is showing or being restored, 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes and this class as owner, and bound to the list directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.basePath = "Audio509855/playlist_950645_417767_509855";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio509855_track_files, R.array.Audio509855_track_titles, R.array.Audio509855_track_descriptions, R.array.Audio509855_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // PlaylistManager is busy, so its broadcast will deliver the playlist. On a fresh
            // start the expandable flags are computed here because no saved state holds them.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509855_track_types, R.array.Audio509855_track_files);
            }
            // An expand in progress shows the spinner, which the EXPANDED broadcast hides.
            if (Audio509855_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is captured at creation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady passes real ones.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is the progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a recreated activity does not show the
            // dialog again.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio509855.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio509855.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and removes the dialog. With no task
                        // running, the cancel leaves the fields as they are.
                        if (Audio509855.this.infoTask != null) {
                            Audio509855.this.infoTask.cancel(true);
                            Audio509855.this.infoTask = null;
                            Audio509855.this.pendingItem = null;
                            Audio509855.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action shows as an always-visible icon. With showShareAction false it is
        // removed from the menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner request made before
        // the menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the scroll position and re-expands. Repeat items act
     * only with a playlist. The shuffle items set handled to false, so after changing the mode
     * they also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry shows the "no current track" toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The service's now-playing text is preferred when it has a track, with the track URL
            // added if shareable. Example: "Song" gives the listening_to text for "Song", then a
            // space and the URL. Without a service track, the playlist's current item is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }
                // Empty text falls back to "listening to" plus the app name, so the share intent
                // carries text in every case.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items store the mode with no toast. The submenu's check mark follows
            // through onPrepareOptionsMenu.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saving the scroll position here lets refreshAdapter restore it when the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retaining = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the sections from the trackInfo fields. For
     * dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Sections with empty text are set to GONE, heading and divider included, so the dialog
        // shows only the fields that have values.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Before layout the
                        // description has no height and the offset would be lost.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio509855.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Starting dialog 3 starts the lookup. Live streams use Downloader, assets use
            // AssetMetadataTask, and everything else uses UrlMetadataTask. Each one stores itself
            // in infoTask so cancelling the dialog can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are looked up by URL unless this URL matches lastBad7Html.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBad7Html(item.url)) {
                        this.pendingItem = item;
                        // The callback gets the item so that the dialog shown from the result can
                        // name the track.
                        Downloader streamTask = new Downloader(new Audio509855_ResultCallback(this, item));
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    // When differsFromLastBad7Html is false, the stream lookup is skipped and the info dialog
                    // opens with empty metadata.
                    this.showStreamInfo(item, TrackMetadata.none());
                    return;
                }
                this.pendingItem = item;
                // One listener serves both tag readers. It clears the lookup state, removes the
                // progress dialog and shows dialog 2 with the tags, using the item's own title
                // when the tag title is empty.
                TagReaderListener tagListener = new TagReaderListener(){

                    @Override
                    public void onTagsRead(String title, String artist, String album, String year) {
                        Audio509855.this.infoTask = null;
                        Audio509855.this.pendingItem = null;
                        Audio509855.this.removeDialog(3);
                        Audio509855.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Audio509855.this.trackInfoArtist = artist;
                        Audio509855.this.trackInfoAlbum = album;
                        Audio509855.this.trackInfoYear = year;
                        Audio509855.this.trackInfoShoutcast = "";
                        Audio509855.this.trackInfoDescription = item.description;
                        Audio509855.this.trackInfoScrollY = 0;
                        Audio509855.this.showingTrackInfo = true;
                        Audio509855.this.showDialog(2);
                    }
                };
                // Assets are opened through the asset manager instead of by URL.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    this.infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = this.playlist.folder;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3". An empty or
                        // null folder uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // AssetManager.openFd throws for assets stored compressed, which lands in
                        // the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, through setTrackInfo with null
                        // metadata, showing the item's title and description.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio509855.this.removeDialog(3);
                                    Audio509855.this.setTrackInfo(item, null);
                                    Audio509855.this.trackInfoScrollY = 0;
                                    Audio509855.this.showingTrackInfo = true;
                                    Audio509855.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(tagListener);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item the lookup has nothing to fetch, so the progress dialog is
            // removed on the next main-thread turn.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio509855.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Marks the submenu entry that matches the stored shuffle mode. Any mode other
                // than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // The default checked entry is "off". ONE_TRACK and ALL_TRACKS replace it.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from ensureStoragePermission and match pendingType. On a grant,
     * the sound is set for pendingTrackIndex. An empty result array, as on an interrupted request,
     * sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, whatever the result.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to PlaylistManager's
     * status. EXPANDED triggers a new expand and SAVED a reload accepting data up to 24 hours old.
     * Other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio509855_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * retaining is set while the activity passes a non-configuration instance across recreation.
     * onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set, so a restore without the key yields null and no lookup
     * restarts.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each only if
     * not already done, then redraws the player.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if neither bound nor already binding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, for the context menu's cache actions and the
        // cache sync of the rows.
        if (!this.cacheBound) {
            // bindService returns true when the binding is under way, so cacheBound is already set
            // before the connection arrives.
            this.cacheBound = this.bindService(new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the playback service.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // This runs before the service connects on a fresh start, so it first shows the "no track"
        // state; onServiceConnected redraws it.
        this.updatePlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist if the manager is idle, cancels the
     * cache sync, stops the blink, unbinds both services, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Audio509855_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Blinking stops with the screen; the reconnect of the next start resumes it while paused.
        this.stopBlinking();
        // bindRequested is reset together with serviceBound, so the next onStart binds again. A
        // requested bind whose connection has not arrived is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing the cached views makes the next updatePlayerUi look them up again and reset the
        // title from the service.
        this.titleView = null;
        this.progressBar = null;
        // The spinner request is cleared as well, so it does not reappear on a later menu build.
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, and the control bar keeps its background. The
        // foreground is still passed on, and -1 there makes applyThemeColors use the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the delivered playlist with the
     * stored modes, reconcile it with the service and redraw. NOT_LOADED starts an expand from
     * resources. ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided before the playlist is replaced. It is false when there is
            // no service, or when the service plays a playlist other than this screen's old one,
            // so another screen's playback is not taken over.
            boolean updateService = true;
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio509855.this.audioService == null
                        || Audio509855.this.audioService.getPlaylist() != null && !Audio509855.this.audioService.getPlaylist().isSameAs(Audio509855.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio509855.this.getRepeatMode();
                Playlist.ShuffleMode playOrder = Audio509855.this.getShuffleMode();
                // getCurrentPlaylist returns null when nothing is waiting. In that case the
                // current playlist stays.
                Playlist loaded = Audio509855_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio509855.this.playlist = loaded;
                    Audio509855.this.playlist.repeatMode = repeatMode;
                    Audio509855.this.playlist.shuffleMode = playOrder;
                    // syncServicePlaylist moves the service's current track into the new playlist
                    // before the list is redrawn.
                    Audio509855.this.syncServicePlaylist(Audio509855.this.playlist);
                    Audio509855.this.refreshAdapter();
                    Audio509855.this.updateModeIndicators();
                    // The loaded playlist is saved back at once.
                    Audio509855.this.savePlaylist();
                    if (updateService) {
                        Audio509855.this.audioService.setPlaylist(Audio509855.this.playlist);
                        Audio509855.this.audioService.startPosition = 0;
                    }
                    // The player is redrawn and the blink resumed if the service is paused on this
                    // playlist, as in onServiceConnected.
                    Audio509855.this.updatePlayerUi();
                    if (Audio509855.this.audioService != null && Audio509855.this.isPlayingThisPlaylist()
                            && Audio509855.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio509855.this.startBlinking();
                    }
                }
                return;
            }
            // Nothing saved could be loaded, so the playlist is rebuilt from the resource arrays.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio509855.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED, with no save here and no player redraw. The spinner is
            // hidden even when no playlist was delivered.
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio509855.this.audioService == null
                        || Audio509855.this.audioService.getPlaylist() != null && !Audio509855.this.audioService.getPlaylist().isSameAs(Audio509855.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio509855.this.getRepeatMode();
                Playlist.ShuffleMode playOrder = Audio509855.this.getShuffleMode();
                Playlist loaded = Audio509855_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio509855.this.playlist = loaded;
                    Audio509855.this.playlist.repeatMode = repeatMode;
                    Audio509855.this.playlist.shuffleMode = playOrder;
                    Audio509855.this.syncServicePlaylist(Audio509855.this.playlist);
                    Audio509855.this.refreshAdapter();
                    Audio509855.this.updateModeIndicators();
                    if (updateService) {
                        Audio509855.this.audioService.setPlaylist(Audio509855.this.playlist);
                        Audio509855.this.audioService.startPosition = 0;
                    }
                }
                Audio509855.this.hideRefreshSpinner();
                return;
            }
            // A SAVED broadcast needs no action. For ERROR, the status extra must name a
            // PlaylistStatus constant, and only ERROR_EXPANDING changes anything.
            if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio509855.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player from playback service broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio509855.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.STATE");
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio509855.this.audioService != null) {
                            Audio509855.this.setTitle(Audio509855.this.audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button already shows and the position resets
                        // to zero.
                        Audio509855.this.updatePlayPauseButtons(true);
                        Audio509855.this.stopBlinking();
                        if (Audio509855.this.progressBar != null) {
                            Audio509855.this.progressBar.setProgress(0);
                        }
                        Audio509855.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio509855.this.resetProgress();
                        Audio509855.this.updatePlayPauseButtons(false);
                        Audio509855.this.stopBlinking();
                        // On stop, a real track title is cleared to an empty line, while a "no
                        // track" title is kept.
                        if (Audio509855.this.statusText != null && !Audio509855.this.statusText.equals(Audio509855.this.getString(R.string.no_track))) {
                            Audio509855.this.setTitle("");
                        }
                        break;
                    // Playing redraws the full player, which also restarts the one-second poller.
                    case Playing:
                        Audio509855.this.updatePlayerUi();
                        Audio509855.this.updatePlayPauseButtons(true);
                        Audio509855.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        Audio509855.this.updatePlayPauseButtons(false);
                        Audio509855.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on each state change so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = Audio509855.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio509855.this.progressBar != null) {
                    // The new position comes in the SEEK_POSITION extra, 0 when absent, and moves
                    // both the bar and the label.
                    int position = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.SEEK_POSITION", 0);
                    Audio509855.this.progressBar.setProgress(position);
                    Audio509855.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track". While stopped with a real title
                // showing, new text is blanked to match the Stopped handling.
                if (text != null && text.length() != 0) {
                    if (Audio509855.this.audioService != null && Audio509855.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio509855.this.statusText != null
                            && !Audio509855.this.statusText.equals(Audio509855.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio509855.this.getString(R.string.no_track);
                }
                Audio509855.this.setTitle(text);
                return;
            }
            // ERROR broadcasts put their message in the title line. TRACK_CHANGED broadcasts
            // change nothing here.
            if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio509855.this.setTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the playback state
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio509855 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed. Both loops
         * check isCancelled before each row. Without a bound cache service or a playlist it
         * returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // Caching settings are read once per run. With caching off, no cached file counts
                // as available.
                boolean checkFiles = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, the rows' playing states are also brought in line with playback.
                // Without one, only the file checks run.
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameTrack(current);
                            // Only rows the cache service reports as downloaded are checked
                            // against the disk.
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is off, is marked not cached. An unpinned DOWNLOADED
                                // entry is marked cached if its file exists and reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the CacheItem fetched above, not from
                                // the cache service again.
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a QUEUED downloadable track is queued
                                // again with the service. A PLAYING or STREAMING entry that is not
                                // the playing track is set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(audioItem.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.updateStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's row gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused. When the service is stopped, the row is left as
                            // it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.cacheService.updateStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the pinned and DOWNLOADED checks run,
                    // with the same rules as above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.updateStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes Object results.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that finished uncancelled with changes, and only
            // while the list view exists.
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

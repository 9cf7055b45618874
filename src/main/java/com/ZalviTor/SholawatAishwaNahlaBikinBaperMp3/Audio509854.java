/*
 * Drives one playlist screen. It shows the playlist in a RecyclerView and mirrors the bound
 * AudioService in a controls bar with a seek bar, time labels, play and pause buttons, and shuffle
 * and repeat indicators. onCreate either builds the playlist from resources or asks
 * Audio509854_PlaylistManager to load it; the manager answers by local broadcast to
 * PlaylistManagerReceiver, which swaps the playlist in and calls refreshAdapter. Services and
 * receivers are attached in onStart and detached in onStop, so service-driven updates happen only
 * between the two. Shuffle and repeat modes persist in shared preferences and are reapplied to
 * every playlist that arrives.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Screen for the playlist of Audio509854, built on the same template as Audio509855. It binds to
 * AudioService for playback and to AudioCacheService for the download cache, and listens for local
 * broadcasts from the player and from Audio509854_PlaylistManager. Track info lookups answer
 * through the callbacks Audio509854_ResultCallback, _InfoCallback, _InfoFallback and _ToastError.
 */
public class Audio509854
        extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnItemClickListener,
PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Static and stateless, so one instance serves every instance of this screen.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    /**
     * The last text passed to setTitle. It survives recreation through "StatusText" and is
     * compared against no_track to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from a reference that may be empty, and set to null in onDestroy.
     * Every reader checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered, from onStart to onStop, which keeps registration to once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's result, so a failed bind is retried on the next onStart and is not
     * unbound in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives, and again after a disconnect or onStop.
     * CacheSyncTask reads it from its background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Non-null exactly while registered with localBroadcaster, as with audioReceiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    /**
     * At most one sync is kept. startCacheSync cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, set when onCreateDialog first builds it. It stays null until then,
     * and the dialog code checks for that.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, restored by onPrepareDialog and saved by
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    /**
     * The track info texts. They are filled by setTrackInfo or by the lookup callbacks, read by
     * onPrepareDialog, and kept across recreation under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being looked up. It is saved under "GettingTrackInfo", so a
     * recreated activity treats the lookup as still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup started by onPrepareDialog for dialog 3. It is cancelled when that dialog
     * is cancelled or when the activity is destroyed.
     */
    MetadataTask infoTask;
    /**
     * The URL whose stream lookup failed last (Audio509854_ResultCallback sets it). Saved and restored with
     * the instance state; differsFromLastBad7Html compares a URL against it.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist comes from the manager's saved JSON rather than straight from
     * resources. It decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * The track list. It must exist after onCreate, because several methods call getAdapter on it
     * without checking.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item while the menu exists and the playlist is expandable, otherwise null.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to show. Either dialog button clears it, and onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen. It may be the same instance the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * The controls bar views are found on first use and cached. onStop clears titleView and
     * progressBar so that they are looked up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it in, and the share fallback reads it.
     */
    int appNameResId = -1;
    /**
     * Permission flow state, -1 meaning none pending. The type is 1 ringtone, 2 notification, 3
     * alarm. It is also the permission request code, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private int pendingType = -1;
    /**
     * Row index for the pending ringtone request, -1 when none. It stays set across the settings
     * and permission screens and is cleared when the flow ends.
     */
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    /**
     * Default colours used until applyThemeColors replaces them.
     */
    private int accentColor = -536870913;
    /**
     * Colour of the shuffle and repeat indicators when they are inactive. applyThemeColors derives
     * it from the accent colour.
     */
    private int tintColor = -536870913;
    /**
     * True only between onServiceConnected and unbind or disconnect. bindRequested stops onStart
     * and playTrackAt from issuing a second bindService while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Tells the next blink tick whether to show or hide the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, which runs on the main thread, so the runnables posted
     * to it can touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. Each connect makes the activity and the service agree on one
     * playlist and replays the autoplay track once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service reference can still come back null, so every use below checks it.
            Audio509854.this.audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            // Set before the steps below, because playTrackAt checks it. With it true, playTrackAt
            // refreshes the UI directly instead of binding a second time.
            Audio509854.this.serviceBound = true;
            // Runs before the playlist reconciliation below. If the service is on another
            // playlist, this resets the controls to their idle look.
            Audio509854.this.updatePlayerUi();
            // The activity can be recreated while the service sits paused on this playlist.
            // Blinking must resume in that case.
            if (Audio509854.this.audioService != null && Audio509854.this.isPlayingThisPlaylist() && Audio509854.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio509854.this.startBlinking();
            }
            // Without a playlist, for example while an expandable one is still loading, the
            // reconciliation is left to PlaylistManagerReceiver, which syncs with the service
            // itself.
            if (Audio509854.this.playlist != null && Audio509854.this.audioService != null) {
                Playlist servicePlaylist = Audio509854.this.audioService.getPlaylist();
                // A missing or empty service playlist counts as none, and ours replaces it. If it
                // is the same playlist, the service's instance is adopted instead, so the activity
                // and the service share one current index and one player state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that is not the same one stays with the
                    // service. The activity keeps its own, and isPlayingThisPlaylist reports
                    // false.
                    if (Audio509854.this.playlist.isSameAs(servicePlaylist)) {
                        Audio509854.this.playlist = servicePlaylist;
                        Audio509854.this.audioService.startPosition = 0;
                        Audio509854.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio509854.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio509854.this.audioService.setPlaylist(Audio509854.this.playlist);
                    Audio509854.this.audioService.startPosition = 0;
                    Audio509854.this.audioService.setAutoResume(false);
                }
                // The track from the intent is played once; clearing it stops a later reconnect
                // from replaying it.
                if (Audio509854.this.autoPlayTrack >= 0) {
                    // serviceBound is already true here, so playTrackAt starts the track without
                    // another bindService.
                    Audio509854.this.playTrackAt(Audio509854.this.autoPlayTrack);
                    Audio509854.this.autoPlayTrack = -1;
                }
            }
            // Runs even without a playlist, because the indicators read their modes from
            // preferences.
            Audio509854.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference, and callers still
            // null-check it.
            Audio509854.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. The reference is used for the context menu's cache actions
     * and for CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio509854.this.cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            // The shared cache file is selected before this screen's own cache file is requested.
            Audio509854.this.cacheService.switchFile("audio_cache.dat");
            Audio509854.this.cacheService.requestLoad("Audio509854_cache.dat");
            // This does nothing until a playlist is present. refreshAdapter calls it again once a
            // playlist arrives.
            Audio509854.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is cleared. cacheBound stays true, so onStop still unbinds.
            Audio509854.this.cacheService = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            // Each tick shows the label when blinkVisible is true and hides it otherwise, then
            // flips the flag. Starting from false, the first tick hides the label and the second
            // shows it.
            if (Audio509854.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the row does not jump while blinking.
                Audio509854.this.currentTimeView.setVisibility(Audio509854.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio509854.this.blinkVisible = !Audio509854.this.blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable(){

        // Polls the service once per second. It reschedules itself only while the service reports
        // playing, so pausing or stopping ends the loop without an explicit cancel.
        @Override
        public final void run() {
            // onStop sets progressBar to null, so a callback already queued when the screen stops
            // ends here without rescheduling.
            if (Audio509854.this.audioService != null && Audio509854.this.progressBar != null) {
                int position = Audio509854.this.audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet. The label then shows
                // 0:00.
                Audio509854.this.progressBar.setProgress(position);
                // Example: a position of 65000 ms goes to TimeFormatter.format, while -1 shows
                // "0:00" and sets the bar to -1.
                Audio509854.this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (Audio509854.this.audioService.isPlaying()) {
                    // The loop is posted on the seek bar, one tick per second.
                    Audio509854.this.progressBar.postDelayed(Audio509854.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then appends the
     * URL for shareable items. Examples: title "Song", album "Alb", year "2001" gives "Song (Alb,
     * 2001)"; year only gives "Song (2001)"; with no metadata it is just "Song". With no title,
     * only the URL is used. The result always passes through the listening_to format, even when
     * the inner text is empty.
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
                // With no artist, album or year, the title is used bare, without parentheses.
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
                        details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: "Song (Alb, 2001)" becomes "Song (Alb, 2001)" followed by a space and
                // item.url when the item is shareable.
                text = item.isShareable() ? title + " " + item.url : title;
            } else if (item.url != null) {
                text = item.url;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * type must be 1, 2 or 3, and it maps to the RingtoneManager types TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM for setRingtone. It is stored before
     * asking because the permission result arrives later in onRequestPermissionsResult, which
     * reads pendingTrackIndex.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        // With the compat check, API levels before 23 report the permission granted at install
        // time, so on those levels the action runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial. The explanation dialog comes first, and only its
            // positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives both buttons this same listener. pendingType
                        // doubles as the request code, so the result callback knows which sound
                        // type to set.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio509854.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio509854.this.pendingType);
                            return;
                        }
                        // The negative button ends the flow, so a later permission result cannot
                        // act on this row.
                        Audio509854.this.clearPendingRingtone();
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio509854.this.clearPendingRingtone();
                    }
                });
                return;
            }
            // Pending state is left set on purpose here; onRequestPermissionsResult consumes and
            // clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The permission is already granted, so the action runs at once and the pending state is
        // cleared straight after.
        this.setRingtone(trackIndex, type == 3 ? RingtoneManager.TYPE_ALARM : type);
        this.clearPendingRingtone();
    }

    /**
     * Resets both fields to -1, the no-request state that onActivityResult checks before going on.
     */
    private void clearPendingRingtone() {
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is in milliseconds and is passed unchanged to the playlist manager. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // The action names the manager bound to this playlist, and the filename selects the same
        // JSON that savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.LOAD", null, this, Audio509854_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509854_playlist.json");
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream from its server metadata. onPrepareDialog
     * reads them when dialog 2 opens.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        // TrackMetadata.none() is compared by reference, as a sentinel meaning no stream data.
        if (metadata != null && metadata != TrackMetadata.none()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" with current song "Tune" gives "Radio", a blank line,
            // then "Tune". With no current song it is just "Radio".
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // A status of 0 reads as offline and any other value as online. The listener counts
            // and the bitrate follow, one per line.
            status = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            // The empty status hides the server section of the dialog.
            status = "";
        }
        this.trackInfoShoutcast = status;
        // Streams carry no tag fields. Blanking artist, album and year makes onPrepareDialog hide
        // those sections instead of showing values from an earlier track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup's callback (Audio509854_ResultCallback). The task and pending item are
     * cleared at once, so onSaveInstanceState no longer records a lookup in progress. The dialog
     * work is posted to the handler, which was created on the main thread.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        this.handler.post(new Runnable(){

            @Override
            public final void run() {
                // The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
                Audio509854.this.removeDialog(3);
                Audio509854.this.setTrackInfo(item, metadata);
                // A fresh lookup always opens the dialog at the top. Only a recreated dialog
                // restores a saved offset.
                Audio509854.this.trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the view only while this
                // flag is true.
                Audio509854.this.showingTrackInfo = true;
                Audio509854.this.showDialog(2);
            }
        });
    }

    /**
     * Redraws the shuffle button for a mode. setShuffleMode and updateModeIndicators call it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SEQUENTIAL resets the icon and uses the tint colour. SHUFFLE keeps the current icon
            // and only switches to the accent colour.
            int color = this.accentColor;
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.tintColor;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the order on both the activity's playlist and the service's playlist, then persists it.
     * message may be null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        // The mode is set on the local playlist even when no service is bound. The service's copy
        // is handled below.
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            // When both references point to one instance, it was already shuffled above. Shuffling
            // again would reorder it a second time.
            if (order == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isEquivalent(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(order);
        // Stored as the enum name. getShuffleMode reads it back with valueOf.
        this.getPrefs().edit().putString("PLAYLIST_MODE", order.name()).commit();
        this.showToast(message);
    }

    /**
     * Redraws the repeat indicator for a mode. The ONE_TRACK icon differs; ALL_TRACKS and OFF
     * share an icon and differ only in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF shows the plain icon in the tint colour; one track and all tracks show their
            // icons in the accent colour.
            view.setImageDrawable(this.getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(mode == Playlist.RepeatMode.OFF ? this.tintColor : this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service and the local playlist, then persisted by enum name, with the same
     * valueOf rule as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            // Applied to the service even when it is playing another playlist, since there is no
            // isPlayingThisPlaylist check here.
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        this.getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        this.showToast(message);
    }

    /**
     * Both buttons share onClickListener, so the listener must switch on the button index.
     * Dismissing without a button goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this playlist. While another playlist
        // plays, this screen still offers play. GONE lets only one of the two buttons take
        // space at a time.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        // Each button is found once and cached. onStop does not clear these two.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty. Otherwise it checks
     * the file on disk; CacheSyncTask calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String path) {
        // Example: "a.mp3" counts as available only when the file at
        // cacheService.getCachePath("a.mp3") exists.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    // True unless the URL is the one whose stream info failed last time
    private boolean differsFromLastBad7Html(String url) {
        // A null URL counts as not different, so onPrepareDialog skips the stream lookup for it.
        return url != null && !url.equals(this.lastBad7Html);
    }

    /**
     * Asks to open the system WRITE_SETTINGS screen for this app. The answer returns through
     * onActivityResult with request code 50, which then moves on to the storage permission step.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        // Cancel or the negative button clears the stored type and index. The positive button
        // leaves them set for onActivityResult.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The "package:" URI opens the settings page for this app rather than the
                    // general list.
                    intent.setData(Uri.parse("package:" + Audio509854.this.getPackageName()));
                    // Request code 50 identifies this screen's answer in onActivityResult.
                    Audio509854.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio509854.this.clearPendingRingtone();
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio509854.this.clearPendingRingtone();
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service, or with no new playlist, nothing is handed over. The service then
        // gets the playlist on the next connect or play.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.beginSync();
                // Carries over the service's current track when the service is on an older copy of
                // the same playlist. If the service is playing a different playlist, the method
                // returns before handing anything over.
                if (!current.matches(this.playlist)) {
                    // Example: when the service's playlist is the activity's old instance, matches
                    // is true and only the player state below is copied. When it is another
                    // playlist altogether, isSameAs is false and the method returns.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: if the old copy is at index 2 and its item 2 is the service's
                    // current item, index 2 is reused. If the old index is -1, the current item is
                    // searched in the new copy.
                    int index = current.currentIndex();
                    // The service playlist's own index is trusted only if it still points at the
                    // item being played. Otherwise the item is looked up in the new playlist by
                    // equality, then by URL. -1 means not found and leaves the new playlist's
                    // index unchanged.
                    if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                    }
                    // An index of -1, or one past the end of the new copy, keeps the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies playing or paused onto the new playlist so the rows show the same state
                // after the swap.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, so a service started without
            // one receives the new playlist here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        // A null or empty message shows nothing. The menu's mode choices rely on this to change
        // modes without a toast.
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid messages replace each other instead of queueing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * color -1 means the accent is derived from the toolbar theme. If no theme resolves, the
     * previous accent is kept. Transport controls and times use the accent; the shuffle and repeat
     * indicators use the tint.
     */
    private void applyThemeColors(int color) {
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        // An explicit colour always wins. -1 falls back to the theme, and with no theme the
        // previous accent colour stays.
        if (color != -1) {
            this.accentColor = color;
        } else if (themeRes != 0) {
            this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeRes));
        }
        // The tint is computed from the accent, so the accent has to be settled first.
        this.tintColor = themeRes != 0 ? ThemeUtils.getTintColor(ThemeUtils.getStyle(this, themeRes), this.accentColor) : this.accentColor;
        // Views missing from the layout are skipped, so partial control layouts still get
        // coloured.
        int[] accentIds = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int id : accentIds) {
            ImageView view = (ImageView) this.findViewById(id);
            if (view != null) {
                view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] tintIds = {R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : tintIds) {
            ImageView view = (ImageView) this.findViewById(id);
            if (view != null) {
                view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
        int[] textIds = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int id : textIds) {
            TextView view = (TextView) this.findViewById(id);
            if (view != null) {
                view.setTextColor(this.accentColor);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for TYPE_RINGTONE. type must be RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, because the error paths call
     * getRingtoneTypeName, which throws on anything else.
     */
    private void setRingtone(int trackIndex, int type) {
        // The literal equals Environment.MEDIA_MOUNTED. Shared or read-only storage is refused
        // here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked before getItem, so a stale index from the permission flow gets the error toast.
        // That can happen after the playlist reloads shorter.
        AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without phone hardware refuse a ringtone but still accept notification and
        // alarm sounds.
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the actual work. This method only validates, then hands over the
        // item, the playlist folder and the type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    private void setTotalTime(String text) {
        // Found once and cached; onStop does not clear it.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The local current index is moved even when the adapter has no item at index. The service is
     * only started when the adapter has one and the service is bound. trackList must already be
     * set, as it is in onCreate.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // Set before the playlist goes to the service below, so the service receives it
            // already pointing at index.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        // A null item from the adapter, or no service, starts nothing, although the index above
        // has already moved.
        if (playlistAdapter != null && playlistAdapter.getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // Uses the service's own play action and class, so the intent reaches the same service
            // this screen binds to.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forces setTitle to look the view up again.
            this.titleView = null;
            // If the service is not bound, the bind's onServiceConnected refreshes the UI.
            // Otherwise it is refreshed here directly.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // The play intent doubles as the bind intent. bindRequested keeps onStart from
                // binding again before the connection arrives.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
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
     * Accepts RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        // Names the sound type in error toasts. Example: TYPE_ALARM (4) gives the alarm_sound
        // string.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTitle(String text) {
        // Stored even when the view is missing, because the text is saved in instance state and
        // compared against no_track elsewhere.
        this.statusText = text;
        // Looked up again after onStop or playTrackAt sets titleView to null.
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Registers a template playlist, with the current shuffle and repeat modes, with the manager
     * before starting EXPAND. The track arrays go along as resource ids, and the manager is told
     * to save the JSON once expanding ends. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio509854_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same base path as the resource-built playlist in onCreate, so both paths describe the
        // same tracks.
        builder.basePath = "Audio509854/playlist_950645_417767_509854";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // The template goes through the same static hand-off as savePlaylist, so it has to be set
        // before the EXPAND intent starts.
        Audio509854_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509854_track_files);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509854_track_titles);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509854_track_descriptions);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509854_track_types);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509854_playlist.json");
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    private void refreshAdapter() {
        // Before onCreate has found the list, there is nothing to fill.
        if (this.trackList == null) {
            return;
        }
        // The adapter is created once. Later calls only swap the playlist, which keeps the
        // RecyclerView's adapter instance.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        if (playlistAdapter == null) {
            // The activity serves as the context, the click listener and the context-menu listener
            // of the adapter.
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio509854));
        } else {
            playlistAdapter.setPlaylist(this.playlist);
        }
        // "listIndex" is written by saveListPosition. 0 is the default on first run.
        this.layoutManager.scrollToPosition(this.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // A new playlist means new rows whose cache state has to be checked.
        this.startCacheSync();
        // Example: "AutoPlayTrack" 4 with the service stopped plays row 4. If the service is
        // paused on this same playlist, row 4 is dropped and the paused track stays.
        if (this.playlist != null && this.audioService != null && this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on a different
            // playlist. autoPlayTrack is cleared whether or not it played.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
    }

    /**
     * Runs CacheSyncTask once both the cache service is connected and a playlist is shown, so the
     * cache entries of this playlist follow the files on disk and the player.
     */
    private void startCacheSync() {
        if (this.cacheService != null && this.playlist != null) {
            // Only the latest run is kept. An older run ends at its next isCancelled check, and
            // its onPostExecute skips the repaint.
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // Set before execute, because doInBackground reads the playlist and both services
            // through this field.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file. The list position goes to the
        // activity's private getPreferences(Context.MODE_PRIVATE) file instead.
        return this.getSharedPreferences("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioActivity", Context.MODE_PRIVATE);
    }

    // The stored repeat mode, OFF by default. An unknown stored name makes valueOf throw.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // The stored shuffle mode, SEQUENTIAL by default.
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(this.getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first row that is fully visible is what refreshAdapter scrolls back to.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list. It is saved as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences.Editor editor = this.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt("listIndex", position);
            if (this.playlist != null) {
                // Stored by enum name, with the current track index beside it, in the activity's
                // private preferences.
                editor.putString("playerState", this.playlist.playerState.name());
                editor.putInt("currentTrack", this.playlist.currentIndex());
            }
            editor.commit();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when the service is unbound or no playlist is loaded. This guards most of the UI
        // updates driven by the service.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so no runtime
        // check applies.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, the request is remembered and replayed from
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
        // Example: called from onCreate before the menu exists, refreshItem is null, so
        // progressWhenReady becomes true and is saved in instance state. onCreateOptionsMenu calls
        // this again later, and with the item present the flag turns false.
        this.progressWhenReady = this.refreshItem == null;
    }

    private void resetProgress() {
        // Found once and cached until onStop sets it to null.
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        // Resets only the position side. The total time and the title keep their text.
        this.setCurrentTime("0:00");
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Also drops a pending request, so a spinner asked for before the menu existed is not
        // replayed.
        this.progressWhenReady = false;
    }

    /**
     * Brings the controls bar in line with the service. It shows the live state when the service
     * plays this playlist, and the idle look otherwise.
     */
    private void updatePlayerUi() {
        // Looked up fresh every time, because onStop clears the cached reference.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar == null) {
            return;
        }
        if (this.isPlayingThisPlaylist()) {
            this.progressBar.setEnabled(true);
            // Bound to this playlist but without a loaded track: the bar stays enabled at 0, and
            // the labels keep their earlier text.
            if (this.audioService.hasTrack()) {
                // The max is set before the progress, because ProgressBar clamps progress to its
                // current max.
                this.progressBar.setMax(this.audioService.getDuration());
                // The title is only replaced when it is unset or still no_track. That keeps the
                // now-playing text the service broadcast earlier.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTitle(this.audioService.getNowPlayingText());
                }
                // -1 means the service has no position yet, and it shows as 0 and "0:00".
                int position = this.audioService.getCurrentPosition();
                this.progressBar.setProgress(position != -1 ? position : 0);
                this.setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                int duration = this.audioService.getDuration();
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // The loop posted here stops by itself once the service reports it is not playing.
                if (this.audioService.isPlaying()) {
                    // Starts the one-second polling loop. The loop keeps itself going only while
                    // playing.
                    this.progressBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            // The listener is replaced on every refresh. In the idle branch the bar is disabled,
            // so no drags arrive there.
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reacts only to user drags, not to the setProgress calls above. The label
                    // follows the thumb even when the service is on another playlist; only seeking
                    // is limited to this playlist.
                    if (fromUser && Audio509854.this.audioService != null) {
                        if (Audio509854.this.isPlayingThisPlaylist()) {
                            Audio509854.this.audioService.seekTo(progress);
                        }
                        Audio509854.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // updatePlayPauseButtons repeats the playlist check, so pause shows only while this
            // playlist plays.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        // The service is unbound or playing another playlist. The player is reset to its idle look
        // and blinking stops.
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        // Setting no_track lets the next refresh put the now-playing text back, because
        // updatePlayerUi replaces only that text.
        this.setTitle(this.getString(R.string.no_track));
        this.stopBlinking();
        // Repaints the rows so they drop any playing marks.
        this.notifyListChanged();
    }

    private void notifyListChanged() {
        // Requires trackList, which onCreate sets; this is called without a check.
        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.action.SAVE", null, this, Audio509854_PlaylistManager.class);
        intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.FILENAME", "Audio509854_playlist.json");
        // The manager takes the playlist through this static hand-off, so it must be set before
        // the SAVE intent starts.
        Audio509854_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        // Blinking marks a paused track. The playing states and stopBlinking end it.
        this.blinker.start();
    }

    private void stopBlinking() {
        // Without the label, the blinker is left as it is.
        if (this.currentTimeView != null) {
            this.blinker.stop();
            // Forces the label visible, so stopping mid-blink never leaves it hidden.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Reads the stored modes, not the playlist's fields, so the indicators match the menu.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share, and 11 to 19 the cache actions that
     * onContextItemSelected handles. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid or stale position opens no menu at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info needs an item. The sound and share actions are still offered for a
                // null row and report the error when chosen.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with phone hardware, matching the
            // check in setRingtone.
            if (this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification and alarm sounds need no phone hardware, so they are always offered.
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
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
        return this.getString(R.string.Audio509854_activity_title);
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
        // AndromoActivity.getParentClassName uses only the first entry as the Up target.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" theme is present.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Makes the base class install R.id.toolbar as the action bar, and lets onPostCreate read
        // its background colour.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code from requestSettingsPermission. On grant, the stored type and
        // index go on to the storage permission step; otherwise the pending state is dropped.
        if (requestCode == 50) {
            if (!this.canWriteSettings()) {
                this.clearPendingRingtone();
            } else if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                this.ensureStoragePermission(this.pendingType, this.pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The activity's playlist is handed over on every play press, even when the
                // service was playing another one, so play switches the service to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause goes to the service whatever playlist it plays. The button is shown only
                // while this playlist plays.
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service is on this playlist, the service moves the track. Otherwise only
            // the local selection moves and the list repaints, without starting playback.
            if (this.isPlayingThisPlaylist()) {
                String action = id == R.id.prev ? this.audioService.getPreviousAction() : this.audioService.getNextAction();
                this.startService(new Intent(action, null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                if (id == R.id.prev) {
                    // Moves only the selection. Nothing plays until play is pressed.
                    this.playlist.previous();
                } else {
                    // MANUAL marks the step as a user action, as opposed to the end of a track.
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                this.notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles on the stored mode rather than the playlist's, so the button agrees with
            // the indicator and the menu.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                default:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items added by onCreateItemContextMenu always carry a valid row index. -1 is left to the
        // superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Null when no playlist is loaded. The cases below check it before using it.
        AudioItem selected = this.playlist != null ? this.playlist.getItem(itemId) : null;
        switch (groupId) {
            case 6:
                if (selected != null) {
                    this.pendingItem = selected;
                    // showDialog(3) leads to onPrepareDialog, which starts the lookup for
                    // pendingItem.
                    this.showDialog(3);
                }
                return true;
            case 1:
            case 2:
            case 3:
                // WRITE_SETTINGS is checked first, then storage. Without it, the settings screen
                // is shown, and onActivityResult continues the flow.
                if (this.canWriteSettings()) {
                    // The group id 1 to 3 is passed as the type. Example: alarm is group 3,
                    // becomes request code 3, and ends as TYPE_ALARM.
                    this.ensureStoragePermission(groupId, itemId);
                } else {
                    this.requestSettingsPermission(groupId, itemId);
                }
                return true;
            case 4:
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (selected == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // The text comes from the row's own metadata, not from the service.
                    this.share(this.buildShareText(selected));
                }
                return true;
            case 11:
                // Only remote, non-live items can be downloaded and then played. Other rows fall
                // to the final return.
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.
                    // PendingIntents with equal intents and request codes are matched to one
                    // another, so sharing a code would let one replace the other.
                    Intent playIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
                    // The playlist id and the manager prefix go into the play intent, so the
                    // player can tell which playlist the index refers to.
                    playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_ID", this.playlist.id);
                    playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_MANAGER_PREFIX", Audio509854_PlaylistManager.getActionPrefix());
                    if (selected.title != null && !selected.title.isEmpty()) {
                        playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TITLE", selected.title);
                    }
                    // The playlist load intent is passed inside the play intent as a
                    // PendingIntent, so the player can reload this playlist by file name.
                    Intent loadIntent = Audio509854_PlaylistManager.createLoadIntent(this, "Audio509854_playlist.json");
                    playIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playIntent, 0);
                    // A null PendingIntent means there is nothing to fire after the download, and
                    // the action stops with a toast.
                    if (playPendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // Uses the bound cache service when there is one. Otherwise the same download
                    // is sent as an intent to AudioCacheService.
                    if (this.cacheService != null) {
                        this.cacheService.download(selected.url, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                    }
                    return true;
                }
                break;
            case 12:
                if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if (this.cacheService != null) {
                        // A bound cache service queues the download directly. Otherwise the same
                        // request goes as an intent with AUTOPLAY false.
                        this.cacheService.queueDownload(selected.url);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", selected.url);
                    downloadIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent route for it.
                if (selected != null && this.cacheService != null) {
                    this.cacheService.cancelDownload(selected.url);
                    return true;
                }
                break;
            case 14:
            case 15:
                // Plays the row exactly as a tap does.
                this.playTrackAt(itemId);
                return true;
            // Pause (16) and stop (17) act only when the row is the service's current track on
            // this playlist. Other rows fall through as unhandled.
            case 16:
            case 17:
                // Example: pause on row 3 acts only when the service plays this playlist and row 3
                // is its current index.
                if (this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    String action = groupId == 16 ? this.audioService.getPauseAction() : this.audioService.getStopAction();
                    this.startService(new Intent(action, null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    // For the current track the service seeks to 0 as well. For any other row,
                    // only the saved position is reset, and only when the cache service is bound.
                    boolean current = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(itemId);
                    if (current) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                    }
                    if (this.cacheService != null) {
                        // The saved position is keyed by the row's URI, so later playback starts
                        // from 0.
                        this.cacheService.updateProgress(this.playlist.getUri(itemId), 0);
                    }
                    if (current || this.cacheService != null) {
                        this.notifyListChanged();
                        return true;
                    }
                }
                break;
            case 19:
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
                break;
            default:
                // Ids from other menus go to the platform.
                return super.onContextItemSelected(item);
        }
        // Cases that break without acting still report the item as handled.
        return true;
    }

    // Sends the text to a share chooser. An empty text falls back to the app name.
    private void share(String text) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // appNameResId is the manifest label id that onCreate resolved, so an empty text still
        // shares the listening_to wording with the app name.
        intent.putExtra("android.intent.extra.TEXT", text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text);
        // The intent is started directly with ACTION_SEND and text/plain.
        this.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // After super, audio_main is in place and the toolbar is the action bar, so
        // setToolbarTitle sets the action bar's title.
        super.onCreate(bundle);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio509854_activity_title);
        // The controls stub must be inflated before the play, pause, prev, next and indicator
        // views are looked up, because those ids live in the inflated layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        // Missing buttons are skipped. onClick tells them apart by view id.
        int[] buttonIds = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttonIds) {
            ImageButton button = (ImageButton) this.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        // trackList is assumed present from here on. Many methods call getAdapter on it without a
        // null check.
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the rows, so
        // row changes need no new layout pass for the list as a whole.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // Resolved only once per instance. share falls back to this id.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getResourceId(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // These values are restored before the playlist is loaded, because restoringTrackInfo
            // chooses the load's max age below.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when the state was saved counts as restoring track info,
            // even if the dialog was not yet showing.
            restoringTrackInfo = this.showingTrackInfo || this.pendingItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once. onServiceConnected may replace it if it reads
            // no_track.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitle(this.statusText);
            }
            // Restored flags keep a spinner and refresh item that were active before the screen
            // was recreated.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Read before the playlist is built, so refreshAdapter below can act on it.
        this.autoPlayTrack = this.getIntent().getIntExtra("AutoPlayTrack", -1);
        // With no playlist in the manager: an expandable playlist loads asynchronously from the
        // saved JSON, while a fixed one is built from resources here and shown at once.
        if (!Audio509854_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays. The result picks between an
            // asynchronous load and a direct build.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509854_track_types, R.array.Audio509854_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A max age of one day, or 0 while track info is shown or being restored.
                this.loadPlaylist(!restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.basePath = "Audio509854/playlist_950645_417767_509854";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio509854_track_files, R.array.Audio509854_track_titles, R.array.Audio509854_track_descriptions, R.array.Audio509854_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                // Built synchronously from the resource arrays, with the stored modes, so the list
                // is filled right away.
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // Only on a fresh start. After recreation the flags restored from the bundle are
                // kept.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio509854_track_types, R.array.Audio509854_track_files);
            }
            // An expansion that is already running shows the spinner. Its result arrives later
            // through PlaylistManagerReceiver.
            if (Audio509854_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // -1 means the accent is derived from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and its content view is kept for onPrepareDialog and for saving
     * the scroll position. Dialog 3 is the progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent, as the dialog supplies the window. The same view is
                // kept for the dialog's life.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops onSaveInstanceState from reporting the dialog as
                        // open.
                        Audio509854.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio509854.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                // The message is indeterminate, because none of the lookup tasks reports progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds it fresh and starts a new lookup.
                        if (Audio509854.this.infoTask != null) {
                            Audio509854.this.infoTask.cancel(true);
                            Audio509854.this.infoTask = null;
                            Audio509854.this.pendingItem = null;
                            Audio509854.this.removeDialog(3);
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
        // The share item is always in the action bar, with its icon set here rather than in the
        // menu resource.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item exists only for expandable playlists. Its reference is kept so the
        // spinner can be switched on it, and a spinner requested earlier is replayed here.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends through the base class's three-argument variant, which returns the platform's
        // result.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup so its callback does not show dialogs on a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        // The progress loop and the receivers check this field, so a late callback stops at the
        // null check.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // The menu entry gives only this toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The list position is saved first, so refreshAdapter can restore it when the
            // expanded playlist arrives.
            this.saveListPosition();
            // The spinner starts in expandPlaylist and stops when PLAYLIST_EXPANDED or
            // ERROR_EXPANDING arrives.
            this.expandPlaylist();
        } else if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_off || id == R.id.repeat_mode_single) {
            // Without a playlist the item goes to the base class, and the mode stays as it was.
            if (this.playlist == null) {
                return super.onOptionsItemSelected(item);
            }
            // Example: repeat_mode_single maps to ONE_TRACK. No toast appears, because the message
            // is null.
            this.setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.share) {
            String text = "";
            // Prefers the service's now-playing title and item. If the service has no track, it
            // uses the playlist's current item.
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, title);
                }
                AudioItem current = this.audioService.getCurrentItem();
                if (current != null && current.isShareable()) {
                    // Example: with title "Tune" and a shareable item, the text is the
                    // listening_to text for "Tune", a space, and the item's URL.
                    text = (text.length() > 0 ? text + " " : text) + current.url;
                }
            } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                // The playlist's current item is used only when the service has no track, and only
                // with an index set.
                text = this.buildShareText(this.playlist.getCurrentItem());
            }
            // An empty text here makes share fall back to the app name.
            this.share(text);
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            this.setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
            // These items are also passed to the superclass.
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                // Stop is sent whichever playlist the service plays.
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll position, player state and current track whenever the screen leaves
        // the foreground.
        this.saveListPosition();
    }

    // Shows one section of dialog 2 (heading, divider and text) when text is non-empty, or sets
    // all three to GONE. Returns whether it is shown.
    private boolean showSection(int headingId, int lineId, int textId, String text) {
        // Example: an empty year hides the year heading, line and text. A year of "2001" shows all
        // three and puts "2001" in the text.
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = this.trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = this.trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) this.trackInfoView.findViewById(textId);
        if (textView != null) {
            if (shown) {
                // Text is set only when the section shows. A hidden section keeps its old text,
                // which cannot be seen.
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        return shown;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // When the flag is false or the view is missing, the dialog shows the view as it was
            // last filled.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                this.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                this.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                this.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                this.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                // The saved offset is applied only when the description section is visible.
                if (this.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog has laid out its text.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio509854.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starting dialog 3 starts the lookup. Live streams use Downloader, assets use
            // AssetMetadataTask, and everything else uses UrlMetadataTask. Each one stores itself
            // in infoTask so cancelling the dialog can stop it, and answers through
            // Audio509854_ResultCallback (stream) or Audio509854_InfoCallback (tags).
            AudioItem item = this.pendingItem;
            // Reached after a recreation that restored no item, or after the item was cleared.
            if (item == null) {
                // Nothing to look up. Posted so it runs after showDialog has finished preparing
                // this same dialog.
                this.handler.post(new Audio509854_ToastError(this));
                return;
            }
            if (item.type.isLiveStream()) {
                // When differsFromLastBad7Html is false, the stream lookup is skipped and the info dialog
                // opens with empty metadata.
                if (!this.differsFromLastBad7Html(item.url)) {
                    // TrackMetadata.none() makes setTrackInfo show only the title and description.
                    this.showStreamInfo(item, TrackMetadata.none());
                    return;
                }
                // The callback receives the item, so showStreamInfo can fill the dialog from it.
                Downloader streamTask = new Downloader(new Audio509854_ResultCallback(this, item));
                this.infoTask = streamTask;
                streamTask.execute(item.url);
                return;
            }
            if (item.isAsset()) {
                // Example: folder "music" and url "a.mp3" give "music/a.mp3". An empty or null
                // folder gives "a.mp3".
                String folder = this.playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                try {
                    // openFd throws for a missing asset and for an asset stored compressed. Both
                    // cases take the fallback path.
                    AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                    AssetMetadataTask assetTask = new AssetMetadataTask(new Audio509854_InfoCallback(this, item));
                    this.infoTask = assetTask;
                    assetTask.execute(descriptor);
                } catch (IOException e) {
                    // The asset cannot be read, so the dialog shows what the track itself has.
                    this.handler.post(new Audio509854_InfoFallback(this, item));
                }
                return;
            }
            // Anything that is neither a live stream nor an asset is read by URL.
            UrlMetadataTask urlTask = new UrlMetadataTask(new Audio509854_InfoCallback(this, item));
            this.infoTask = urlTask;
            urlTask.execute(item.url);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the sub-menu entries that match the stored modes, so the menu agrees with the
        // indicators.
        MenuItem shuffleItem = menu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
            shuffleItem.setChecked(true);
        }
        Playlist.RepeatMode mode = this.getRepeatMode();
        // Example: ALL_TRACKS stored checks repeat_mode_all. Any mode other than ONE_TRACK and
        // ALL_TRACKS checks repeat_mode_off.
        MenuItem repeatItem = menu.findItem(mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (repeatItem != null) {
            repeatItem.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from ensureStoragePermission and map to TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM. An empty grantResults means the request was
        // interrupted and is treated as denied.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Example: request code 2 passes through as TYPE_NOTIFICATION (2). Code 3 becomes
                // TYPE_ALARM (4) before reaching setRingtone.
                this.setRingtone(this.pendingTrackIndex, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared in every case, so a stale index cannot reach a later request.
        this.clearPendingRingtone();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status is expanded again; a
        // SAVED one is reloaded with the 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager for this playlist. Other statuses leave the list
            // as it is.
            PlaylistStatus status = Audio509854_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Left out when null, so onCreate reads null back and does not treat a lookup as running.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Kept across recreation, so the stream lookup is still skipped for the same URL.
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is shown.
        // Otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                // Saved only when the live view can be read. Otherwise the key is missing and
                // onCreate uses its default of 0.
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // These keys must match the ones read back in onCreate.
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

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only if neither bound nor already binding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.audio.action.START", null, this, AudioService.class);
            // The START action with player type 0 binds without asking for a track.
            intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside, for the context menu's cache actions and the cache
        // sync of the rows; onStop unbinds it.
        if (!this.cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again and onStop
            // does not unbind.
            this.cacheBound = this.bindService(new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts from this
        // process arrive. They are registered once per start and removed in onStop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            this.localBroadcaster.registerReceiver(this.audioReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.localBroadcaster.registerReceiver(this.playlistReceiver, filter);
        }
        // Refreshes with whatever is bound now. Before the connection arrives this shows the idle
        // look, and onServiceConnected refreshes again.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A playlist that has changed but not been saved is written out before the screen stops.
        if (this.playlistExpandable && !Audio509854_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // Cancelled so that no background sync reads the services after they are unbound below.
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
            // Cleared here too, because unbinding does not always lead to onServiceDisconnected.
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped here, and setTitle and updatePlayerUi look them up again.
        this.titleView = null;
        this.progressBar = null;
        // Also clears progressWhenReady, so a stopped screen does not replay the spinner.
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour. The foreground is passed on either way, and -1 there
        // makes applyThemeColors use the theme instead.
        if (backgroundColor != -1) {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity.onCreate after the platform onCreate and before any view
        // lookup.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies playlists loaded or expanded by the manager, and hides the spinner on errors.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED share the swap below. They differ only in saving, the UI refresh
            // and the spinner.
            boolean loaded = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded || "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The new playlist is not handed to the service when there is no service, or when
                // the service is busy with a different playlist.
                boolean updateService = Audio509854.this.audioService != null
                        && (Audio509854.this.audioService.getPlaylist() == null || Audio509854.this.audioService.getPlaylist().isSameAs(Audio509854.this.playlist));
                // Modes are read before the swap, so the stored choice overrides whatever the
                // new copy carries.
                Playlist.RepeatMode repeatMode = Audio509854.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio509854.this.getShuffleMode();
                // The manager sets its current playlist before broadcasting. Without one, the
                // current playlist stays.
                Playlist playlist = Audio509854_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's instance is used directly, not a copy.
                    Audio509854.this.playlist = playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before refreshAdapter, so the autoplay check there compares
                    // against the service's updated playlist.
                    Audio509854.this.syncServicePlaylist(playlist);
                    Audio509854.this.refreshAdapter();
                    Audio509854.this.updateModeIndicators();
                    // A loaded playlist is saved again. An expanded one is not, because the
                    // expand request already asks the manager to save.
                    if (loaded) {
                        Audio509854.this.savePlaylist();
                    }
                    if (updateService) {
                        Audio509854.this.audioService.setPlaylist(playlist);
                        Audio509854.this.audioService.startPosition = 0;
                    }
                    if (loaded) {
                        // Only a loaded playlist refreshes the controls and resumes blinking here.
                        Audio509854.this.updatePlayerUi();
                        if (Audio509854.this.isPlayingThisPlaylist() && Audio509854.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            Audio509854.this.startBlinking();
                        }
                    }
                }
                if (!loaded) {
                    // Only an expansion stops the spinner. A plain load never starts one.
                    Audio509854.this.hideRefreshSpinner();
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the playlist is built from the resource arrays
                // instead, and the spinner appears.
                Audio509854.this.expandPlaylist();
                return;
            }
            // ERROR: the STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING hides the
            // spinner.
            String status = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.PlaylistManager.extra.STATUS");
            // valueOf throws for a name that is not a PlaylistStatus.
            if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                Audio509854.this.hideRefreshSpinner();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls bar and the rows.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing another playlist.
            if (!Audio509854.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.STATE"))) {
                    case Preparing:
                        // Preparing shows pause at once and clears the old position before the new
                        // track plays.
                        Audio509854.this.setTitle(Audio509854.this.audioService.getNowPlayingText());
                        Audio509854.this.updatePlayPauseButtons(true);
                        Audio509854.this.stopBlinking();
                        Audio509854.this.resetProgress();
                        break;
                    case Stopped:
                        Audio509854.this.resetProgress();
                        Audio509854.this.updatePlayPauseButtons(false);
                        Audio509854.this.stopBlinking();
                        // When playback stops, the title is cleared unless it already reads
                        // no_track.
                        if (Audio509854.this.statusText != null && !Audio509854.this.statusText.equals(Audio509854.this.getString(R.string.no_track))) {
                            Audio509854.this.setTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi sets the duration and restarts the one-second progress
                        // loop.
                        Audio509854.this.updatePlayerUi();
                        Audio509854.this.updatePlayPauseButtons(true);
                        Audio509854.this.stopBlinking();
                        break;
                    case Paused:
                        Audio509854.this.updatePlayPauseButtons(false);
                        // Blinking the time label marks a paused track.
                        Audio509854.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list repaints after every state change, so the row indicators follow the
                // player.
                Audio509854.this.notifyListChanged();
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio509854.this.progressBar != null) {
                    // A missing extra reads as 0.
                    int position = intent.getIntExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.SEEK_POSITION", 0);
                    Audio509854.this.progressBar.setProgress(position);
                    Audio509854.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text is replaced by "" unless
                // the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = Audio509854.this.getString(R.string.no_track);
                } else if (Audio509854.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio509854.this.statusText != null
                        && !Audio509854.this.statusText.equals(Audio509854.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio509854.this.setTitle(text);
                return;
            }
            // ERROR: the message is shown in place of the title.
            String errorMessage = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                // The error replaces the title until the next now-playing or state change.
                Audio509854.this.setTitle(errorMessage);
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the playback state
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. The background thread reads the playlist and
         * services through it.
         */
        Audio509854 activity;

        /**
         * Runs off the main thread and stops early once cancelled. It returns whether any cache
         * entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once at the start, so a swap during the run does not change the list being
            // walked.
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist == null || cacheService == null) {
                return changed;
            }
            // Caching off makes every downloaded entry fail the file check below.
            boolean checkFiles = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // Without a service only the file checks run, so playback statuses are left alone.
            // For another playlist, an empty item stands in as the current one.
            boolean samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
            AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
            int count = playlist.size();
            for (int index = 0; index < count && !this.isCancelled(); index++) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    continue;
                }
                String url = audioItem.url;
                boolean isCurrent = audioItem.isSameTrack(current);
                // Only downloaded entries are checked against disk. The current-item update below
                // runs for every row.
                if (cacheService.isDownloaded(url)) {
                    CacheItem cacheItem = cacheService.getCacheItem(url);
                    if (cacheItem.pinned) {
                        // A pinned entry loses its flag when caching is off or its file is gone
                        // from disk.
                        if (!(checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                            cacheService.setCached(url, false);
                            changed = true;
                        }
                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        // A downloaded entry gets the flag back if its file exists. Otherwise it
                        // drops to NONE.
                        if (checkFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                            cacheService.setCached(url, true);
                        } else {
                            cacheService.updateStatus(url, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                    if (audioService != null) {
                        CacheItem.Status status = cacheItem.status;
                        // Queued entries are queued again only when auto download is on and the
                        // item is cacheable and not live.
                        if (autoDownload && status == CacheItem.Status.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                cacheService.queueDownload(url);
                            }
                        } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && !(samePlaylist && isCurrent)) {
                            cacheService.updateStatus(url, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }
                }
                // The current item mirrors the service: STREAMING or PLAYING while playing,
                // PAUSED while paused. Any other player state leaves it unchanged.
                if (samePlaylist && isCurrent) {
                    // A stopped or preparing player leaves the current row's status as it is.
                    if (audioService.isPlaying()) {
                        cacheService.updateStatus(url, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                        changed = true;
                    } else if (audioService.isPaused()) {
                        cacheService.updateStatus(url, CacheItem.Status.PAUSED);
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is repainted on the main thread, only when something changed and the task
            // was not cancelled.
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                this.activity.notifyListChanged();
            }
        }
    }

}

/*
 * Plays one playlist at a time with MediaPlayer and keeps the screens in step through local
 * broadcasts. Start intents are routed to play, pause, stop, previous and next, and these all end
 * in playTrack or releasePlayer. Every state change passes through setState, which broadcasts it,
 * mirrors it into the playlist and moves the service in and out of the foreground. Playlists
 * arrive through setPlaylist from a bound screen, or through handOver from a manager's worker
 * thread, which posts to the main looper so playlist state is touched on one thread.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist the screens hand over through the binder. The screens start it with the
 * actions below and follow it through local broadcasts. It runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Sent by name() in STATE_CHANGED and persisted by the screens, so the names must stay.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	/**
	 * Every action, extra and broadcast name below is built from this prefix, so senders and
	 * receivers must spell them the same way.
	 */
	private static final String PREFIX = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "playback";
	/**
	 * The same id is used for every startForeground call, so each call replaces the one
	 * notification rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, so that the playlist managers' worker threads can hand it a reloaded
	 * playlist. Null while no service runs.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next prepared track starts, in ms. The screens set it to 0 with every hand-over.
	 */
	public int startPosition;
	/**
	 * Set while a PLAY for a playlist the service does not hold waits for the manager to load it.
	 * A screen that hands over its own playlist clears it.
	 */
	private boolean autoResume;
	/**
	 * The playlist id and track index that a waiting PLAY asked for. adoptPlaylist passes
	 * pendingIndex to playTrack unchecked, so an index the loaded playlist does not accept ends in
	 * Stopped rather than on the first track.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * True while the current track plays from a URL rather than an asset or the audio cache's file.
	 */
	private boolean streaming;
	/**
	 * Bound while the service runs; null while unbound, and remote tracks then stream.
	 */
	private AudioCacheService cacheService;
	/**
	 * Records whether bindService succeeded, so that onDestroy unbinds only a binding that exists.
	 */
	private boolean cacheBound;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is this app's in-process LocalBinder, so the service object can be
			// reached directly for isInCache and getCachePath.
			cacheService = (AudioCacheService) ((LocalBinder<?>) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};
	/**
	 * Never null, because setNowPlayingText swaps a null text for an empty string.
	 */
	private String nowPlayingText = "";
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// handOver posts to this main-looper handler. MediaPlayer callbacks and start commands
		// also run on the main thread, so playlist changes never race them.
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published before binding, so a playlist that a manager loads right away can already be
		// handed over.
		instance = this;
		// BIND_AUTO_CREATE creates the cache service if it is not running. Until
		// onServiceConnected runs, cacheService stays null and remote tracks stream.
		cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound screens reach this instance through the binder to call setPlaylist, setAutoResume
		// and the getters.
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				previous();
			} else if (ACTION_NEXT.equals(action)) {
				next();
			}
		}
		// The system does not recreate this service after killing its process unless start
		// commands are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first so that no new hand-over is posted to this service; a Runnable posted just
		// before may still run afterwards.
		instance = null;
		releasePlayer();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		super.onDestroy();
	}

	public String getPlayAction() {
		// Screens read the action names here to build their own intents, because the constants
		// themselves are private.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * True only when stopped: no track plays, is being prepared or is paused.
	 */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public boolean hasTrack() {
		// Preparing and Paused count as having a track. Stopped does not, even though currentItem
		// still holds the last track played.
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * In ms, -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		// The state check comes first because player is null after release; while Preparing the
		// position is not yet available, so -1 is returned.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms, -1 while no track is prepared. Live streams may report -1 as well.
	 */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/**
	 * While the track is still being prepared, the position is kept as its start position.
	 */
	public void seekTo(int ms) {
		if (isPlaying() || isPaused()) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcastManager.sendBroadcast(intent);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared applies this start position and then resets it to 0. In the Stopped state
			// the seek is dropped.
			startPosition = ms;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// With no playlist this reports OFF, so next() stops at the end of the list.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the change is dropped. The mode lives on the playlist object, so a
		// playlist adopted later brings its own mode.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Called on a playlist manager's worker thread after a load.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called on a playlist manager's worker thread after an expansion, with the template that was
	 * expanded. A template without tracks is not handed over.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		final AudioService service = instance;
		// The hand-over is dropped when no service runs or the playlist is null.
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adoptPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A waiting PLAY starts on the playlist it asked for. Otherwise a fresh copy of the playlist
	 * being played replaces it and keeps the current track, looked up by item and then by URL.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// An empty playlist never replaces the current one, not even for a waiting PLAY, which
		// then keeps waiting.
		if (newPlaylist.size() == 0) {
			return;
		}
		// The waiting PLAY is matched by playlist id alone; the loaded copy replaces whatever was
		// held. For example, pendingIndex 3 in a five-track list starts the fourth track.
		if (autoResume && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
			autoResume = false;
			pendingPlaylistId = null;
			playlist = newPlaylist;
			playTrack(pendingIndex);
			return;
		}
		if (!newPlaylist.isSameAs(playlist)) {
			// A playlist other than the one held is ignored, so a manager loading something else
			// does not disturb playback.
			return;
		}
		if (currentItem != null) {
			int index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				// Full equality is tried first and the URL second, so a track whose title changed
				// in the reload stays current. Such an item fails indexOf but is found by
				// indexOfUrl.
				index = newPlaylist.indexOfUrl(currentItem.url);
			}
			// When neither lookup finds the track, the copy keeps the current index it arrived
			// with.
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
		}
		// The state is copied into the new playlist so that rows painted from it still show the
		// track as playing or paused.
		newPlaylist.playerState = state;
		playlist = newPlaylist;
	}

	/**
	 * Resumes when paused on the requested track, otherwise plays the track at TRACK_INDEX (the
	 * first one when the index is not valid). A PLAY naming a playlist the service does not hold
	 * sends that playlist's load intent and plays once the manager has loaded it.
	 */
	private void play(Intent intent) {
		// -1 when the extra is absent; it becomes 0 further down once a playlist is held.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// A load is requested only when both an id and a load intent are present. Without a load
		// intent, the PLAY falls through and plays from the playlist already held.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			autoResume = true;
			// The requested title is shown as the now-playing text while the playlist loads.
			setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			try {
				// The manager answers through onPlaylistLoaded on its worker thread, and that call
				// posts adoptPlaylist to the main thread.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// With autoResume false, adoptPlaylist no longer acts on pendingPlaylistId, even
				// though it is left set.
				autoResume = false;
			}
			return;
		}
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// Resuming needs the Paused state and the same file and type. For example, PLAY with index
		// 2 while paused on track 2 resumes at the paused position instead of preparing the track
		// again.
		if (isPaused() && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// stopSelf ends the started service. A screen that is still bound keeps the service alive,
		// and onDestroy runs only after every client unbinds.
		stopSelf();
	}

	/**
	 * Moves on in the playlist's play order. Past the last track the playlist wraps round unless
	 * repeat is OFF; then the track stays current and playback stops.
	 */
	private void next() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		int index = playlist.currentIndex();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// An unchanged index means the end was reached with nowhere to go. For example, on the
		// last of four tracks with repeat OFF the index stays 3 and playback stops.
		if (playlist.currentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
			stop();
		} else {
			playTrack(playlist.currentIndex());
		}
	}

	/**
	 * Before the first track the playlist wraps round unless repeat is OFF; then the first track
	 * plays again.
	 */
	private void previous() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		playlist.previous();
		// The track is restarted even when previous() leaves the index where it was.
		playTrack(playlist.currentIndex());
	}

	/**
	 * Asset tracks are opened from the playlist's asset folder. A remote file that the audio cache
	 * holds plays from its downloaded file; other tracks stream from their URL.
	 */
	private void playTrack(int index) {
		// The old player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			// An invalid index stops playback without sending an error broadcast.
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Falls back to the URL when the title is null or empty.
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
		// TRACK_CHANGED is sent before Preparing, so screens learn which row is current before the
		// new state arrives.
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Reset for every track; only the non-asset branch below can set it again.
		streaming = false;
		try {
			if (currentItem.isAsset()) {
				// Asset urls are relative to the playlist's folder. For example, folder "music"
				// and url "a.mp3" open "music/a.mp3".
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				// Live streams never use the cache. A remote file is played from the cache only
				// when the cache service is bound and the entry is marked as in the cache.
				String path = cacheService != null && !currentItem.type.isLiveStream() && cacheService.isInCache(currentItem.url)
						? cacheService.getCachePath(currentItem.url) : null;
				// An entry whose file is gone from disk streams as well, so a deleted cache file
				// still plays from its URL.
				streaming = path == null || !new File(path).exists();
				player.setDataSource(streaming ? currentItem.url : path);
			}
			// prepareAsync returns at once; onPrepared or onError follows later on the main
			// thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A missing asset (IOException) and a rejected data source (IllegalArgumentException)
			// both end in the same error broadcast.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A start position set by a screen, or by seekTo while Preparing, is applied once and then
		// cleared so that the next track starts at 0.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * ONE_TRACK plays the track again; otherwise playback moves on as next() does.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			// getRepeatMode returns ONE_TRACK only while a playlist is held, so playlist is not
			// null here.
			playTrack(playlist.currentIndex());
		} else {
			next();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		// The message names the failed track by its now-playing text.
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.service_error_playing, nowPlayingText));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The playlist carries the state too, because the rows paint from it. Playing runs in the
	 * foreground; a pause leaves the notification up and a stop removes it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// Player type 0 is the only value this service ever sends.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcastManager.sendBroadcast(intent);
		if (newState == PlaybackState.Playing) {
			// Runs on every change to Playing, which also refreshes the notification's title for a
			// new track.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
		} else if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		}
	}

	/**
	 * A tap reopens the screen that owns the playlist: its id is the screen's class name.
	 */
	private Notification buildNotification() {
		// Notification channels exist from Android O on. Creating a channel that already exists
		// leaves it unchanged, so doing this on every build is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.id != null) {
			builder.setContentText(playlist.name);
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			// SINGLE_TOP reuses the screen when it is already on top of its task instead of
			// opening a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, each build updates the extras of the
			// one pending intent rather than creating another.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}

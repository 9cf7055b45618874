/*
 * Tests AudioService by starting it with a START intent, taking the instance from its binder, and
 * handing it playlists and action intents the way screens and playlist managers do. Each command
 * is followed by idling the main looper, so queued work and broadcasts finish before the
 * assertions. State, position, now-playing text, track changes and errors are read back from the
 * recorded local broadcasts and from the service's getters.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the screens do: binder hand-over, action intents, local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void bind() {
		// The shadowed player knows every data source as a 60 s track that prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Without the cache service, remote tracks stream.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceReference.get();
	}

	@After
	public void unbind() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	/** The two asset tracks of Audio509856, built as that screen builds its playlist. */
	private Playlist screenPlaylist(String folder) {
		// Builds from the screen's resource arrays, so titles such as "Sholawat 1" come from
		// R.array.Audio509856_track_titles; basePath is the folder the tracks are opened from, and
		// a missing folder makes playback fail.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.basePath = folder;
		builder.fromResources(app, R.array.Audio509856_track_files, R.array.Audio509856_track_titles,
				R.array.Audio509856_track_descriptions, R.array.Audio509856_track_types);
		// ownerClass is the screen that the playback notification reopens, as the first test
		// checks.
		builder.ownerClass = P + "Audio509856";
		return builder.build();
	}

	private void handOver(Playlist playlist) {
		service.setPlaylist(playlist);
		// Set after the playlist, so a play action starts from position 0 with auto-resume off.
		service.startPosition = 0;
		service.setAutoResume(false);
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		// Idling runs what the command posted to the main thread, such as preparing and the state
		// broadcasts, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> sent(String name, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((P + "broadcast." + name).equals(intent.getAction())) {
				// With a null extra, each matching intent adds "", so the list's size counts the
				// broadcasts.
				values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
			}
		}
		return values;
	}

	@Test
	public void playsPausesSeeksMovesOnAndStops() {
		Playlist playlist = screenPlaylist("Audio509856/playlist_950645_417767_509856");
		handOver(playlist);
		send(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[Sholawat 1]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals(1, sent("TRACK_CHANGED", null).size());
		// 60000 is the duration the media info provider gives every source.
		assertEquals(60000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		// The notification reopens the playing screen.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(P + "Audio509856", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		service.seekTo(5000);
		// The idle lets the POSITION_CHANGED broadcast carrying 5000 go out before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("[5000]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());

		// A track that ends moves on; next past the last track wraps with ALL_TRACKS and stops with OFF.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
		assertEquals(1, playlist.currentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// From the last index, 1, ALL_TRACKS wraps next to 0 and keeps playing.
		send(service.getNextAction(), 0);
		assertEquals(0, playlist.currentIndex());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF, the first next goes from 0 to 1, and the second, past the last track, leaves
		// index 1 and stops.
		send(service.getNextAction(), 0);
		send(service.getNextAction(), 0);
		assertEquals(1, playlist.currentIndex());
		assertTrue(service.isStopped());

		send(service.getPlayAction(), 0);
		send(service.getStopAction(), 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// A stopped service reports position -1 rather than 0.
		assertEquals(-1, service.getCurrentPosition());
		List<String> states = sent("STATE_CHANGED", "STATE");
		assertEquals("Stopped", states.get(states.size() - 1));
	}

	/** The managers call in on their worker threads. */
	private void fromWorker(Runnable call) throws InterruptedException {
		Thread worker = new Thread(call);
		worker.start();
		worker.join();
		// join waits for the call to finish, and the idle then runs whatever it posted to the main
		// thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsWhatTheManagersHandOver() throws Exception {
		// A finished download asks for a track of a playlist the service does not hold: its manager loads it first.
		Intent load = Audio509856_PlaylistManager.createLoadIntent(app, "Audio509856_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio509856");
		// The load intent travels as a PendingIntent under PLAYLIST_LOAD_INTENT; the service holds
		// no playlist with that id, so it starts that intent, which is checked next.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		controller.withIntent(play).startCommand(0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.basePath = "Audio509856/playlist_950645_417767_509856";
		template.ownerClass = P + "Audio509856";
		// An expansion hands over the template, which has no tracks.
		fromWorker(() -> AudioService.onPlaylistExpanded(template.build()));
		// The pending play is not carried out on a trackless playlist; it waits for the loaded one
		// below, which then starts track 1.
		assertTrue(service.isStopped());
		Playlist loaded = screenPlaylist("Audio509856/playlist_950645_417767_509856");
		fromWorker(() -> AudioService.onPlaylistLoaded(loaded));
		assertTrue(service.isPlaying());
		// The requested TRACK_INDEX 1 is played, so the text is the second title.
		assertEquals("Sholawat 2", service.getNowPlayingText());

		// A reloaded copy of the playing playlist replaces it and keeps the current track.
		Playlist reloaded = screenPlaylist("Audio509856/playlist_950645_417767_509856");
		fromWorker(() -> AudioService.onPlaylistLoaded(reloaded));
		assertSame(reloaded, service.getPlaylist());
		assertEquals(1, reloaded.currentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackThatCannotBeOpenedSendsError() {
		// The folder does not exist, so opening the first track fails.
		handOver(screenPlaylist("Audio509856/no_such_folder"));
		send(service.getPlayAction(), 0);
		// The error message names the track by its title.
		assertEquals("[Unable to play Sholawat 1]", sent("ERROR", "ERROR_MESSAGE").toString());
		assertTrue(service.isStopped());
	}
}

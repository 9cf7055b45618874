/*
 * Exercises the per-screen playlist manager services through the intents their screens send:
 * expand, save and load. Every manager's action and broadcast names are built from the first 11
 * characters of its class name, so intent and run derive the same screen prefix. run registers a
 * receiver for that screen's broadcasts and starts one service instance with each intent in order.
 * It waits for the expected number of broadcasts, then destroys the service and unregisters,
 * returning them as "NAME STATUS" strings. Playlists go in and come back out through each
 * manager's static current-playlist accessors, which stay set across calls.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The playlist managers' jobs, through the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	private static final String X = P + "PlaylistManager.extra.";
	private static final Class<Audio509855_PlaylistManager> PM55 = Audio509855_PlaylistManager.class;
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the manager with each intent in turn and returns its broadcasts as "NAME STATUS". */
	private List<String> run(Class<? extends Service> manager, int expected, Intent... intents) throws Exception {
		// Example: Audio509855_PlaylistManager gives Audio509855. Every screen name used here is
		// 11 characters, so the prefix ends right before the underscore.
		String screen = manager.getSimpleName().substring(0, 11);
		List<String> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// Keeps the text after the last dot and appends STATUS when there is one, e.g.
				// PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// One instance handles all the intents, and the tests expect the broadcasts in the order
		// the intents were sent.
		ServiceController<? extends Service> controller = Robolectric.buildService(manager).create();
		for (Intent intent : intents) {
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Waits only for the count. Anything broadcast later is lost once the receiver is
		// unregistered below.
		TestServer.await(() -> received.size() >= expected);
		// Destroying the service and dropping the receiver keeps one call's broadcasts out of the
		// next call's list.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return received;
	}

	private Intent intent(Class<?> manager, String action, String filename) {
		String screen = manager.getSimpleName().substring(0, 11);
		// The action names the screen, and the explicit component routes the intent to the given
		// manager class.
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
		intent.putExtra(X + "FILENAME", filename);
		return intent;
	}

	/**
	 * Builds an empty template for a screen: automatic expansion, the screen's asset folder, and
	 * the screen activity as owner.
	 */
	private Playlist.PlaylistExpander builder(String screen) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		// For Audio509855 the folder's last part ends in 509855, the name after its first five
		// characters.
		builder.basePath = screen + "/playlist_950645_417767_" + screen.substring(5);
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.ownerClass = P + screen;
		return builder;
	}

	@Test
	public void expandsSavesAndLoadsByAge() throws Exception {
		String file = "Audio509855_playlist.json";
		// Audio509855's screen hands over an empty template and expands it from its arrays.
		Audio509855_PlaylistManager.setCurrentPlaylist(builder("Audio509855").build());
		Intent expand = intent(PM55, "EXPAND", file);
		expand.putExtra(X + "FILES_RES_ID", R.array.Audio509855_track_files);
		expand.putExtra(X + "TITLES_RES_ID", R.array.Audio509855_track_titles);
		expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio509855_track_descriptions);
		expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio509855_track_types);
		// With SAVE_AFTER_EXPANDING the manager also writes the file and sends PLAYLIST_SAVED
		// after PLAYLIST_EXPANDED, hence two broadcasts expected.
		expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(PM55, 2, expand).toString());
		// The expanded playlist replaces the empty template with four tracks.
		assertEquals(4, Audio509855_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.SAVED, Audio509855_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(file).exists());

		// With the current playlist cleared, the four tracks below can only come from the saved
		// file.
		Audio509855_PlaylistManager.setCurrentPlaylist(null);
		Intent fresh = intent(PM55, "LOAD", file);
		// 86400000 ms is one day. The file written moments ago is well inside that, so it loads
		// and the status becomes FRESH.
		fresh.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
		assertEquals("[PLAYLIST_LOADED]", run(PM55, 1, fresh).toString());
		assertEquals(4, Audio509855_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.FRESH, Audio509855_PlaylistManager.getStatus(app));
		assertFalse(Audio509855_PlaylistManager.isLoadingOrExpanding(app));

		// Sleeping 20 ms makes the file older than the 10 ms limit below, so that load reports
		// STALE.
		Thread.sleep(20);
		Intent stale = intent(PM55, "LOAD", file);
		stale.putExtra(X + "MAX_AGE_MILLISECS", 10L);
		// A file never written gives NOT_FOUND. Both intents go to one service, and the status
		// left afterwards is that of the last one.
		Intent missing = intent(PM55, "LOAD", "none.json");
		assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]",
				run(PM55, 2, stale, missing).toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio509855_PlaylistManager.getStatus(app));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void otherManagersLoadWhatTheySaved() throws Exception {
		// Each row pairs a manager class with its static setCurrentPlaylist, so one loop can give
		// each manager an empty template.
		Object[][] managers = {
				{Audio509854_PlaylistManager.class, (Consumer<Playlist>) Audio509854_PlaylistManager::setCurrentPlaylist},
				{Audio509856_PlaylistManager.class, (Consumer<Playlist>) Audio509856_PlaylistManager::setCurrentPlaylist},
				{Audio509857_PlaylistManager.class, (Consumer<Playlist>) Audio509857_PlaylistManager::setCurrentPlaylist},
				{Audio509858_PlaylistManager.class, (Consumer<Playlist>) Audio509858_PlaylistManager::setCurrentPlaylist},
				{Audio509862_PlaylistManager.class, (Consumer<Playlist>) Audio509862_PlaylistManager::setCurrentPlaylist},
		};
		for (Object[] m : managers) {
			Class<? extends Service> manager = (Class<? extends Service>) m[0];
			String screen = manager.getSimpleName().substring(0, 11);
			((Consumer<Playlist>) m[1]).accept(builder(screen).build());
			// SAVE then LOAD of the same file in a single run, so the empty template has to
			// round-trip through the file.
			Intent save = intent(manager, "SAVE", screen + "_playlist.json");
			Intent load = intent(manager, "LOAD", screen + "_playlist.json");
			// The screen name is the assertion message, so a failure names the manager.
			assertEquals(screen, "[PLAYLIST_SAVED, PLAYLIST_LOADED]", run(manager, 2, save, load).toString());
		}
	}

	private static final String[] SCREENS = {"Audio509854", "Audio509855", "Audio509856", "Audio509857", "Audio509858", "Audio509862"};

	private Class<? extends Service> manager(String screen) throws Exception {
		// Resolves the manager by name, e.g. Audio509862 gives P + Audio509862_PlaylistManager.
		return Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class);
	}

	@Test
	public void eachManagerHandsTheExpandedPlaylistToThePlayer() throws Exception {
		// Makes binds to AudioCacheService fail, so the player created next runs without the cache
		// service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		for (String screen : SCREENS) {
			Class<? extends Service> manager = manager(screen);
			// The player holds the screen's template, as a screen hands it over before expanding it.
			Playlist.PlaylistExpander builder = builder("Audio509855");
			builder.ownerClass = P + screen;
			Playlist template = builder.build();
			// Called through reflection because the manager class is only known by name here.
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, template);
			// Player and manager hold the same template object, and after expansion assertSame
			// expects them to share the expanded playlist too.
			audio.get().setPlaylist(template);
			// Empty filename and no SAVE_AFTER_EXPANDING, so only PLAYLIST_EXPANDED is expected.
			Intent expand = intent(manager, "EXPAND", "");
			expand.putExtra(X + "FILES_RES_ID", R.array.Audio509855_track_files);
			expand.putExtra(X + "TITLES_RES_ID", R.array.Audio509855_track_titles);
			expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio509855_track_descriptions);
			expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio509855_track_types);
			assertEquals(screen, "[PLAYLIST_EXPANDED]", run(manager, 1, expand).toString());
			assertEquals(screen, 4, audio.get().getPlaylist().size());
			assertSame(screen, manager.getDeclaredMethod("getCurrentPlaylist").invoke(null), audio.get().getPlaylist());
		}
		audio.destroy();
	}

	@Test
	public void eachManagerReportsAnUnreadableSavedPlaylistAsALoadError() throws Exception {
		for (String screen : SCREENS) {
			// Writes a cut-off JSON object under the name LOAD will read. Mode 0 is private and
			// replaces any earlier file of that name.
			try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
				out.write("{\"id\": ".getBytes("UTF-8"));
			}
			Intent load = intent(manager(screen), "LOAD", screen + "_playlist.json");
			// Content that exists but does not parse must end as ERROR_LOADING, not NOT_FOUND.
			assertEquals(screen, "[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(manager(screen), 1, load).toString());
		}
	}
}

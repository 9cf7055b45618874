package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Screen Audio509856 as a user drives it, opened as the launcher opens it, with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio509856Test {
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> bound = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private ActivityController<Audio509856> controller;
	private Audio509856 screen;
	private AudioService player;
	private AudioCacheService cache;
	private String tmpDir;

	@Before
	public void open() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Android points java.io.tmpdir (where the cache folder is) at the app's cache directory; Robolectric does not.
		tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Audio509856_cache.dat", null);
		player = bind(AudioService.class, P + "audio.action.START");
		cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, Audio509856.class));
		controller = Robolectric.buildActivity(Audio509856.class, launch).setup();
		screen = controller.get();
		drive();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		services.forEach(ServiceController::destroy);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/** The service instance the screen gets when it binds with the action. */
	private <T extends Service> T bind(Class<T> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		ServiceController<T> service = Robolectric.buildService(type, intent).create();
		services.add(service);
		bound.put(type.getName(), service);
		bindIntents.add(intent);
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		return type.cast(((LocalBinder<?>) binder).serviceReference.get());
	}

	/** Delivers the intents the app started (Robolectric lists bind intents too) to the bound instance, else a new one. */
	@SuppressWarnings("unchecked")
	private void drive() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (bindIntents.stream().noneMatch(intent::filterEquals)) {
				ServiceController<? extends Service> service = bound.get(intent.getComponent().getClassName());
				if (service == null) {
					services.add(service = Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName())).create());
				}
				service.withIntent(intent).startCommand(0, services.size());
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	private <T extends View> T view(int id) {
		return screen.findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private View row(int position) {
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(View view) throws Exception {
		view.performClick();
		drive();
	}

	/** Long-presses a row; picks the context menu entry titled pick (if not 0) and returns the entries' titles. */
	private List<String> longPress(int position, int pick) throws Exception {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = menu.getListView();
		List<String> titles = new ArrayList<>();
		MenuItem picked = null;
		for (int i = 0; i < list.getCount(); i++) {
			MenuItem item = (MenuItem) list.getItemAtPosition(i);
			titles.add(item.getTitle().toString());
			picked = pick != 0 && item.getTitle().equals(screen.getString(pick)) ? item : picked;
		}
		menu.dismiss();
		if (picked != null) {
			screen.onContextItemSelected(picked);
		}
		drive();
		return titles;
	}

	/** Hands the screen a one-track playlist as its manager does: the manager's current playlist, then PLAYLIST_LOADED. */
	private void show(String title, String url, String type) throws Exception {
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander(Audio509856.class.getName(), title);
		tracks.addTracks(new String[]{url}, new String[]{title}, new String[]{""}, new String[]{type});
		Audio509856_PlaylistManager.setCurrentPlaylist(tracks.build());
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio509856.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		drive();
	}

	/** The text of a view of the track info dialog once it shows; null when the view is hidden. */
	private String info(int id) throws Exception {
		TestServer.await(() -> {
			drive();
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
		});
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
		return info.findViewById(id).getVisibility() == View.VISIBLE ? text(info, id) : null;
	}

	@Test
	public void opensWithItsTracks() {
		assertEquals("Sholawat Aishwa Nahla 3", ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(2, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Sholawat 1", text(row(0), R.id.row_title));
		assertEquals("Sholawat 2", text(row(1), R.id.row_title));
		assertEquals("0:00", shown(R.id.time_current));
		assertEquals(screen.getString(R.string.no_track), shown(R.id.track_title));
		assertFalse(view(R.id.seekbar).isEnabled());
	}

	@Test
	public void tapPlaysTrackAndControlsDriveThePlayer() throws Exception {
		click(row(0));
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("Sholawat 1", player.getCurrentItem().title);
		assertEquals("Sholawat 1", shown(R.id.track_title));
		assertEquals("1:00", shown(R.id.time_total));
		assertEquals(screen.getString(R.string.row_playing), text(row(0), R.id.row_state));
		assertTrue(view(R.id.seekbar).isEnabled());

		click(view(R.id.pause));
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(view(R.id.play));
		assertTrue(player.isPlaying());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		click(view(R.id.next));
		assertEquals("Sholawat 2", player.getCurrentItem().title);
		click(view(R.id.prev));
		assertEquals("Sholawat 1", player.getCurrentItem().title);
		SeekBar seekBar = view(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		drive();
		assertEquals(5000, player.getCurrentPosition());
		assertEquals("0:05", shown(R.id.time_current));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		drive();
		assertTrue(player.isStopped());
		assertEquals("0:00", shown(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetStoredAndRestored() throws Exception {
		click(view(R.id.indicator_shuffle));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(view(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(view(R.id.indicator_repeat));
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		screen = controller.recreate().get();
		drive();
		Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void timeBlinksWhilePaused() throws Exception {
		click(row(0));
		click(view(R.id.pause));
		View time = view(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);
		click(view(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		longPress(0, R.string.audio_context_menu_track_info);
		assertEquals("Sholawat 1", info(R.id.title_text));
		assertEquals("Placeholder tone", info(R.id.artist_text));
		assertNull(info(R.id.shoutcast_text));
	}

	/** Apart from the asset's: Robolectric's showDialog calls onPrepareDialog only when it creates the dialog. */
	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		try (TestServer server = new TestServer().serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Song A</body></html>".getBytes())) {
			show("Radio", server.url("/stream"), "stream");
			longPress(0, R.string.audio_context_menu_track_info);
			assertEquals("Radio\n\nSong A", info(R.id.title_text));
			assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps", info(R.id.shoutcast_text));
		}
	}

	@Test
	public void setsNotificationSound() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<String> results = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		};
		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		try {
			longPress(0, R.string.audio_context_menu_notification_sound);
			TestServer.await(() -> {
				drive();
				return !results.isEmpty();
			});
		} finally {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		assertEquals(Arrays.asList(P + "SetRingtoneService.RINGTONE_SET"), results);
		try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION),
				new String[]{MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
			assertTrue(sound.moveToFirst());
			assertEquals("Sholawat 1", sound.getString(0));
			assertEquals(1, sound.getInt(1));
		}
	}

	@Test
	public void refusesASoundWithoutSharedStorageOrFromALiveStream() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		longPress(0, R.string.audio_context_menu_notification_sound);
		assertEquals("No shared storage to set the notification sound.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TestServer server = new TestServer()) {
			show("Radio", server.url("/stream"), "stream");
			// Nor is a live stream offered for download.
			assertFalse(longPress(0, R.string.audio_context_menu_alarm_sound).contains(screen.getString(R.string.audio_context_menu_download)));
			assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
		}
		assertTrue(services.stream().noneMatch(service -> service.get() instanceof SetRingtoneService));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		try (TestServer server = new TestServer()) {
			String url = server.url("/song.mp3");
			show("Song", url, "remote");
			longPress(0, R.string.audio_context_menu_share);
			Intent share = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("Listening to Song " + url, share.getStringExtra(Intent.EXTRA_TEXT));

			click(row(0));
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
			assertEquals("Listening to Song " + url, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void downloadsAndDeletesARemoteTrackThroughTheCacheMenu() throws Exception {
		byte[] body = "ID3 a remote track".getBytes();
		// An asset is not offered for download.
		assertFalse(longPress(0, 0).contains(screen.getString(R.string.audio_context_menu_download)));
		try (TestServer server = new TestServer().serve("/song.mp3", 200, "audio/mpeg", body)) {
			String url = server.url("/song.mp3");
			show("Song", url, "remote");
			longPress(0, R.string.audio_context_menu_download);
			TestServer.await(() -> {
				drive();
				return cache.isInCache(url);
			});
			File file = new File(cache.getCachePath(url));
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));

			longPress(0, R.string.audio_context_menu_delete_cached);
			TestServer.await(() -> {
				drive();
				return !cache.isInCache(url) && !file.exists();
			});
		}
	}
}

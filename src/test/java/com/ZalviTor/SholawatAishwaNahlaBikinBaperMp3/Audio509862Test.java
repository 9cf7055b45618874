package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Screen Audio509862 as a user drives it, with the real AudioService, AudioCacheService and helpers behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio509862Test {
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> binds = new ArrayList<>();
	private ActivityController<Audio509862> screen;
	private Audio509862 activity;
	private int startId;

	@Before
	public void start() throws Exception {
		// The shadowed player knows every source as a 60 s track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("Audio509862_cache.dat", null);
		// The screen's own binds reach the real services.
		bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
		bindable(new Intent(app, AudioCacheService.class));
		screen = Robolectric.buildActivity(Audio509862.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, Audio509862.class))).setup();
		activity = screen.get();
		drive();
	}

	@After
	public void stop() {
		screen.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> service(String name) throws Exception {
		if (!services.containsKey(name)) {
			services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
		}
		return services.get(name);
	}

	private void bindable(Intent intent) throws Exception {
		Service service = service(intent.getComponent().getClassName()).get();
		binds.add(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Runs what the app started (Robolectric lists binds too), one instance per service class, then the main looper. */
	private void drive() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!binds.stream().anyMatch(intent::filterEquals)) {
				service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AudioService audio() {
		return (AudioService) services.get(AudioService.class.getName()).get();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private List<View> rows() {
		RecyclerView list = view(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private String row(int index) {
		View row = rows().get(index);
		TextView state = row.findViewById(R.id.row_state);
		return ((TextView) row.findViewById(R.id.row_title)).getText() + (state.getVisibility() == View.VISIBLE ? " " + state.getText() : "");
	}

	private void click(int id) throws Exception {
		view(id).performClick();
		drive();
	}

	/** Long-presses a row and picks an entry of its context menu; false when the menu has no such entry. */
	private boolean pick(int row, int title) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows().get(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(activity.getString(title))) {
				activity.onContextItemSelected(menu.getItem(i));
				drive();
				return true;
			}
		}
		return false;
	}

	private void option(int id) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		drive();
	}

	/**
	 * Hands the screen one track as its playlist manager does: the manager's LOAD job reads the saved playlist and
	 * announces it.
	 */
	private void handOver(String url, String title, String type) throws Exception {
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(app);
		pe.basePath = "Audio509862/playlist_950645_417767_509862";
		pe.ownerClass = Audio509862.class.getName();
		Playlist playlist = pe.addTracks(new String[]{url}, new String[]{title}, new String[]{"About " + title}, new String[]{type}).build();
		new Playlist.Loader(playlist).save(app, "Audio509862_playlist.json");
		app.startService(Audio509862_PlaylistManager.createLoadIntent(app, "Audio509862_playlist.json"));
		TestServer.await(() -> {
			drive();
			return rows().size() == 1;
		});
	}

	/** The shown track info dialog's sections, "" for a hidden one. */
	private String info(int id) {
		View text = ShadowDialog.getLatestDialog().findViewById(id);
		return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : "";
	}

	@Test
	public void opensWithItsTracks() {
		assertEquals(activity.getString(R.string.Audio509862_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(2, rows().size());
		assertEquals("Sholawat 1", row(0));
		assertEquals("Sholawat 2", row(1));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertFalse(view(R.id.seekbar).isEnabled());
	}

	@Test
	public void tapPlaysTheRow() throws Exception {
		rows().get(1).performClick();
		drive();
		assertTrue(audio().isPlaying());
		assertEquals("Sholawat 2 Playing", row(1));
		assertEquals("Sholawat 2", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertTrue(view(R.id.seekbar).isEnabled());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void controlsPausePlayMoveSeekAndStop() throws Exception {
		rows().get(0).performClick();
		drive();
		click(R.id.pause);
		assertTrue(audio().isPaused());
		assertEquals("Sholawat 1 Paused", row(0));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(audio().isPlaying());
		click(R.id.next);
		assertEquals("Sholawat 2", text(R.id.track_title));
		assertEquals("Sholawat 2 Playing", row(1));
		click(R.id.prev);
		assertEquals("Sholawat 1", audio().getNowPlayingText());
		// A user's step on the seek bar seeks the service.
		SeekBar seekBar = view(R.id.seekbar);
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		drive();
		assertEquals(3, audio().getCurrentPosition() / 1000);
		assertEquals("0:03", text(R.id.time_current));
		option(R.id.stop);
		assertTrue(audio().isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("Sholawat 1 Current", row(0));
	}

	@Test
	public void shuffleAndRepeatAreSetStoredAndRestored() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
		option(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

		screen.recreate();
		activity = screen.get();
		drive();
		MenuBuilder menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		option(R.id.shuffle_mode_off);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void timeBlinksWhilePaused() throws Exception {
		rows().get(0).performClick();
		drive();
		click(R.id.pause);
		View time = view(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(time.getVisibility());
		}
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetTrack() throws Exception {
		assertTrue(pick(0, R.string.audio_context_menu_track_info));
		TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Sholawat 1", info(R.id.title_text));
		assertEquals("A short placeholder tone.", info(R.id.description_text));
		assertEquals("", info(R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStream() throws Exception {
		try (TestServer server = new TestServer().serve("/7.html", 200, "text/html",
				"<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes())) {
			handOver(server.url("/live"), "Radio", "stream");
			assertTrue(pick(0, R.string.audio_context_menu_track_info));
			TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			String nl = System.getProperty("line.separator");
			assertEquals("Radio" + nl + nl + "Artist - Song", info(R.id.title_text));
			assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
					+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
			assertEquals("About Radio", info(R.id.description_text));
		}
	}

	@Test
	public void setsANotificationSound() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Intent> answers = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(P + "SetRingtoneService.RINGTONE_SET"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(pick(1, R.string.audio_context_menu_notification_sound));
		TestServer.await(() -> {
			drive();
			return !answers.isEmpty();
		});
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		assertTrue(pick(1, R.string.audio_context_menu_share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Sholawat 2", share.getStringExtra(Intent.EXTRA_TEXT));
		rows().get(0).performClick();
		drive();
		option(R.id.share);
		assertEquals("Listening to Sholawat 1", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAndDeletesARemoteTrackThroughTheCacheMenu() throws Exception {
		// Asset tracks have no cache actions.
		assertFalse(pick(0, R.string.audio_context_menu_download));
		try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", "ID3 not really an mp3".getBytes())) {
			String url = server.url("/a.mp3");
			handOver(url, "Remote", "remote");
			AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
			assertTrue(pick(0, R.string.audio_context_menu_download));
			File file = new File(cache.getCachePath(url));
			TestServer.await(() -> {
				drive();
				return cache.isInCache(url) && file.exists();
			});
			assertTrue(pick(0, R.string.audio_context_menu_delete_cached));
			TestServer.await(() -> {
				drive();
				return !cache.isInCache(url) && !file.exists();
			});
		}
	}
}

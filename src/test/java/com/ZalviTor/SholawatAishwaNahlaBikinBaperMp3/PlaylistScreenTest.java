/*
 * Drives each playlist screen as a user would and checks both its views and the AudioService it
 * controls. open binds the cache and audio services through TestServer.Services, launches the
 * screen as the launcher does, and waits until every expected track is listed; close tears down in
 * reverse and restores java.io.tmpdir. Helpers read the screen (rows, badges, texts, menus,
 * dialogs) or act on it (taps, clicks, drags, context-menu choices), idling the main looper so
 * posted work runs before the next assertion. until is the single wait: it drives the services and
 * re-checks a condition, so service replies reach the screen.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs every playlist screen offers, driven as a user would, with the screen started as the launcher starts it
 * and its services run as the system runs them (TestServer.Services). A screen's test is a subclass that names the
 * screen class N. The rest follows from N: R.array.N_track_files, _titles, _descriptions and _types, R.string.N_activity_title,
 * the asset folder N/playlist_950645_417767_NNNNNN (first track an asset tagged with its title, "Placeholder tone", the
 * screen title and 2024), N_PlaylistManager (static setCurrentPlaylist, PLAYLIST_LOADED), and a screen that binds
 * AudioService and AudioCacheService with their START actions and uses the shared layouts, menu and dialog ids 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest {
	/**
	 * Package prefix on which every action, broadcast and manager class name is built.
	 */
	static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Runs the bound services. until drives them and close shuts them down.
	 */
	final TestServer.Services services = new TestServer.Services();
	/**
	 * The screen class and its simple name, from which every resource, folder and manager name is
	 * derived.
	 */
	final Class<? extends Activity> screen;
	final String name;
	ActivityController<? extends Activity> controller;
	/**
	 * Refreshed by shown. After recreate, the earlier instance is stale.
	 */
	Activity activity;
	AudioService audio;
	AudioCacheService cache;
	/**
	 * The tmpdir value from before open changed it; close puts it back.
	 */
	private String tmpDir;

	protected PlaylistScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
		this.name = screen.getSimpleName();
	}

	@Before
	public void open() throws Exception {
		// The shadowed player knows every data source as a 60 s track that prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Android points java.io.tmpdir (where the cache keeps its files) at the app's cache directory; Robolectric does not.
		tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// Done for the shared map file and the screen's own before the cache service is bound.
		for (String file : new String[] {"audio_cache.dat", name + "_cache.dat"}) {
			AudioCacheService.registerCacheMap(file, null);
		}
		cache = services.bind(AudioCacheService.class, new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
		// AudioService binds the cache service when it starts.
		audio = services.bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
		// A MAIN/LAUNCHER intent with an explicit component, as a home screen sends it.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, screen));
		// setup takes the screen through create, start, resume and visible, so shown only has to
		// wait for the rows.
		controller = Robolectric.buildActivity(screen, launch).setup();
		shown();
	}

	@After
	public void close() {
		// Screen first, then services: the reverse of open.
		controller.pause().stop().destroy();
		services.close();
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/** Runs the services and the main looper until the condition holds. */
	void until(TestServer.Condition condition) throws Exception {
		TestServer.await(() -> {
			// Driving first lets queued service work post its results before each check.
			services.drive();
			return condition.met();
		});
	}

	/** Waits until the (new) screen lists its tracks. */
	void shown() throws Exception {
		activity = controller.get();
		// The count includes expanded playlist entries, so an expanding screen shows more rows
		// than its files array has entries.
		int count = expectedTitles().size();
		// The laid-out child count must match the adapter count too, so every row has a view
		// holder and row(i) works for all positions.
		until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == count && list().getChildCount() == count);
	}

	String[] array(String column) {
		// Example: column "titles" for Audio509855 looks up R.array.Audio509855_track_titles by
		// name.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + column, "array", app.getPackageName()));
	}

	String string(String resName) {
		return app.getString(app.getResources().getIdentifier(resName, "string", app.getPackageName()));
	}

	String folder() {
		// For Audio509855 the folder's last part ends in 509855, the name after its first five
		// characters.
		return name + "/playlist_950645_417767_" + name.substring(5);
	}

	boolean expandable() {
		// A screen counts as expandable when any type entry is "playlist", and only then is a
		// refresh item expected.
		return Arrays.asList(array("types")).contains("playlist");
	}

	/** The track titles, each playlist entry replaced by the titles of the tracks its JSON asset lists. */
	List<String> expectedTitles() throws Exception {
		String[] files = array("files"), titles = array("titles"), types = array("types");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			if (!types[i].equals("playlist")) {
				expected.add(titles[i]);
				continue;
			}
			// \A matches only at the start of input, so the whole asset comes back as one token.
			// Each object's title is then taken in order.
			JSONArray tracks = new JSONArray(new Scanner(app.getAssets().open(folder() + "/" + files[i]), "UTF-8").useDelimiter("\\A").next());
			for (int j = 0; j < tracks.length(); j++) {
				expected.add(tracks.getJSONObject(j).getString("title"));
			}
		}
		return expected;
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	View row(int position) {
		// Works only for positions that have a laid-out holder, which shown waits for.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			// Row order follows adapter positions, so the result can be compared with expected
			// titles directly.
			rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/** The word on a row's badge, "" when it has none. */
	String rowState(int position) {
		TextView state = (TextView) row(position).findViewById(R.id.row_state);
		// A hidden badge counts as none, whatever text it still holds.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs what the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Toolbar toolbar() {
		return (Toolbar) activity.findViewById(R.id.toolbar);
	}

	MenuItem menuItem(int id) {
		return toolbar().getMenu().findItem(id);
	}

	void menu(int id) {
		toolbar().getMenu().performIdentifierAction(id, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs everything due in that span; the blink
		// test steps it in 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a row and waits until the service plays it. */
	void tap(int position) throws Exception {
		row(position).performClick();
		// Waits for playing and the tapped index together, so a track still starting or an earlier
		// one does not count.
		until(() -> audio.isPlaying() && audio.getPlaylist().currentIndex() == position);
	}

	/** Drags the seek bar's thumb to a fraction of its width. */
	void drag(SeekBar bar, float fraction) {
		// Maps the fraction onto the span between the paddings: width 200 with paddings 10 and 10
		// puts 0.5 at x = 10 + 0.5 * 180 = 100.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Down, move and up at the same point and time, as a press and release on the bar.
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the screen a playlist of the given tracks (type "asset" files of its folder, or "remote" and "stream"
	 * URLs) as its manager hands a loaded one: setCurrentPlaylist, then PLAYLIST_LOADED.
	 */
	Playlist hand(String[] files, String[] titles, String[] types) throws Exception {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.basePath = folder();
		builder.ownerClass = screen.getName();
		// The titles also serve as descriptions.
		Playlist playlist = builder.addTracks(files, titles, titles, types).build();
		Class.forName(P + name + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		// The playlist is set first, so it is already in place when the screen reacts to this
		// extras-free broadcast.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		// Waits for the exact titles too, so rows left over from the earlier playlist do not
		// count.
		until(() -> list().getChildCount() == titles.length && rows().equals(Arrays.asList(titles)));
		return playlist;
	}

	/** Long-presses a row and returns the titles of its context menu. */
	List<String> contextMenu(int position) {
		row(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu shows as a platform AlertDialog whose list items are MenuItems.
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
		}
		return titles;
	}

	void choose(int position, int title) {
		// Found by title, so this works whatever items and order a row's menu has.
		int index = contextMenu(position).indexOf(app.getString(title));
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The track info dialog's sections that are shown. */
	List<String> trackInfo() throws Exception {
		// A platform ProgressDialog is no support AlertDialog, so this waits past any progress
		// dialog for the info dialog itself.
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		List<String> shown = new ArrayList<>();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView section = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
			// Hidden sections are left out, so the result shows which parts the screen filled.
			if (section.getVisibility() == View.VISIBLE) {
				shown.add(section.getText().toString());
			}
		}
		return shown;
	}

	/** How the screen describes the remote track that sharingATrackAndWhatIsPlayingSendsTheListeningToText shares. */
	String sharedDescription() {
		// A subclass whose screen describes that track differently overrides this.
		return "Remote (Artist, Album, 2001)";
	}

	String sharedText() {
		// Takes the next started activity, so each share has to be read exactly once, in order.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTitleOneRowPerTrackAndAnIdlePlayer() throws Exception {
		assertEquals(string(name + "_activity_title"), toolbar().getTitle());
		assertEquals(expectedTitles(), rows());
		// Nothing has played yet: zero time, the no-track text and a disabled seek bar.
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		tap(0);
		assertEquals(rows().get(0), audio.getCurrentItem().title);
		assertEquals(app.getString(R.string.row_playing), rowState(0));
		assertEquals("", rowState(1));
		assertEquals(rows().get(0), text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The shadowed player reports 60000 ms for every source, shown as 1:00.
		assertEquals("1:00", text(R.id.time_total));

		// Pause switches the row's badge to paused and shows play; play brings the pause button
		// back.
		click(R.id.pause);
		until(audio::isPaused);
		assertEquals(app.getString(R.string.row_paused), rowState(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		until(audio::isPlaying);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// Next and prev each move the current item by one row while playing.
		click(R.id.next);
		until(() -> audio.isPlaying() && rows().get(1).equals(audio.getCurrentItem().title));
		assertEquals(rows().get(1), text(R.id.track_title));
		click(R.id.prev);
		until(() -> audio.isPlaying() && rows().get(0).equals(audio.getCurrentItem().title));

		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		// The dragged progress is handed straight to the service as its position, and the time
		// text shows it formatted.
		assertEquals(seekBar.getProgress(), audio.getCurrentPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

		// Stop sits in the toolbar menu. Stopping resets the time to 0:00.
		menu(R.id.stop);
		until(audio::isStopped);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheServicesError() throws Exception {
		// No media info for any source, so playing the row fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		row(0).performClick();
		until(() -> text(R.id.track_title).equals(app.getString(R.string.service_error_playing, rows().get(0))));
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The failed row stays current but is not marked as playing.
		assertEquals(app.getString(R.string.row_current), rowState(0));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndTheChoiceComesBack() throws Exception {
		// Toasts in click order: shuffle toggles on then off; repeat steps through current song,
		// all songs, off.
		String[] toasts = {"audio_shuffle_is_on", "audio_shuffle_is_off", "repeating_current_song", "repeating_all_songs", "repeat_is_off"};
		int[] buttons = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(string(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		// These choices are expected to survive recreate: checked menu items, the repeat-one icon,
		// and the modes the service plays with.
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		controller.recreate();
		shown();
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// From repeat-one the next click gives repeat-all, so the cycle continues from the
		// restored choice.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTimeBlinksWhilePaused() throws Exception {
		tap(0);
		click(R.id.pause);
		until(audio::isPaused);
		View time = activity.findViewById(R.id.time_current);
		List<Integer> seen = new ArrayList<>();
		// Four half-second steps are expected to alternate hidden and shown, starting hidden.
		for (int i = 0; i < 4; i++) {
			idleFor(500);
			seen.add(time.getVisibility());
		}
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);
		// A stopped screen stops blinking; started again, it blinks again once it reconnects.
		controller.pause().stop();
		seen.clear();
		for (int i = 0; i < 2; i++) {
			idleFor(500);
			seen.add(time.getVisibility());
		}
		// Once the screen is stopped, the time stays visible.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), seen);
		controller.restart().resume();
		idleFor(500);
		// Within half a second of resuming, the blink is back.
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(R.id.play);
		until(audio::isPlaying);
		// Playing again ends the blink, so after 1.5 s the time is shown.
		idleFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void refreshRunsTheManagersExpandAndEndsTheSpinner() throws Exception {
		MenuItem refresh = menuItem(R.id.refresh);
		// A screen without a playlist entry has no refresh item at all.
		if (!expandable()) {
			assertNull(refresh);
			return;
		}
		assertFalse(refresh.isActionViewExpanded());
		menu(R.id.refresh);
		// The expanded action view is the spinner, and it stays until the manager's EXPAND has
		// finished.
		assertTrue(refresh.isActionViewExpanded());
		// The started service must be this screen's manager, with its EXPAND action.
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		until(() -> !refresh.isActionViewExpanded());
		assertEquals(expectedTitles(), rows());
	}

	// Robolectric prepares a managed dialog only when it creates it (the platform prepares it on every showDialog), so
	// each test shows the info dialog once.
	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
		choose(0, R.string.audio_context_menu_track_info);
		// The Shoutcast section is missing from the expected list, so it must stay hidden for an
		// asset.
		assertEquals(Arrays.asList(rows().get(0), "Placeholder tone", string(name + "_activity_title"), "2024", array("descriptions")[0]), trackInfo());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndCancellingStopsTheLookup() throws Exception {
		// asked tells the test the lookup reached the server; answer holds the reply until after
		// the cancel.
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// The expected text below takes 12 and 9 into the current-listeners line, 30 as peak, 100
		// as max, 128 as bitrate and the last field as the song.
		byte[] page = "<html><body>12,1,30,100,9,128,Now on air</body></html>".getBytes();
		try (TestServer server = new TestServer()) {
			// The screen asks /7.html on the stream's server, not the stream path itself.
			server.server.createContext("/7.html", exchange -> {
				asked.countDown();
				try {
					answer.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			hand(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"stream"});
			choose(0, R.string.audio_context_menu_track_info);
			until(() -> asked.getCount() == 0);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			// Cancelling while the server still holds its reply means the late answer must not
			// open the info dialog.
			progress.cancel();
			answer.countDown();
			long end = System.currentTimeMillis() + 500;
			// Drives the services for half a second, so a late reply has time to show a dialog if
			// it were going to.
			until(() -> System.currentTimeMillis() > end);
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());

			// answer is already released, so this second lookup is answered at once.
			choose(0, R.string.audio_context_menu_track_info);
			String line = System.getProperty("line.separator");
			// Expected sections, joined by the platform line separator: title plus song, the
			// status block, and the description (Radio, since hand reuses titles).
			assertEquals(Arrays.asList("Radio" + line + line + "Now on air", app.getString(R.string.metadata_status_online) + line
					+ app.getString(R.string.metadata_current_listeners, 12, 9) + line + app.getString(R.string.metadata_peak_listeners, 30) + line
					+ app.getString(R.string.metadata_max_listeners, 100) + line + app.getString(R.string.metadata_bitrate, 128), "Radio"), trackInfo());
		}
	}

	/**
	 * For the screens that keep a stream whose status page failed: the track info of a stream whose page is no
	 * Shoutcast page shows the stream's own text, and its second one opens without asking again.
	 */
	void trackInfoOfAStreamWithoutAShoutcastPageAsksOnce() throws Exception {
		// Counts requests to the status page, so the second info dialog must not add one.
		AtomicInteger asked = new AtomicInteger();
		try (TestServer server = new TestServer()) {
			server.server.createContext("/7.html", exchange -> {
				asked.incrementAndGet();
				byte[] page = "<html><body>not a status page</body></html>".getBytes();
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			hand(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"stream"});
			for (int i = 0; i < 2; i++) {
				choose(0, R.string.audio_context_menu_track_info);
				// Only title and description: a page that does not parse adds no status section.
				assertEquals(Arrays.asList("Radio", "Radio"), trackInfo());
				ShadowDialog.getLatestDialog().dismiss();
			}
			assertEquals(1, asked.get());
		}
	}

	@Test
	public void aTrackBecomesTheNotificationSoundAndTheRingtoneNeedsAPhone() throws Exception {
		// Keeps the last word of each ringtone-service action, e.g. RINGTONE_SET.
		List<String> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		};
		IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
		filter.addAction(P + "SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Both permissions granted: WRITE_SETTINGS by the app ops, storage by the user.
		assertTrue(Settings.System.canWrite(app));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No notification sound before, so the non-null check below shows this choice set it.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		choose(0, R.string.audio_context_menu_notification_sound);
		until(() -> !received.isEmpty());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertEquals(Arrays.asList("RINGTONE_SET"), received);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// With the default phone type the ringtone entry is offered; with no phone it must
		// disappear.
		assertTrue(contextMenu(0).contains(app.getString(R.string.audio_context_menu_ringtone)));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenu(0).contains(app.getString(R.string.audio_context_menu_ringtone)));
	}

	@Test
	public void sharingATrackAndWhatIsPlayingSendsTheListeningToText() throws Exception {
		// The URL only appears in the shared text; the test serves nothing at it.
		Playlist playlist = hand(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"Remote"}, new String[] {"remote"});
		AudioItem item = playlist.getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		choose(0, R.string.audio_context_menu_share);
		// The context-menu share describes the item with its tags and puts the URL inside the
		// format argument. The what-is-playing share uses only the title and appends the URL after
		// the formatted text.
		assertEquals(app.getString(R.string.listening_to, sharedDescription() + " " + item.url), sharedText());
		tap(0);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Remote") + " " + item.url, sharedText());
	}

	@Test
	public void aRemoteTrackDownloadsFromTheMenuAndDeleteRemovesIt() throws Exception {
		try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", "ID3 not really an mp3".getBytes())) {
			String url = server.url("/a.mp3");
			hand(new String[] {url}, new String[] {"Remote"}, new String[] {"remote"});
			// A remote track offers both download and delete-cached.
			List<String> menu = contextMenu(0);
			ShadowDialog.getLatestDialog().dismiss();
			assertTrue(menu.containsAll(Arrays.asList(app.getString(R.string.audio_context_menu_download), app.getString(R.string.audio_context_menu_delete_cached))));
			choose(0, R.string.audio_context_menu_download);
			// Waits until the cache lists the URL. The file it names must then exist with
			// DOWNLOADED status.
			until(() -> cache.isInCache(url));
			File file = new File(cache.getCachePath(url));
			assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
			assertTrue(file.exists());
			choose(0, R.string.audio_context_menu_delete_cached);
			// Deleting must remove both the file and the cache entry.
			until(() -> !file.exists() && !cache.isInCache(url));
		}
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileAndARestartDropsAFileThatWentMissing() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Records every data source the player gets, so the test can tell the cached file from the
		// URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", "ID3 not really an mp3".getBytes())) {
			String url = server.url("/a.mp3"), other = server.url("/b.mp3");
			hand(new String[] {url, other}, new String[] {"Remote", "Other"}, new String[] {"remote", "remote"});
			choose(0, R.string.audio_context_menu_download_and_play);
			// Download-and-play first fills the cache, then plays the local file rather than
			// streaming.
			until(() -> cache.isInCache(url) && audio.isPlaying());
			assertEquals(url, audio.getCurrentItem().url);
			assertEquals(DataSource.toDataSource(cache.getCachePath(url)), played.get(played.size() - 1));
			assertFalse(audio.isStreaming());
			// A track the cache does not hold streams from its URL.
			tap(1);
			// The uncached track's data source is its URL, and the service reports streaming.
			assertEquals(DataSource.toDataSource(other), played.get(played.size() - 1));
			assertTrue(audio.isStreaming());
			// Away from the screen the file goes; the cache sync of the screen's next start notices it.
			controller.pause().stop();
			// The file is deleted while the screen is stopped, so only the restart can notice it.
			assertTrue(new File(cache.getCachePath(url)).delete());
			controller.restart().resume();
			until(() -> !cache.isInCache(url));
		}
	}
}

package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * The jobs every playlist screen offers, driven as a user would, with the screen started as the launcher starts it
 * and its services run as the system runs them (TestServer.Services). A screen's test is a subclass that names the
 * screen class; the screen's resources follow its name N: R.array.N_track_files, N_track_titles, N_track_types,
 * R.string.N_activity_title, the asset folder N/playlist_950645_417767_NNNNNN and N_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest {
	static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	final Application app = RuntimeEnvironment.getApplication();
	final TestServer.Services services = new TestServer.Services();
	final Class<? extends Activity> screen;
	final String name;
	ActivityController<? extends Activity> controller;
	Activity activity;
	AudioService audio;

	protected PlaylistScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
		this.name = screen.getSimpleName();
	}

	@Before
	public void open() throws Exception {
		// The shadowed player knows every data source as a 60 s track that prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audio = services.bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, screen));
		controller = Robolectric.buildActivity(screen, launch).setup();
		shown();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		services.close();
	}

	/** Runs the services and the main looper until the condition holds. */
	void until(TestServer.Condition condition) throws Exception {
		TestServer.await(() -> {
			services.drive();
			return condition.met();
		});
	}

	/** Waits until the (new) screen lists its tracks. */
	void shown() throws Exception {
		activity = controller.get();
		int count = expectedTitles().size();
		until(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == count && list().getChildCount() == count);
	}

	String[] array(String column) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_" + column, "array", app.getPackageName()));
	}

	boolean expandable() {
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
			String folder = name + "/playlist_950645_417767_" + name.substring(5) + "/";
			JSONArray tracks = new JSONArray(new Scanner(app.getAssets().open(folder + files[i]), "UTF-8").useDelimiter("\\A").next());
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
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		return rows;
	}

	/** The word on a row's badge, "" when it has none. */
	String rowState(int position) {
		TextView state = (TextView) row(position).findViewById(R.id.row_state);
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps a row and waits until the service plays it. */
	void tap(int position) throws Exception {
		row(position).performClick();
		until(() -> audio.isPlaying() && audio.getPlaylist().currentIndex() == position);
	}

	/** Drags the seek bar's thumb to a fraction of its width. */
	void drag(SeekBar bar, float fraction) {
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithItsTitleOneRowPerTrackAndAnIdlePlayer() throws Exception {
		assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())), toolbar().getTitle());
		assertEquals(expectedTitles(), rows());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		tap(1);
		assertEquals(rows().get(1), audio.getCurrentItem().title);
		assertEquals(app.getString(R.string.row_playing), rowState(1));
		assertEquals("", rowState(0));
		assertEquals(rows().get(1), text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals("1:00", text(R.id.time_total));

		click(R.id.pause);
		until(audio::isPaused);
		assertEquals(app.getString(R.string.row_paused), rowState(1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		until(audio::isPlaying);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		until(() -> audio.isPlaying() && rows().get(2).equals(audio.getCurrentItem().title));
		assertEquals(rows().get(2), text(R.id.track_title));
		click(R.id.prev);
		until(() -> audio.isPlaying() && rows().get(1).equals(audio.getCurrentItem().title));

		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(seekBar.getProgress(), audio.getCurrentPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

		menu(R.id.stop);
		until(audio::isStopped);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aTrackThatCannotPlayShowsTheServicesError() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		row(0).performClick();
		until(() -> text(R.id.track_title).equals(app.getString(R.string.service_error_playing, rows().get(0))));
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.row_current), rowState(0));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndTheChoiceComesBack() throws Exception {
		String[] toasts = {"audio_shuffle_is_on", "audio_shuffle_is_off", "repeating_current_song", "repeating_all_songs", "repeat_is_off"};
		int[] buttons = {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat};
		for (int i = 0; i < buttons.length; i++) {
			click(buttons[i]);
			assertEquals(app.getString(app.getResources().getIdentifier(toasts[i], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
		}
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
		for (int i = 0; i < 4; i++) {
			idleFor(500);
			seen.add(time.getVisibility());
		}
		assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);
		click(R.id.play);
		until(audio::isPlaying);
		idleFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void refreshRunsTheManagersExpandAndEndsTheSpinner() throws Exception {
		MenuItem refresh = menuItem(R.id.refresh);
		if (!expandable()) {
			assertNull(refresh);
			return;
		}
		assertFalse(refresh.isActionViewExpanded());
		menu(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		until(() -> !refresh.isActionViewExpanded());
		assertEquals(expectedTitles(), rows());
	}
}

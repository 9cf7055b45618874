package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen Audio509858: the shared screen jobs (PlaylistScreenTest) on its two asset tracks, with its track info
 * answered through its own callbacks (Audio509858_ResultCallback, _InfoCallback, _InfoFallback, _ToastError).
 */
public class Audio509858Test extends PlaylistScreenTest {
	public Audio509858Test() {
		super(Audio509858.class);
	}

	/** The shared test moves on to a third row; this screen has two. */
	@Override
	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		tap(1);
		assertEquals(rows().get(1), audio.getCurrentItem().title);
		assertEquals(app.getString(R.string.row_playing), rowState(1));
		assertEquals(rows().get(1), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));

		click(R.id.pause);
		until(audio::isPaused);
		assertEquals(app.getString(R.string.row_paused), rowState(1));
		click(R.id.play);
		until(audio::isPlaying);
		click(R.id.prev);
		until(() -> audio.isPlaying() && rows().get(0).equals(audio.getCurrentItem().title));
		assertEquals(rows().get(0), text(R.id.track_title));
		click(R.id.next);
		until(() -> audio.isPlaying() && rows().get(1).equals(audio.getCurrentItem().title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(seekBar.getProgress(), audio.getCurrentPosition());

		menu(R.id.stop);
		until(audio::isStopped);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	/** This screen describes a track as "title (album, artist, year)", as Audio509862 does. */
	@Override
	@Test
	public void sharingATrackAndWhatIsPlayingSendsTheListeningToText() throws Exception {
		Playlist playlist = hand(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"Remote"}, new String[] {"remote"});
		AudioItem item = playlist.getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "2001";
		choose(0, R.string.audio_context_menu_share);
		assertEquals(app.getString(R.string.listening_to, "Remote (Album, Artist, 2001) " + item.url), sharedText());
		tap(0);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Remote") + " " + item.url, sharedText());
	}

	/**
	 * A stream whose page is no Shoutcast page shows its basic info and is not asked again (Audio509858_InfoFallback);
	 * an asset that cannot be opened ends the lookup with a toast (Audio509858_ToastError).
	 */
	@Test
	public void trackInfoLookupsThatFailShowTheBasicInfoOnceAndThenAToast() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		try (TestServer server = new TestServer()) {
			server.server.createContext("/7.html", exchange -> {
				asked.incrementAndGet();
				byte[] page = "<html><body>not a status page</body></html>".getBytes();
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			hand(new String[] {server.url("/live"), "missing.mp3"}, new String[] {"Radio", "Missing"}, new String[] {"stream", "asset"});
			choose(0, R.string.audio_context_menu_track_info);
			assertEquals(Arrays.asList("Radio", "Radio"), trackInfo());
			ShadowDialog.getLatestDialog().dismiss();
			choose(0, R.string.audio_context_menu_track_info);
			assertEquals(Arrays.asList("Radio", "Radio"), trackInfo());
			assertEquals(1, asked.get());
		}
		choose(1, R.string.audio_context_menu_track_info);
		until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}
}

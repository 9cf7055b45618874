package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;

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

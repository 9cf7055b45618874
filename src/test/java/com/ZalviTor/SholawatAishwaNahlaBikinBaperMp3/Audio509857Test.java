/*
 * Runs the inherited screen checks against Audio509857. It then checks that failed track-info
 * lookups fall back to the track's own fields, and that a failed stream page is fetched only once.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen Audio509857: the shared screen jobs (PlaylistScreenTest), and what its own track-info callbacks do on failure. */
public class Audio509857Test extends PlaylistScreenTest {
	public Audio509857Test() {
		super(Audio509857.class);
	}

	/**
	 * An asset that cannot be read still shows the track's own title and description (Audio509857_ShowInfoTask). A
	 * stream whose status page is not a Shoutcast page shows them too (Audio509857_ResultHandler), and its page is not
	 * asked for again.
	 */
	@Test
	public void trackInfoFallsBackToTheTracksOwnFieldsAndAFailedStreamIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// Stripped of tags this is "Not found", a single field, so TrackMetadata.parse gives
		// none() for it.
		byte[] page = "<html><body>Not found</body></html>".getBytes();
		try (TestServer server = new TestServer()) {
			// Each hit on the status page is counted, so the final assertion can prove the
			// repeated lookup made no request.
			server.server.createContext("/7.html", exchange -> {
				asked.incrementAndGet();
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			});
			hand(new String[] {"missing.mp3", server.url("/live")}, new String[] {"Missing", "Radio"}, new String[] {"asset", "stream"});
			choose(0, R.string.audio_context_menu_track_info);
			assertEquals(Arrays.asList("Missing", "Missing"), trackInfo());

			// Robolectric prepares the info dialog only once, so the later lookups are read from the fields it shows.
			Audio509857 screen = (Audio509857) activity;
			// Each round cancels the open dialog, asks again for track 1 (the stream) and waits
			// until the screen reports it is showing the info.
			for (int i = 0; i < 2; i++) {
				ShadowDialog.getLatestDialog().cancel();
				choose(1, R.string.audio_context_menu_track_info);
				until(() -> screen.showingTrackInfo);
				assertEquals(Arrays.asList("Radio", "", "Radio"), Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast, screen.trackInfoDescription));
				assertTrue(ShadowDialog.getLatestDialog().isShowing());
			}
			// A single request across both rounds shows the failed page was remembered.
			assertEquals(1, asked.get());
		}
	}
}

/*
 * Runs the inherited screen checks against Audio509858 with its own description format, then
 * checks both failure paths of its track-info lookup.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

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
	String sharedDescription() {
		return "Remote (Album, Artist, 2001)";
	}

	/**
	 * A stream whose page is no Shoutcast page shows its basic info and is not asked again (Audio509858_InfoFallback);
	 * an asset that cannot be opened ends the lookup with a toast (Audio509858_ToastError).
	 */
	@Test
	public void trackInfoLookupsThatFailShowTheBasicInfoOnceAndThenAToast() throws Exception {
		trackInfoOfAStreamWithoutAShoutcastPageAsksOnce();
		// The asset playlist replaces the stream one, so index 0 is now the unreadable
		// missing.mp3.
		hand(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"asset"});
		choose(0, R.string.audio_context_menu_track_info);
		// The toast follows background work, so the test waits for it instead of checking once.
		until(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
	}
}

/*
 * Runs the inherited screen checks against Audio509854 and adds one track-info failure case.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

/** Screen Audio509854: the shared screen jobs (PlaylistScreenTest) on its two asset tracks. */
public class Audio509854Test extends PlaylistScreenTest {
	public Audio509854Test() {
		super(Audio509854.class);
	}

	/** An asset that cannot be opened answers through Audio509854_InfoFallback: the dialog shows what the track itself has. */
	@Test
	public void trackInfoOfAnAssetThatCannotBeReadShowsTheTracksOwnText() throws Exception {
		// One asset track, missing.mp3 titled Missing, that cannot be opened; both fields the
		// dialog reports equal that title.
		hand(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"asset"});
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals(Arrays.asList("Missing", "Missing"), trackInfo());
	}
}

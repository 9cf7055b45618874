/*
 * Runs the inherited screen checks against Audio509855, and reuses the shared failed-stream check
 * under a name tied to this screen's callback.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import org.junit.Test;

/** Screen Audio509855: the shared screen jobs (PlaylistScreenTest) on its expandable asset playlist. */
public class Audio509855Test extends PlaylistScreenTest {
	public Audio509855Test() {
		super(Audio509855.class);
	}

	/** Its stream lookup answers through Audio509855_ResultCallback, which keeps a stream whose page failed. */
	@Test
	public void trackInfoOfAStreamWhosePageFailedAsksOnce() throws Exception {
		trackInfoOfAStreamWithoutAShoutcastPageAsksOnce();
	}
}

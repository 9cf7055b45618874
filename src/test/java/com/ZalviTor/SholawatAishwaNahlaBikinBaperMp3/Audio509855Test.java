package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/** Screen Audio509855: the shared screen jobs (PlaylistScreenTest) on its expandable asset playlist. */
public class Audio509855Test extends PlaylistScreenTest {
	public Audio509855Test() {
		super(Audio509855.class);
	}
}

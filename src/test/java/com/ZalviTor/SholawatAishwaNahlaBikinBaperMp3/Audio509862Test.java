/*
 * Runs the inherited screen checks against Audio509862, overriding only the expected shared
 * description with this screen's format.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/** Screen Audio509862: the shared screen jobs (PlaylistScreenTest) on its two asset tracks. */
public class Audio509862Test extends PlaylistScreenTest {
	public Audio509862Test() {
		super(Audio509862.class);
	}

	/** This screen describes a track as "title (album, artist, year)". */
	@Override
	String sharedDescription() {
		return "Remote (Album, Artist, 2001)";
	}
}

/*
 * Returns STREAM for every context and reads no stored preference, so callers always take the
 * streaming path.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;

/**
 * Player preferences of the screens. There is no setting to choose another player, so the player
 * type is always STREAM.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}

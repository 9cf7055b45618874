package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;

import java.util.Arrays;

/** Screen Audio509854: the shared screen jobs (PlaylistScreenTest) on its two asset tracks. */
public class Audio509854Test extends PlaylistScreenTest {
	public Audio509854Test() {
		super(Audio509854.class);
	}

	/** The shared test needs a third track; this list has two, so next and prev move between rows 0 and 1. */
	@Override
	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		tap(0);
		assertEquals(rows().get(0), text(R.id.track_title));
		assertEquals(app.getString(R.string.row_playing), rowState(0));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());

		click(R.id.pause);
		until(audio::isPaused);
		assertEquals(app.getString(R.string.row_paused), rowState(0));
		click(R.id.play);
		until(audio::isPlaying);
		click(R.id.next);
		until(() -> audio.isPlaying() && rows().get(1).equals(audio.getCurrentItem().title));
		assertEquals(rows().get(1), text(R.id.track_title));
		click(R.id.prev);
		until(() -> audio.isPlaying() && rows().get(0).equals(audio.getCurrentItem().title));

		drag(seekBar, 0.5f);
		assertTrue(seekBar.getProgress() > 0);
		assertEquals(seekBar.getProgress(), audio.getCurrentPosition());
		assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

		menu(R.id.stop);
		until(audio::isStopped);
		assertEquals("0:00", text(R.id.time_current));
	}

	/** An asset that cannot be opened answers through Audio509854$18: the dialog shows what the track itself has. */
	@Test
	public void trackInfoOfAnAssetThatCannotBeReadShowsTheTracksOwnText() throws Exception {
		hand(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"asset"});
		choose(0, R.string.audio_context_menu_track_info);
		assertEquals(Arrays.asList("Missing", "Missing"), trackInfo());
	}
}

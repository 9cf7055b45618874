package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio509856: the shared screen jobs (PlaylistScreenTest) on its two asset tracks. */
public class Audio509856Test extends PlaylistScreenTest {
	public Audio509856Test() {
		super(Audio509856.class);
	}

	/** The shared job, from the first of the two rows: next and prev move between them. */
	@Override
	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		tap(0);
		assertEquals(rows().get(0), text(R.id.track_title));
		assertEquals(app.getString(R.string.row_playing), rowState(0));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());

		click(R.id.pause);
		until(audio::isPaused);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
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

	@Test
	public void noSoundIsSetWithoutSharedStorageOrFromALiveStream() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TestServer server = new TestServer()) {
			hand(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"stream"});
			// Nor is a live stream offered for download.
			assertFalse(contextMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
			choose(0, R.string.audio_context_menu_alarm_sound);
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		}
	}
}

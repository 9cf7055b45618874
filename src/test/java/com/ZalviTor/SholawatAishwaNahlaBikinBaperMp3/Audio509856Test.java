/*
 * Runs the inherited screen checks against Audio509856 and checks two refusals to set a sound: one
 * when storage is unmounted, one when the track is a live stream.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen Audio509856: the shared screen jobs (PlaylistScreenTest) on its two asset tracks. */
public class Audio509856Test extends PlaylistScreenTest {
	public Audio509856Test() {
		super(Audio509856.class);
	}

	@Test
	public void noSoundIsSetWithoutSharedStorageOrFromALiveStream() throws Exception {
		// The write permission is granted first, so the first toast reports the unmounted storage
		// and not a missing permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// Storage is mounted again, so the second refusal can only come from the track's stream
		// type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (TestServer server = new TestServer()) {
			// A one-track playlist of type stream replaces the screen's asset tracks before the
			// menu is read.
			hand(new String[] {server.url("/live")}, new String[] {"Radio"}, new String[] {"stream"});
			// Nor is a live stream offered for download.
			assertFalse(contextMenu(0).contains(app.getString(R.string.audio_context_menu_download)));
			choose(0, R.string.audio_context_menu_alarm_sound);
			assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		}
	}
}

/*
 * Robolectric tests of Playlist, its PlaylistExpander builder and Loader, AudioItem and
 * TrackMetadata, run against the app's real resource arrays and assets. build() assembles a
 * playlist the way a screen does, from four parallel string arrays named
 * "<screen>_track_<column>". expander() starts an empty builder that carries a template's id and
 * name, so a test can add tracks to that identity. Lists fetched over the network are served by
 * TestServer on the loopback address. Saved playlists are written to, and read back from, the
 * application's private files directory.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The application context used for resource ids, asset file descriptors and
	 * openFileOutput/getFileStreamPath.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** A playlist as a screen builds it from its resource arrays. */
	private Playlist build(String screen, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		// substring(5) drops the first five characters of the screen name, so "Audio509856" gives
		// "Audio509856/playlist_950645_417767_509856".
		builder.basePath = screen + "/playlist_950645_417767_" + screen.substring(5);
		// The settings below go on the builder that fromResources returns, and that builder is the
		// one built.
		Playlist.PlaylistExpander resourceBuilder = builder.fromResources(context, id(screen, "files"), id(screen, "titles"), id(screen, "descriptions"), id(screen, "types"));
		resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		resourceBuilder.shuffleMode = shuffleMode;
		resourceBuilder.repeatMode = repeatMode;
		resourceBuilder.ownerClass = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3." + screen;
		return resourceBuilder.build();
	}

	private int id(String screen, String column) {
		// getIdentifier returns 0 when no such array exists; for example, id("Audio509855",
		// "files") looks up the array Audio509855_track_files.
		return context.getResources().getIdentifier(screen + "_track_" + column, "array", context.getPackageName());
	}

	private static Playlist.PlaylistExpander expander(Playlist template) {
		// Carries only the template's id and name and holds no tracks until addTracks is called.
		return new Playlist.PlaylistExpander(template.id, template.name);
	}

	@Test
	public void savedPlaylistLoadsBackWithItsOrderAndTime() throws Exception {
		Playlist playlist = build("Audio509856", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		playlist.getItem(1).artist = "Artist";
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		long before = System.currentTimeMillis();
		// Shuffling and moving off index 0 before saving lets the four next() calls below check
		// that the shuffled order and the position both survive the save.
		new Playlist.Loader(playlist).save(context, "test_playlist.json");

		Playlist.Loader loader = new Playlist.Loader();
		loader.load(context, "test_playlist.json");
		// A finished, successful load leaves the loader in none of these four states.
		assertFalse(loader.isCancelled() || loader.isFailed() || loader.isPending() || loader.isRunning());
		// The timestamp has to lie between the moment just before save and the end of load.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(context);
		assertTrue(loaded.matches(playlist) && !loaded.isEquivalent(playlist));
		assertEquals("Artist", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		for (int i = 0; i < 4; i++) {
			loaded.next(Playlist.AdvanceReason.MANUAL);
			playlist.next(Playlist.AdvanceReason.MANUAL);
			assertEquals(playlist.currentIndex(), loaded.currentIndex());
		}

		try {
			// A missing file is thrown out of load() as FileNotFoundException. The truncated file
			// below does not throw; it leaves the loader failed instead.
			new Playlist.Loader().load(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// The body is a JSON object cut off right after its first key.
		out.write("{\"tracks\":".getBytes("UTF-8"));
		out.close();
		Playlist.Loader broken = new Playlist.Loader();
		broken.load(context, "broken.json");
		assertTrue(broken.isFailed());
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = build("Audio509854", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF).getItem(0);
		// album is set after building, so the parcel has to carry fields that did not come from
		// the resource arrays.
		item.album = "Album";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds the parcel; otherwise the read would start at the end of the written data.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertEquals(item, copy);
		assertTrue(copy.isSameTrack(item) && copy.isAsset() && !copy.isDownloadable() && !copy.isShareable());
		// The empty item is never the same track as a real one, whether the check is the static
		// form or the instance form.
		assertFalse(AudioItem.areSameTrack(AudioItem.empty(), item) || item.isSameTrack(AudioItem.empty()));
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		// Four tracks: two, and two more from the asset list.
		Playlist playlist = build("Audio509855", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A new playlist starts before its first track at -1, and one next() goes to 0. With
		// repeat OFF, previous() at 0 and next() at 3 both stay where they are.
		assertEquals(-1, playlist.currentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.currentIndex());
		playlist.previous();
		assertEquals(0, playlist.currentIndex());
		playlist.setCurrentIndex(3);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, playlist.currentIndex());

		// Under both ALL_TRACKS and ONE_TRACK, a manual next() from the last track wraps to 0 and
		// previous() wraps back to 3, so ONE_TRACK does not hold a manual skip on the same track.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
			playlist.repeatMode = mode;
			playlist.setCurrentIndex(3);
			playlist.next(Playlist.AdvanceReason.MANUAL);
			assertEquals(0, playlist.currentIndex());
			playlist.previous();
			assertEquals(3, playlist.currentIndex());
		}

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(2);
		// After shuffling from index 2, the order starts at the current track; the three next()
		// calls visit the other three, so played must be a permutation of 0..3.
		playlist.shuffle();
		int[] played = new int[4];
		played[0] = 2;
		for (int i = 1; i < 4; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			played[i] = playlist.currentIndex();
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(Arrays.asList(played[0], played[1], played[2], played[3])));
		// With repeat OFF, next() at the end of the shuffled order stays put, and previous() steps
		// back along the shuffled order, not along index order.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(played[3], playlist.currentIndex());
		playlist.previous();
		assertEquals(played[2], playlist.currentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(played[3]);
		// With ALL_TRACKS, next() from the last shuffled track wraps to the first one, played[0],
		// which is 2.
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(played[0], playlist.currentIndex());
	}

	@Test
	public void parsesShoutcast7Html() {
		// The body holds seven comma-separated fields. The title is last and keeps its own comma,
		// so only the first six commas split.
		TrackMetadata metadata = TrackMetadata.parse("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Sholawat 7, live</body></html>");
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Sholawat 7, live", metadata.getStreamTitle());
		// A body without the field list, a non-numeric field, or null input each give the shared
		// none() instance rather than a new one.
		assertSame(TrackMetadata.none(), TrackMetadata.parse("<html><body>Not found</body></html>"));
		assertSame(TrackMetadata.none(), TrackMetadata.parse("<body>1,x,3,4,5,6,Song</body>"));
		assertSame(TrackMetadata.none(), TrackMetadata.parse(null));
		assertEquals("", TrackMetadata.none().getStreamTitle());
	}

	@Test
	public void expandsListsFromAssetsAndUrls() throws Exception {
		assertTrue(Playlist.isExpandable(context, id("Audio509855", "types"), id("Audio509855", "files")));
		assertFalse(Playlist.isExpandable(context, id("Audio509862", "types"), id("Audio509862", "files")));

		// The shipped Audio509855 data, as its manager expands it after the screen built the template.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.basePath = "Audio509855/playlist_950645_417767_509855";
		builder.ownerClass = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.Audio509855";
		// The template has no tracks, only basePath and ownerClass, as a screen hands it over
		// before expansion.
		Playlist template = builder.build();
		Playlist.PlaylistExpander expander = expander(template);
		String[] files = context.getResources().getStringArray(id("Audio509855", "files"));
		Playlist expanded = expander.addTracks(files, context.getResources().getStringArray(id("Audio509855", "titles")),
				context.getResources().getStringArray(id("Audio509855", "descriptions")),
				context.getResources().getStringArray(id("Audio509855", "types"))).build();
		// The four arrays produce four tracks, and isSameAs still holds between the result and the
		// track-less template.
		assertEquals(4, expanded.size());
		assertEquals("Sholawat 4", expanded.getItem(3).title);
		assertTrue(expanded.isSameAs(template));
		for (int i = 0; i < expanded.size(); i++) {
			assertTrue(expanded.getItem(i).isAsset());
			// openFd needs the file stored uncompressed. (Closing the fd needs --add-opens java.base/java.io under Robolectric.)
			assertTrue(context.getAssets().openFd(expanded.folder + "/" + expanded.getUri(i)).getLength() > 1000);
		}

		try (TestServer server = new TestServer()) {
			// Remote lists use the same four columns as the resource arrays: file, title,
			// description and type.
			String list = "[{\"file\": \"" + server.url("/a.mp3") + "\", \"title\": \"Remote\", \"description\": \"\", \"type\": \"remote\"},"
					+ "{\"file\": \"" + server.url("/live") + "\", \"title\": \"Live\", \"description\": \"\", \"type\": \"stream\"}]";
			server.serve("/list.json", 200, "application/json", list.getBytes("UTF-8"));
			// The "playlist" row is replaced by the two entries it fetches, so one asset row plus
			// two fetched tracks gives size 3.
			expanded = expander(template).addTracks(new String[]{"sholawat_1.mp3", server.url("/list.json")},
					new String[]{"Sholawat 1", "Online"}, new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
			assertEquals(3, expanded.size());
			assertTrue(expanded.getItem(1).isDownloadable() && expanded.getItem(1).isShareable());
			assertEquals(server.url("/live"), expanded.getUri(2));
			assertTrue(expanded.getItem(2).type.isLiveStream() && !expanded.getItem(2).isDownloadable());

			// HttpServer answers 404 for a path with no context. build() then returns null rather
			// than a playlist missing that row.
			assertNull(expander(template).addTracks(new String[]{server.url("/gone.json")}, new String[]{"Gone"},
					new String[]{""}, new String[]{"playlist"}).build());
		}
	}

	@Test
	public void cancelStopsExpansionLoadAndSave() throws Exception {
		Playlist template = build("Audio509858", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		final Playlist.PlaylistExpander expander = expander(template);
		assertTrue(expander.isPending());
		try (TestServer server = new TestServer()) {
			// The handler cancels the expander in the middle of the fetch and still answers with a
			// valid list. Neither the fetched entry nor the later asset row "sholawat_2.mp3" may
			// end up in the result.
			server.server.createContext("/list.json", exchange -> {
				expander.cancel();
				byte[] body = "[{\"file\": \"sholawat_1.mp3\", \"title\": \"\", \"description\": \"\", \"type\": \"asset\"}]".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			Playlist expanded = expander.addTracks(new String[]{server.url("/list.json"), "sholawat_2.mp3"}, new String[]{"", ""},
					new String[]{"", ""}, new String[]{"playlist", "asset"}).build();
			assertTrue(expander.isCancelled() && !expander.isRunning() && !expander.isPending());
			assertEquals(0, expanded.size());
		}

		Playlist.Loader saver = new Playlist.Loader(template);
		// A loader already cancelled makes save() throw InterruptedIOException, and no file is
		// left behind.
		saver.state = Playlist.Loader.State.CANCELLED;
		try {
			saver.save(context, "cancelled.json");
			fail();
		} catch (InterruptedIOException expected) {
		}
		assertFalse(context.getFileStreamPath("cancelled.json").exists());
		new Playlist.Loader(template).save(context, "cancelled.json");
		Playlist.Loader loader = new Playlist.Loader();
		// Loading with a pre-cancelled loader sets no failed state, and readPlaylist then gives
		// null.
		loader.state = Playlist.Loader.State.CANCELLED;
		loader.load(context, "cancelled.json");
		assertTrue(loader.isCancelled() && !loader.isFailed());
		assertNull(loader.readPlaylist(context));
	}
}

/*
 * Tests AudioCacheService under Robolectric: the test binds to it for direct calls and also starts
 * it with action intents, while a local TestServer serves the files. Every local broadcast the
 * service sends is recorded in broadcasts, and helpers pick them out by action, extra and uri.
 * Background work is waited for with TestServer.await on a condition, and most conditions call
 * services.drive() before checking. setUp and tearDown swap java.io.tmpdir, register null for both
 * index names and remove the receivers, so one test does not leak into the next.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	/**
	 * Starts with the ID3 marker but is not audio; the tests compare stored files with it byte for
	 * byte, so the service has to keep the body unchanged.
	 */
	private static final byte[] BODY = "ID3 not really an mp3".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private final TestServer.Services services = new TestServer.Services();
	private String tmpDir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		// Android points java.io.tmpdir at the app's cache directory; Robolectric does not.
		tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		// Registering null for both index names drops any index a previous test left registered in
		// memory.
		for (String name : new String[]{"audio_cache.dat", "Audio509855_cache.dat"}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		IntentFilter filter = new IntentFilter();
		for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED DELETED ERROR SAVED LOADED".split(" ")) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// An IntentFilter matches only intents whose every category it holds, so adding the
		// default category lets broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The service is reached through the binder's serviceReference, so direct calls go to the
		// same instance that the intents reach.
		cache = (AudioCacheService) ((LocalBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: the service's and the test's receivers leave it.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		services.close();
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	private Intent broadcast(String action, String extra, String value) {
		for (Intent intent : broadcasts) {
			// A null extra accepts any intent of that action; otherwise the first intent whose
			// extra equals value is returned.
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
				return intent;
			}
		}
		return null;
	}

	/** The STATUS_CHANGE statuses of a uri, repeats dropped. */
	private List<String> statuses(String uri) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts) {
			String status = intent.getStringExtra(P + "extra.STATUS");
			// A status is added only when it differs from the last one kept, so QUEUED,
			// DOWNLOADING, DOWNLOADING, DOWNLOADED gives three entries.
			if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status))) {
				statuses.add(status);
			}
		}
		return statuses;
	}

	private Intent cacheIntent(String action, String uri) {
		// The uri travels in FROM_URI, and the action name takes the same prefix as the broadcast
		// actions.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	@Test
	public void downloadIntentFetchesIntoCacheFolderAutoplaysAndSavesIndex() throws Exception {
		try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", BODY)) {
			String url = server.url("/a.mp3");
			cache.switchFile("audio_cache.dat");
			PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
			// Flags 0 and start id 1; AUTOPLAY_INTENT is a broadcast PendingIntent, which later
			// shows up as test.PLAY among the app's broadcasts.
			controller.withIntent(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
			// Waits for the shared index to be saved; after that the test expects the download to
			// be finished and announced.
			TestServer.await(() -> {
				services.drive();
				return broadcast("SAVED", "FILENAME", "audio_cache.dat") != null;
			});
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
			String path = cache.getCachePath(url);
			assertEquals(path, broadcast("DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
			assertEquals(new File(app.getCacheDir(), "audio_cache"), new File(path).getParentFile());
			assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
			assertTrue(cache.isDownloaded(url) && cache.isInCache(url));
			// The screens ask for the file by the entry's file name.
			assertEquals(path, cache.getCachePath(cache.getCacheItem(url).fileName));
			assertTrue(app.getFileStreamPath("audio_cache.dat").length() > 0);
			assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
			// Asking again for a cached track, or for none, downloads nothing and keeps the service out of the foreground.
			assertTrue(cache.download(url, false, false, null));
			assertFalse(cache.download("", false, false, null));
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
	}

	@Test
	public void cancelledAndFailedDownloadsLeaveNoFile() throws Exception {
		// Holds the slow response after its first byte, so the download can be caught part-way.
		CountDownLatch release = new CountDownLatch(1);
		try (TestServer server = new TestServer().serve("/missing.mp3", 404, "text/plain", BODY)) {
			server.server.createContext("/slow.mp3", exchange -> {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, BODY.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(BODY, 0, 1);
					out.flush();
					// Waits at most 10 s, so the handler thread ends even if the test fails before
					// releasing it.
					release.await(10, TimeUnit.SECONDS);
					out.write(BODY, 1, BODY.length - 1);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			});
			String slow = server.url("/slow.mp3");
			assertTrue(cache.queueDownload(slow));
			File partial = new File(cache.getCachePath(slow));
			TestServer.await(() -> {
				services.drive();
				// Cancelling only once the partial file exists and the status is DOWNLOADING tests
				// a cancel in the middle of a transfer.
				return partial.exists() && cache.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING;
			});
			cache.cancelDownload(slow);
			services.drive();
			// Released after the cancel, so the handler finishes writing and its thread is freed.
			release.countDown();
			TestServer.await(() -> {
				services.drive();
				return !partial.exists() && cache.getCacheItem(slow).status == CacheItem.Status.CANCELLED;
			});

			String missing = server.url("/missing.mp3");
			// download accepts the url and returns true; the 404 only shows up later as the ERROR
			// status.
			assertTrue(cache.download(missing, false, false, null));
			TestServer.await(() -> {
				services.drive();
				return cache.getCacheItem(missing).status == CacheItem.Status.ERROR;
			});
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(missing));
			assertFalse(new File(cache.getCachePath(missing)).exists());
			assertFalse(cache.isInCache(missing));
		}
	}

	@Test
	public void deleteIntentRemovesTheFileOrReportsWhyNot() throws Exception {
		try (TestServer server = new TestServer().serve("/a.mp3", 200, "audio/mpeg", BODY).serve("/b.mp3", 200, "audio/mpeg", BODY)) {
			String a = server.url("/a.mp3"), b = server.url("/b.mp3");
			cache.queueDownload(a);
			cache.queueDownload(b);
			TestServer.await(() -> {
				services.drive();
				return cache.isInCache(a) && cache.isInCache(b);
			});
			File fileA = new File(cache.getCachePath(a)), fileB = new File(cache.getCachePath(b));
			// A folder with a file in it cannot be deleted as a file.
			assertTrue(fileB.delete() && new File(fileB, "x").mkdirs());
			controller.withIntent(cacheIntent("DELETE", a)).startCommand(0, 2);
			controller.withIntent(cacheIntent("DELETE", b)).startCommand(0, 3);
			TestServer.await(() -> broadcast("DELETED", "FROM_URI", a) != null && broadcast("ERROR", "FILE", b) != null);
			assertFalse(fileA.exists());
			assertFalse(cache.isInCache(a));
			// After deletion, a's entry stays in the index with READY status but is no longer in
			// cache.
			assertEquals(CacheItem.Status.READY, cache.getCacheItem(a).status);
			assertEquals(app.getString(R.string.unable_to_delete_file, fileB.getPath()), broadcast("ERROR", "FILE", b).getStringExtra(P + "extra.ERROR_MESSAGE"));
			assertTrue(cache.isInCache(b));

			// A delete still running when the service goes ends in the index the service kept.
			assertTrue(new File(fileB, "x").delete() && fileB.delete() && fileB.createNewFile());
			// The index is kept before the service is destroyed, so the finished delete can still
			// be checked on it.
			AudioCacheMap index = cache.cacheMap;
			cache.deleteCached(b);
			controller.destroy();
			TestServer.await(() -> broadcast("DELETED", "FROM_URI", b) != null);
			assertFalse(index.isInCache(b));
			// A fresh service is created, so tearDown has a live one to destroy.
			controller = Robolectric.buildService(AudioCacheService.class).create();
		}
	}

	@Test
	public void screenIndexIsMergedIntoSharedIndexAndDeleted() throws Exception {
		String screenFile = "Audio509855_cache.dat";
		// Entries written from here on go to the screen's own index.
		cache.switchFile(screenFile);
		cache.updateStatus("one.mp3", CacheItem.Status.DOWNLOADED);
		cache.setCached("one.mp3", true);
		// Switching saves the outgoing index.
		cache.switchFile("audio_cache.dat");
		TestServer.await(() -> {
			services.drive();
			return broadcast("SAVED", "FILENAME", screenFile) != null;
		});
		// two.mp3 exists only in the shared index, so its survival shows that the merge adds
		// entries rather than replacing the index.
		cache.updateStatus("two.mp3", CacheItem.Status.QUEUED);
		// As after a restart, the screen's index is only on disk.
		AudioCacheService.registerCacheMap(screenFile, null);
		cache.requestLoad(screenFile);
		TestServer.await(() -> {
			services.drive();
			// The load counts as done once the LOADED broadcast is seen and the screen's index
			// file has been removed from the app's files.
			return broadcast("LOADED", "FILENAME", screenFile) != null && !app.getFileStreamPath(screenFile).exists();
		});
		assertTrue(cache.isInCache("one.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem("one.mp3").status);
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("two.mp3").status);
		assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isInCache("one.mp3"));
		assertNull(AudioCacheService.getCacheMap(screenFile));

		// A merged file, and a missing one once reported as not found, are not asked for again.
		cache.requestLoad("Audio509862_cache.dat");
		services.drive();
		TestServer.await(() -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio509862_cache.dat", false));
		cache.requestLoad("Audio509862_cache.dat");
		cache.requestLoad(screenFile);
		// Neither the repeated not-found request nor the request for the merged file queues a
		// service start.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}

/*
 * Drives the download service under Robolectric and checks the local broadcasts it sends for each
 * job. A receiver registered before every test collects every broadcast into one list. run starts
 * a service with an intent built by download, then waits until the list ends with a finishing
 * action (DOWNLOADED, ERROR or CANCELLED). The tests read that list by index through action and
 * last, so indexes count from the test's first broadcast, and a second run in the same test
 * appends after the first.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Prefix shared by the service's broadcasts and extras; action strips it plus the broadcast
	 * part, leaving the bare word.
	 */
	private static final String P = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.";
	/**
	 * Filled by the receiver and read by the test thread through run's wait. It is never cleared,
	 * but JUnit makes a new instance per test, so each test's indexes start at 0.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application app;

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these five actions reach the list, so a broadcast outside them could never end
		// run's wait.
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
			filter.addAction(P + "FileDownloader.broadcast." + action);
		}
		// An intent's categories must all be in the filter, so adding the default one lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Intent download(String url, File to) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(P + "extra.FROM_URI", url);
		// Leaving TO_PATH out entirely is how the error test gets a missing destination.
		if (to != null) {
			intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
		}
		return intent;
	}

	/** Runs the intent as the system does: onStartCommand queues it, the worker thread handles it. */
	private void run(Intent intent) throws Exception {
		// Counting first means a finishing broadcast from an earlier run cannot end this wait.
		int before = broadcasts.size();
		// A new service instance is built on every call, so nothing queued by an earlier run is
		// shared.
		Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		// The regex looks at the end of the action, so ...broadcast.ERROR ends the wait, while
		// DOWNLOADING and PROGRESS do not.
		TestServer.await(() -> broadcasts.size() > before && last().getAction().matches(".*(DOWNLOADED|ERROR|CANCELLED)"));
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private String action(int i) {
		// Example: ...FileDownloader.broadcast.PROGRESS becomes PROGRESS.
		return broadcasts.get(i).getAction().substring((P + "FileDownloader.broadcast.").length());
	}

	@Test
	public void downloadsAFileAndReportsEachStep() throws Exception {
		byte[] body = "ID3 audio bytes".getBytes("UTF-8");
		// The server answers with exactly these 15 bytes, so the single PROGRESS broadcast must
		// report 15.
		try (TestServer server = new TestServer().serve("/track.mp3", 200, "audio/mpeg", body)) {
			File dir = Files.createTempDirectory("dl").toFile();
			// Only a directory is given, and the file is expected under the URL's last path
			// segment, track.mp3.
			run(download(server.url("/track.mp3"), dir));
			assertEquals("DOWNLOADING", action(0));
			assertEquals("PROGRESS", action(1));
			assertEquals((long) body.length, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
			assertEquals("DOWNLOADED", action(2));
			File file = new File(dir, "track.mp3");
			assertEquals(file.getAbsolutePath(), last().getStringExtra(P + "extra.TO_PATH"));
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void errorsForMissingDestinationAndUnacceptableType() throws Exception {
		try (TestServer server = new TestServer().serve("/page", 200, "text/html; charset=utf-8", "<html/>".getBytes("UTF-8"))) {
			// With no destination, the service is expected to send ERROR with the
			// invalid-parameters message and nothing before it.
			run(download(server.url("/page"), null));
			assertEquals("ERROR", action(0));
			assertEquals(app.getString(R.string.error_invalid_parameters), last().getStringExtra(P + "extra.ERROR_MESSAGE"));

			File to = new File(Files.createTempDirectory("dl").toFile(), "page.mp3");
			Intent intent = download(server.url("/page"), to);
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			// The served type carries a charset parameter, yet listing plain text/html is expected
			// to refuse it.
			intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			run(intent);
			assertEquals("ERROR", action(broadcasts.size() - 1));
			// A refused download must leave no file behind.
			assertTrue(!to.exists());
		}
	}

	@Test
	public void cancelForTheUrlBroadcastsCancelled() throws Exception {
		// Holds the handler mid-answer, so the download is still running when the cancels arrive.
		java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
		try (TestServer server = new TestServer()) {
			server.server.createContext("/slow.mp3", exchange -> {
				// Declares 100 bytes but sends only 10, so the client keeps waiting for the rest
				// until release or the 10 s timeout.
				exchange.sendResponseHeaders(200, 100);
				exchange.getResponseBody().write(new byte[10]);
				exchange.getResponseBody().flush();
				try {
					release.await(10, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// ends the answer
				}
				exchange.close();
			});
			String url = server.url("/slow.mp3");
			// The controller is kept so the later cancel intents reach this same service instance,
			// with rising start ids.
			ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download(url, app.getCacheDir())).create().startCommand(0, 1);
			TestServer.await(() -> !broadcasts.isEmpty());
			assertEquals("DOWNLOADING", action(0));
			// The cancel names the URL in FROM_URI, and the CANCELLED broadcast is expected to
			// echo it.
			Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
			cancel.putExtra(P + "extra.FROM_URI", url);
			controller.withIntent(cancel).startCommand(0, 2);
			TestServer.await(() -> last().getAction().endsWith("CANCELLED"));
			assertEquals(url, last().getStringExtra(P + "extra.FROM_URI"));
			// A cancel with no extras at all cancels whatever runs.
			int before = broadcasts.size();
			// Sent after the first cancel has already finished; one more CANCELLED broadcast is
			// still expected.
			controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")).startCommand(0, 3);
			TestServer.await(() -> broadcasts.size() > before);
			assertEquals("CANCELLED", action(before));
			// Lets the held handler return instead of waiting out its 10 s timeout.
			release.countDown();
		}
	}
}

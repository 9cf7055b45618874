/*
 * Shared test helpers. A loopback HttpServer answers registered paths; tests open it in
 * try-with-resources, register handlers through serve() or directly on the server field, and build
 * URLs with url(). await() polls a condition while running the Robolectric main looper. Services
 * imitates how the system starts and stops the app's services; StartScreen calls its drive()
 * inside await() so each poll also runs services started by the activity.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A local HTTP server on 127.0.0.1 that answers fixed bodies, and a wait that runs the main looper. */
final class TestServer implements AutoCloseable {
	final HttpServer server;

	TestServer() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back. A backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	TestServer serve(String path, int status, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle() runs every main-looper task that is due. The sleep gives background threads,
			// such as the HTTP handlers, time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the services the app starts as the system does: one instance per class gets each intent, and is destroyed
	 * once it stops itself, by stopSelf() in onStartCommand or by stopSelf(id) of its last start. A service made with
	 * bind() is the one its bind intent connects to (when the main looper runs); it stays until close().
	 */
	static final class Services implements AutoCloseable {
		private final Application app = RuntimeEnvironment.getApplication();
		private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
		private final Map<String, Integer> lastStartId = new HashMap<>();
		private final Map<String, Intent> bound = new HashMap<>();
		/**
		 * Each start takes the next id, so the first start command gets 101. The ids are unique
		 * across all service classes.
		 */
		private int startId = 100;

		<T extends Service> T bind(Class<T> type, Intent bindIntent) {
			ServiceController<T> controller = Robolectric.buildService(type, bindIntent).create();
			running.put(type.getName(), controller);
			bound.put(type.getName(), bindIntent);
			// Makes bindService for this intent connect to this same instance, with the binder
			// from its onBind.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type), controller.get().onBind(bindIntent));
			return controller.get();
		}

		@SuppressWarnings("unchecked")
		void drive() throws Exception {
			Intent intent;
			// Each call removes the next queued startService intent; the loop ends when the queue
			// is empty.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				// Robolectric lists bind intents with the started ones; the system does not start a service with them.
				if (bound.containsKey(name) && bound.get(name).filterEquals(intent)) {
					continue;
				}
				reap(false);
				if (!running.containsKey(name)) {
					running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
				}
				lastStartId.put(name, ++startId);
				// Calls onStartCommand with flags 0 and the new id, which is recorded as this
				// class's last start.
				running.get(name).withIntent(intent).startCommand(0, startId);
				reap(true);
			}
			reap(false);
		}

		/**
		 * Bound services are never reaped. Right after a start, a service is reaped only if its
		 * stop id is 0; at other times, only if the id equals its last start id. For example, with
		 * starts 101 and then 102, stopSelf(101) keeps the service alive.
		 */
		private void reap(boolean afterStart) {
			running.entrySet().removeIf(entry -> {
				ShadowService shadow = shadowOf(entry.getValue().get());
				boolean stopped = !bound.containsKey(entry.getKey()) && shadow.isStoppedBySelf()
						&& shadow.getStopSelfId() == (afterStart ? 0 : lastStartId.get(entry.getKey()));
				if (stopped) {
					entry.getValue().destroy();
				}
				return stopped;
			});
		}

		@Override
		public void close() {
			// Destroys every remaining controller, bound ones included, after emptying the map.
			List<ServiceController<? extends Service>> services = new ArrayList<>(running.values());
			running.clear();
			for (ServiceController<? extends Service> service : services) {
				service.destroy();
			}
		}
	}
}

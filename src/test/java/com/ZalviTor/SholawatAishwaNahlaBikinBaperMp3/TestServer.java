package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** A local HTTP server on 127.0.0.1 that answers fixed bodies, and a wait that runs the main looper. */
final class TestServer implements AutoCloseable {
	final HttpServer server;

	TestServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	TestServer serve(String path, int status, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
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
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

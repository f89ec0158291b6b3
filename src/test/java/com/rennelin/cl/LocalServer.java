package com.rennelin.cl;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 for the tests, serving fixed answers. */
final class LocalServer implements AutoCloseable {
	final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 takes a free port; url reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers path with the body, of the given MIME type. */
	String serve(String path, String type, byte[] body) {
		// createContext rejects a path already served, so serve each path once.
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// An empty body would mean length 0, which HttpServer sends chunked.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return url(path);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}

/*
 * Serves a looping live stream, track files, a podcast feed with its cover and a status page over
 * HTTP on a cached thread pool; sendStream updates the listener counts and statusPage reads them,
 * both under the instance lock, and stop interrupts the pool's threads, which ends any open
 * stream.
 */
package com.mivorio.station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio station the remote playlist entries point at: an in-process HTTP
 * server on 127.0.0.1 (port 8765 by default) serving, from the files under stubs/station/ (or the
 * folder in the system property "station.dir"):
 * /stream     a live stream: stream.ogg sent again and again (or once) until the client closes;
 * /tracks/X   the downloadable track file tracks/X;
 * /feed.xml   an RSS 2.0 podcast feed whose episodes are files under /tracks/, /cover.png its image;
 * /7.html     the stream's status page, computed from the open /stream connections.
 */
public final class StationServer {

	public static final int DEFAULT_PORT = 8765;

	private final File dir = new File(System.getProperty("station.dir", "stubs/station"));
	private HttpServer server;
	private ExecutorService executor;
	private int port;

	private int currentListeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<String>();
	private int maxListeners = 32;
	private int bitrate = 32;
	private String title = "Station tone";
	private boolean streamLoop = true;
	private boolean statusPageEnabled = true;

	public static void main(String[] args) throws IOException {
		new StationServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
	}

	public synchronized void start(int port) throws IOException {
		this.port = port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Each stream connection holds its thread until the client closes.
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/stream", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				sendStream(exchange);
			}
		});
		server.createContext("/tracks/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				sendFile(exchange, new File(new File(dir, "tracks"), name), "audio/ogg");
			}
		});
		server.createContext("/feed.xml", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, "application/rss+xml; charset=utf-8", feed());
			}
		});
		server.createContext("/cover.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				sendFile(exchange, new File(dir, "cover.png"), "image/png");
			}
		});
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (isStatusPageEnabled()) {
					send(exchange, 200, "text/html; charset=utf-8", statusPage());
				} else {
					send(exchange, 404, "text/plain", "Not found");
				}
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	public synchronized void setTitle(String title) {
		this.title = title;
	}

	public synchronized void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public synchronized void setMaxListeners(int maxListeners) {
		this.maxListeners = maxListeners;
	}

	/** false: /stream sends stream.ogg once and ends. */
	public synchronized void setStreamLoop(boolean streamLoop) {
		this.streamLoop = streamLoop;
	}

	/** false: /7.html answers 404. */
	public synchronized void setStatusPageEnabled(boolean statusPageEnabled) {
		this.statusPageEnabled = statusPageEnabled;
	}

	private synchronized boolean isStatusPageEnabled() {
		return statusPageEnabled;
	}

	/** current,status,peak,max,unique,bitrate,title; status 1: the station is on the air. */
	public synchronized String statusPage() {
		// The status field is fixed at 1, so this page reports the station on the air even when no
		// stream is open, whereas TrackMetadata reads that field as 0 when no source is sending.
		return "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
				+ listenerAddresses.size() + "," + bitrate + "," + title + "</body></html>";
	}

	private synchronized void listenerJoined(String address) {
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		listenerAddresses.add(address);
	}

	private synchronized void listenerLeft() {
		currentListeners--;
	}

	private void sendStream(HttpExchange exchange) throws IOException {
		byte[] audio = Files.readAllBytes(new File(dir, "stream.ogg").toPath());
		listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = 4096;
			do {
				for (int offset = 0; offset < audio.length; offset += chunk) {
					out.write(audio, offset, Math.min(chunk, audio.length - offset));
					out.flush();
					// Paced at the station's bitrate (kbps), as a live broadcast would be.
					Thread.sleep(chunk * 8L / bitrate);
				}
			} while (streamLoop);
			out.close();
		} catch (InterruptedException x) {
			// stop() ends the stream
		} finally {
			listenerLeft();
			exchange.close();
		}
	}

	private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String feed() {
		String base = "http://localhost:" + port;
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
				+ "<channel>\n"
				+ "<title>Station tones</title>\n"
				+ "<description>Short test tones from the station.</description>\n"
				+ "<itunes:author>Station stand-in</itunes:author>\n"
				+ "<link>" + base + "/</link>\n"
				+ "<image><url>" + base + "/cover.png</url><title>Station tones</title><link>" + base + "/</link></image>\n"
				+ item(base, "Episode one", "A tone at 660 Hz.", "episode_1.ogg")
				+ item(base, "Episode two", "A tone at 770 Hz.", "episode_2.ogg")
				+ "</channel>\n"
				+ "</rss>\n";
	}

	private String item(String base, String title, String description, String file) {
		File track = new File(new File(dir, "tracks"), file);
		return "<item>\n"
				+ "<title>" + title + "</title>\n"
				+ "<description>" + description + "</description>\n"
				+ "<enclosure url=\"" + base + "/tracks/" + file + "\" length=\"" + track.length() + "\" type=\"audio/ogg\"/>\n"
				+ "</item>\n";
	}
}

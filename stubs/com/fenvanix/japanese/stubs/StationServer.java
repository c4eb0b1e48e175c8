package com.fenvanix.japanese.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the radio stations' servers (they cannot be had here): a small Shoutcast v1 style
 * HTTP server on localhost:18093 (JDK com.sun.net.httpserver), for the tests and the start. For each
 * station RadioNNN (107693 ... 107711) it serves
 *   /RadioNNN/playlist.pls, /RadioNNN/playlist.m3u  the station's playlist: its live stream and one
 *                                                   recorded programme
 *   /RadioNNN/live           the live stream: silent MP3 frames without end (audio/mpeg)
 *   /RadioNNN/programme.mp3  the programme: a short silent MP3 file with an ID3v1 tag (audio/mpeg)
 *   /RadioNNN/7.html         the Shoutcast v1 status line of the station
 *                            current,status,peak,max,unique,bitrate,title
 * and /7.html (the same over all stations), /index.html (a text/html page listing the stations);
 * any other path is 404. Listeners are the open connections to the live streams.
 * Start: StationServer.start() (idempotent), or java -cp target/classes com.fenvanix.japanese.stubs.StationServer
 */
public final class StationServer
{
	public static final int PORT = 18093;
	static final int FIRST_STATION = 107693;
	static final int LAST_STATION = 107711;
	static final int MAX_LISTENERS = 32;
	static final int BITRATE_KBPS = 32;
	static final int FRAMES_PER_SECOND = 38;
	static final int PROGRAMME_SECONDS = 2;
	/** One MPEG-1 Layer III frame of silence: 32 kbit/s (index 1), 44.1 kHz, mono; zero side info and data. */
	private static final byte[] FRAME = new byte[144 * BITRATE_KBPS * 1000 / 44100];
	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x10;
		FRAME[3] = (byte) 0xC0;
	}

	private static HttpServer server;
	/** The open stream connections: {station, client address}. */
	private static final List<String[]> listeners = new ArrayList<String[]>();
	/** The most listeners seen at once, per station and ("") over all. */
	private static final Map<String, Integer> peaks = new HashMap<String, Integer>();

	private StationServer()
	{
	}

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Station server on http://localhost:" + PORT + "/index.html");
	}

	public static synchronized void start() throws IOException
	{
		if (server != null) return;
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch (BindException e)
		{
			// A station server loaded by another class loader (another Robolectric sandbox) may hold the port already.
			if (isAnswering()) return;
			throw e;
		}
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "StationServer");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", StationServer::handle);
		server.start();
	}

	private static boolean isAnswering() throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/7.html").openConnection();
		try
		{
			return connection.getResponseCode() == 200;
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/");
		String station = (parts.length == 3 && parts[1].matches("Radio\\d{6}")
				&& Integer.parseInt(parts[1].substring(5)) >= FIRST_STATION && Integer.parseInt(parts[1].substring(5)) <= LAST_STATION
				? parts[1] : null);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + station;
		String name = (station == null ? null : "Radio " + station.substring(5));
		if (path.equals("/7.html")) send(exchange, 200, "text/html", status(null, "Stand-in station server"));
		else if (path.equals("/index.html")) send(exchange, 200, "text/html", index());
		else if (station == null) send(exchange, 404, "text/plain", "Not found: " + path);
		else if (parts[2].equals("playlist.pls"))
			send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/live\nTitle1=" + name
					+ " live\nLength1=-1\nFile2=" + base + "/programme.mp3\nTitle2=" + name + " programme\nLength2="
					+ PROGRAMME_SECONDS + "\nVersion=2\n");
		else if (parts[2].equals("playlist.m3u"))
			send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + name + " live\n" + base + "/live\n#EXTINF:"
					+ PROGRAMME_SECONDS + "," + name + " programme\n" + base + "/programme.mp3\n");
		else if (parts[2].equals("live")) stream(exchange, station, name + " live");
		else if (parts[2].equals("programme.mp3")) send(exchange, 200, "audio/mpeg", programme(name));
		else if (parts[2].equals("7.html")) send(exchange, 200, "text/html", status(station, name + " live"));
		else send(exchange, 404, "text/plain", "Not found: " + path);
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
	{
		send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** The status line over one station's listeners, or over all for station null. */
	private static String status(String station, String title)
	{
		synchronized (listeners)
		{
			int current = 0;
			Set<String> unique = new HashSet<String>();
			for (String[] listener : listeners)
				if (station == null || station.equals(listener[0]))
				{
					current++;
					unique.add(listener[1]);
				}
			Integer peak = peaks.get(station == null ? "" : station);
			return "<html><body>" + current + ",1," + (peak == null ? 0 : peak) + "," + MAX_LISTENERS + "," + unique.size()
					+ "," + BITRATE_KBPS + "," + title + "</body></html>";
		}
	}

	private static String index()
	{
		StringBuilder page = new StringBuilder("<html><body><h1>Stand-in station server</h1><ul>");
		for (int n = FIRST_STATION; n <= LAST_STATION; n++)
			page.append("<li><a href=\"/Radio").append(n).append("/playlist.pls\">Radio ").append(n).append("</a></li>");
		return page.append("</ul></body></html>").toString();
	}

	/** Writes a second of frames a second until the listener leaves or the server stops. */
	private static void stream(HttpExchange exchange, String station, String title) throws IOException
	{
		String[] listener = {station, exchange.getRemoteAddress().getAddress().getHostAddress()};
		synchronized (listeners)
		{
			int current = 0;
			for (String[] other : listeners) if (station.equals(other[0])) current++;
			if (current >= MAX_LISTENERS)
			{
				send(exchange, 503, "text/plain", "Server full");
				return;
			}
			listeners.add(listener);
			Integer peak = peaks.get(station);
			peaks.put(station, Math.max(current + 1, peak == null ? 0 : peak));
			Integer all = peaks.get("");
			peaks.put("", Math.max(listeners.size(), all == null ? 0 : all));
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", title);
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
		try
		{
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			while (true)
			{
				for (int i = 0; i < FRAMES_PER_SECOND; i++) out.write(FRAME);
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener left, or the server stops
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(listener);
			}
			exchange.close();
		}
	}

	/** PROGRAMME_SECONDS of frames and an ID3v1 tag (title, artist, album, year). */
	private static byte[] programme(String name)
	{
		int frames = FRAMES_PER_SECOND * PROGRAMME_SECONDS;
		byte[] file = new byte[frames * FRAME.length + 128];
		for (int i = 0; i < frames; i++) System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
		String[] fields = {"TAG", name + " programme", name, "Recorded programmes", "2024"};
		int[] widths = {3, 30, 30, 30, 4};
		for (int i = 0, at = frames * FRAME.length; i < fields.length; at += widths[i++])
		{
			byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(bytes, 0, file, at, Math.min(bytes.length, widths[i]));
		}
		file[file.length - 1] = (byte) 255;
		return file;
	}
}

package com.fenvimex.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside web hosts the app downloads from: the promo description file, the
 * pages shown in the custom and basic web views, and the images of ImageDownloaderTask. A
 * loopback HTTP server that serves the files put into it by path and answers 404 for any other
 * path; it counts the requests per path.
 */
public final class WebContentServer
{
	private final Map<String, String> m_types = new HashMap<String, String>();
	private final Map<String, byte[]> m_bodies = new HashMap<String, byte[]>();
	private final Map<String, Integer> m_hits = new HashMap<String, Integer>();
	private final HttpServer m_server;

	public WebContentServer() throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final String type;
			final byte[] body;
			synchronized (this) {
				m_hits.merge(path, 1, Integer::sum);
				type = m_types.get(path);
				body = m_bodies.get(path);
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", type);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		m_server.start();
	}

	/** Serves body at path with the given Content-Type; returns the file's URL. */
	public synchronized String put(String path, String type, byte[] body)
	{
		m_types.put(path, type);
		m_bodies.put(path, body);
		return url(path);
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	/** How many requests reached path. */
	public synchronized int hits(String path)
	{
		final Integer n = m_hits.get(path);
		return n == null ? 0 : n;
	}

	public void stop()
	{
		m_server.stop(0);
	}
}

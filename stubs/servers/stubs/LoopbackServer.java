/*
 * Stands in for an outside HTTP server: listens on 127.0.0.1 on a free port (com.sun.net.httpserver),
 * records every request and answers it through the route added for its path, 404 otherwise.
 * Start it from a test or the launcher, point the app at url(), stop it when done.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes can be added or replaced while the server runs, because each request looks its route up
 * afresh in a concurrent map, and recorded requests are kept until the server object goes away.
 */
public class LoopbackServer
{
	/** One request as it arrived. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;
		/**
		 * The whole request body, read in full before any route runs; it is an empty array when
		 * the request has none.
		 */
		public final byte[] body;

		Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body)
		{
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		/** The first value of a header, or null. */
		public String header(String name)
		{
			final List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		public String text()
		{
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** What a route answers. */
	public static final class Response
	{
		public final int status;
		public final String type;
		public final byte[] body;
		public final Map<String, String> headers = new ConcurrentHashMap<String, String>();

		public Response(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public Response(int status, String type, String body)
		{
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public interface Route
	{
		Response answer(Request request) throws Exception;
	}

	private final HttpServer m_server;
	private final Map<String, Route> m_routes = new ConcurrentHashMap<String, Route>();
	/**
	 * A plain list locked on itself, since handle runs on the server's threads while requests()
	 * may read from a test thread.
	 */
	private final List<Request> m_requests = new ArrayList<Request>();

	public LoopbackServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which port() then reports; a backlog of 0
		// takes the system default.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A single context at "/" sends every path to handle, which does its own route lookup.
		m_server.createContext("/", this::handle);
	}

	public LoopbackServer start()
	{
		m_server.start();
		return this;
	}

	public void stop()
	{
		// A delay of 0 stops the server at once, without waiting for exchanges still in progress.
		m_server.stop(0);
	}

	public int port()
	{
		return m_server.getAddress().getPort();
	}

	/** "http://127.0.0.1:port/" */
	public String url()
	{
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Answers requests for the path (without the leading "/"). */
	public void route(String path, Route route)
	{
		// A second route for the same path replaces the first.
		m_routes.put(path, route);
	}

	/** The requests that came for the path, oldest first. */
	public List<Request> requests(String path)
	{
		// Gives back a copy taken under the lock, so the caller can iterate while new requests
		// arrive.
		final List<Request> found = new ArrayList<Request>();
		synchronized (m_requests) {
			for (Request request : m_requests) {
				if (request.path.equals(path)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		// Drops the leading slash, so "/a/b" is recorded and routed as "a/b", and "/" alone as "".
		final String path = exchange.getRequestURI().getPath().substring(1);
		final Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
				exchange.getRequestHeaders(), body.toByteArray());
		// The request is recorded before routing, so one answered 404 or 500 still shows in
		// requests().
		synchronized (m_requests) {
			m_requests.add(request);
		}
		Response response;
		final Route route = m_routes.get(path);
		try {
			response = route == null ? new Response(404, "text/plain", "no route " + path) : route.answer(request);
		} catch (Exception e) {
			// A route that throws gets a 500 whose body is the exception's string form.
			response = new Response(500, "text/plain", String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", response.type);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		// An empty body is sent as length -1, which tells HttpServer that no body follows. Any
		// other length is sent exactly.
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}
}

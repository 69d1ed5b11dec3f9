/*
 * Stands in for the maker's platform server (a game server) on the loopback interface. It speaks
 * the plain JSON protocol written down in the README: registers devices, issues ids with a person
 * string and its signature made with the app's hash salt, refuses requests signed with another
 * salt, takes push registrations and uploads, serves contents/index.html and echoes to a session.
 * It also takes the analytics batches (a JSON array of events, answered 200) and keeps the events.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PlatformServer extends LoopbackServer
{
	/** One part of a multipart upload. */
	public static final class Part
	{
		public final String name;
		public final String fileName;
		public final String type;
		public final byte[] data;

		Part(String name, String fileName, String type, byte[] data)
		{
			this.name = name;
			this.fileName = fileName;
			this.type = type;
			this.data = data;
		}
	}

	private final String m_appId;
	private final String m_salt;
	/** device token to fenvimex id ("" until issued) */
	private final Map<String, String> m_devices = new ConcurrentHashMap<String, String>();
	/** fenvimex id to person string */
	private final Map<String, String> m_persons = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_sessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> m_pushIds = new ConcurrentHashMap<String, String>();
	private final List<List<Part>> m_uploads = new ArrayList<List<Part>>();
	private final List<String> m_registered = new ArrayList<String>();
	private final BlockingQueue<JSONObject> m_events = new LinkedBlockingQueue<JSONObject>();

	public PlatformServer(String appId, String salt) throws IOException
	{
		m_appId = appId;
		m_salt = salt;
		route("device/register", this::registerDevice);
		route("id/issue", this::issueId);
		route("push/register", this::registerPush);
		route("session/echo", this::echo);
		route("upload", this::upload);
		route("contents/index.html", request -> new Response(200, "text/html",
				"<html><head><title>Platform</title></head><body><h1>Platform dashboard</h1></body></html>"));
		route("analytics/upload", this::analytics);
	}

	/** The URL the analytics session posts its batches to (the system property analytics.url). */
	public String analyticsUrl()
	{
		return url() + "analytics/upload";
	}

	/** The next analytics event received, waiting up to the given seconds; null if none came. */
	public JSONObject nextEvent(long seconds) throws InterruptedException
	{
		return m_events.poll(seconds, TimeUnit.SECONDS);
	}

	/** The person string issued for the id, or null. */
	public String person(String fenvimexId)
	{
		return m_persons.get(fenvimexId);
	}

	/** The signature of a person string with the app's salt. */
	public String signature(String person)
	{
		return hash(person + m_salt);
	}

	/** The push registration id the platform holds for the id, or null. */
	public String pushId(String fenvimexId)
	{
		return m_pushIds.get(fenvimexId);
	}

	/** The parts of each upload, oldest first. */
	public synchronized List<List<Part>> uploads()
	{
		return new ArrayList<List<Part>>(m_uploads);
	}

	/** The player completes the registration on the web page. */
	public synchronized void register(String fenvimexId)
	{
		m_registered.add(fenvimexId);
	}

	private Response registerDevice(Request request) throws Exception
	{
		final JSONObject in = new JSONObject(request.text());
		final String appId = in.optString("app_id");
		if (!m_appId.equals(appId) || !signature(appId).equals(in.optString("sig"))) {
			return refuse();
		}
		final String device = UUID.randomUUID().toString();
		m_devices.put(device, "");
		return json(new JSONObject().put("device", device));
	}

	private synchronized Response issueId(Request request) throws Exception
	{
		final JSONObject in = new JSONObject(request.text());
		final String appId = in.optString("app_id");
		final String device = in.optString("device");
		if (!m_appId.equals(appId) || !m_devices.containsKey(device) || !signature(appId + device).equals(in.optString("sig"))) {
			return refuse();
		}
		String id = m_devices.get(device);
		if (id.isEmpty()) {
			id = "nb" + (m_persons.size() + 1);
			m_devices.put(device, id);
			m_persons.put(id, new JSONObject().put("fenvimex_id", id).put("app_id", appId).toString());
		}
		final String session = UUID.randomUUID().toString().replace("-", "");
		m_sessions.put(session, id);
		final String person = m_persons.get(id);
		final Response response = json(new JSONObject().put("fenvimex_id", id).put("person", person)
				.put("signature", signature(person)).put("registered", m_registered.contains(id)));
		response.headers.put("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
		return response;
	}

	private Response registerPush(Request request) throws Exception
	{
		final JSONObject in = new JSONObject(request.text());
		final String appId = in.optString("app_id");
		final String id = in.optString("fenvimex_id");
		final String registration = in.optString("registration_id");
		if (!m_appId.equals(appId) || !m_persons.containsKey(id) || !signature(appId + id + registration).equals(in.optString("sig"))) {
			return refuse();
		}
		m_pushIds.put(id, registration);
		return json(new JSONObject());
	}

	/** Answers a request of a known session with its body (POST) or query (GET), else 401. */
	private Response echo(Request request)
	{
		final String cookie = request.header("Cookie");
		final String session = cookie != null && cookie.startsWith("PHPSESSID=") ? cookie.substring(10) : "";
		if (!m_sessions.containsKey(session)) {
			return new Response(401, "text/plain", "no session");
		}
		return "GET".equals(request.method) ? new Response(200, "text/plain", String.valueOf(request.query))
				: new Response(200, request.header("Content-Type"), request.body);
	}

	/** Keeps the parts of a multipart/form-data upload. */
	private Response upload(Request request)
	{
		final String type = String.valueOf(request.header("Content-Type"));
		final int at = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || at < 0) {
			return new Response(400, "text/plain", "not multipart");
		}
		final String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "");
		final String body = new String(request.body, StandardCharsets.ISO_8859_1);
		final List<Part> parts = new ArrayList<Part>();
		int start = body.indexOf(boundary);
		while (start >= 0 && !body.startsWith("--", start + boundary.length())) {
			final int head = start + boundary.length() + 2;
			final int data = body.indexOf("\r\n\r\n", head) + 4;
			final int next = body.indexOf("\r\n" + boundary, data);
			final String headers = body.substring(head, data);
			parts.add(new Part(field(headers, "name=\""), field(headers, "filename=\""), field(headers, "Content-Type: "),
					body.substring(data, next).getBytes(StandardCharsets.ISO_8859_1)));
			start = next + 2;
		}
		synchronized (this) {
			m_uploads.add(parts);
		}
		return new Response(200, "text/plain", "stored " + parts.size() + " parts");
	}

	/** Keeps each event of an analytics batch; 400 for a body that is not a JSON array of objects. */
	private Response analytics(Request request)
	{
		try {
			final JSONArray batch = new JSONArray(request.text());
			for (int i = 0; i < batch.length(); i++) {
				m_events.add(batch.getJSONObject(i));
			}
		} catch (JSONException e) {
			return new Response(400, "text/plain", "not a batch");
		}
		return new Response(200, "text/plain", "");
	}

	/** The value after the marker, up to the closing quote or the line end; null when absent. */
	private static String field(String headers, String marker)
	{
		int at = headers.indexOf(marker);
		if (marker.equals("name=\"")) {
			at = headers.indexOf("; " + marker);
			at = at < 0 ? -1 : at + 2;
		}
		if (at < 0) {
			return null;
		}
		final int from = at + marker.length();
		final int to = marker.endsWith("\"") ? headers.indexOf('"', from) : headers.indexOf("\r\n", from);
		return headers.substring(from, to);
	}

	private static Response refuse()
	{
		return new Response(403, "application/json", "{\"error\":\"refused\"}");
	}

	private static Response json(JSONObject out)
	{
		return new Response(200, "application/json", out.toString());
	}

	private static String hash(String text)
	{
		try {
			final StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Stand-in for Twitter's API server (api.twitter.com), on loopback: the OAuth 1.0a steps
 * oauth/request_token, oauth/authorize (the user allows at once: it redirects to the callback with
 * a verifier), oauth/access_token, and the status update 1/statuses/update.xml. Every signed call
 * must carry an HMAC-SHA1 signature made with the registered consumer secret and its token's
 * secret, else 401. The URL signed is rebuilt from X-Forwarded-Proto/Host (see HostRoutes).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterServer
{
	private final HttpServer m_cServer;
	private final SecureRandom m_cRandom = new SecureRandom();
	/** consumer key -> consumer secret */
	private final Map<String, String> m_cApps = new HashMap<String, String>();
	/** request token -> {secret, callback, verifier} */
	private final Map<String, String[]> m_cRequestTokens = new HashMap<String, String[]>();
	/** access token -> secret */
	private final Map<String, String> m_cAccessTokens = new HashMap<String, String>();
	/** Status texts of the signed updates, in order. */
	private final List<String> m_cStatuses = new ArrayList<String>();

	public TwitterServer() throws IOException
	{
		m_cServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_cServer.createContext("/", this::handle);
		m_cServer.start();
	}

	public int getPort()
	{
		return m_cServer.getAddress().getPort();
	}

	public void stop()
	{
		m_cServer.stop(0);
	}

	/** Registers an application's consumer key and secret (a later call replaces the secret). */
	public synchronized void registerApp(String strKey, String strSecret)
	{
		m_cApps.put(strKey, strSecret);
	}

	public synchronized List<String> getStatuses()
	{
		return new ArrayList<String>(m_cStatuses);
	}

	private void handle(HttpExchange cExchange) throws IOException
	{
		int nCode;
		String strBody;
		final List<String[]> cParams = new ArrayList<String[]>();
		final String strQuery = cExchange.getRequestURI().getRawQuery();
		parseForm(strQuery, cParams);
		final String strType = cExchange.getRequestHeaders().getFirst("Content-Type");
		final String strForm = new String(cExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (strType != null && strType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(strForm, cParams);
		}
		final String strPath = cExchange.getRequestURI().getRawPath();
		synchronized (this) {
			if (strPath.equals("/oauth/authorize")) {
				final String strToken = find(cParams, "oauth_token");
				final String[] cRequest = strToken == null ? null : m_cRequestTokens.get(strToken);
				if (cRequest == null) {
					reply(cExchange, 401, "Invalid request token");
					return;
				}
				cRequest[2] = token();
				cExchange.getResponseHeaders().set("Location", cRequest[1] + (cRequest[1].contains("?") ? "&" : "?")
						+ "oauth_token=" + strToken + "&oauth_verifier=" + cRequest[2]);
				reply(cExchange, 302, "");
				return;
			}
			final Map<String, String> cOAuth = parseAuthorization(cExchange.getRequestHeaders().getFirst("Authorization"), cParams);
			final String strToken = cOAuth.get("oauth_token");
			nCode = 401;
			strBody = "Could not authenticate you";
			if (strPath.equals("/oauth/request_token")) {
				if (verify(cExchange, cOAuth, cParams, "")) {
					final String strNew = token();
					final String strCallback = cOAuth.containsKey("oauth_callback") ? cOAuth.get("oauth_callback") : "oob";
					m_cRequestTokens.put(strNew, new String[] { token(), strCallback, null });
					nCode = 200;
					strBody = "oauth_token=" + strNew + "&oauth_token_secret=" + m_cRequestTokens.get(strNew)[0]
							+ "&oauth_callback_confirmed=true";
				}
			} else if (strPath.equals("/oauth/access_token")) {
				final String[] cRequest = strToken == null ? null : m_cRequestTokens.get(strToken);
				if (cRequest != null && verify(cExchange, cOAuth, cParams, cRequest[0]) && cRequest[2] != null
						&& cRequest[2].equals(cOAuth.get("oauth_verifier"))) {
					// A request token is traded once.
					m_cRequestTokens.remove(strToken);
					final String strNew = token();
					m_cAccessTokens.put(strNew, token());
					nCode = 200;
					strBody = "oauth_token=" + strNew + "&oauth_token_secret=" + m_cAccessTokens.get(strNew)
							+ "&user_id=1&screen_name=player";
				}
			} else if (strPath.equals("/1/statuses/update.xml")) {
				final String strSecret = strToken == null ? null : m_cAccessTokens.get(strToken);
				final String strStatus = find(cParams, "status");
				if (strSecret != null && verify(cExchange, cOAuth, cParams, strSecret)) {
					if (strStatus == null) {
						nCode = 403;
						strBody = "Missing status";
					} else {
						m_cStatuses.add(strStatus);
						nCode = 200;
						strBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><id>" + m_cStatuses.size()
								+ "</id><text>" + strStatus.replace("&", "&amp;").replace("<", "&lt;") + "</text></status>";
					}
				}
			} else {
				nCode = 404;
				strBody = "Not found";
			}
		}
		reply(cExchange, nCode, strBody);
	}

	/** The oauth_* parameters of the Authorization header, decoded; they join the signed parameters. */
	private static Map<String, String> parseAuthorization(String strHeader, List<String[]> cParams)
	{
		final Map<String, String> cOAuth = new HashMap<String, String>();
		if (strHeader == null || !strHeader.startsWith("OAuth ")) {
			return cOAuth;
		}
		for (String strPart : strHeader.substring(6).split(",")) {
			final int nEq = strPart.indexOf('=');
			if (nEq < 0) {
				continue;
			}
			final String strName = decode(strPart.substring(0, nEq).trim());
			String strValue = strPart.substring(nEq + 1).trim();
			if (strValue.startsWith("\"") && strValue.endsWith("\"") && strValue.length() >= 2) {
				strValue = strValue.substring(1, strValue.length() - 1);
			}
			strValue = decode(strValue);
			cOAuth.put(strName, strValue);
			if (!strName.equals("realm") && !strName.equals("oauth_signature")) {
				cParams.add(new String[] { strName, strValue });
			}
		}
		return cOAuth;
	}

	/** RFC 5849 3.4: HMAC-SHA1 over the signature base string, keyed by both secrets. */
	private boolean verify(HttpExchange cExchange, Map<String, String> cOAuth, List<String[]> cParams, String strTokenSecret)
	{
		final String strConsumerSecret = m_cApps.get(cOAuth.get("oauth_consumer_key"));
		final String strSignature = cOAuth.get("oauth_signature");
		if (strConsumerSecret == null || strSignature == null || !"HMAC-SHA1".equals(cOAuth.get("oauth_signature_method"))) {
			return false;
		}
		String strProto = cExchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
		String strHost = cExchange.getRequestHeaders().getFirst("X-Forwarded-Host");
		strProto = strProto == null ? "http" : strProto.toLowerCase(Locale.ROOT);
		strHost = (strHost == null ? cExchange.getRequestHeaders().getFirst("Host") : strHost).toLowerCase(Locale.ROOT);
		if ((strProto.equals("http") && strHost.endsWith(":80")) || (strProto.equals("https") && strHost.endsWith(":443"))) {
			strHost = strHost.substring(0, strHost.lastIndexOf(':'));
		}
		final List<String[]> cEncoded = new ArrayList<String[]>();
		for (String[] cParam : cParams) {
			cEncoded.add(new String[] { encode(cParam[0]), encode(cParam[1]) });
		}
		// Sorted by encoded name, then encoded value.
		cEncoded.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		final List<String> cPairs = new ArrayList<String>();
		for (String[] cParam : cEncoded) {
			cPairs.add(cParam[0] + "=" + cParam[1]);
		}
		final String strBase = cExchange.getRequestMethod().toUpperCase(Locale.ROOT) + "&"
				+ encode(strProto + "://" + strHost + cExchange.getRequestURI().getRawPath()) + "&" + encode(String.join("&", cPairs));
		try {
			final Mac cMac = Mac.getInstance("HmacSHA1");
			cMac.init(new SecretKeySpec((encode(strConsumerSecret) + "&" + encode(strTokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(cMac.doFinal(strBase.getBytes(StandardCharsets.UTF_8))).equals(strSignature);
		} catch (Exception cError) {
			return false;
		}
	}

	private static void parseForm(String strForm, List<String[]> cParams)
	{
		if (strForm == null || strForm.isEmpty()) {
			return;
		}
		for (String strPair : strForm.split("&")) {
			final int nEq = strPair.indexOf('=');
			cParams.add(nEq < 0 ? new String[] { decode(strPair), "" }
					: new String[] { decode(strPair.substring(0, nEq)), decode(strPair.substring(nEq + 1)) });
		}
	}

	private static String find(List<String[]> cParams, String strName)
	{
		for (String[] cParam : cParams) {
			if (cParam[0].equals(strName)) {
				return cParam[1];
			}
		}
		return null;
	}

	private static String decode(String strValue)
	{
		return URLDecoder.decode(strValue, StandardCharsets.UTF_8);
	}

	/** RFC 3986 percent-encoding: all but the unreserved characters. */
	private static String encode(String strValue)
	{
		final StringBuilder cOut = new StringBuilder();
		for (byte nByte : strValue.getBytes(StandardCharsets.UTF_8)) {
			final char c = (char) (nByte & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
				cOut.append(c);
			} else {
				cOut.append(String.format("%%%02X", (int) c));
			}
		}
		return cOut.toString();
	}

	private String token()
	{
		final byte[] cBytes = new byte[16];
		m_cRandom.nextBytes(cBytes);
		final StringBuilder cOut = new StringBuilder();
		for (byte nByte : cBytes) {
			cOut.append(String.format("%02x", nByte & 0xff));
		}
		return cOut.toString();
	}

	private static void reply(HttpExchange cExchange, int nCode, String strBody) throws IOException
	{
		final byte[] cBytes = strBody.getBytes(StandardCharsets.UTF_8);
		cExchange.getResponseHeaders().set("Content-Type", strBody.startsWith("<?xml") ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8");
		cExchange.sendResponseHeaders(nCode, cBytes.length == 0 ? -1 : cBytes.length);
		try (OutputStream cOut = cExchange.getResponseBody()) {
			cOut.write(cBytes);
		}
	}
}

/*
 * Stand-in for Twitter's API server (api.twitter.com), on loopback: the OAuth 1.0a steps
 * oauth/request_token, oauth/authorize (the user allows at once: it redirects to the callback with
 * a verifier), oauth/access_token, and the status update 1/statuses/update.xml. Every signed call
 * must carry an HMAC-SHA1 signature made with the registered consumer secret and its token's
 * secret, else 401. The URL signed is rebuilt from X-Forwarded-Proto/Host (see HostRoutes).
 */
package stubs;

import java.io.IOException;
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

public final class TwitterServer extends LoopbackServer
{
	private static final String DENIED = "Could not authenticate you";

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
		route("oauth/request_token", this::requestToken);
		route("oauth/authorize", this::authorize);
		route("oauth/access_token", this::accessToken);
		route("1/statuses/update.xml", this::update);
		start();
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

	private synchronized Response requestToken(Request cRequest)
	{
		final List<String[]> cParams = params(cRequest);
		final Map<String, String> cOAuth = parseAuthorization(cRequest.header("Authorization"), cParams);
		if (!verify(cRequest, cOAuth, cParams, "")) {
			return reply(401, DENIED);
		}
		final String strNew = token();
		final String strCallback = cOAuth.containsKey("oauth_callback") ? cOAuth.get("oauth_callback") : "oob";
		m_cRequestTokens.put(strNew, new String[] { token(), strCallback, null });
		return reply(200, "oauth_token=" + strNew + "&oauth_token_secret=" + m_cRequestTokens.get(strNew)[0]
				+ "&oauth_callback_confirmed=true");
	}

	/** The user allows at once: back to the callback with a verifier. */
	private synchronized Response authorize(Request cRequest)
	{
		final String strToken = find(params(cRequest), "oauth_token");
		final String[] cToken = strToken == null ? null : m_cRequestTokens.get(strToken);
		if (cToken == null) {
			return reply(401, "Invalid request token");
		}
		cToken[2] = token();
		final Response cResponse = reply(302, "");
		cResponse.headers.put("Location", cToken[1] + (cToken[1].contains("?") ? "&" : "?")
				+ "oauth_token=" + strToken + "&oauth_verifier=" + cToken[2]);
		return cResponse;
	}

	private synchronized Response accessToken(Request cRequest)
	{
		final List<String[]> cParams = params(cRequest);
		final Map<String, String> cOAuth = parseAuthorization(cRequest.header("Authorization"), cParams);
		final String strToken = cOAuth.get("oauth_token");
		final String[] cToken = strToken == null ? null : m_cRequestTokens.get(strToken);
		if (cToken == null || !verify(cRequest, cOAuth, cParams, cToken[0]) || cToken[2] == null
				|| !cToken[2].equals(cOAuth.get("oauth_verifier"))) {
			return reply(401, DENIED);
		}
		// A request token is traded once.
		m_cRequestTokens.remove(strToken);
		final String strNew = token();
		m_cAccessTokens.put(strNew, token());
		// user_id and screen_name are fixed here, whatever app or token signed in. Twitter answers
		// with the id and screen name of the account that authorized the request token.
		return reply(200, "oauth_token=" + strNew + "&oauth_token_secret=" + m_cAccessTokens.get(strNew)
				+ "&user_id=1&screen_name=player");
	}

	private synchronized Response update(Request cRequest)
	{
		final List<String[]> cParams = params(cRequest);
		final Map<String, String> cOAuth = parseAuthorization(cRequest.header("Authorization"), cParams);
		final String strToken = cOAuth.get("oauth_token");
		final String strSecret = strToken == null ? null : m_cAccessTokens.get(strToken);
		final String strStatus = find(cParams, "status");
		if (strSecret == null || !verify(cRequest, cOAuth, cParams, strSecret)) {
			return reply(401, DENIED);
		}
		if (strStatus == null) {
			return reply(403, "Missing status");
		}
		// Every status is kept, including repeats and texts of any length. Twitter refuses a
		// status that repeats the account's latest one or runs over its length limit.
		m_cStatuses.add(strStatus);
		// The id here is the running count of kept statuses, starting at 1. Twitter gives each
		// status its own large unique id.
		return reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><id>" + m_cStatuses.size()
				+ "</id><text>" + strStatus.replace("&", "&amp;").replace("<", "&lt;") + "</text></status>");
	}

	/** The query's parameters, then those of a form body. */
	private static List<String[]> params(Request cRequest)
	{
		final List<String[]> cParams = new ArrayList<String[]>();
		parseForm(cRequest.query, cParams);
		final String strType = cRequest.header("Content-Type");
		if (strType != null && strType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(cRequest.text(), cParams);
		}
		return cParams;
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
	private boolean verify(Request cRequest, Map<String, String> cOAuth, List<String[]> cParams, String strTokenSecret)
	{
		final String strConsumerSecret = m_cApps.get(cOAuth.get("oauth_consumer_key"));
		final String strSignature = cOAuth.get("oauth_signature");
		// Only the consumer key, the signature method and the signature are checked.
		// oauth_timestamp, oauth_nonce and oauth_version pass unchecked, while Twitter refuses a
		// request whose timestamp is far from its own clock.
		if (strConsumerSecret == null || strSignature == null || !"HMAC-SHA1".equals(cOAuth.get("oauth_signature_method"))) {
			return false;
		}
		String strProto = cRequest.header("X-Forwarded-Proto");
		String strHost = cRequest.header("X-Forwarded-Host");
		strProto = strProto == null ? "http" : strProto.toLowerCase(Locale.ROOT);
		strHost = (strHost == null ? cRequest.header("Host") : strHost).toLowerCase(Locale.ROOT);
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
		final String strBase = cRequest.method.toUpperCase(Locale.ROOT) + "&"
				+ encode(strProto + "://" + strHost + "/" + cRequest.path) + "&" + encode(String.join("&", cPairs));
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

	private static Response reply(int nCode, String strBody)
	{
		return new Response(nCode, strBody.startsWith("<?xml") ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8", strBody);
	}
}

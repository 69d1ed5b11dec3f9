/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner of the old Facebook Android SDK, with
 * Facebook's Graph API as a small in-memory graph: "me" (the signed-in account), "me/likes" and
 * "me/likes/<page>" (the pages in s_setLikedPages), POST "me/feed" and POST "me/photos" (kept in
 * s_listFeed / s_listPhotos, the graph built from what was posted). Each request runs on its own
 * thread, as the SDK's do, and answers its RequestListener there. A token that Facebook's
 * stand-in did not give, or that expired or was logged out, answers onFacebookError.
 *
 * Switch for tests: s_bOffline makes every request fail with an IOException (no network).
 * s_setLikedPages holds the pages the user likes on Facebook (the user's part).
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	/** When set, requests fail as with no network. */
	public static volatile boolean s_bOffline = false;
	/** The pages the user likes on Facebook. */
	public static final Set<String> s_setLikedPages = Collections.synchronizedSet(new HashSet<String>());
	/** What was posted to me/feed and me/photos. */
	public static final List<Bundle> s_listFeed = Collections.synchronizedList(new ArrayList<Bundle>());
	public static final List<Bundle> s_listPhotos = Collections.synchronizedList(new ArrayList<Bundle>());

	public interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook m_fb;

	public AsyncFacebookRunner(Facebook fb) {
		m_fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state) {
		final String strToken = m_fb.getAccessToken();
		new Thread() {
			public void run() {
				final String strResponse;
				try {
					strResponse = graph(strToken, graphPath, parameters, httpMethod);
				} catch (IOException e) {
					listener.onIOException(e, state);
					return;
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				}
				listener.onComplete(strResponse, state);
			}
		}.start();
	}

	/** Logs the session out at Facebook, then clears the token. */
	public void logout(Context context, final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				if (s_bOffline) {
					listener.onIOException(new IOException("Network is unreachable"), state);
					return;
				}
				m_fb.logout();
				listener.onComplete("true", state);
			}
		}.start();
	}

	private static String graph(String strToken, String strPath, Bundle params, String strMethod) throws IOException {
		if (s_bOffline) {
			throw new IOException("Network is unreachable");
		}
		if (!Facebook.isTokenValid(strToken)) {
			throw new FacebookError("Error validating access token");
		}
		try {
			if ("GET".equals(strMethod) && "me".equals(strPath)) {
				return me(params.getString("fields")).toString();
			}
			if ("GET".equals(strMethod) && strPath.startsWith("me/likes")) {
				final JSONArray data = new JSONArray();
				synchronized (s_setLikedPages) {
					for (String strPage : s_setLikedPages) {
						if (strPath.equals("me/likes") || strPath.equals("me/likes/" + strPage)) {
							data.put(new JSONObject().put("id", strPage));
						}
					}
				}
				return new JSONObject().put("data", data).toString();
			}
			if ("POST".equals(strMethod) && "me/feed".equals(strPath)) {
				if (params.getString("message") == null && params.getString("link") == null) {
					throw new FacebookError("(#100) Missing message or attachment");
				}
				s_listFeed.add(params);
				return new JSONObject().put("id", userId() + "_" + s_listFeed.size()).toString();
			}
			if ("POST".equals(strMethod) && "me/photos".equals(strPath)) {
				final byte[] picture = params.getByteArray("picture");
				if (picture == null || picture.length == 0) {
					throw new FacebookError("(#324) Requires upload file");
				}
				s_listPhotos.add(params);
				return new JSONObject().put("id", String.valueOf(s_listPhotos.size())).toString();
			}
		} catch (JSONException e) {
			throw new FacebookError(e.toString());
		}
		throw new FacebookError("Unknown path components: /" + strPath);
	}

	/** The signed-in account, limited to the fields asked for when a list is given. */
	private static JSONObject me(String strFields) throws JSONException {
		final String strName = Facebook.USER_NAME;
		final JSONObject all = new JSONObject();
		all.put("id", userId());
		all.put("name", strName);
		all.put("first_name", strName.split(" ")[0]);
		all.put("locale", "en_US");
		if (strFields == null) {
			return all;
		}
		final JSONObject some = new JSONObject();
		for (String strField : strFields.split(",")) {
			some.putOpt(strField, all.opt(strField));
		}
		return some;
	}

	private static String userId() {
		return String.valueOf(100000000L + (Facebook.USER_NAME.hashCode() & 0xffffff));
	}
}

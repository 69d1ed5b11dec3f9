/*
 * Stand-in for com.weibo.net.AsyncWeiboRunner of the Sina Weibo Android SDK, with Weibo's API
 * server as a small in-memory one: POST statuses/update.json (status) and statuses/upload.json
 * (status and pic, a file that must exist), each kept in s_listStatuses, with a token that the
 * log-in dialog gave and that has not expired. Each request runs on its own thread and answers
 * its RequestListener there: a missing pic file or no network as onIOException, an error answer
 * of the server as onError.
 *
 * Switch for tests: s_bOffline makes every request fail with an IOException (no network).
 */
package com.weibo.net;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncWeiboRunner {
	/** When set, requests fail as with no network. */
	public static volatile boolean s_bOffline = false;
	/** The statuses the server took: text, and the picture's size for an upload. */
	public static final List<String> s_listStatuses = Collections.synchronizedList(new ArrayList<String>());

	/** Tokens given at log-in with their expiry moment in ms (the server's side). */
	private static final Map<String, Long> s_mapTokens = new HashMap<String, Long>();
	private static int s_nTokens = 0;

	public interface RequestListener {
		public void onComplete(String response);
		public void onIOException(IOException e);
		public void onError(WeiboException e);
	}

	private final Weibo m_weibo;

	public AsyncWeiboRunner(Weibo weibo) {
		m_weibo = weibo;
	}

	public void request(Context context, final String url, final WeiboParameters params, final String httpMethod, final RequestListener listener) {
		final String strAuth = Utility.getAuthorization(m_weibo.getAccessToken());
		new Thread() {
			public void run() {
				final String strResponse;
				try {
					strResponse = serve(url, params, httpMethod, strAuth);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				} catch (WeiboException e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(strResponse);
			}
		}.start();
	}

	static String issueToken(long lExpiresIn) {
		synchronized (s_mapTokens) {
			final String strToken = "weibo-token-" + (++s_nTokens) + "-" + Long.toHexString(System.nanoTime());
			s_mapTokens.put(strToken, System.currentTimeMillis() + lExpiresIn * 1000);
			return strToken;
		}
	}

	private static String serve(String strUrl, WeiboParameters params, String strMethod, String strAuth) throws IOException, WeiboException {
		if (s_bOffline) {
			throw new IOException("Network is unreachable");
		}
		// The multipart body reads the picture before anything is sent.
		long lPicSize = -1;
		final String strPic = params.getValue("pic");
		if (strPic != null) {
			lPicSize = 0;
			final FileInputStream in = new FileInputStream(strPic);
			try {
				final byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					lPicSize += n;
				}
			} finally {
				in.close();
			}
		}
		final String strToken = (strAuth != null) ? strAuth.substring("OAuth2 ".length()) : params.getValue("access_token");
		synchronized (s_mapTokens) {
			final Long lExpires = s_mapTokens.get(strToken);
			if (lExpires == null) {
				throw new WeiboException("invalid_access_token");
			}
			if (lExpires <= System.currentTimeMillis()) {
				throw new WeiboException("expired_token");
			}
		}
		final String strStatus = params.getValue("status");
		if (!"POST".equals(strMethod) || strStatus == null || strStatus.length() == 0) {
			throw new WeiboException("content is null");
		}
		if (strUrl.equals(Weibo.SERVER + "statuses/update.json") && strPic == null) {
			s_listStatuses.add(strStatus);
		} else if (strUrl.equals(Weibo.SERVER + "statuses/upload.json") && strPic != null) {
			s_listStatuses.add(strStatus + " [pic " + lPicSize + " bytes]");
		} else {
			throw new WeiboException("request api not found: " + strUrl);
		}
		return "{\"id\":" + s_listStatuses.size() + "}";
	}
}

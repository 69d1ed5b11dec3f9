/*
 * Stand-in for com.weibo.net.Weibo of the Sina Weibo Android SDK (a sign-in service): the shared
 * holder of the app's keys, redirect URL and access token. Only the members the app calls.
 */
package com.weibo.net;

public class Weibo {
	public static final String SERVER = "https://api.weibo.com/2/";
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

	private static Weibo s_instance = null;

	private String m_strAppKey = null;
	private String m_strAppSecret = null;
	private String m_strRedirectUrl = null;
	private Token m_token = null;

	public static synchronized Weibo getInstance() {
		if (s_instance == null) {
			s_instance = new Weibo();
		}
		return s_instance;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		m_strAppKey = appKey;
		m_strAppSecret = appSecret;
	}

	public void setRedirectUrl(String url) {
		m_strRedirectUrl = url;
	}

	public String getRedirectUrl() {
		return m_strRedirectUrl;
	}

	public void setAccessToken(AccessToken token) {
		m_token = token;
	}

	public Token getAccessToken() {
		return m_token;
	}

	/** A token is held and its expiry moment is still ahead. */
	public boolean isSessionValid() {
		return m_token != null && m_token.getToken() != null && m_token.getToken().length() > 0
				&& System.currentTimeMillis() < m_token.getExpiresIn();
	}
}

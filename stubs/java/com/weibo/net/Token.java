/*
 * Stand-in for com.weibo.net.Token of the Sina Weibo Android SDK: a token string with its
 * expiry. getExpiresIn() is the expiry moment in ms (0 when none is known), so that the value
 * saved and loaded again keeps meaning the same moment.
 */
package com.weibo.net;

public class Token {
	private String m_strToken;
	private String m_strSecret;
	private long m_lExpiresIn = 0;

	public Token(String token, String secret) {
		m_strToken = token;
		m_strSecret = secret;
	}

	public String getToken() {
		return m_strToken;
	}

	public void setToken(String token) {
		m_strToken = token;
	}

	public long getExpiresIn() {
		return m_lExpiresIn;
	}

	/** The expiry moment in ms, as getExpiresIn() gave it. */
	public void setExpiresIn(long expiresIn) {
		m_lExpiresIn = expiresIn;
	}

	/** The expires_in of an OAuth 2 answer: seconds from now. Null leaves no expiry. */
	public void setExpiresIn(String expiresIn) {
		m_lExpiresIn = (expiresIn == null) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}
}

/*
 * Stand-in for com.weibo.net.Oauth2AccessTokenHeader of the Sina Weibo Android SDK: chooses
 * OAuth 2 (the access_token parameter) as the way requests carry the token.
 */
package com.weibo.net;

public class Oauth2AccessTokenHeader {
	/** The Authorization header value for a token. */
	public String getAuthorization(Token token) {
		return "OAuth2 " + token.getToken();
	}
}

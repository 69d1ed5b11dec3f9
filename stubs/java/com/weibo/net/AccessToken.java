/*
 * Stand-in for com.weibo.net.AccessToken of the Sina Weibo Android SDK: the OAuth 2 access token.
 */
package com.weibo.net;

public class AccessToken extends Token {
	public AccessToken(String token, String secret) {
		super(token, secret);
	}
}

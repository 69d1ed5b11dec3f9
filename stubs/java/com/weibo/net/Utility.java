/*
 * Stand-in for com.weibo.net.Utility of the Sina Weibo Android SDK: the request authorization
 * style, URL encoding of parameters and a plain alert. Only the members the app calls.
 */
package com.weibo.net;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

public class Utility {
	private static Oauth2AccessTokenHeader s_auth = null;

	public static void setAuthorization(Oauth2AccessTokenHeader auth) {
		s_auth = auth;
	}

	/** The Authorization header that requests with this token carry, or null when none is set. */
	static String getAuthorization(Token token) {
		return (s_auth == null || token == null) ? null : s_auth.getAuthorization(token);
	}

	/** "k1=v1&k2=v2", each part URL-encoded. */
	public static String encodeUrl(WeiboParameters parameters) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parameters.size(); i++) {
			if (i > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(parameters.getKey(i))).append('=').append(Uri.encode(parameters.getValue(i)));
		}
		return sb.toString();
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}

/*
 * Stand-in for com.weibo.net.WeiboException of the Sina Weibo Android SDK: an error answer of
 * Weibo's servers (here the in-memory server of AsyncWeiboRunner) or of the log-in.
 */
package com.weibo.net;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}

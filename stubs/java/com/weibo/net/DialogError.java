/*
 * Stand-in for com.weibo.net.DialogError of the Sina Weibo Android SDK: the log-in dialog's page
 * failed.
 */
package com.weibo.net;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}

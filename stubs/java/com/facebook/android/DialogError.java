/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: the error a
 * log-in dialog reports when its page fails. Only what the app uses.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}

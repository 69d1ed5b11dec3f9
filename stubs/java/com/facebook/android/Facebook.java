/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK, whose every call
 * needs Facebook's sign-in servers. A plain in-memory sign-in with only the members the app calls:
 * authorize plays the log-in dialog and answers as the user does there; the tokens it gives are
 * the ones AsyncFacebookRunner's in-memory graph accepts until they expire or are logged out.
 *
 * Switch for tests (the user's part): s_nSignIn is what the user does in the next log-in dialog,
 * SIGN_IN_OK (signs in as USER_NAME), SIGN_IN_CANCEL
 * (closes the dialog) or SIGN_IN_ERROR (the dialog's page fails to load).
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Facebook {
	public static final int SIGN_IN_OK = 0;
	public static final int SIGN_IN_CANCEL = 1;
	public static final int SIGN_IN_ERROR = 2;

	/** What the user does in the next log-in dialog. */
	public static int s_nSignIn = SIGN_IN_OK;
	/** The account the user signs in with. */
	static final String USER_NAME = "Hanako Sato";
	/** Lifetime of a token given at sign-in, in seconds. */
	private static final long EXPIRES_IN = 60L * 24 * 3600;

	/** Tokens given and not logged out, with their expiry moment in ms (the sign-in server's side). */
	private static final Map<String, Long> s_mapTokens = new HashMap<String, Long>();
	private static int s_nTokens = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private final String m_strAppId;
	private String m_strAccessToken = null;
	/** Expiry moment in ms; 0 when the token never expires. */
	private long m_lAccessExpires = 0;

	public Facebook(String appId) {
		m_strAppId = appId;
	}

	public String getAppId() {
		return m_strAppId;
	}

	public String getAccessToken() {
		return m_strAccessToken;
	}

	public void setAccessToken(String token) {
		m_strAccessToken = token;
	}

	public long getAccessExpires() {
		return m_lAccessExpires;
	}

	public void setAccessExpires(long time) {
		m_lAccessExpires = time;
	}

	public boolean isSessionValid() {
		return m_strAccessToken != null && (m_lAccessExpires == 0 || System.currentTimeMillis() < m_lAccessExpires);
	}

	/**
	 * Shows the log-in dialog; the user's answer comes once the dialog is up (posted to the main
	 * looper). On sign-in the token is set here before the listener hears of it.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final int nAnswer = s_nSignIn;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (nAnswer == SIGN_IN_CANCEL) {
					listener.onCancel();
				} else if (nAnswer == SIGN_IN_ERROR) {
					listener.onError(new DialogError("The log-in page could not be loaded"));
				} else {
					final long lExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
					setAccessToken(issueToken(lExpires));
					setAccessExpires(lExpires);
					final Bundle values = new Bundle();
					values.putString("access_token", m_strAccessToken);
					values.putString("expires_in", String.valueOf(EXPIRES_IN));
					listener.onComplete(values);
				}
			}
		});
	}

	/**
	 * Only single sign-on through the Facebook app answers through the activity result. That app
	 * is not installed, so authorize signs in through its dialog and no result is pending here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Extending goes through the Facebook app's service, which is not installed: nothing to do.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, Object serviceListener) {
		return false;
	}

	/** Logs out at the sign-in server and forgets the token. */
	void logout() {
		synchronized (s_mapTokens) {
			s_mapTokens.remove(m_strAccessToken);
		}
		setAccessToken(null);
		setAccessExpires(0);
	}

	private static String issueToken(long lExpires) {
		synchronized (s_mapTokens) {
			final String strToken = "fb-token-" + (++s_nTokens) + "-" + Long.toHexString(System.nanoTime());
			s_mapTokens.put(strToken, lExpires);
			return strToken;
		}
	}

	/** Whether the sign-in server gave this token and it has neither expired nor been logged out. */
	static boolean isTokenValid(String strToken) {
		synchronized (s_mapTokens) {
			final Long lExpires = s_mapTokens.get(strToken);
			return lExpires != null && System.currentTimeMillis() < lExpires;
		}
	}
}

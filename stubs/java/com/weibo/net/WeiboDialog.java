/*
 * Stand-in for com.weibo.net.WeiboDialog of the Sina Weibo Android SDK: the log-in dialog that
 * shows Weibo's OAuth 2 page in a WebView. That page cannot load here, so once shown the dialog
 * answers as the user does on it, through the listener, as the page's redirect would.
 *
 * Switch for tests (the user's part): s_nAnswer, ANSWER_OK (the user signs in: access_token and
 * expires_in, a token that AsyncWeiboRunner's server accepts),
 * ANSWER_CANCEL (the user closes the dialog) or ANSWER_ERROR (the page fails to load).
 */
package com.weibo.net;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class WeiboDialog extends Dialog {
	public static final int ANSWER_OK = 0;
	public static final int ANSWER_CANCEL = 1;
	public static final int ANSWER_ERROR = 2;

	/** What the user does in the next log-in dialog. */
	public static int s_nAnswer = ANSWER_OK;
	/** Lifetime of a token given at sign-in, in seconds. */
	private static final long EXPIRES_IN = 86400;

	private final String m_strUrl;
	private final WeiboDialogListener m_listener;

	public WeiboDialog(Weibo weibo, Context context, String url, WeiboDialogListener listener) {
		super(context);
		m_strUrl = url;
		m_listener = listener;
	}

	@Override
	public void show() {
		super.show();
		final int nAnswer = s_nAnswer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				dismiss();
				final Uri uri = Uri.parse(m_strUrl);
				if (nAnswer == ANSWER_CANCEL) {
					m_listener.onCancel();
				} else if (nAnswer == ANSWER_ERROR || uri.getQueryParameter("client_id") == null
						|| !"token".equals(uri.getQueryParameter("response_type"))) {
					m_listener.onError(new DialogError("The log-in page could not be loaded: " + m_strUrl));
				} else {
					final Bundle values = new Bundle();
					values.putString("access_token", AsyncWeiboRunner.issueToken(EXPIRES_IN));
					values.putString("expires_in", String.valueOf(EXPIRES_IN));
					m_listener.onComplete(values);
				}
			}
		});
	}
}

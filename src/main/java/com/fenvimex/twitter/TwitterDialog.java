package com.fenvimex.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvimex.jlengine.DebugTrace;

/**
 * Dialog that shows the Twitter authorization page in a WebView. It reports the callback URL
 * through onComplete, or a failure through onError.
 */
public final class TwitterDialog extends Dialog {

	static final float[] DIMENSIONS_LANDSCAPE = {460, 260};
	static final float[] DIMENSIONS_PORTRAIT = {280, 420};
	static final FrameLayout.LayoutParams FILL =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
	/**
	 * MARGIN and PADDING set the title spacing. The left padding and the icon gap are both 4 + 2 =
	 * 6, and the other sides are 4.
	 */
	static final int MARGIN = 4;
	static final int PADDING = 2;
	private String m_strUrl;
	private TwitterDialogListener m_cListener;
	private ProgressDialog m_cSpinner;
	private WebView m_cWebView;
	private LinearLayout m_cContent;
	private TextView m_cTitle;
	private int m_nTwitterIconResId;

	/**
	 * Interface to inform about authentication results.
	 */
	public interface TwitterDialogListener {
		/**
		 * Receives the whole URL that starts with the callback URL, including its query string.
		 */
		void onComplete(String values);
		/**
		 * Receives the WebView error description, or "User_cancelled" from the home or back key.
		 */
		void onError(String value);
	}

	/**
	 * Constructor.
	 * Sets the parameters of the Twitter Dialog.
	 * @param cContext The context of the Activity calling the dialog.
	 * @param strUrl The URL to load on the webview of the dialog.
	 * @param cListener The listener for any results from the dialog.
	 */
	public TwitterDialog(Context cContext, String strUrl, TwitterDialogListener cListener) {
		super(cContext);
		m_strUrl = strUrl;
		m_cListener = cListener;
		// 0 means no icon, and setUpTitle then skips the resource lookup.
		m_nTwitterIconResId = 0;
	}

	/**
	 * Sets the resource ID of the Twitter icon.
	 * @param nTwitterIconResId
	 */
	public void setTwitterIconResId(int nTwitterIconResId) {
		// onCreate reads this value, so it must be set before the dialog is first shown.
		m_nTwitterIconResId = nTwitterIconResId;
	}

	/**
	 * onCreate Android method.
	 * Creates the elements of the dialog.
	 * @param cSavedInstanceState Bundle of the Instance State
	 */
	@Override
	protected void onCreate(Bundle cSavedInstanceState) {
		super.onCreate(cSavedInstanceState);
		m_cSpinner = new ProgressDialog(getContext());
		m_cSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_cSpinner.setMessage("Loading...");
		m_cContent = new LinearLayout(getContext());
		m_cContent.setOrientation(LinearLayout.VERTICAL);
		// The title is added before the WebView, so it sits above the page in the vertical layout.
		setUpTitle();
		setUpWebView();
		Display cDisplay = getWindow().getWindowManager().getDefaultDisplay();
		// The content is sized to the full display width and height.
		addContentView(m_cContent, new FrameLayout.LayoutParams(cDisplay.getWidth(), cDisplay.getHeight()));
	}

	/**
	 * Sets up the title of the dialog.
	 */
	private void setUpTitle() {
		// A window feature has to be requested before content is added, which happens at the end
		// of onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Drawable cIcon = null;
		if (m_nTwitterIconResId != 0) {
			try {
				cIcon = getContext().getResources().getDrawable(m_nTwitterIconResId);
			} catch (Throwable cError) {
				// A failed lookup leaves cIcon null, and the title is then shown without an icon.
				DebugTrace.Error("invalid Twitter icon");
			}
		}

		m_cTitle = new TextView(getContext());
		m_cTitle.setText("Twitter");
		m_cTitle.setTextColor(Color.WHITE);
		m_cTitle.setTypeface(Typeface.DEFAULT_BOLD);
		m_cTitle.setBackgroundColor(0xFFBBD7E9);
		m_cTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		m_cTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		m_cTitle.setCompoundDrawablesWithIntrinsicBounds(cIcon, null, null, null);
		m_cContent.addView(m_cTitle);
	}

	/**
	 * Sets up the WebView of the dialog.
	 */
	private void setUpWebView() {
		m_cWebView = new WebView(getContext());
		m_cWebView.setVerticalScrollBarEnabled(false);
		m_cWebView.setHorizontalScrollBarEnabled(false);
		// The client is set before loadUrl, so the first page's start, finish and error callbacks
		// already reach it.
		m_cWebView.setWebViewClient(new TwitterWebViewClient());
		m_cWebView.getSettings().setJavaScriptEnabled(true);
		m_cWebView.loadUrl(m_strUrl);
		m_cWebView.setLayoutParams(FILL);
		m_cContent.addView(m_cWebView);
	}

	/**
	 * Class of the WebViewClient for the Dialog WebView.
	 */
	private class TwitterWebViewClient extends WebViewClient {

		/**
		 * Function called when the WebView is redirecting to specified URL.
		 * If the URL redirected is the callback URL, then the listener's onComplete is called
		 * and the dialog is removed.
		 * @param cWebView The WebView triggering the call.
		 * @param strUrl The URL to load.
		 * @return true only for the callback URL; false lets the WebView load any other page.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView cWebView, String strUrl) {
			DebugTrace.Log("Redirecting URL " + strUrl);

			// The callback check comes first. Returning true keeps the WebView from loading the
			// callback URL. The listener is told before the dialog is dismissed.
			if (TwitterImpl.isCallbackUrlStartOf(strUrl)) {
				m_cListener.onComplete(strUrl);
				TwitterDialog.this.dismiss();
				return true;
			} else if (strUrl.startsWith("authorize")) {
				return false;
			}
			return false;
		}

		/**
		 * Function called when there is an error in the WebView.
		 * Listener's onError function is called and dialog is removed.
		 * @param cView The WebView that received the error.
		 * @param nErrorCode The error code of the type of error.
		 * @param strDescription A string describing the error.
		 * @param strFailingUrl The URL of the page that returned the error.
		 */
		@Override
		public void onReceivedError(WebView cView, int nErrorCode, String strDescription, String strFailingUrl) {
			DebugTrace.Error("Page error: " + strDescription);

			super.onReceivedError(cView, nErrorCode, strDescription, strFailingUrl);
			// The listener is told before the dialog is dismissed.
			m_cListener.onError(strDescription);
			TwitterDialog.this.dismiss();
		}

		/**
		 * Function called when the WebView started to load a page.
		 * @param cView The WebView loading the page.
		 * @param strUrl The URL to load.
		 * @param cFavicon The favicon of the page.
		 */
		@Override
		public void onPageStarted(WebView cView, String strUrl, Bitmap cFavicon) {
			DebugTrace.Log("Loading URL: " + strUrl);

			super.onPageStarted(cView, strUrl, cFavicon);
			// The spinner is shown for every page start and dismissed in onPageFinished.
			m_cSpinner.show();
		}

		/**
		 * Function called when the WebView finished loading a page.
		 * @param cView The WebView that loaded the page.
		 * @param strUrl The URL that was loaded.
		 */
		@Override
		public void onPageFinished(WebView cView, String strUrl) {
			super.onPageFinished(cView, strUrl);
			String strTitle = m_cWebView.getTitle();
			// A null or empty page title keeps the current title text.
			if (strTitle != null && strTitle.length() > 0) {
				m_cTitle.setText(strTitle);
			}
			m_cSpinner.dismiss();
		}
	}

	/**
	 * Reports a user cancellation to the listener when the home or back key is pressed.
	 * @param nKeyCode The current key code that was pressed.
	 * @param cEvent The current event data.
	 * @return If the key event was processed.
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent cEvent) {
		if (nKeyCode == KeyEvent.KEYCODE_HOME || nKeyCode == KeyEvent.KEYCODE_BACK) {
			// The key event is still passed on, so the default key handling continues after the
			// listener is told.
			m_cListener.onError("User_cancelled");
		}
		return super.onKeyDown(nKeyCode, cEvent);
	}
}

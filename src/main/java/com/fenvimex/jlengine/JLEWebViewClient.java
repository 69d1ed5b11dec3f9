/*
 * Keeps link navigation inside the same WebView and forwards load errors and page-finished events
 * to the dialog that owns this client.
 */
package com.fenvimex.jlengine;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewクライアント
 */
public final class JLEWebViewClient extends WebViewClient {

	private final JLEWebViewDialog m_cWebViewDialog;

	protected JLEWebViewClient(final JLEWebViewDialog cWebViewDialog) {
		m_cWebViewDialog = cWebViewDialog;
	}

    /**
     * ページ内リンクによる遷移時の挙動
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView cWebView, String strUrl) {
		// Loading the URL here and returning true keeps every link in this WebView instead of
		// handing it to another app.
		cWebView.loadUrl(strUrl);
		return true;
	};

    @Override
    public void onReceivedError(WebView cWebView, int nErrorCode, String strDescription, String strFailingUrl) {
    	m_cWebViewDialog.onWebViewClientReceivedError(cWebView, nErrorCode, strDescription, strFailingUrl);
    }

	@Override
    public void onPageFinished(WebView cWebView, String strUrl) {
		super.onPageFinished(cWebView, strUrl);
		m_cWebViewDialog.onWebViewClientPageFinished(cWebView, strUrl);
    }
}

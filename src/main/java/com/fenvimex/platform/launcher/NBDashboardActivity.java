/*
 * Registers itself with NBContextManager on create and marks the dashboard as the front state on
 * resume, so that getActivity returns it while it shows. On destroy it clears the registration
 * only if no later dashboard has taken the slot. The page URL and the open and close callbacks
 * come from the main platform interface, which must be registered before this activity starts.
 */
package com.fenvimex.platform.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;

import java.util.Set;
import java.util.TreeSet;

/**
 * The platform dashboard: the platform's page in a WebView. The scripts of the intent's bundle
 * run once the page has loaded; the lifecycle goes to NBConnect and the game's delegate.
 */
public class NBDashboardActivity extends Activity {
	private FrameLayout m_cRootView;
	private WebView m_cWebView;
	/**
	 * Set on the first onPageFinished, so the scripts run once even when the page loads again or
	 * redirects.
	 */
	private boolean m_bScriptsRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NBContextManager.getInstance().registerDashboardActivity(this);
		// Must be non-null, since it is dereferenced below for the URL and the open callback.
		NBPlatformInterface cMain = NBContextManager.getInstance().getMainActivity();

		m_cRootView = new FrameLayout(this);
		m_cWebView = new WebView(this);
		m_cWebView.getSettings().setJavaScriptEnabled(true);
		m_cWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!m_bScriptsRun) {
					m_bScriptsRun = true;
					runScripts();
				}
			}
		});
		m_cRootView.addView(m_cWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(m_cRootView);
		m_cWebView.loadUrl(cMain.getServerUrlFull());
		cMain.onDashboardOpened(m_cRootView);
	}

	/** Evaluates the bundle's scripts in the order of their keys ("0", "1", ...). */
	private void runScripts() {
		Bundle pScripts = getIntent().getBundleExtra(NBConnect.INTENT_EXTRA_KEY_JAVASCRIPT);
		if (pScripts == null) {
			return;
		}
		// TreeSet orders the keys as strings, so "10" sorts before "2"; the numeric order holds
		// only for up to ten scripts.
		Set<String> keys = new TreeSet<String>(pScripts.keySet());
		for (String szKey : keys) {
			// Each script runs as a javascript: URL in the page already loaded.
			m_cWebView.loadUrl("javascript:" + pScripts.getString(szKey));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_DASHBOARD);
		NBConnect.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		NBConnect.getInstance().onPause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NBConnect.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		NBContextManager.getInstance().getMainActivity().onDashboardClosed(m_cRootView);
		// Another dashboard may have registered since this one was created, so the slot is cleared
		// only while it still holds this activity.
		if (NBContextManager.getInstance().getDashboardActivity() == this) {
			NBContextManager.getInstance().registerDashboardActivity(null);
		}
		super.onDestroy();
	}
}

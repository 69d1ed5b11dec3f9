package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenvimex.jlengine.JLEWebView;
import com.fenvimex.jlengine.JLEWebViewDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import stubs.WebContentServer;

/**
 * The basic browser web view with its back/forward/reload/close bar. Robolectric's WebView
 * loads no page: its shadow records the URLs loaded, so the test taps a link by calling the
 * dialog's WebViewClient as the page would.
 */
public class BasicWebViewTest extends AppTestBase
{
	private WebContentServer m_server;

	@Override
	protected void beforeStart() throws Exception
	{
		m_server = new WebContentServer();
	}

	@After
	public void stopServer()
	{
		JLEWebView.getInstance().dismissCurrentWebView();
		idle();
		m_server.stop();
	}

	@Test
	public void browserButtonsNavigateAndClose() throws Exception
	{
		final String page = m_server.put("/help.html", "text/html", "<html>help</html>".getBytes(StandardCharsets.UTF_8));
		final String link = m_server.url("/faq.html");
		final JLEWebView web = JLEWebView.getInstance();
		assertTrue(web.showBasicWebView(page, 320, 480));
		idle();
		final JLEWebViewDialog dialog = UiPoll.shownDialog(JLEWebViewDialog.class);
		final WebView view = (WebView) dialog.findViewById(1);
		final ShadowWebView shadow = shadowOf(view);
		assertTrue(UiPoll.until(() -> shadow.getLastLoadDataWithBaseURL() != null, 5000));
		assertEquals("<html>help</html>\n", shadow.getLastLoadDataWithBaseURL().data);

		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals(link, view.getUrl());
		// The shadow keeps no history of its own: record the two pages as a WebView would
		shadow.pushEntryToHistory(page);
		shadow.pushEntryToHistory(link);
		dialog.findViewById(3).performClick();
		assertEquals(page, view.getUrl());
		dialog.findViewById(4).performClick();
		assertEquals(link, view.getUrl());
		dialog.findViewById(5).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		dialog.findViewById(6).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(web.hasCurrentWebView());
		assertNull(UiPoll.shownDialog(JLEWebViewDialog.class));
	}
}

package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenvimex.jlengine.JLEJavaScriptInterface;
import com.fenvimex.jlengine.JLEWebView;
import com.fenvimex.jlengine.JLEWebViewDialog;
import com.fenvimex.jlengine.JLEWebViewDialogListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import stubs.HostRoutes;
import stubs.LoopbackServer;
import stubs.WebContentServer;

/**
 * The custom web view the engine drives by id. Robolectric's WebView loads no page: its
 * shadow only records what is loaded (loadUrl, loadDataWithBaseURL), so the tests play the page's
 * part by calling the script interface the dialog registered, as the page's JavaScript would.
 */
public class CustomWebViewTest extends AppTestBase
{
	private static final long LISTENER = 7;
	private static final long RECEIVE_JSON = 8;

	private WebContentServer m_server;
	private String m_strPage;

	@Override
	protected void beforeStart() throws Exception
	{
		m_server = new WebContentServer();
		m_strPage = m_server.put("/news.html", "text/html; charset=UTF-8", "<html>news</html>".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void dismissAndStopServer() throws Exception
	{
		JLEWebView.getInstance().dismissCurrentWebView();
		UiPoll.until(() -> UiPoll.shownDialog(JLEWebViewDialog.class) == null, 2000);
		m_server.stop();
	}

	private static ShadowWebView shownWebView()
	{
		return shadowOf((WebView) UiPoll.shownDialog(JLEWebViewDialog.class).findViewById(1));
	}

	@Test
	public void pageShowsAndTalksWithEngine() throws Exception
	{
		final JLEWebView web = JLEWebView.getInstance();
		final int id = web.showCustomWebView(m_strPage, LISTENER, RECEIVE_JSON, 320, 480, false, Color.WHITE, false);
		assertTrue(id > 0);
		assertTrue(UiPoll.until(() -> web.isCustomWebViewFinishedLoading(id), 5000));
		web.showCustomWebView(id);
		idle();
		final ShadowWebView view = shownWebView();
		assertEquals("<html>news</html>\n", view.getLastLoadDataWithBaseURL().data);

		// The page's script calls AndroidBridge.receiveJSNotification(json), which the WebView
		// exposes (API 17 and later) only when it carries @JavascriptInterface
		assertTrue(JLEJavaScriptInterface.class.getMethod("receiveJSNotification", String.class).isAnnotationPresent(JavascriptInterface.class));
		((JLEJavaScriptInterface) view.getJavascriptInterface("AndroidBridge")).receiveJSNotification("{\"Coins\":\"5\"}");
		assertTrue(engine().contains("JNIUtil.SendMessage(7, 8, \"{\"Coins\":\"5\"}\")"));

		web.evaluateJavaScriptInWebView(id, "addCoins(5)");
		assertTrue(UiPoll.until(() -> "javascript:addCoins(5)".equals(view.getLastLoadedUrl()), 5000));
		final String next = m_server.url("/next.html");
		assertTrue(web.loadUrlInWebView(id, next));
		idle();
		assertEquals(next, view.getLastLoadedUrl());

		web.dismissWebView(id);
		idle();
		assertFalse(web.hasCurrentWebView());
		assertEquals(null, UiPoll.shownDialog(JLEWebViewDialog.class));
	}

	@Test
	public void failedLoadSendsError() throws Exception
	{
		JLEWebView.getInstance().showCustomWebView(m_server.url("/gone.html"), LISTENER, RECEIVE_JSON, 0, 0, true, 0, false);
		awaitEngine("JNIUtil.SendMessage(7, 8, \"{\"Error\":\"1\"}\")");
	}

	@Test
	public void pageMovedToOtherProtocolLoads() throws Exception
	{
		// The page moved to https on another host, which the host's name lookup sends to this server
		HostRoutes.route("pages.example", m_server.port());
		m_server.route("old.html", request -> {
			final LoopbackServer.Response moved = new LoopbackServer.Response(302, "text/plain", "");
			moved.headers.put("Location", "https://pages.example/news.html");
			return moved;
		});
		final JLEWebView web = JLEWebView.getInstance();
		final int id = web.showCustomWebView(m_server.url("/old.html"), LISTENER, RECEIVE_JSON, 0, 0, true, 0, false);
		assertTrue(UiPoll.until(() -> web.isCustomWebViewFinishedLoading(id), 5000));
		web.showCustomWebView(id);
		idle();
		assertEquals("<html>news</html>\n", shownWebView().getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void scriptReachesViewShownImmediately() throws Exception
	{
		final JLEWebView web = JLEWebView.getInstance();
		final int id = web.showCustomWebView(m_strPage, LISTENER, RECEIVE_JSON, 0, 0, true, 0, true);
		assertTrue(UiPoll.until(() -> web.isCustomWebViewFinishedLoading(id), 5000));
		final ShadowWebView view = shownWebView();
		web.evaluateJavaScriptInWebView(id, "refresh()");
		assertTrue(UiPoll.until(() -> "javascript:refresh()".equals(view.getLastLoadedUrl()), 3000));
	}

	@Test
	public void showAfterDismissingUnshownViewFromWorkerDoesNotDeadlock() throws Exception
	{
		final JLEWebView web = JLEWebView.getInstance();
		assertTrue(web.showCustomWebView(m_strPage, LISTENER, RECEIVE_JSON, 0, 0, true, 0, false) > 0);
		final int[] next = new int[1];
		final Thread engine = new Thread(() -> {
			web.dismissCurrentWebView();
			next[0] = web.showCustomWebView(m_strPage, LISTENER, RECEIVE_JSON, 0, 0, true, 0, false);
		});
		engine.start();
		// Let the worker post the dialog's creation and wait for it before the UI thread runs
		// the dismissal.
		while (engine.isAlive() && engine.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		// Were the two threads to lock each other, this ends the worker's wait so the test fails
		// instead of hanging.
		final Thread watchdog = new Thread(() -> {
			try {
				engine.join(5000);
			} catch (InterruptedException e) {
			}
			engine.interrupt();
		});
		watchdog.start();
		assertTrue(UiPoll.until(() -> !engine.isAlive(), 10000));
		assertTrue(next[0] > 0);
	}

	@Test
	public void dialogClosedByUserIsFreeDuringDismissCallback() throws Exception
	{
		final JLEWebView web = JLEWebView.getInstance();
		assertTrue(web.showCustomWebView(m_strPage, LISTENER, RECEIVE_JSON, 0, 0, true, 0, true) > 0);
		idle();
		// JLEWebView takes its lock in the dismiss callback and holds it while the engine's calls
		// reach the dialog, so an engine call into the dialog must not wait for that callback.
		final boolean[] free = new boolean[1];
		web.setWebViewDialogListener(new JLEWebViewDialogListener() {
			@Override
			public void onShow(JLEWebViewDialog dialog)
			{
			}

			@Override
			public void onDismiss(JLEWebViewDialog dialog)
			{
				final Thread engine = new Thread(dialog::dismissWebViewDialog);
				engine.start();
				try {
					engine.join(5000);
				} catch (InterruptedException e) {
				}
				free[0] = !engine.isAlive();
			}
		});
		try {
			UiPoll.shownDialog(JLEWebViewDialog.class).dismiss();
			assertTrue(UiPoll.until(() -> !web.hasCurrentWebView(), 10000));
			assertTrue(free[0]);
		} finally {
			web.setWebViewDialogListener(null);
		}
	}
}

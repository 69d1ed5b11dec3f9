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

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.WebContentServer;

/**
 * The promo popup. Its description file (page URL, start, end) and page come from the
 * loopback server. Robolectric's WebView loads no page, so the test presses the page's buttons by
 * calling the "FenvimexJS" interface as the page's script would.
 */
public class BeePromoTest extends AppTestBase
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	private WebContentServer m_server;

	@Override
	protected void beforeStart() throws Exception
	{
		m_server = new WebContentServer();
	}

	@After
	public void stopServer() throws Exception
	{
		JLEWebView.getInstance().dismissCurrentWebView();
		idle();
		m_server.stop();
	}

	/** Serves a description of the page at pagePath shown from start to end; returns its URL. */
	private String describe(String strPagePath, long lStart, long lEnd)
	{
		final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
		final String text = m_server.url(strPagePath) + "\nstart=" + format.format(new Date(lStart))
			+ "\nend=" + format.format(new Date(lEnd)) + "\n";
		return m_server.put("/promo.txt", "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the UI thread a while and checks the promo page was never asked for. */
	private void assertNothingShows(String strPagePath) throws Exception
	{
		assertTrue(UiPoll.until(() -> m_server.hits("/promo.txt") > 0, 5000));
		UiPoll.until(() -> false, 600);
		assertEquals(0, m_server.hits(strPagePath));
		assertFalse(JLEWebView.getInstance().hasCurrentWebView());
	}

	@Test
	public void promoShowsUntilBlocked() throws Exception
	{
		m_server.put("/sale.html", "text/html", "<html>sale</html>".getBytes(StandardCharsets.UTF_8));
		final long now = System.currentTimeMillis();
		final String description = describe("/sale.html", now - DAY, now + DAY);
		// Called on the UI thread: the download and wait must run on a thread of their own
		BeePromo.showPromo(description, 320, 480);
		assertTrue(UiPoll.until(() -> UiPoll.shownDialog(JLEWebViewDialog.class) != null, 8000));
		final WebView view = (WebView) UiPoll.shownDialog(JLEWebViewDialog.class).findViewById(1);
		final BeePromo promo = (BeePromo) shadowOf(view).getJavascriptInterface("FenvimexJS");

		// The page's "don't show again" button
		promo.close(true);
		idle();
		assertNull(UiPoll.shownDialog(JLEWebViewDialog.class));
		BeePromo.showPromo(describe("/sale.html", now - DAY, now + DAY), 320, 480);
		assertTrue(UiPoll.until(() -> m_server.hits("/promo.txt") == 2, 5000));
		UiPoll.until(() -> false, 600);
		assertEquals(1, m_server.hits("/sale.html"));
		assertFalse(JLEWebView.getInstance().hasCurrentWebView());
	}

	@Test
	public void promoOutsideItsWindowDoesNotShow() throws Exception
	{
		final long now = System.currentTimeMillis();
		BeePromo.showPromo(describe("/old.html", now - 2 * DAY, now - DAY), 320, 480);
		assertNothingShows("/old.html");
	}

	@Test
	public void promoThatNeverLoadsIsDismissed() throws Exception
	{
		final long now = System.currentTimeMillis();
		BeePromo.showPromo(describe("/broken.html", now - DAY, now + DAY), 320, 480);
		assertTrue(UiPoll.until(() -> m_server.hits("/broken.html") > 0, 5000));
		assertTrue(UiPoll.until(() -> !JLEWebView.getInstance().hasCurrentWebView(), 14000));
		assertTrue(JLEWebView.getInstance().showBasicWebView(m_server.url("/help.html"), 0, 0));
	}
}

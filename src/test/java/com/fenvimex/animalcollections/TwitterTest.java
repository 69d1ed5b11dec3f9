/*
 * Tests Twitter log-in, tweets and logout through TwitterImpl's static entry points, with the test
 * calling them as the engine would. One TwitterServer runs on loopback for the whole class, and
 * HostRoutes sends api.twitter.com to its port. Each call is answered in the engine log as
 * sendTwitterResult(fn, param, ok), and awaitEngine waits for that line. allow plays the user: it
 * fetches the authorize page the dialog's WebView loaded, reads the 302 redirect, and hands the
 * callback URL to the WebViewClient.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.fenvimex.twitter.TwitterDialog;
import com.fenvimex.twitter.TwitterImpl;
import com.fenvimex.twitter.TwitterSession;

import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.scribe.model.Token;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.HostRoutes;
import stubs.TwitterServer;

/**
 * Twitter log-in and tweets through scribe's OAuth, against the loopback stand-in of
 * api.twitter.com (routed on the host's side), with the engine's part played by the test.
 */
public class TwitterTest extends AppTestBase
{
	/**
	 * Shared by every test in the class: created on the first beforeStart and stopped in
	 * stopServer.
	 */
	private static TwitterServer s_server;

	@Override
	protected void beforeStart() throws Exception
	{
		if (s_server == null) {
			s_server = new TwitterServer();
			HostRoutes.route("api.twitter.com", s_server.port());
		}
		// Registered before each start, so each test begins with the app's own key and secret
		// whatever an earlier test registered.
		s_server.registerApp(MainActivity.STR_TWITTER_KEY, MainActivity.STR_TWITTER_SECRET);
	}

	@AfterClass
	public static void stopServer()
	{
		if (s_server != null) {
			s_server.stop();
			s_server = null;
		}
	}

	@Test
	public void loginThenTweetReachTheEngineAndTheServer() throws Exception
	{
		assertFalse(TwitterImpl.isAuthorized());
		login(1, 2);
		assertTrue(TwitterImpl.isAuthorized());
		// The text includes & and % so that encoding and signing of special characters is
		// exercised.
		TwitterImpl.sendUpdate(3, 4, "Playing Animal Collections & more: 100%");
		awaitEngine("TwitterImpl.sendTwitterResult(3, 4, true)");
		assertTrue(s_server.getStatuses().contains("Playing Animal Collections & more: 100%"));
	}

	@Test
	public void aSecondRequestWhileOneRunsGetsFalse() throws Exception
	{
		TwitterImpl.login(5, 6);
		final TwitterDialog dialog = awaitDialog();
		TwitterImpl.sendUpdate(7, 8, "too early");
		// While a log-in holds the single slot, both a tweet and a second log-in are answered
		// false at once.
		TwitterImpl.login(9, 10);
		awaitEngine("TwitterImpl.sendTwitterResult(7, 8, false)");
		awaitEngine("TwitterImpl.sendTwitterResult(9, 10, false)");
		// The running log-in is untouched.
		allow(dialog);
		awaitEngine("TwitterImpl.sendTwitterResult(5, 6, true)");
		assertFalse(s_server.getStatuses().contains("too early"));
	}

	@Test
	public void backKeyInTheDialogGivesFalseAndFreesTheSlot() throws Exception
	{
		TwitterImpl.login(11, 12);
		final TwitterDialog dialog = awaitDialog();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Down and up together make one back press.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		awaitEngine("TwitterImpl.sendTwitterResult(11, 12, false)");
		assertFalse(TwitterImpl.isAuthorized());
		// The slot is free again: a full log-in succeeds.
		login(13, 14);
	}

	@Test
	public void tokenIsKeptAcrossARestartAndClearedByLogout() throws Exception
	{
		login(15, 16);
		// After log-in only the access token is kept; the request token is gone.
		assertNull(new TwitterSession(m_activity).loadRequestToken());
		// The new activity finds the token in storage.
		restart();
		assertTrue(TwitterImpl.isAuthorized());
		TwitterImpl.sendUpdate(17, 18, "after restart");
		awaitEngine("TwitterImpl.sendTwitterResult(17, 18, true)");
		TwitterImpl.logout();
		assertFalse(TwitterImpl.isAuthorized());
		restart();
		assertFalse(TwitterImpl.isAuthorized());
		// Logout removes the stored access token, so it stays unauthorized across a restart.
		assertNull(new TwitterSession(m_activity).loadAccessToken());
		TwitterImpl.sendUpdate(19, 20, "after logout");
		awaitEngine("TwitterImpl.sendTwitterResult(19, 20, false)");
		assertFalse(s_server.getStatuses().contains("after logout"));
	}

	@Test
	public void badSignaturesAreRefused() throws Exception
	{
		// The app's consumer secret is not the registered one: no request token.
		s_server.registerApp(MainActivity.STR_TWITTER_KEY, "another-secret");
		TwitterImpl.login(21, 22);
		awaitEngine("TwitterImpl.sendTwitterResult(21, 22, false)");
		// With no request token, no dialog is shown.
		assertFalse(ShadowDialog.getLatestDialog() instanceof TwitterDialog);
		s_server.registerApp(MainActivity.STR_TWITTER_KEY, MainActivity.STR_TWITTER_SECRET);
		// A kept access token with a secret the server never issued.
		login(23, 24);
		final TwitterSession session = new TwitterSession(m_activity);
		// Keeps the token but replaces its secret, so requests signed with it are rejected.
		session.saveAccessToken(new Token(session.loadAccessToken().getToken(), "forged"));
		restart();
		TwitterImpl.sendUpdate(25, 26, "forged");
		awaitEngine("TwitterImpl.sendTwitterResult(25, 26, false)");
		assertFalse(s_server.getStatuses().contains("forged"));
	}

	/** A page of the sign-in other than the callback, such as a log-in step, loads in the dialog. */
	@Test
	public void signInPagesLoadInTheDialogUntilTheCallback() throws Exception
	{
		TwitterImpl.login(27, 28);
		final TwitterDialog dialog = awaitDialog();
		final WebView webView = UiPoll.find(dialog.getWindow().getDecorView(), WebView.class);
		// False means the WebView loads the page itself and the dialog stays up.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://api.twitter.com/login?redirect_after_login=%2Foauth%2Fauthorize"));
		assertTrue(dialog.isShowing());
		allow(dialog);
		awaitEngine("TwitterImpl.sendTwitterResult(27, 28, true)");
	}

	/** Logs in as the engine would, allowing in the dialog, and waits for true. */
	private void login(long fn, long param) throws Exception
	{
		TwitterImpl.login(fn, param);
		allow(awaitDialog());
		awaitEngine("TwitterImpl.sendTwitterResult(" + fn + ", " + param + ", true)");
	}

	private void restart()
	{
		m_controller.pause().stop().destroy();
		// m_controller and m_activity are replaced so later teardown and restarts act on the new
		// activity.
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
		idle();
	}

	private static TwitterDialog awaitDialog() throws InterruptedException
	{
		// Polls for up to ten seconds, since the request token is fetched off the UI thread before
		// the dialog shows.
		assertTrue("no Twitter dialog", UiPoll.until(() -> ShadowDialog.getLatestDialog() instanceof TwitterDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		return (TwitterDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Plays the dialog's page: loads the authorize URL from the stand-in server, where the user
	 * allows at once, and hands the callback URL it redirects to to the WebViewClient.
	 */
	private static void allow(Dialog dialog) throws Exception
	{
		final WebView webView = UiPoll.find(dialog.getWindow().getDecorView(), WebView.class);
		final HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed so the 302 and its Location header can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		final String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(MainActivity.STR_TWITTER_CALLBACK_PROTOCOL + "://twitter?oauth_token="));
		// True means the client took the callback URL itself, completing the log-in.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
	}
}

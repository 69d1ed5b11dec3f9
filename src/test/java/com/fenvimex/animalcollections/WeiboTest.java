package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenvimex.WeiboConnect.WeiboMgr;
import com.fenvimex.WeiboConnect.WeiboSession;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.WeiboDialog;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Weibo: the test plays the engine through WeiboMgr's static entry points, with the app
 * started from MainActivity. Weibo's sign-in and API are the stand-ins in stubs/java.
 */
public class WeiboTest extends AppTestBase
{
	private static final String KEY = "weibo-key";
	private static final String SECRET = "weibo-secret";
	private static final String REDIRECT = "animalcollections://weibo";

	@Override
	protected void beforeStart()
	{
		// The engine ended the previous run; the user signs in and the network is up.
		WeiboMgr.Terminate();
		WeiboDialog.s_nAnswer = WeiboDialog.ANSWER_OK;
		AsyncWeiboRunner.s_bOffline = false;
	}

	private void start()
	{
		// A device grants the manifest's INTERNET permission at install.
		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		WeiboMgr.Initialize(m_activity, KEY, SECRET, REDIRECT);
	}

	private void restart()
	{
		WeiboMgr.Terminate();
		start();
	}

	private File screenshot() throws Exception
	{
		final File file = new File(m_activity.getCacheDir(), "shot.png");
		final FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		return file;
	}

	@Test
	public void logInTokenSurvivesRestartPublishFeedAndScreenshot() throws Exception
	{
		start();
		assertFalse(WeiboMgr.IsSessionValid());
		WeiboMgr.Login();
		awaitEngine("WeiboEvents.OnLoginSucceed()");

		restart();
		assertTrue(WeiboMgr.IsSessionValid());
		WeiboMgr.PublishFeed("My zoo grew");
		awaitEngine("WeiboEvents.OnPublishFeedSucceed()");
		WeiboMgr.PublishScreenShot("My zoo", screenshot().getPath());
		awaitEngine("WeiboEvents.OnPublishPhotoSucceed()");
		assertEquals("My zoo [pic 4 bytes]", AsyncWeiboRunner.s_listStatuses.get(AsyncWeiboRunner.s_listStatuses.size() - 1));
	}

	/** A stored token past its expiry is no session; log-out clears the token for good. */
	@Test
	public void expiredTokenAndLogout() throws Exception
	{
		final AccessToken old = new AccessToken("old", SECRET);
		old.setExpiresIn(System.currentTimeMillis() - 1000);
		new WeiboSession(m_activity, SECRET).SaveAccessToken(old);
		start();
		assertFalse(WeiboMgr.IsSessionValid());
		WeiboMgr.Login();
		awaitEngine("WeiboEvents.OnLoginSucceed()");
		assertTrue(WeiboMgr.IsSessionValid());

		WeiboMgr.Logout();
		assertFalse(WeiboMgr.IsSessionValid());
		restart();
		assertFalse(WeiboMgr.IsSessionValid());
		WeiboMgr.PublishFeed("No token");
		awaitEngine("WeiboEvents.OnPublishFeedFailed()");
	}

	/** Cancel and a failed page fail the log-in; no network or a missing picture fail the posts. */
	@Test
	public void failuresReachTheirFailedEvents() throws Exception
	{
		start();
		WeiboDialog.s_nAnswer = WeiboDialog.ANSWER_CANCEL;
		WeiboMgr.Login();
		awaitEngine("WeiboEvents.OnLoginFailed()");
		WeiboDialog.s_nAnswer = WeiboDialog.ANSWER_ERROR;
		WeiboMgr.Login();
		idle();
		assertEquals(2, engine("WeiboEvents.OnLoginFailed").size());
		assertFalse(WeiboMgr.IsSessionValid());

		WeiboDialog.s_nAnswer = WeiboDialog.ANSWER_OK;
		WeiboMgr.Login();
		awaitEngine("WeiboEvents.OnLoginSucceed()");
		WeiboMgr.PublishScreenShot("My zoo", new File(m_activity.getCacheDir(), "none.png").getPath());
		awaitEngine("WeiboEvents.OnPublishPhotoFailed()");
		AsyncWeiboRunner.s_bOffline = true;
		WeiboMgr.PublishFeed("Offline");
		awaitEngine("WeiboEvents.OnPublishFeedFailed()");
	}
}

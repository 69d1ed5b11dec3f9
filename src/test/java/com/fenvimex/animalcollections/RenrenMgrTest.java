/*
 * Drives RenrenMgr's log-in, feed and photo posts through PurchaseTestBase and checks the engine
 * callbacks with awaitEngine. login() plays the user: it starts RenrenMgr.Login, builds the
 * sign-in activity that was started, clicks a button on it, and hands its result back to
 * m_activity, the order Android would follow.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertFalse;

import com.fenvimex.RenrenConnect.RenrenMgr;
import com.renren.mobile.rmsdk.core.RMLoginActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renren log-in, feed and photo posts through the Renren sign-in stand-in.
 */
public class RenrenMgrTest extends PurchaseTestBase
{
	@Override
	protected int market()
	{
		// The market number the base class writes to engine.market before start.
		return 1;
	}

	/** The engine asks to log in; the user chooses on the sign-in screen (button1 log in, button2 cancel). */
	private void login(int nButton)
	{
		RenrenMgr.Login();
		idle();
		final RMLoginActivity cLogin = startNext(m_activity, RMLoginActivity.class);
		cLogin.findViewById(nButton).performClick();
		// RenrenMgr learns the outcome only once the result reaches m_activity.
		returnResult(m_activity, cLogin);
	}

	@Test
	public void loginThenFeedAndPhoto() throws Exception
	{
		login(android.R.id.button1);
		awaitEngine("RenrenEvents.OnLoginSucceed()");

		RenrenMgr.PublishFeed("Title", "Desc", "Message", "http://127.0.0.1/pic.png", "http://127.0.0.1/app", "http://127.0.0.1/link");
		awaitEngine("RenrenEvents.OnPublishFeedSucceed()");

		final File cPhoto = new File(m_activity.getCacheDir(), "shot.png");
		try (FileOutputStream cOut = new FileOutputStream(cPhoto)) {
			// The photo file must exist for the post to succeed; its content is just a few bytes.
			cOut.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		RenrenMgr.PublishPhoto("Caption", cPhoto.getPath());
		awaitEngine("RenrenEvents.OnPublishPhotoSucceed()");
	}

	@Test
	public void cancelledLoginAndMissingPhotoFail() throws Exception
	{
		login(android.R.id.button2);
		awaitEngine("RenrenEvents.OnLoginFailed()");
		// After a cancelled log-in neither a log-in is in progress nor a session valid.
		assertFalse(RenrenMgr.isLoginInProgress());
		assertFalse(RenrenMgr.IsSessionValid());

		// A path never written, so the photo post fails.
		RenrenMgr.PublishPhoto("Caption", new File(m_activity.getCacheDir(), "none.png").getPath());
		awaitEngine("RenrenEvents.OnPublishPhotoFailed()");
	}
}

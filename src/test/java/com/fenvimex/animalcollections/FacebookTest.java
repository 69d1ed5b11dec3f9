package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.fenvimex.facebook.FacebookImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Facebook: the test plays the engine through FacebookImpl's static entry points, with
 * MainActivity joined as the app starts. Facebook's sign-in is the stand-in in stubs/java.
 */
public class FacebookTest extends AppTestBase
{
	private static final String APP_ID = "000000000000000";

	@Override
	protected void beforeStart()
	{
		// The user signs in and the network is up.
		Facebook.s_nSignIn = Facebook.SIGN_IN_OK;
		AsyncFacebookRunner.s_bOffline = false;
		// As on a device, a file that is missing or no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	private SharedPreferences prefs()
	{
		return m_activity.getPreferences(Context.MODE_PRIVATE);
	}

	private void restart()
	{
		FacebookImpl.Terminate();
		FacebookImpl.Initialize(m_activity, APP_ID);
	}

	@Test
	public void logInUserInfoLikedPagePostsAndLogOut() throws Exception
	{
		AsyncFacebookRunner.s_setLikedPages.add("4242");
		FacebookImpl.login(11);
		awaitEngine("FacebookImpl.callNativeCallback(11, 0)");

		FacebookImpl.sendGETRequest(12, FacebookImpl.GETFLG_USERINFO | FacebookImpl.GETFLG_ISLIKED, "4242");
		// The user's id at the stand-in's graph, then the first name and the liked page.
		awaitEngine("FacebookImpl.onCompleteGetRequest(12, \"107253145\", \"Hanako\", \"4242\")");
		assertTrue(FacebookImpl.IsLiked("4242"));
		assertEquals("Hanako", FacebookImpl.GetFirstName());

		FacebookImpl.publishStream(13, "Say something", "My zoo grew", null, "Animal Collections", "A game", "http://example.com/game", "Play", "http://example.com/play");
		awaitEngine("FacebookImpl.callNativeCallback(13, 0)");
		assertEquals("My zoo grew", AsyncFacebookRunner.s_listFeed.get(AsyncFacebookRunner.s_listFeed.size() - 1).getString("message"));

		final File photo = new File(m_activity.getCacheDir(), "zoo.png");
		final FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FacebookImpl.publishPhoto(14, "My zoo", photo.getPath());
		awaitEngine("FacebookImpl.callNativeCallback(14, 0)");
		FacebookImpl.publishPhoto(15, "My zoo", new File(m_activity.getCacheDir(), "none.png").getPath());
		awaitEngine("FacebookImpl.callNativeCallback(15, 2)");

		FacebookImpl.logout(16);
		awaitEngine("FacebookImpl.callNativeCallback(16, 0)");
		assertFalse(FacebookImpl.isSessionValid());
	}

	/** The token is stored at log-in, restored on a restart and removed by log-out. */
	@Test
	public void tokenKeptAcrossRestartAndClearedByLogout() throws Exception
	{
		assertFalse(FacebookImpl.isSessionValid());
		FacebookImpl.login(21);
		awaitEngine("FacebookImpl.callNativeCallback(21, 0)");
		final String token = prefs().getString("access_token", null);
		assertTrue(token != null && prefs().getLong("access_expires", 0) > System.currentTimeMillis());

		restart();
		assertTrue(FacebookImpl.isSessionValid());

		FacebookImpl.logout(22);
		awaitEngine("FacebookImpl.callNativeCallback(22, 0)");
		assertFalse(prefs().contains("access_token"));
		restart();
		assertFalse(FacebookImpl.isSessionValid());
	}

	/**
	 * A stored token past its expiry is not a session; one the server refuses is found out by the
	 * verify request, dropped, and the user is asked to log in again.
	 */
	@Test
	public void expiredAndRefusedTokens() throws Exception
	{
		prefs().edit().putString("access_token", "old").putLong("access_expires", System.currentTimeMillis() - 1000).commit();
		assertFalse(FacebookImpl.isSessionValid());

		prefs().edit().putString("access_token", "revoked").putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
		assertTrue(FacebookImpl.isSessionValid());
		FacebookImpl.requestUserInformation(31);
		awaitEngine("FacebookImpl.callNativeCallback(31, 0)");
		assertNotEquals("revoked", prefs().getString("access_token", null));
		assertEquals("Hanako", FacebookImpl.GetFirstName());
	}

	/** MainActivity destroyed and created again in the same process: Facebook works through the new one. */
	@Test
	public void recreatedActivityIsTheOneFacebookUses()
	{
		final PackageInfo cFacebookApp = new PackageInfo();
		cFacebookApp.packageName = "com.facebook.katana";
		shadowOf(m_activity.getPackageManager()).installPackage(cFacebookApp);
		m_controller.pause().stop().destroy();
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
		idle();

		assertTrue(FacebookImpl.openFBApp("fb://page/4242"));
		assertEquals("fb://page/4242", shadowOf(m_activity).getNextStartedActivity().getDataString());
	}

	/** Terminate, alone or with a new Initialize, while the log-in dialog is up: the request ends with 2. */
	@Test
	public void requestPendingAtTerminateEndsNotInitialised() throws Exception
	{
		FacebookImpl.requestUserInformation(51);
		restart();
		awaitEngine("FacebookImpl.callNativeCallback(51, 2)");

		// The first log-in was kept; this one needs the dialog again.
		prefs().edit().clear().commit();
		FacebookImpl.requestUserInformation(52);
		FacebookImpl.Terminate();
		awaitEngine("FacebookImpl.callNativeCallback(52, 2)");
	}

	/** Cancel 1, not initialised 2, sign-in error 3, no network 4. */
	@Test
	public void errorCodesToTheEngine() throws Exception
	{
		Facebook.s_nSignIn = Facebook.SIGN_IN_CANCEL;
		FacebookImpl.login(41);
		awaitEngine("FacebookImpl.callNativeCallback(41, 1)");

		Facebook.s_nSignIn = Facebook.SIGN_IN_ERROR;
		FacebookImpl.login(42);
		awaitEngine("FacebookImpl.callNativeCallback(42, 3)");

		Facebook.s_nSignIn = Facebook.SIGN_IN_OK;
		AsyncFacebookRunner.s_bOffline = true;
		FacebookImpl.requestUserInformation(43);
		awaitEngine("FacebookImpl.callNativeCallback(43, 4)");

		FacebookImpl.Terminate();
		FacebookImpl.login(44);
		awaitEngine("FacebookImpl.callNativeCallback(44, 2)");
	}
}

/*
 * Covers the platform flows against the server from NBPlatformTestBase: log-in and the person and
 * signature handed to MainActivity, the dashboard activity and its WebView, HTTPManager's cookies,
 * text encoding and multipart upload, and push messages turned into notifications. Each test
 * starts with platform(SALT), after which the log-in has finished and the push registration
 * service has been started. What the client sent is read back from the server's recorded requests
 * and uploads, and Android side effects through Robolectric shadows.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.fenvimex.platform.data.HTTPManager;
import com.fenvimex.platform.data.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.gcm.GcmManager;
import com.fenvimex.platform.launcher.NBDashboardActivity;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.PlatformServer;

/** NB platform log-in, dashboard, HTTP transport, push messages. */
public class NBPlatformTest extends NBPlatformTestBase
{
	@Test
	public void logInHandsPersonAndSignatureToOnLoginOnce() throws Exception
	{
		final NBConnectInterface nb = platform(SALT);
		// With the right salt each log-in step takes a single request.
		assertEquals(1, m_server.requests("device/register").size());
		assertEquals(1, m_server.requests("id/issue").size());
		// The first service started is the push registration, carrying the sender id.
		final Intent register = shadowOf(m_activity.getApplication()).getNextStartedService();
		assertEquals(GcmManager.ACTION_REGISTER, register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));

		assertTrue(nb.login());
		final String person = m_server.person(NBConnect.getInstance().getFenvimexId());
		assertEquals(person, nb.getPerson());
		assertEquals(m_server.signature(person), nb.getSignature());
		// The crash handler's id is the person followed by its signature.
		assertEquals(person + m_server.signature(person), loginId());

		// After clearing the field, a further log-in leaves it null, so onLogin was not called a
		// second time.
		setLoginId(null);
		assertTrue(nb.login());
		assertNull(loginId());
	}

	@Test
	public void dashboardShowsThePlatformPageUntilClosed() throws Exception
	{
		final NBConnectInterface nb = platform(SALT);
		// openDashboard only starts NBDashboardActivity; building it is up to the test.
		nb.openDashboard();
		assertEquals(NBDashboardActivity.class.getName(),
				shadowOf(m_activity).getNextStartedActivity().getComponent().getClassName());

		nb.openRegisterWindow();
		final Intent intent = shadowOf(m_activity).getNextStartedActivity();
		// The activity is built from the register window's intent, as Android would start it.
		final ActivityController<NBDashboardActivity> dashboard = Robolectric.buildActivity(NBDashboardActivity.class, intent).setup();
		assertTrue(nb.isDashboardOpen());
		// The WebView is the first child of the layout root inside the content view.
		final ViewGroup root = (ViewGroup) ((ViewGroup) dashboard.get().findViewById(android.R.id.content)).getChildAt(0);
		final WebView web = (WebView) root.getChildAt(0);
		final String page = m_server.url() + "contents/index.html";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// The page loads: the tour script runs.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		assertEquals("javascript:window.location='" + page + "#page/welcome/tour';", shadowOf(web).getLastLoadedUrl());

		nb.closeDashboard();
		// closeDashboard finishes the activity; isDashboardOpen turns false only once it has been
		// destroyed.
		assertTrue(dashboard.get().isFinishing());
		dashboard.pause().stop().destroy();
		assertFalse(nb.isDashboardOpen());
	}

	@Test
	public void httpTransportCarriesTheSessionCookie() throws Exception
	{
		platform(SALT);
		// The session cookie from log-in is also in the WebView CookieManager as PHPSESSID.
		final Cookie session = HTTPManager.GetCookieStore().getCookies().get(0);
		assertTrue(CookieManager.getInstance().getCookie(m_server.url()).contains("PHPSESSID=" + session.getValue()));

		// The cookie is added before each request that needs the session; the request below
		// without it gets 401.
		HTTPManager.AddCookie(session);
		HTTPManager.SetURL(m_server.url() + "session/echo");
		HTTPManager.SetEntity("{\"score\":7}");
		// session/echo returns the posted body.
		assertEquals("{\"score\":7}", new String(HTTPManager.DoPost(1), StandardCharsets.UTF_8));
		assertEquals(200, HTTPManager.GetErrorCode());
		// Text outside Latin-1 arrives as it was set.
		HTTPManager.AddCookie(session);
		HTTPManager.SetURL(m_server.url() + "session/echo");
		// Chinese and Cyrillic text must survive the post unchanged, so the body is carried as
		// UTF-8.
		HTTPManager.SetEntity("{\"name\":\"\u72d0 \u0444\"}");
		assertEquals("{\"name\":\"\u72d0 \u0444\"}", new String(HTTPManager.DoPost(1), StandardCharsets.UTF_8));

		HTTPManager.SetURL(m_server.url() + "session/echo");
		HTTPManager.SetParam("slot", "2");
		assertEquals("no session", new String(HTTPManager.DoGet(255), StandardCharsets.UTF_8));
		assertEquals(401, HTTPManager.GetErrorCode());
		// The buffer size is the length of the answer, "no session", 10 bytes.
		assertEquals(10, HTTPManager.GetBufferSize());
		// A value with a space, '&' and '=' arrives as one parameter.
		HTTPManager.SetURL(m_server.url() + "session/echo");
		HTTPManager.SetParam("name", "Fox & Hen = 2");
		HTTPManager.DoGet(255);
		// Index 3 is the fourth echo request; space, '&' and '=' are percent-encoded as %20, %26
		// and %3D, then u_t=ff follows.
		assertEquals("name=Fox%20%26%20Hen%20%3D%202&u_t=ff", m_server.requests("session/echo").get(3).query);

		// Includes 0 and 0xff bytes to show the file part is kept as raw binary.
		final byte[] save = {1, 2, 3, 0, (byte) 0xff};
		HTTPManager.SetURL(m_server.url() + "upload");
		HTTPManager.SetParam("slot", "2");
		assertEquals(200, HTTPManager.UploadData(save));
		// Part 0 carries the parameter, part 1 the data as game_file named game.dat.
		final List<PlatformServer.Part> parts = m_server.uploads().get(0);
		assertEquals("slot", parts.get(0).name);
		assertEquals("2", new String(parts.get(0).data, StandardCharsets.UTF_8));
		assertEquals("game_file", parts.get(1).name);
		assertEquals("game.dat", parts.get(1).fileName);
		assertEquals("application/octet-stream", parts.get(1).type);
		assertArrayEquals(save, parts.get(1).data);
		// A parameter outside ASCII arrives as it was set.
		HTTPManager.SetURL(m_server.url() + "upload");
		HTTPManager.SetParam("name", "\u72d0");
		assertEquals(200, HTTPManager.UploadData(save));
		// A non-ASCII parameter in the multipart body arrives as UTF-8.
		assertEquals("\u72d0", new String(m_server.uploads().get(1).get(0).data, StandardCharsets.UTF_8));
	}

	@Test
	public void pushMessagePostsANotification() throws Exception
	{
		platform(SALT);
		final String id = NBConnect.getInstance().getFenvimexId();
		// The push service answers the registration, then delivers a message.
		shadowOf(m_activity.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		m_activity.sendBroadcast(new Intent(GcmManager.ACTION_REGISTRATION).addCategory(m_activity.getPackageName())
				.putExtra("registration_id", "reg-42"));
		idle();
		// The registration id reaches the server on a background thread, so the test polls up to
		// 10 s.
		UiPoll.until(() -> m_server.pushId(id) != null, 10000);
		assertEquals("reg-42", m_server.pushId(id));

		// A received message must post a notification and broadcast the display action.
		m_activity.sendBroadcast(new Intent(GcmManager.ACTION_RECEIVE).addCategory(m_activity.getPackageName())
				.putExtra("message", "New animals arrived"));
		idle();
		final NotificationManager manager = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Icon, title, text and the MainActivity content intent are all taken from the posted
		// notification.
		assertEquals(R.drawable.gcm_ic_stat_gcm, notification.getSmallIcon().getResId());
		assertEquals(m_activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("New animals arrived", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		boolean bDisplayed = false;
		for (Intent sent : shadowOf(m_activity.getApplication()).getBroadcastIntents()) {
			// Some broadcast must carry the display action with the message in its extra.
			bDisplayed |= NBConfig.GcmDisplayMessageAction.equals(sent.getAction())
					&& "New animals arrived".equals(sent.getStringExtra(NBConfig.GcmExtraMessage));
		}
		assertTrue(bDisplayed);
	}
}

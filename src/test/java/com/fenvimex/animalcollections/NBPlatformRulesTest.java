/*
 * Checks the rules the platform code keeps, on top of NBPlatformTestBase: how often log-in is
 * retried under a wrong salt, the installed-game and reward flags, the registered flag following
 * the server, and how HTTPManager builds request URLs. Each test first calls platform(), which
 * runs InitConst and waits for the background log-in; request counts come from the server's
 * recorded requests.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.fenvimex.platform.data.HTTPManager;
import com.fenvimex.platform.data.NBConnect;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the NB platform jobs rest on: retries, refusal, flags, URLs. */
public class NBPlatformRulesTest extends NBPlatformTestBase
{
	@Test
	public void wrongSaltIsRefusedOnEveryRetry() throws Exception
	{
		// A wrong salt makes the server refuse every step of the log-in.
		final NBConnectInterface nb = platform("not-the-salt");
		// Five retries: six attempts at each step, each refused.
		assertEquals(6, m_server.requests("device/register").size());
		assertEquals(6, m_server.requests("id/issue").size());
		assertFalse(nb.isLoggedIn());
		try {
			// With zero retries a log-in makes a single attempt, so id/issue goes from 6 to 7; the
			// finally block restores 5 for later tests.
			NBConnect.getInstance().setLoginRetries(0);
			assertFalse(nb.login());
		} finally {
			NBConnect.getInstance().setLoginRetries(5);
		}
		assertEquals(7, m_server.requests("id/issue").size());
		assertNull(nb.getPerson());
		assertNull(loginId());
	}

	@Test
	public void installedGamesAndRewardAndRegistrationFlags() throws Exception
	{
		final NBConnectInterface nb = platform(SALT);
		final PackageInfo other = new PackageInfo();
		other.packageName = "com.fenvimex.othergame";
		// Registers the package with Robolectric's package manager so the installed check can see
		// it.
		shadowOf(m_activity.getPackageManager()).installPackage(other);
		assertTrue(nb.IsNBGameInstalled("com.fenvimex.othergame"));
		assertFalse(nb.IsNBGameInstalled("com.fenvimex.absentgame"));

		final NBConnect connect = NBConnect.getInstance();
		final Map<String, String> expected = new HashMap<String, String>();
		expected.put("com.fenvimex.othergame", "1");
		expected.put("com.fenvimex.absentgame", "0");
		// Per these asserts an installed game maps to "1" and an absent one to "0"; after
		// setGameRewardClaimedForURL the installed one reads "2".
		assertEquals(expected, connect.checkGamesRewardsClaimed(Arrays.asList("com.fenvimex.othergame", "com.fenvimex.absentgame")));
		connect.setGameRewardClaimedForURL("com.fenvimex.othergame");
		expected.put("com.fenvimex.othergame", "2");
		assertEquals(expected, connect.checkGamesRewardsClaimed(Arrays.asList("com.fenvimex.othergame", "com.fenvimex.absentgame")));

		// The registered flag follows the server at the next log-in.
		assertFalse(connect.isRegistered());
		// The server marks the id registered; the flag changes only at the next log-in.
		m_server.register(connect.getFenvimexId());
		assertTrue(nb.login());
		assertTrue(connect.isRegistered());
	}

	@Test
	public void urlsAreBuiltFromTheBaseAndTheParameters() throws Exception
	{
		final NBConnectInterface nb = platform(SALT);
		// The full URL is the server base followed by contents/index.html.
		assertEquals(m_server.url() + "contents/index.html", nb.getServerUrlFull());

		HTTPManager.SetURL(nb.getServerUrlFull());
		HTTPManager.SetParam("a", "1");
		HTTPManager.SetParam("b", "2");
		HTTPManager.DoGet(255);
		assertEquals(200, HTTPManager.GetErrorCode());
		HTTPManager.SetURL(nb.getServerUrlFull());
		HTTPManager.DoGet(255);
		// Parameters are joined in the order set and u_t=ff is appended; the second request has no
		// query, so parameters set for one request do not carry over to the next.
		assertEquals("a=1&b=2&u_t=ff", m_server.requests("contents/index.html").get(0).query);
		assertNull(m_server.requests("contents/index.html").get(1).query);
	}
}

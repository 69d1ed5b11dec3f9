/*
 * Plays the engine's analytics calls against MainActivity and checks the JSON events that reach
 * m_server's analytics route. beforeStart points MainActivity at that route and fixes ANDROID_ID
 * before the activity starts. It also logs one event while analytics is not yet initialised, and
 * no test may ever receive that event. In each test, pausing the activity uploads the queued
 * events, and nextEvent returns them in the order they were logged. clearUrl removes the system
 * property after each test so that the next test sets it afresh.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import com.fenvimex.analytics.Analytics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Analytics events from MainActivity to the platform server stand-in's analytics route, with the
 * engine's logEvent/registerEvent/set* played by the test. The host sets ANDROID_ID and the URL.
 */
public class AnalyticsTest extends NBPlatformTestBase
{
	@Override
	protected void beforeStart() throws Exception
	{
		super.beforeStart();
		System.setProperty(MainActivity.PROPERTY_ANALYTICS_URL, m_server.analyticsUrl());
		// Fixes the device id before setup so that every event in the test is built from the same
		// value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The engine logs before MainActivity has initialised analytics: nothing is kept.
		Analytics.logEvent("e", "{\"before\":1}", null);
	}

	@After
	public void clearUrl()
	{
		// System properties are process-wide, so the URL would otherwise carry over into later
		// tests.
		System.clearProperty(MainActivity.PROPERTY_ANALYTICS_URL);
	}

	/**
	 * Collects the keys into a set so that key lists can be compared without regard to order.
	 */
	private static Set<String> keys(JSONObject cObject)
	{
		final Set<String> keys = new HashSet<String>();
		for (Iterator<String> it = cObject.keys(); it.hasNext();)
		{
			keys.add(it.next());
		}
		return keys;
	}

	private String contentFile() throws Exception
	{
		final File cFile = new File(m_activity.getFilesDir(), "analytics_events");
		// Returns an empty string when the file was never written, so the assertions on stored
		// content still run.
		return cFile.exists() ? new String(Files.readAllBytes(cFile.toPath()), "UTF-8") : "";
	}

	@Test
	public void loggedEventsReachServerOnSessionUpload() throws Exception
	{
		Analytics.setGameId(7);
		Analytics.logEvent("play", "{\"stage\":3}", null);
		Analytics.registerEvent("tutorial_done");
		Analytics.registerEvent("level_up", "lv");
		// Pausing sends the queued session, and the events then arrive in the order logged above.
		m_controller.pause();

		final JSONObject cEvent = m_server.nextEvent(10);
		assertNotNull(cEvent);
		assertEquals(new HashSet<String>(Arrays.asList("n", "d", "h", "a", "av", "o", "ov", "dvc", "dt", "ip", "ut", "cid", "attrs", "sl", "serial")), keys(cEvent));
		assertEquals("animalcollection", cEvent.getString("a"));
		assertEquals("1.0.0", cEvent.getString("av"));
		assertEquals("android", cEvent.getString("o"));
		assertEquals(Build.VERSION.RELEASE, cEvent.getString("ov"));
		assertEquals(Build.MANUFACTURER + " " + Build.PRODUCT, cEvent.getString("dvc"));
		assertEquals("play", cEvent.getString("dt"));
		assertEquals(7, cEvent.getInt("cid"));
		assertEquals(3, cEvent.getJSONObject("attrs").getInt("stage"));
		// The serial ends in a dash plus the game id set above, for example "-7".
		assertTrue(cEvent.getString("serial").endsWith("-7"));
		// ut is in Unix seconds and must fall within a minute of the test clock.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - cEvent.getInt("ut")) < 60);

		// registered events are rewritten like logged ones, with no attributes
		final JSONObject cRegistered = m_server.nextEvent(10);
		assertEquals(keys(cEvent), keys(cRegistered));
		assertEquals("tutorial_done", cRegistered.getString("n"));
		// registerEvent with only a name gives dt "e", while a second argument becomes dt, as "lv"
		// shows below.
		assertEquals("e", cRegistered.getString("dt"));
		assertEquals(0, cRegistered.getJSONObject("attrs").length());
		assertTrue(cRegistered.getString("serial").endsWith("-7"));
		assertEquals("lv", m_server.nextEvent(10).getString("dt"));
		// the event logged before Initialize never arrives
		assertNull(m_server.nextEvent(1));
	}

	@Test
	public void prepareLogEventRewritesAttributesAndDefaults() throws Exception
	{
		Analytics.setGameId(7);
		Analytics.setFenvimexId(9);
		// A null name and non-JSON attributes are both accepted, and the attributes are kept as
		// the plain string. The third argument's d, h, ut, sl and serial replace the defaults, and
		// cid takes 9 from setFenvimexId rather than the game id 7.
		Analytics.logEvent(null, "not json", "{\"d\":20240102,\"h\":5,\"ut\":1700000000,\"sl\":90,\"serial\":\"x-9\"}");
		Analytics.logEvent("buy", null, null);
		m_controller.pause();

		final JSONObject cPlain = m_server.nextEvent(10);
		assertEquals("e", cPlain.getString("dt"));
		assertEquals("not json", cPlain.get("attrs"));
		assertEquals(20240102, cPlain.getInt("d"));
		assertEquals(5, cPlain.getInt("h"));
		assertEquals(1700000000, cPlain.getInt("ut"));
		assertEquals(90, cPlain.getInt("sl"));
		assertEquals("x-9", cPlain.getString("serial"));
		assertEquals(9, cPlain.getInt("cid"));
		// The override JSON contributes no ulp or eas field.
		assertFalse(cPlain.has("ulp") || cPlain.has("eas"));

		final JSONObject cDefaults = m_server.nextEvent(10);
		assertEquals("buy", cDefaults.getString("dt"));
		assertEquals(0, cDefaults.getJSONObject("attrs").length());
	}

	@Test
	public void nothingIsLoggedBeforeInitializeOrAfterTerminate() throws Exception
	{
		Analytics.logEvent("e", "{\"during\":1}", null);
		// Destroying the activity ends analytics, so every later call, even after resumeSession,
		// is dropped.
		m_controller.pause().stop().destroy();
		Analytics.logEvent("e", "{\"after\":1}", null);
		Analytics.resumeSession();
		Analytics.registerEvent("after_resume");
		Analytics.logEvent("e", "{\"after\":2}", null);

		final JSONObject cEvent = m_server.nextEvent(10);
		assertEquals(1, cEvent.getJSONObject("attrs").getInt("during"));
		assertNull(m_server.nextEvent(1));
		final String strStored = contentFile();
		// The stored file holds neither the event logged before start nor the ones logged after
		// destroy.
		assertFalse(strStored, strStored.contains("before") || strStored.contains("after"));
	}
}

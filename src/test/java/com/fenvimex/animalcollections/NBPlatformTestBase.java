package com.fenvimex.animalcollections;

import static org.junit.Assert.assertTrue;

import com.fenvimex.platform.gcm.GcmManager;

import org.junit.After;

import java.lang.reflect.Field;

import stubs.PlatformServer;

/**
 * Starts the platform server stand-in before the app; platform() plays the engine's InitConst and
 * waits for the background log-in to finish.
 */
public abstract class NBPlatformTestBase extends AppTestBase
{
	protected static final String APP_ID = "animalcollections";
	protected static final String SALT = "salt-of-the-game";
	protected PlatformServer m_server;

	@Override
	protected void beforeStart() throws Exception
	{
		m_server = new PlatformServer(APP_ID, SALT);
		m_server.start();
	}

	@After
	public final void stopServer()
	{
		m_server.stop();
	}

	/** The engine's part: InitConst, then the log-in runs until the push manager starts. */
	protected NBConnectInterface platform(String salt) throws Exception
	{
		NBConnectInterface.InitConst(0, m_server.url(), APP_ID, salt);
		assertTrue("the background log-in never finished", UiPoll.until(() -> GcmManager.GetInstance() != null, 10000));
		return NBConnectInterface.getInstance();
	}

	/** What MainActivity's crash handler got through onLogin. */
	protected String loginId() throws Exception
	{
		return (String) loginField().get(m_activity);
	}

	protected void setLoginId(String id) throws Exception
	{
		loginField().set(m_activity, id);
	}

	private static Field loginField() throws Exception
	{
		final Field field = MainActivity.class.getDeclaredField("m_strLoginId");
		field.setAccessible(true);
		return field;
	}
}

package com.fenvimex.animalcollections;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity to resumed before each test, as the app starts, and keeps the lines the
 * engine stand-in prints. Subclasses set up the host in beforeStart().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected ActivityController<MainActivity> m_controller;
	protected MainActivity m_activity;
	private PrintStream m_original;
	private ByteArrayOutputStream m_captured;

	@Before
	public final void startApp() throws Exception
	{
		m_original = System.out;
		m_captured = new ByteArrayOutputStream();
		final OutputStream both = new OutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				m_captured.write(b);
				m_original.write(b);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len)
			{
				m_captured.write(b, off, len);
				m_original.write(b, off, len);
			}
		};
		System.setOut(new PrintStream(both, true, "UTF-8"));
		beforeStart();
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
		idle();
	}

	@After
	public final void stopApp()
	{
		try {
			if (!m_activity.isDestroyed()) {
				m_controller.pause().stop().destroy();
			}
			idle();
		} finally {
			System.setOut(m_original);
		}
	}

	/** Host set-up that must come before the activity starts. */
	protected void beforeStart() throws Exception
	{
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The lines the engine stand-in printed since the test began. */
	protected List<String> engine()
	{
		final List<String> lines = new ArrayList<String>();
		synchronized (this) {
			for (String line : new String(m_captured.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith("engine: ")) {
					lines.add(line.substring("engine: ".length()).trim());
				}
			}
		}
		return lines;
	}

	/** The engine lines that start with the given call, such as "JNIUtil.SendMessage(". */
	protected List<String> engine(String prefix)
	{
		final List<String> lines = new ArrayList<String>();
		for (String line : engine()) {
			if (line.startsWith(prefix)) {
				lines.add(line);
			}
		}
		return lines;
	}

	/** Runs the main looper until the engine has printed the line, or fails after 10 s. */
	protected void awaitEngine(String line) throws InterruptedException
	{
		if (!UiPoll.until(() -> engine().contains(line), 10000)) {
			fail("engine never got " + line + "; it got " + engine());
		}
	}
}

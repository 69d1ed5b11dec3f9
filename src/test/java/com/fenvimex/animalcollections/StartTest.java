/*
 * Checks MainActivity's start and teardown as seen in the engine's recorded calls, which
 * engine(prefix) returns by prefix. It also covers the back-key exit confirmation and the screens
 * opened for a native assert or crash. The crash tests build each started screen from its intent
 * and tap the single view in its content. They then poll the main looper while the screen writes
 * its log off the UI thread.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.fenvimex.jlengine.AssertDialog;
import com.fenvimex.jlengine.CrashHandler;
import com.fenvimex.jlengine.JLESystem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The start, the exit confirmation and the native assert and crash screens.
 */
public class StartTest extends AppTestBase
{
	@Test
	public void startInitializesEngineWithTheAppFoldersAndForwardsTheLifecycle()
	{
		// The engine is initialized with the app's files and cache folders as quoted strings.
		final String initialize = engine("JLESystem.Initialize(").get(0);
		assertTrue(initialize, initialize.contains("\"" + m_activity.getFilesDir().getPath() + "\""));
		assertTrue(initialize, initialize.contains("\"" + m_activity.getCacheDir().getPath() + "\""));
		// Device information is passed exactly once, as two quoted strings.
		assertEquals(Arrays.asList("JNIUtil.SetDeviceInformation(\"35\", \"robolectric\")"), engine("JNIUtil.SetDeviceInformation("));
		assertEquals(1, engine("GameApplication.InitializeJNI(").size());
		// The engine singleton holds the running activity itself, not a copy.
		assertTrue(JLESystem.GetInstance().getMainActivity() == m_activity);

		// Tearing the activity down terminates the JNI side and the engine once each.
		m_controller.pause().stop().destroy();
		assertEquals(Arrays.asList("GameApplication.TerminateJNI()"), engine("GameApplication.TerminateJNI("));
		assertEquals(Arrays.asList("JLESystem.Terminate()"), engine("JLESystem.Terminate("));
	}

	@Test
	public void backShowsOneExitDialogWhoseYesFinishes()
	{
		m_activity.onBackPressed();
		// A second back press while the dialog is up must not stack another; the shown count below
		// stays 1.
		m_activity.onBackPressed();
		idle();
		assertTrue(ConfirmExitDialog.isInstanceShown());
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(m_activity.getString(R.string.quit_game_title_desc), shadowOf(dialog).getMessage().toString());
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

		// No dismisses without finishing and clears the shown flag, so a later back press opens a
		// fresh dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(m_activity.isFinishing());
		assertFalse(ConfirmExitDialog.isInstanceShown());

		m_activity.onBackPressed();
		idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes finishes the activity.
		assertTrue(m_activity.isFinishing());
	}

	@Test
	public void nativeAssertOpensTheAssertScreenShowingTheMessage()
	{
		// The assert message travels to the assert screen through the started intent.
		JLESystem.GetInstance().onNativeAssert("x");
		final Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(AssertDialog.class.getName(), intent.getComponent().getClassName());

		final AssertDialog screen = Robolectric.buildActivity(AssertDialog.class, intent).setup().get();
		// The screen's content is a single TextView holding the message; tapping it finishes the
		// screen.
		final TextView shown = (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("x", shown.getText().toString());
		shown.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nativeCrashOpensTheCrashScreenWhoseTapWritesTheLog() throws Exception
	{
		JLESystem.GetInstance().onNativeCrashed();
		final Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(CrashHandler.class.getName(), intent.getComponent().getClassName());
		// The intent carries the app name and the path of the dump file to write.
		assertEquals(m_activity.getString(R.string.app_name), intent.getStringExtra("AppName"));
		final File dump = new File(intent.getStringExtra("DumpFile"));
		assertEquals("dump0.log", dump.getName());

		final CrashHandler screen = Robolectric.buildActivity(CrashHandler.class, intent).setup().get();
		final TextView shown = (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		shown.performClick();
		// The log is written off the UI thread, so the test polls for up to ten seconds until the
		// screen finishes.
		assertTrue(UiPoll.until(screen::isFinishing, 10000));
		final String log = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
		assertTrue(log, log.startsWith("crash log"));
		// The log holds the output of the logcat command with these arguments.
		assertTrue(log, log.contains("stand-in logcat -d -t 500 -v threadtime"));

		// The next crash takes the next free number.
		JLESystem.GetInstance().onNativeCrashed();
		// dump0.log now exists, so the second crash gets dump1.log.
		assertEquals("dump1.log", new File(shadowOf(m_activity).getNextStartedActivity().getStringExtra("DumpFile")).getName());
	}

	@Test
	public void crashScreenTapWhoseLogToolFailsShowsTheErrorAsAToast() throws Exception
	{
		JLESystem.GetInstance().onNativeCrashed();
		final CrashHandler screen = Robolectric.buildActivity(CrashHandler.class,
				shadowOf(m_activity).getNextStartedActivity()).setup().get();
		// The stand-in logcat, not executable, fails to start.
		final File logcat = new File("stubs/bin/logcat");
		// Clears execute permission for all users; asserting true makes sure the change took
		// effect.
		assertTrue(logcat.setExecutable(false, false));
		try {
			((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
			assertTrue(UiPoll.until(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		} finally {
			// Restored in finally so later tests can still run logcat.
			logcat.setExecutable(true, false);
		}
		// The IOException from starting the process is shown as the toast text, starting with its
		// class name.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("java.io.IOException"));
	}
}

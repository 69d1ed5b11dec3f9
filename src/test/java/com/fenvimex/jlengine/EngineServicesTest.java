/*
 * Exercises this package's engine-facing helpers under Robolectric with MainActivity running. It
 * covers asset and plain-path reads through JLEInputFileStream, including the size-header mode,
 * the accelerometer bridge across pause and resume, the clipboard copy and the overlay text input.
 * Each test drives the static entry points the engine uses and idles the main looper so queued
 * work runs. It then checks Android state through shadows, or the engine calls that engine()
 * returns for a prefix. Private helpers find the input overlay, push sensor events and open
 * private fields by reflection.
 */
package com.fenvimex.jlengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenvimex.animalcollections.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Assets, accelerometer, clipboard and text input as the engine calls them, with MainActivity
 * started.
 */
public class EngineServicesTest extends AppTestBase
{
	/**
	 * Sensor values are built as multiples of this constant, so dividing by it gives round numbers
	 * in the assertions.
	 */
	private static final float G = SensorManager.GRAVITY_EARTH;

	@Test
	public void readsAssetsByPrefixedAndPlainPath()
	{
		final JLEInputFileStream cStream = new JLEInputFileStream();
		assertTrue(JLEInputFileStream.isAsset("a:data/hello.txt"));
		assertTrue(cStream.open(JLEInputFileStream.getAssetPathFromFullPath("a:data/hello.txt"), false));
		assertEquals(18, cStream.getFileLength());
		final byte[] abyBuffer = new byte[64];
		// Reading 5 bytes gives "Hello" and skipping 2 passes the ", ". The next 5 bytes are then
		// "asset", which leaves the position at 12 of 18, so the stream is not yet at its end.
		assertEquals(5, cStream.read(abyBuffer, 5));
		assertEquals("Hello", new String(abyBuffer, 0, 5));
		assertEquals(2, cStream.skip(2));
		assertEquals(5, cStream.read(abyBuffer, 5));
		assertEquals("asset", new String(abyBuffer, 0, 5));
		assertFalse(cStream.isEndOfStream());
		assertTrue(cStream.rewind());
		assertEquals(0, cStream.getCurrentPosition());
		// After the rewind, a 64-byte request is cut to the 18 bytes the file has and sets the
		// end-of-stream flag. A further read then returns 0 rather than failing.
		assertEquals(18, cStream.read(abyBuffer, 64));
		assertEquals("Hello, asset file!", new String(abyBuffer, 0, 18));
		assertTrue(cStream.isEndOfStream());
		assertEquals(0, cStream.read(abyBuffer, 64));
		cStream.close();

		// A plain path opens the same way; a missing one does not.
		assertTrue(new JLEInputFileStream().open("data/sized.bin", false));
		assertFalse(new JLEInputFileStream().open("data/missing.bin", false));
	}

	@Test
	public void sizeHeaderLimitsReadsToThePayload()
	{
		// data/sized.bin: 05 00 00 00 "HELLO" then bytes past the payload.
		JLEInputFileStream.EnableFileSizeIncluded(true);
		final JLEInputFileStream cStream = new JLEInputFileStream();
		assertTrue(cStream.open("data/sized.bin", false));
		// With the 4-byte header counted out, the reported length is the payload's 5 bytes, not
		// the size of the whole file.
		assertEquals(5, cStream.getFileLength());
		final byte[] abyBuffer = new byte[64];
		// A 64-byte read stops at the end of the payload, so the bytes stored after HELLO are
		// never returned.
		assertEquals(5, cStream.read(abyBuffer, 64));
		assertEquals("HELLO", new String(abyBuffer, 0, 5));
		assertTrue(cStream.isEndOfStream());
		assertEquals(0, cStream.read(abyBuffer, 64));
		// Rewind returns to just after the header.
		assertTrue(cStream.rewind());
		assertEquals(3, cStream.read(abyBuffer, 3));
		assertEquals("HEL", new String(abyBuffer, 0, 3));
		cStream.close();
		// The switch is set through a static call and so outlives this stream; it is turned off so
		// later opens read whole files again.
		JLEInputFileStream.EnableFileSizeIncluded(false);
	}

	@Test
	public void accelerometerSendsValuesInGWithSignFlipped()
	{
		// A shadow accelerometer is added to the sensor manager before listening starts, so the
		// bridge finds a sensor of that type to register for.
		final SensorManager cSensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
		final Sensor cSensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(cSensorManager).addSensor(cSensor);

		// 20000 is passed as the update interval; idle() runs any work this queued on the main
		// looper before isEnabled is checked.
		JLEAccelerometer.startListening(20000);
		idle();
		assertTrue(JLEAccelerometer.isEnabled());
		sendAcceleration(cSensorManager, cSensor);
		// Each axis is divided by G and negated, so G, -2G and 0.5G arrive as -1, 2 and -0.5.
		assertEquals(Arrays.asList("JLEAccelerometer.receiveAccelerationValues(-1, 2, -0.5)"), engine("JLEAccelerometer."));

		JLEAccelerometer.stopListening();
		idle();
		assertFalse(JLEAccelerometer.isEnabled());
		// Stopping must also unregister the listener from the sensor manager, not only clear the
		// enabled flag.
		assertTrue(shadowOf(cSensorManager).getListeners().isEmpty());
	}

	@Test
	public void accelerometerStartedWhilePausedKeepsTheRate() throws Exception
	{
		final SensorManager cSensorManager = (SensorManager) m_activity.getSystemService(Context.SENSOR_SERVICE);
		final Sensor cSensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(cSensorManager).addSensor(cSensor);

		// Pausing first makes startListening run while the activity is paused; the checks below
		// show registration waits until resume.
		m_controller.pause();
		idle();
		JLEAccelerometer.startListening(20000);
		idle();
		// Paused: enabled but not registered, and no events reach the engine.
		assertTrue(JLEAccelerometer.isEnabled());
		assertTrue(shadowOf(cSensorManager).getListeners().isEmpty());

		m_controller.resume();
		idle();
		assertEquals(1, shadowOf(cSensorManager).getListeners().size());
		// The private singleton is read by reflection to check that the delayed registration kept
		// the 20000 passed before the pause.
		final Object cInstance = field(JLEAccelerometer.class, "s_cInstance").get(null);
		assertEquals(20000, field(JLEAccelerometer.class, "m_nUpdateInterval").getInt(cInstance));
		sendAcceleration(cSensorManager, cSensor);
		// One pushed event gives exactly one value report to the engine.
		assertEquals(1, engine("JLEAccelerometer.receiveAccelerationValues(").size());
	}

	@Test
	public void clipboardCopyPutsTheText()
	{
		JLESystemClipboard.copy("friend code 1234");
		final ClipboardManager cClipboard = (ClipboardManager) m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("friend code 1234", cClipboard.getText().toString());
	}

	@Test
	public void textInputEnterSendsTextCutToMaxThenEnd()
	{
		// startInput returns true when a session opens; the cap of 5 limits the text that is sent,
		// not what setText puts in the field.
		assertTrue(startInput("", 5));
		final JLEKeyboardInput cInput = findInput();
		assertNotNull("overlay with the input on the content root", cInput);
		assertTrue(cInput.hasFocus());
		cInput.setText("abcdefgh");
		cInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// With ids 11, 22 and 33 passed to startInput, Enter sends the text under 22 as "abcde"
		// (eight characters cut to five). It then sends the end message under 33 with null and
		// removes the overlay.
		assertEquals(Arrays.asList("JNIUtil.SendMessage(11, 22, \"abcde\")", "JNIUtil.SendMessage(11, 33, null)"),
				engine("JNIUtil.SendMessage("));
		assertEquals(null, findInput());
	}

	@Test
	public void textInputBackOrEmptyEnterSendsEndOnlyAndOneSessionAtATime()
	{
		assertTrue(startInput("old", 10));
		// While a session is open, a second startInput returns false and leaves the first one in
		// place.
		assertFalse("a second session while one is open", startInput("", 10));
		// Back arrives through the pre-IME path and ends the session with only the end message.
		// The empty Enter below does the same, which gives the two identical end messages asserted
		// at the end.
		findInput().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(null, findInput());

		assertTrue(startInput("", 10));
		findInput().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(null, findInput());
		assertEquals(Arrays.asList("JNIUtil.SendMessage(11, 33, null)", "JNIUtil.SendMessage(11, 33, null)"),
				engine("JNIUtil.SendMessage("));
	}

	private boolean startInput(String strText, int nMaxLength)
	{
		// Only the three ids, the initial text and the length cap are checked by these tests; the
		// other arguments are fixed values.
		final boolean bStarted = JLEKeyboardInput.startInput(11, 22, 33, strText, "name", 10, 20, 300, 60, 24, 0xff000000,
				nMaxLength, true, false);
		idle();
		return bStarted;
	}

	/** The input inside the overlay on the first child of the content view, or null. */
	private JLEKeyboardInput findInput()
	{
		// The overlay is searched among the children of the content view's first child. A child
		// matches when it is a ViewGroup whose first child is a JLEKeyboardInput; the method
		// returns null once the overlay is removed, which is how the tests see a session end.
		final ViewGroup cRoot = (ViewGroup) ((ViewGroup) m_activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < cRoot.getChildCount(); i++) {
			final View cChild = cRoot.getChildAt(i);
			if (cChild instanceof ViewGroup && ((ViewGroup) cChild).getChildCount() > 0
					&& ((ViewGroup) cChild).getChildAt(0) instanceof JLEKeyboardInput) {
				return (JLEKeyboardInput) ((ViewGroup) cChild).getChildAt(0);
			}
		}
		return null;
	}

	private static void sendAcceleration(SensorManager cSensorManager, Sensor cSensor)
	{
		// One event with timestamp 1 is sent to every listener currently registered with the
		// shadow sensor manager.
		shadowOf(cSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(cSensor).setValues(new float[] {G, -2 * G, 0.5f * G}).setTimestamp(1).build());
	}

	private static Field field(Class<?> cClass, String strName) throws Exception
	{
		// getDeclaredField finds members declared in that class, private ones included but not
		// inherited ones; setAccessible lets the test read them.
		final Field cField = cClass.getDeclaredField(strName);
		cField.setAccessible(true);
		return cField;
	}

	@Test
	public void accelerometerWithoutSensorServiceLetsTheActivityPauseAndResume()
	{
		// No sensor service: initialize fails and no instance is kept.
		JLEAccelerometer.onDestroy();
		// The anonymous activity answers null for every system service, the sensor service
		// included; onDestroy above clears any earlier state first.
		JLEAccelerometer.onCreate(new Activity()
		{
			@Override
			public Object getSystemService(String strName)
			{
				return null;
			}
		});
		// The test passes when pause and resume complete without throwing and the bridge stays
		// disabled.
		m_controller.pause().resume();
		idle();
		assertFalse(JLEAccelerometer.isEnabled());
	}

	@Test
	public void openingAnAssetOftenKeepsNoMoreFilesOpenThanTheHost() throws Exception
	{
		// The host itself may keep files of a closed asset descriptor: counted first.
		final File cFds = new File("/proc/self/fd");
		// The entries of /proc/self/fd count the descriptors this process has open.
		final int nStart = cFds.list().length;
		for (int i = 0; i < 20; i++) {
			m_activity.getAssets().openFd("data/hello.txt").close();
		}
		// nHost is the descriptor growth from 20 open-and-close cycles through AssetManager.openFd
		// alone, the baseline the stream is measured against.
		final int nHost = cFds.list().length - nStart;
		for (int i = 0; i < 20; i++) {
			final JLEInputFileStream cStream = new JLEInputFileStream();
			assertTrue(cStream.open("data/hello.txt", false));
			cStream.close();
		}
		final int nOpened = cFds.list().length - nStart - nHost;
		// The stream's 20 cycles may add at most nHost + 9 descriptors. Keeping one per open, 20
		// in all, therefore fails unless the host alone leaked more than 10.
		assertTrue("files left open: " + nOpened + ", by the host: " + nHost, nOpened < nHost + 10);
	}
}

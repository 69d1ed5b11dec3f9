/*
 * Covers the storage choice MainActivity asks for before starting the engine. beforeStart runs
 * before the activity is created. It mounts external storage and gives both it and the data
 * directory ample room. For tests whose names begin with "internalData", it also writes a sample
 * file into the internal files folder, which turns the dialog into a move question. The TestName
 * rule supplies that method name. storedChoice reads the saved choice back as the first byte of
 * the config file.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * With external storage mounted and roomy, the storage is chosen in a dialog before the
 * engine starts, and data already installed internally is moved out.
 */
public class StorageTest extends AppTestBase
{
	@Rule
	public TestName m_name = new TestName();

	@Override
	protected void beforeStart() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The same count for total, free and available makes both volumes entirely free.
		final int blocks = 200 * 1024; // 800 MB of 4 kB blocks
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
		// Only the "internalData" tests start with data already installed internally.
		if (m_name.getMethodName().startsWith("internalData")) {
			final File sample = new File(RuntimeEnvironment.getApplication().getFilesDir() + StorageManager.STRSAMPLE);
			sample.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(sample)) {
				out.write(new byte[] { 1, 2, 3 });
			}
		}
	}

	private int storedChoice() throws Exception
	{
		try (FileInputStream in = new FileInputStream(new File(m_activity.getFilesDir() + StorageManager.STR_CONFIG))) {
			// The choice is stored as one byte; read returns -1 if the file is empty.
			return in.read();
		}
	}

	@Test
	public void roomyExternalStorageIsChosenInADialogBeforeTheEngineStarts() throws Exception
	{
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		final String message = shadowOf(dialog).getMessage().toString();
		assertEquals(m_activity.getString(R.string.select_storage), message);
		// The text names the button as the dialog shows it.
		assertTrue(message, message.contains("Choose " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " "));
		// The engine is not initialized until a storage is chosen.
		assertTrue(engine("JLESystem.Initialize(").isEmpty());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// External chosen: the choice is saved and the engine gets the external files folder.
		assertEquals(StorageManager.INSTALLED_EXTERNAL, storedChoice());
		final String initialize = engine("JLESystem.Initialize(").get(0);
		assertTrue(initialize, initialize.contains("\"" + m_activity.getExternalFilesDir(null).getPath() + "\""));
		// The activity was resumed while the dialog showed: the application is resumed as it starts.
		assertTrue(((com.fenvimex.jlengine.JLEApplication) getApplication()).isActive());
	}

	@Test
	public void internalDataIsMovedToExternalStorageWhenChosen() throws Exception
	{
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(m_activity.getString(R.string.move_storage), shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The move runs before the engine starts, so waiting for InitializeJNI also waits for the
		// move.
		awaitStart();
		final Context context = m_activity.getApplicationContext();
		assertTrue(new File(context.getExternalFilesDir(null) + StorageManager.STRSAMPLE).exists());
		assertFalse(new File(context.getFilesDir() + StorageManager.STRSAMPLE).exists());
		assertEquals(StorageManager.INSTALLED_EXTERNAL, storedChoice());
	}

	@Test
	public void internalDataStaysWhenMovingIsRefused() throws Exception
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Refusing keeps the data internal, and the engine still starts once.
		assertEquals(StorageManager.INSTALLED_INTERNAL, storedChoice());
		assertTrue(new File(m_activity.getFilesDir() + StorageManager.STRSAMPLE).exists());
		assertEquals(1, engine("GameApplication.InitializeJNI(").size());
	}

	private Object getApplication() throws Exception
	{
		// Reads the private field by reflection; renaming it makes getDeclaredField throw
		// NoSuchFieldException.
		final java.lang.reflect.Field field = MainActivity.class.getDeclaredField("m_cApplication");
		field.setAccessible(true);
		return field.get(m_activity);
	}

	private void awaitStart() throws Exception
	{
		awaitEngine("GameApplication.InitializeJNI()");
	}
}

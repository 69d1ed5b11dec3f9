/*
 * Checks this package's engine-facing helpers under Robolectric with MainActivity running. It
 * covers LocalNotificationManager's alarm-based scheduling and removal, ScreenShotHandler's cached
 * image, and ExternalStorageManager's public-file writing, copy, rename, delete, free space and
 * mount reporting. Alarms are fired by hand through the shadow alarm manager, and the resulting
 * notifications are read back from the shadow notification manager. Storage tests set the external
 * storage state through ShadowEnvironment and register MediaProviderStandIn under the "media"
 * authority so that media scans can be observed. Because scans finish on another thread,
 * awaitScans polls for them.
 */
package com.fenvimex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.fenvimex.animalcollections.AppTestBase;
import com.fenvimex.animalcollections.MainActivity;
import com.fenvimex.animalcollections.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.MediaProviderStandIn;

/**
 * Local notifications and the SD helpers as the engine calls them, with MainActivity started.
 */
public class UtilServicesTest extends AppTestBase
{
	@Test
	public void notificationIsScheduledPostedAndRemoved()
	{
		// Taken before scheduling, so the trigger time minus lNow is 60 s plus the time the call
		// took, which the 5000 ms tolerance covers.
		final long lNow = System.currentTimeMillis();
		// The delay is in seconds: 60 gives a trigger about 60000 ms ahead.
		LocalNotificationManager.scheduleNotification(7, 60, "Your animals are hungry", "Feed them", null);
		final ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, cAlarm.getType());
		assertTrue(Math.abs(cAlarm.getTriggerAtMs() - lNow - 60000) < 5000);
		// The alarm's PendingIntent targets the LocalNotificationManager class itself.
		assertEquals(LocalNotificationManager.class.getName(),
				shadowOf(cAlarm.operation).getSavedIntent().getComponent().getClassName());

		// fireAlarm delivers the saved intent, and idle() runs the work that delivery queued,
		// which posts notification id 7.
		cAlarms.fireAlarm(cAlarm);
		idle();
		final Notification cNotification = notifications().getNotification(7);
		assertEquals(R.drawable.icon, cNotification.icon);
		assertEquals("Your animals are hungry", cNotification.tickerText.toString());
		assertEquals("Feed them", cNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MainActivity, since its content intent is an activity
		// intent for that class.
		assertTrue(shadowOf(cNotification.contentIntent).isActivityIntent());
		assertEquals(MainActivity.class.getName(),
				shadowOf(cNotification.contentIntent).getSavedIntent().getComponent().getClassName());

		LocalNotificationManager.scheduleNotification(7, 60, "again", null, null);
		// removeNotification cancels both the alarm just scheduled and the notification already
		// posted with that id.
		LocalNotificationManager.removeNotification(7);
		assertTrue(cAlarms.getScheduledAlarms().isEmpty());
		assertNull(notifications().getNotification(7));
	}

	@Test
	public void notificationIdsKeepOneAlarmEachAndNothingWhileStopped()
	{
		final ShadowAlarmManager cAlarms = shadowOf((AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE));
		LocalNotificationManager.scheduleNotification(1, 60, "first", null, null);
		// Scheduling id 1 again replaces its alarm, so three calls leave two alarms, and firing
		// them shows the second text for id 1.
		LocalNotificationManager.scheduleNotification(1, 120, "second", null, null);
		LocalNotificationManager.scheduleNotification(2, 30, "other", null, null);
		final List<ShadowAlarmManager.ScheduledAlarm> acScheduled = cAlarms.getScheduledAlarms();
		assertEquals(2, acScheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm cAlarm : acScheduled) {
			cAlarms.fireAlarm(cAlarm);
		}
		idle();
		assertEquals("second", notifications().getNotification(1).tickerText.toString());
		assertEquals("other", notifications().getNotification(2).tickerText.toString());

		// pause().stop() leaves the activity stopped, and scheduling then sets no alarm;
		// restart().resume() returns the activity to running afterwards.
		m_controller.pause().stop();
		LocalNotificationManager.scheduleNotification(3, 60, "stopped", null, null);
		assertTrue(cAlarms.getScheduledAlarms().isEmpty());
		m_controller.restart().resume();
	}

	@Test
	public void sdHelpersWriteCopyRenameDeleteAndReport() throws Exception
	{
		final MediaProviderStandIn cMedia = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		// Storage must read as mounted for writes to go through; the last test shows the read-only
		// state refusing them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File cRoot = Environment.getExternalStorageDirectory();

		// Screenshot bytes: the cached image comes back as PNG.
		final Bitmap cShot = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		cShot.eraseColor(Color.RED);
		// The PNG goes to the file ScreenShotHandler uses for "shot.png", so getScreenShot has a
		// cached image to return.
		try (FileOutputStream cOut = new FileOutputStream(ScreenShotHandler.getScreenShotFile(m_activity, "shot.png"))) {
			cShot.compress(Bitmap.CompressFormat.PNG, 100, cOut);
		}
		final byte[] abyPng = ScreenShotHandler.getScreenShot(m_activity, "shot.png");
		final Bitmap cDecoded = BitmapFactory.decodeByteArray(abyPng, 0, abyPng.length);
		assertEquals(4, cDecoded.getWidth());
		assertEquals(3, cDecoded.getHeight());
		// A name with no cached file gives null.
		assertNull(ScreenShotHandler.getScreenShot(m_activity, "none.png"));

		// Public files are numbered and handed to the media scanner.
		assertTrue(ExternalStorageManager.WritePublicFile(m_activity, "AnimalShots", abyPng));
		assertTrue(ExternalStorageManager.WritePublicFile(m_activity, "AnimalShots", abyPng));
		final File cFirst = new File(cRoot, "AnimalShots/JAPANLIFE1.PNG");
		final File cSecond = new File(cRoot, "AnimalShots/JAPANLIFE2.PNG");
		assertArrayEquals(abyPng, Files.readAllBytes(cFirst.toPath()));
		assertEquals(cSecond, ExternalStorageManager.GetCurrentScreenShot());
		// Both new files must be scanned, in write order.
		awaitScans(cMedia, Arrays.asList(cFirst.getAbsolutePath(), cSecond.getAbsolutePath()));

		final File cCopy = new File(cRoot, "AnimalShots/copy.png");
		final File cMoved = new File(cRoot, "AnimalShots/moved.png");
		assertTrue(ExternalStorageManager.CopyFile(cFirst.getPath(), cCopy.getPath()));
		assertArrayEquals(abyPng, Files.readAllBytes(cCopy.toPath()));
		assertTrue(ExternalStorageManager.RenameFile(cCopy.getPath(), cMoved.getPath()));
		assertFalse(cCopy.exists());
		assertTrue(cMoved.exists());
		// After the rename the copy's source no longer exists, so copying it returns false.
		assertFalse(ExternalStorageManager.CopyFile(cCopy.getPath(), cMoved.getPath()));
		// Given the folder, DeletePublicFile removes its contents but leaves the folder itself,
		// which then lists 0 entries.
		assertTrue(ExternalStorageManager.DeletePublicFile(new File(cRoot, "AnimalShots").getPath()));
		assertEquals(0, new File(cRoot, "AnimalShots").list().length);

		// Free space past int range.
		ShadowStatFs.registerStats(cRoot, 2000000, 1000000, 1000000);
		// registerStats takes the total, free and available block counts. The expected value is
		// the 1000000 available blocks times the shadow's block size, computed as a long.
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, ExternalStorageManager.GetFreeSpace());

		// The unmount and mount broadcasts reach the engine.
		m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(cRoot)));
		// Sent in this order, the broadcasts must reach the engine as false, then true.
		m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(cRoot)));
		idle();
		assertEquals(Arrays.asList("ExternalStorageManager.SetMounted(false)", "ExternalStorageManager.SetMounted(true)"),
				engine("ExternalStorageManager.SetMounted("));
	}

	@Test
	public void screenshotScanReleasesTheMediaProvider() throws Exception
	{
		final MediaProviderStandIn cMedia = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A provider client that is not closed keeps its CloseGuard open.
		ShadowCloseGuard.reset();
		// A single written byte is enough to start one media scan.
		assertTrue(ExternalStorageManager.WritePublicFile(m_activity, "AnimalShots", new byte[] {1}));
		awaitScans(cMedia, Arrays.asList(ExternalStorageManager.GetCurrentScreenShot().getAbsolutePath()));
		final long lEnd = System.currentTimeMillis() + 10000;
		// Polls every 20 ms for up to 10 s, giving the scan thread time to finish. The test fails
		// if any CloseGuard error is still recorded after that.
		while (!ShadowCloseGuard.getErrors().isEmpty() && System.currentTimeMillis() < lEnd) {
			Thread.sleep(20);
		}
		assertEquals(0, ShadowCloseGuard.getErrors().size());
	}

	@Test
	public void publicFolderIsThisAppsAndUnmountedStorageRefuses()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File cRoot = Environment.getExternalStorageDirectory();
		// With true, the directory is created under this app's folder in external storage and its
		// absolute path is returned.
		final String strPath = ExternalStorageManager.CheckCreateDirectory("save/slot1", true);
		assertEquals(new File(cRoot, "Android/data/com.fenvimex.animalcollections/save/slot1").getAbsolutePath(), strPath);
		assertTrue(new File(strPath).isDirectory());
		// A missing path gives -1, while an existing directory gives a positive time.
		assertEquals(-1, ExternalStorageManager.GetFileModifiedTimeExternal("save/none.dat"));
		assertTrue(ExternalStorageManager.GetFileModifiedTimeExternal("save/slot1") > 0);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only storage counts as unavailable: no directory path is returned, the write fails
		// and the target folder is never created.
		assertNull(ExternalStorageManager.CheckCreateDirectory("save", true));
		assertFalse(ExternalStorageManager.WritePublicFile(m_activity, "AnimalShots", new byte[] {1}));
		assertFalse(new File(cRoot, "AnimalShots").exists());
	}

	private ShadowNotificationManager notifications()
	{
		// The shadow of the activity's notification manager, used to read posted notifications by
		// id.
		return shadowOf((NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The scan runs on a background thread: waits up to 10 s for the media provider to see the paths. */
	private static void awaitScans(MediaProviderStandIn cMedia, List<String> astrPaths) throws InterruptedException
	{
		final long lEnd = System.currentTimeMillis() + 10000;
		// Each pass runs pending main-looper work with idle(), then sleeps 20 ms before checking
		// again.
		while (!cMedia.getScanned().containsAll(astrPaths) && System.currentTimeMillis() < lEnd) {
			idle();
			Thread.sleep(20);
		}
		// The final check is list equality, so the recorded scans must match in order with no
		// extras; a timeout also ends up failing here.
		assertEquals(astrPaths, cMedia.getScanned());
	}
}

package com.fenvimex.animalcollections;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.fenvimex.platform.gcm.GcmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import stubs.MarketBillingServiceStandIn;
import stubs.PlatformServer;

/**
 * The start command: runs the app's launcher activity in Robolectric to resumed, prints what the
 * engine stand-in received (its own lines) and the storage chosen, then finishes it.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start() throws IOException
	{
		// The host's part: a device id for analytics, and the platform server stand-in on loopback,
		// which also takes the analytics uploads.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		final PlatformServer platform = new PlatformServer("animalcollections", "salt-of-the-game");
		platform.start();
		System.setProperty(MainActivity.PROPERTY_ANALYTICS_URL, platform.analyticsUrl());
		// The market billing service the purchase code binds is the stand-in (it answers unpaid)
		MarketBillingServiceStandIn.install(RuntimeEnvironment.getApplication());
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The engine's part of the platform log-in, against the platform server stand-in.
		NBConnectInterface.InitConst(0, platform.url(), "animalcollections", "salt-of-the-game");
		for (int i = 0; i < 500 && GcmManager.GetInstance() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		System.out.println("launch: platform log-in " + NBConnectInterface.getInstance().isLoggedIn());
		final File config = new File(activity.getFilesDir() + StorageManager.STR_CONFIG);
		if (config.exists()) {
			try (FileInputStream in = new FileInputStream(config)) {
				final int storage = in.read();
				System.out.println("launch: storage chosen " + (storage == StorageManager.INSTALLED_EXTERNAL ? "external" : "internal"));
			}
		} else {
			System.out.println("launch: storage dialog shown");
		}
		activity.finish();
		controller.pause().stop().destroy();
		platform.stop();
		System.out.println("launch: finished");
	}
}

/*
 * Checks the values the engine reads from the system: app version, current locale, unique device
 * id, and external folders and free space. Tests change the JVM default locale, secure settings,
 * telephony permission and the external storage state, restoring the locale and the permission
 * afterwards.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenvimex.jlengine.JLESystem;
import com.fenvimex.jlengine.JLESystemUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Locale;

/**
 * What the engine asks of the system through JLESystem and JLESystemUtil.
 */
public class SystemInfoTest extends AppTestBase
{
	@Test
	public void systemGettersGiveTheAppsVersionLocaleAndUniqueId()
	{
		final JLESystem system = JLESystem.GetInstance();
		assertEquals("1.0.0", JLESystemUtil.getVersion(m_activity));

		final Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			// Japan yields only the language, "ja", while US yields language and country, "en_US".
			assertEquals("ja", system.GetCurrentLocale());
			Locale.setDefault(Locale.US);
			assertEquals("en_US", system.GetCurrentLocale());
		} finally {
			// The default locale is JVM-wide, so it is restored for the tests that follow.
			Locale.setDefault(locale);
		}

		Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The unique id is the ANDROID_ID setting here.
		assertEquals("0123456789abcdef", JLESystemUtil.generateUniqueId(m_activity));
	}

	@Test
	public void unmountedExternalStorageGivesNoFoldersAndNoSpace()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		final JLESystem system = JLESystem.GetInstance();
		// Unmounted storage gives empty folder strings and zero available space.
		assertEquals("", system.GetExternalDir());
		assertEquals("", system.GetExternalCacheDir());
		assertEquals(0, JLESystem.getExternalAvailableStorage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounting again gives the real external files folder.
		assertEquals(m_activity.getExternalFilesDir(null).getPath(), system.GetExternalDir());
	}

	@Test
	public void uniqueIdWithoutPhoneStateRightIsTheAndroidId()
	{
		final TelephonyManager telephony = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		// A device id is set but the right to read it is withheld, so the id falls back to
		// ANDROID_ID.
		shadowOf(telephony).setReadPhoneStatePermission(false);
		try {
			Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "fedcba9876543210");
			assertEquals("fedcba9876543210", JLESystemUtil.generateUniqueId(m_activity));
		} finally {
			// Restored in finally so later tests keep the permission.
			shadowOf(telephony).setReadPhoneStatePermission(true);
		}
	}
}

package com.fenvimex.platform.data;

import android.app.Activity;
import android.content.Context;

import com.fenvimex.platform.NBPlatformInterface;

/**
 * Keeps the game's platform interface and the activity in front (main or dashboard). The login
 * thread calls it too, so every member is synchronized.
 */
public final class NBContextManager {
	public enum ESTATE {
		ESTATE_MAIN,
		ESTATE_DASHBOARD
	}

	private static NBContextManager s_cInstance = null;

	private NBPlatformInterface m_cMainActivity = null;
	private Activity m_cDashboardActivity = null;
	private ESTATE m_eState = ESTATE.ESTATE_MAIN;

	private NBContextManager() {
	}

	public static synchronized NBContextManager getInstance() {
		if (s_cInstance == null)
			s_cInstance = new NBContextManager();
		return s_cInstance;
	}

	public synchronized void registerMainActivity(NBPlatformInterface cMainActivity) {
		m_cMainActivity = cMainActivity;
	}

	public synchronized NBPlatformInterface getMainActivity() {
		return m_cMainActivity;
	}

	/** The dashboard activity while it exists, null once it is gone. */
	public synchronized void registerDashboardActivity(Activity cDashboardActivity) {
		m_cDashboardActivity = cDashboardActivity;
	}

	public synchronized Activity getDashboardActivity() {
		return m_cDashboardActivity;
	}

	public synchronized void setCurrentContextState(ESTATE eState) {
		m_eState = eState;
	}

	/** The application context of the registered game, or null before registration. */
	public synchronized Context getContext() {
		return (m_cMainActivity != null) ? m_cMainActivity.getContext() : null;
	}

	/** The activity in front: the dashboard while it shows, else the game's main activity. */
	public synchronized Activity getActivity() {
		if (m_eState == ESTATE.ESTATE_DASHBOARD && m_cDashboardActivity != null) {
			return m_cDashboardActivity;
		}
		return (m_cMainActivity != null) ? m_cMainActivity.getActivity() : null;
	}

	public void onReceiveDeviceInfo(String szDevice) {
		NBPlatformInterface cMain = getMainActivity();
		if (cMain != null) {
			cMain.onReceiveDeviceInfo(szDevice);
		}
	}

	public void onReceiveFenvimexId(String szFenvimexId) {
		NBPlatformInterface cMain = getMainActivity();
		if (cMain != null) {
			cMain.onReceiveFenvimexId(szFenvimexId);
		}
	}

	public void onRegistrationCompleted() {
		NBPlatformInterface cMain = getMainActivity();
		if (cMain != null) {
			cMain.onRegistrationCompleted();
		}
	}
}

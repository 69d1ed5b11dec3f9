package com.fenvimex.platform.launcher;

import android.view.View;

/**
 * What the platform tells the game: log-in results, dashboard shown and hidden, registration.
 */
public interface NBConnectDelegate {
	public void onPlayerLoggedOutWithNewFenvimexId(String strNewFenvimexId);
	public void onDashboardOpened(View fenvimexPlatformRootView);
	public void onDashboardClosed(View fenvimexPlatformRootView);
	public void onRegistrationCompleted();
	public void onReceiveDeviceInfo(String deviceID);
	public void onReceiveFenvimexId(String fenvimexId);
	public int getContentViewResource();
}

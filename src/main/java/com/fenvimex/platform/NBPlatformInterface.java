/*
 * Joins the NBConfig and NBConnectDelegate contracts and adds getters for the Android Activity and
 * Context an implementer supplies.
 */
package com.fenvimex.platform;

import android.app.Activity;
import android.content.Context;

import com.fenvimex.platform.data.NBConfig;
import com.fenvimex.platform.launcher.NBConnectDelegate;

public interface NBPlatformInterface extends NBConfig, NBConnectDelegate {
	public Activity getActivity();
	public Context getContext();
}

/*
 * Holds one eagerly built instance whose only setting is the log tag that the platform classes
 * share.
 */
package com.fenvimex.platform.data;

/**
 * Settings shared by the platform classes.
 */
public final class NBSettings {
	private static final NBSettings s_cInstance = new NBSettings();
	private static final String LOG_TAG = "Platform";

	private NBSettings() {
	}

	public static NBSettings GetInstance() {
		return s_cInstance;
	}

	public String getLogTag() {
		return LOG_TAG;
	}
}

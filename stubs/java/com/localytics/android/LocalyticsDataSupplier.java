/*
 * Stand-in for the Localytics SDK's com.localytics.android.LocalyticsDataSupplier: the app's hook
 * that rewrites each stored event before it is uploaded.
 */
package com.localytics.android;

import org.json.JSONException;
import org.json.JSONObject;

public interface LocalyticsDataSupplier
{
	/** Gives the record to upload for a stored event; throws when the event cannot be rewritten. */
	JSONObject prepareLogEvent(JSONObject cStoredEvent) throws JSONException;
}

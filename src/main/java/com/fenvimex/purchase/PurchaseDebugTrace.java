/*
 * Writes purchase messages to the Android log under one tag: Log at info level, Info at debug,
 * Error at error, until Disable clears the volatile flag.
 */
package com.fenvimex.purchase;

import android.util.Log;

/**
 * Logging of the purchase code. Silent for good once Disable() has run.
 */
public final class PurchaseDebugTrace
{
	private static final String TAG = "FenvimexPurchase";

	private static volatile boolean s_bEnabled = true;

	public static void Disable()
	{
		s_bEnabled = false;
	}

	public static void Log(String strMsg)
	{
		if (s_bEnabled)
		{
			// String.valueOf turns a null message into "null".
			Log.i(TAG, String.valueOf(strMsg));
		}
	}

	public static void Info(String strMsg)
	{
		if (s_bEnabled)
		{
			Log.d(TAG, String.valueOf(strMsg));
		}
	}

	public static void Error(String strMsg)
	{
		if (s_bEnabled)
		{
			Log.e(TAG, String.valueOf(strMsg));
		}
	}
}

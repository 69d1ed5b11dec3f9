package com.fenvimex.jlengine;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Androidデバイスの情報を取得するための、ネイティブから触られるための
 * static method のみを集めた class
 * 
 */
public final class JLESystemUtil
{


	/**
	 * アプリのバージョンを取得する.
	 * @param cMainActivity ネイティブアプリを実装したActivity
	 * @return アプリのバージョン
	 */
	public static String getVersion(final Context cMainActivity)
	{
		String strVersion;
		try{
			// Returns an empty string rather than null when the version cannot be read.
			strVersion = cMainActivity.getPackageManager().getPackageInfo(cMainActivity.getPackageName(), 0).versionName;
		}catch(Throwable e){
			DebugTrace.Error("unable to retrieve application version : " + e);
			strVersion = "";
		}
		return strVersion;
	}

	/**
	 * ユニークIDを生成する.
	 * @param cMainActivity ネイティブアプリを実装したActivity
	 * @return ユニークID
	 */
	public static String generateUniqueId(final Context cMainActivity)
	{
		String strUniqueId = null;

		TelephonyManager cTelephonyManager = (TelephonyManager)cMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		if(cTelephonyManager != null)
		{
			// Falls back to ANDROID_ID when there is no telephony service, no device ID or no
			// right to read it. The result can still be null, which callers must handle.
			try {
				strUniqueId = cTelephonyManager.getDeviceId();
			} catch (SecurityException e) {
			}
		}
		if(strUniqueId == null)
		{
			strUniqueId = Settings.Secure.getString(cMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if(strUniqueId == null)
		{
			DebugTrace.Error("unable to generate unique identifier");
		}
		return strUniqueId;
	}

};

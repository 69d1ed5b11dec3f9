/*
 * Singleton that ties together the platform's login, its WebView cookies and its dashboard screen.
 * onCreate must run first. It creates the cookie managers and the stash table, removes every
 * WebView cookie and fetches the NBDeviceAuth instance that the login and session methods use.
 * doLogin, run directly by login or on a new thread by loginInBackground, retries the device-info
 * and id requests through NBDeviceAuth and reports each result to NBContextManager. The dashboard
 * methods start or finish NBDashboardActivity, and the reward methods keep one claimed flag per
 * URL in the default SharedPreferences.
 */
package com.fenvimex.platform.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.launcher.NBDashboardActivity;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NBConnect {
	/* singleton */
	private static NBConnect s_cInstance;
	/**
	 * Extra key under which openDashboardScreenTourPage passes its bundle of JavaScript strings to
	 * the dashboard.
	 */
	public static final String INTENT_EXTRA_KEY_JAVASCRIPT = "com.fenvimex.platform.data.NBConnect.INTENT_EXTRA_KEY_JAVASCRIPT";
	enum ESTATE {
		ESTATE_GAME,
		ESTATE_PLATFORM
	}
	private NBDeviceAuth m_cNBDeviceAuth = null;
	/**
	 * Maps a base URL to the cookie string captured by stashCookie, for unstashCookie to restore.
	 * The map is created in onCreate.
	 */
	private Hashtable<String, String> m_cHashtableCookies;
	private CookieManager m_cCookieManager;
	private CookieSyncManager m_cCookieSyncManager;
	/**
	 * Changed through setLoginRetries; -1 is the only negative value stored, and it means no
	 * limit.
	 */
	private int m_iLoginRetries = 5;
	private ESTATE m_eState;
	private boolean m_bSessionValid;
	private boolean m_bLoggedIn;
	/**
	 * Set by onResume and cleared by onPause.
	 */
	private boolean m_bIsDashboardOpen;

	/**
	 * Requires onCreate. A null URL, or a URL with no current cookie, leaves any earlier stash
	 * entry for that URL unchanged.
	 */
	public synchronized void stashCookie(String szBaseUrl) {
		if (szBaseUrl != null) {
			String szCookie = m_cCookieManager.getCookie(szBaseUrl);
			if (szCookie != null) {
				m_cHashtableCookies.put(szBaseUrl, szCookie);
				JLogger.d("Platform", "Cookie: stashing: " + szBaseUrl + " > "
						+ szCookie);
			}
		}
	}

	public synchronized void unstashCookie(String szBaseUrl) {
		if (szBaseUrl != null) {
			String szCookie = m_cHashtableCookies.get(szBaseUrl);
			JLogger.d("Platform", "Cookie: unstashing: " + szBaseUrl + " > "
					+ szCookie);
			m_cCookieManager.setCookie(szBaseUrl, szCookie);
			// The sync pushes the restored cookie to the WebView store before it is read back for
			// the log line.
			m_cCookieSyncManager.sync();
			JLogger.d("Platform",
					"Cookie: now: " + szBaseUrl + " > "
							+ m_cCookieManager.getCookie(szBaseUrl));
		}
	}

	/**
	 * Passing false clears the WebView cookies but keeps the stash, so unstashCookie can restore
	 * them later.
	 */
	public void removeAllCookie(boolean bClearStash) {
		JLogger.v(NBSettings.GetInstance().getLogTag(),
				"Cookie: NBConnect remove all cookies");
		m_cCookieManager.removeAllCookie();
		if (bClearStash) {
			m_cHashtableCookies.clear();
		}
	}

	public void onCreate() {
		m_cCookieSyncManager = CookieSyncManager
				.createInstance(NBContextManager.getInstance().getContext());
		m_cCookieManager = CookieManager.getInstance();
		m_cHashtableCookies = new Hashtable<String, String>();
		CookieSyncManager.createInstance(NBContextManager.getInstance()
				.getContext());
		// Each onCreate starts with no WebView cookies and an empty stash.
		removeAllCookie(true);

		// getDevice needs the context and the main activity to be registered in NBContextManager
		// by this point.
		m_cNBDeviceAuth = getDevice();

		JLogger.e("Platform", "NBConnect.onCreate");
	}

	public void onResume() {
		JLogger.e("Platform", "NBConnect.onResume");
		m_bIsDashboardOpen = true;
		// WebView cookie syncing runs only between onResume and onPause.
		m_cCookieSyncManager.startSync();
	}

	public void onPause() {
		JLogger.e("Platform", "NBConnect.onPause");
		m_bIsDashboardOpen = false;
		m_cCookieSyncManager.stopSync();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		JLogger.e("Platform", "NBConnect.onActivityResult");
	}
	
	/**
	 * Two blocking retry loops run in turn: device info, then the Fenvimex id. With m_iLoginRetries
	 * at 5, each loop makes up to 6 attempts (0 to 5); at -1 it repeats until a non-empty value
	 * arrives. An exception is logged and counts as a failed attempt. The context manager is
	 * always notified, with "" in place of null.
	 */
	private void doLogin() {
		String szDevice = null;
		int iRetries = 0;
		do {
			try {
				
				Context context = NBContextManager.getInstance().getContext();
				szDevice = NBDeviceAuth.GetInstance(context).getDeviceInfoFromLocal();
				if (context != null) {
					// The server is asked only when no device info is stored locally; the local
					// value is then read again.
					if ((szDevice == null) || (TextUtils.isEmpty(szDevice))) {
						NBDeviceAuth.GetInstance(context).requestDeviceInfoFromServer();
					}
					szDevice = NBDeviceAuth.GetInstance(context).getDeviceInfoFromLocal();
				}
				
				JLogger.e("Platform", "retrying : " + iRetries + " requestDeviceInfoFromServer = " + szDevice);
			} catch (Exception e) {
					JLogger.e("Platform", "NBConnect.login exception: " + e.getMessage(), e);
			}
			
			// The limit is checked after an attempt, so a limit of 0 still makes one attempt.
			if (m_iLoginRetries > -1 && iRetries >= m_iLoginRetries) {
				break;
			}
			iRetries++;
			
		} while ((szDevice == null) || (TextUtils.isEmpty(szDevice)));
		
		if (szDevice == null) szDevice = "";
		
		// Notify the context manager
		NBContextManager.getInstance().onReceiveDeviceInfo(szDevice);
		
		
		String szFenvimexId = null;
		iRetries = 0;
		do {
			try {
				// login
				Context context = NBContextManager.getInstance().getContext();
				if (context != null) {
					NBDeviceAuth.GetInstance(context).requestFenvimexIdFromServer();
					szFenvimexId = NBDeviceAuth.GetInstance(context).getFenvimexId();
				}
				
				JLogger.e("Platform", "retrying : " + iRetries + " requestFenvimexIdFromServer = " + szFenvimexId);
			} catch (Exception e) {
				JLogger.e("Platform", "NBConnect.login exception: " + e.getMessage(), e);
			}

			if (m_iLoginRetries > -1 && iRetries >= m_iLoginRetries) {
				break;
			}
			iRetries++;
			
		} while ((szFenvimexId == null) || (TextUtils.isEmpty(szFenvimexId)));
		

		// This is set before the notification below, so isLoggedIn already reflects this attempt
		// when onReceiveFenvimexId runs.
		if (szFenvimexId != null) m_bLoggedIn = true;
		else m_bLoggedIn = false;
		
		if (szFenvimexId == null) {
			szFenvimexId = "";
		}
		
		NBContextManager.getInstance().onReceiveFenvimexId(szFenvimexId);
	}
	
	/** Same as login, except it happens in a background thread */
	public void loginInBackground() {
		// The caller gets no result; the outcome arrives through the NBContextManager callbacks
		// and isLoggedIn.
		Thread t = new Thread(new Runnable() {
		    public void run() {
		    	doLogin();
		    }
		  });
		  t.start();
	}
	
	/** This function will perform a blocking network call, so be sure to call it in a background thread */
	public boolean login() {
		doLogin();
		
		// Returns the flag that doLogin just set.
		return m_bLoggedIn;
	}

	/**
	 * This function will perform a blocking network call, so be sure to call it
	 * in a background thread
	 */
	public boolean validateSession() {
		// The id is cached before the refresh and compared with the one held afterwards. For
		// example, a cached abc against a refreshed abc gives true, and against xyz gives false. A
		// null or empty cached id always gives false. Requires onCreate to have set
		// m_cNBDeviceAuth.
		String szFenvimexId = m_cNBDeviceAuth.getFenvimexId();
		m_cNBDeviceAuth.requestFenvimexIdFromServer();
		m_bSessionValid = false;
		if ((szFenvimexId != null) && (!TextUtils.isEmpty(szFenvimexId))) {
			m_bSessionValid = szFenvimexId.equals(m_cNBDeviceAuth.getFenvimexId());
		}
		JLogger.e("Platform", "validateSession fenvimexId: " + szFenvimexId
				+ " server fenvimexId: " + m_cNBDeviceAuth.getFenvimexId());
		return m_bSessionValid;
	}

	/**
	 * The instance is created on the first call; onCreate still has to run before the cookie and
	 * session methods are used.
	 */
	public static NBConnect getInstance() {
		/* singleton */
		if (s_cInstance == null)
			s_cInstance = new NBConnect();
		return s_cInstance;
	}

	/**
	 * The instance is fetched and given the main activity's app id only on the first call; later
	 * calls return the cached instance.
	 */
	public NBDeviceAuth getDevice() {
		if (m_cNBDeviceAuth == null) {
			Context context = NBContextManager.getInstance().getContext();
			m_cNBDeviceAuth = NBDeviceAuth.GetInstance(context);
			if (m_cNBDeviceAuth == null) {
				JLogger.e("Platform",
						"NBConnect.getDevice ERROR! m_cNBDeviceAuth is NULL!");
			}
			if (NBContextManager.getInstance().getMainActivity() == null) {
				JLogger.e(
						"Platform",
						"NBConnect.getDevice ERROR! MainActivity is NULL, you must register MainActivity in NBContextManager");
			}

			NBPlatformInterface mainActivity = NBContextManager.getInstance()
					.getMainActivity();
			m_cNBDeviceAuth.setAppId(mainActivity.getAppId());
		}
		return m_cNBDeviceAuth;
	}

	public boolean isLoggedIn() {
		return m_bLoggedIn;
	}
	
	/** Set the number of login retries. A negative value retries forever */
	public void setLoginRetries(int iRetries) {
		if (iRetries < 0) m_iLoginRetries = -1;
		else m_iLoginRetries = iRetries;
	}

	public String getFenvimexId() {
		JLogger.d("Platform", "NBConnect.getFenvimexId");
		JLogger.d("Platform", "device auth " + m_cNBDeviceAuth + " id: "
				+ (m_cNBDeviceAuth != null ? m_cNBDeviceAuth.getFenvimexId() : null) + " login: " + m_bLoggedIn);
		// Returns null until a login has set m_bLoggedIn, even if the device auth already holds an
		// id.
		return (m_cNBDeviceAuth != null && m_bLoggedIn) ? m_cNBDeviceAuth
				.getFenvimexId() : null;
	}

	public String getPersonString() {
		return (m_cNBDeviceAuth != null && m_bLoggedIn) ? m_cNBDeviceAuth
				.getPerson() : null;
	}

	public String getPersonStringSignature() {
		return (m_cNBDeviceAuth != null && m_bLoggedIn) ? m_cNBDeviceAuth
				.getPersonSignature() : null;
	}

	public boolean isRegistered() {
		return (m_cNBDeviceAuth != null) ? m_cNBDeviceAuth.isUserRegistered()
				: false;
	}

	/**
	 * Builds one script that points the dashboard page at the full URL followed by the tour
	 * fragment, stored under key 0.
	 */
	public void openDashboardScreenTourPage() {
		// Build a javascript to open Tour page
		NBPlatformInterface activity = NBContextManager.getInstance()
				.getMainActivity();
		String szUrl = activity.getServerUrlFull()
				+ activity.getServerPathTour();
		String szJavascript = "window.location=\'" + szUrl + "\';";
		Hashtable<String, String> pJavascripts = new Hashtable<String, String>();
		pJavascripts.put("0", szJavascript);

		openDashboardScreen(INTENT_EXTRA_KEY_JAVASCRIPT, pJavascripts);
	}

	public void openDashboardScreen(String szIntentExtraKey,
			Hashtable<String, String> pIntentExtraValue) {
		// Set bundle parameters
		Bundle pBundle = new Bundle();
		// A null table gives an empty bundle, which is still attached under the key.
		if (pIntentExtraValue != null) {
			Set<Map.Entry<String, String>> elements = pIntentExtraValue
					.entrySet();
			for (Map.Entry<String, String> element : elements) {
				pBundle.putString(element.getKey(), element.getValue());
			}
		}

		openDashboardScreen(szIntentExtraKey, pBundle);
	}

	public void openDashboardScreen(String szIntentExtraKey, Bundle pIntentExtraValue) {
		// The dashboard starts from the activity in front; the bundle goes under the key given.
		Activity cActivity = NBContextManager.getInstance().getActivity();
		Intent cIntent = new Intent(cActivity, NBDashboardActivity.class);
		if (szIntentExtraKey != null) {
			cIntent.putExtra(szIntentExtraKey, pIntentExtraValue);
		}
		cActivity.startActivity(cIntent);
	}
	
	public void openDashboardScreen() {
		// The cast selects the Bundle overload, since a bare null would match both
		// openDashboardScreen variants.
		openDashboardScreen(null, (Bundle)null);
	}

	public void closeDashboardScreen() {
		// finish is posted to the dashboard's UI thread, so this can be called from any thread. It
		// does nothing when no dashboard activity is registered.
		final Activity cDashboard = NBContextManager.getInstance().getDashboardActivity();
		if (cDashboard != null) {
			cDashboard.runOnUiThread(new Runnable() {
				public void run() {
					cDashboard.finish();
				}
			});
		}
	}

	public synchronized boolean isDashboardOpen() {
		return m_bIsDashboardOpen;
	}

	public void giveRegistrationReward() {
		// The completion is reported only when a main activity is registered.
		if (NBContextManager.getInstance().getMainActivity() != null) {
			NBContextManager.getInstance().onRegistrationCompleted();
		}
	}

	public void giveRegistrationRewardSuccess() {
	}

	public void giveRegistrationRewardFail() {
	}

	/**
	 * Treats its argument as a package name. It returns true when getPackageInfo finds an
	 * installed package with that name, and false on NameNotFoundException.
	 */
	public boolean canOpenUrl(String szPackageName) {
		Activity currentActivity = NBContextManager.getInstance().getActivity();
		PackageManager packageManager = currentActivity.getPackageManager();
		try {
			packageManager.getPackageInfo(szPackageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Codes per entry: 0 for not installed, 1 for installed and not yet claimed, 2 for installed
	 * and claimed. A list naming the same entry twice yields one map key.
	 */
	public HashMap<String, String> checkGamesRewardsClaimed(List<String> gameURLs){
		
		HashMap<String, String> result = new HashMap<String, String>();
		
		for (String szUrl : gameURLs) {
			boolean bOpen = canOpenUrl(szUrl);
			if(!bOpen){
				result.put(szUrl, "0");
			} else{
				if(isGameRewardClaimedForURL(szUrl)){
					result.put(szUrl, "2");
				} else {
					result.put(szUrl, "1");
				}
				
			}
		}
		return result;
	}
	
	/**
	 * The key is gamerewards_ followed by the argument. Any stored int counts as claimed, and -1
	 * is the default that marks an absent key.
	 */
	public boolean isGameRewardClaimedForURL(String szUrl) {
		
		Context currentContext = NBContextManager.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentContext);
		String szKey = "gamerewards_"+szUrl;
		
		int iReward =  prefs.getInt(szKey, -1); 
		if(iReward == -1){
			return false;
		} else {
			return true;
		}
	}
	
	public void setGameRewardClaimedForURL(String szUrl) {
		Context currentContext = NBContextManager.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentContext);
		String szKey = "gamerewards_"+szUrl;
		// commit writes to storage synchronously, so the flag is saved before this returns.
		prefs.edit().putInt(szKey, 1).commit();
	}
}

/*
 * Adapts one Activity to NBPlatformInterface so the NBConnect layer can read its server settings
 * and send it callbacks. onCreate must run first to build the single static instance. InitConst
 * then stores the server type, URL, app id and hash on that instance, registers it with
 * NBContextManager, and starts NBConnect with a background login. Most other calls forward to
 * NBConnect.getInstance(). login reports the person string plus its signature to JLESystem once
 * per instance, and the id callback starts GcmManager on the UI thread.
 */
package com.fenvimex.animalcollections;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLESystem;
import com.fenvimex.platform.NBPlatformInterface;
import com.fenvimex.platform.data.NBConfig;
import com.fenvimex.platform.data.NBConnect;
import com.fenvimex.platform.data.NBContextManager;
import com.fenvimex.platform.gcm.GcmManager;

public class NBConnectInterface implements NBPlatformInterface {
	
	/**
	 * Set by onCreate and read by getInstance and InitConst; it stays null until onCreate runs, so
	 * getInstance can return null.
	 */
	private static NBConnectInterface s_instance = null;
	
	private Activity			m_activity;
	private String	m_strURL;
	private String	m_strAppId;
	private String	m_strHash;
	private NBConfig.ESERVER_TYPE m_serverType;
	/**
	 * Guards the one-time onLogin report and is never reset, so a second report needs a new
	 * instance from onCreate.
	 */
	private boolean m_bSent = false;
	
	private NBConnectInterface(Activity activity) {
		m_activity = activity;
	}

	public static void onCreate(Activity activity) {
		s_instance = new NBConnectInterface(activity);
	}
	
	/**
	 * Only terminates GcmManager; s_instance is kept, so getInstance still returns the old
	 * instance afterwards.
	 */
	public static void onDestroy() {

	    if (s_instance != null) {
	    	GcmManager.Terminate();

	    }
	}

	
	public void onResume() {
		NBContextManager.getInstance().setCurrentContextState(NBContextManager.ESTATE.ESTATE_MAIN);
	}
	
	public static NBConnectInterface getInstance() {
		return s_instance;
	}
	
	public boolean login() {
		
		boolean bLoggedIn = NBConnect.getInstance().login();
		
		// Needs a successful NBConnect login, no earlier report and a live JLESystem; if JLESystem
		// is null the flag stays false, so a later login call retries the report.
		if(bLoggedIn && !m_bSent && JLESystem.GetInstance() != null)
		{
			// Joins person and signature with no separator, so "abc" and "xyz" give "abcxyz".
			JLESystem.GetInstance().onLogin(getPerson() + getSignature());
			m_bSent = true;
		}
		return bLoggedIn;
	}
	
	public boolean isLoggedIn() {
		return NBConnect.getInstance().isLoggedIn();
	}
	
	public String getPerson() {
		return NBConnect.getInstance().getPersonString();
	}
	
	public String getSignature() {
		return NBConnect.getInstance().getPersonStringSignature();
	}
	
	public void openDashboard() {
		NBConnect.getInstance().openDashboardScreen();
	}
	
	public void closeDashboard() {
		NBConnect.getInstance().closeDashboardScreen();
	}
	public boolean isDashboardOpen()
	{
		return NBConnect.getInstance().isDashboardOpen();
	}
	
	public void openRegisterWindow() {
		NBConnect.getInstance().openDashboardScreenTourPage();
	}
	
	public void showBeePromo() {
		
	}
	
	public boolean IsNBGameInstalled(String strPackageName)
	{
		boolean bInstalled = NBConnect.getInstance().canOpenUrl(strPackageName);
		DebugTrace.Log("Checking APP : " + strPackageName + " = " + bInstalled);
		return bInstalled;
	}
	

	/**
	 * Does nothing before onCreate. nType indexes ESERVER_TYPE.values() in declaration order, so 0
	 * picks the first constant and a value out of range throws ArrayIndexOutOfBoundsException. The
	 * fields are set before registration and NBConnect start-up, so the getters below already hold
	 * them.
	 */
	public static void InitConst(int nType, String strURL, String strAppID, String strHash)
	{
		if (s_instance != null)
		{
			s_instance.m_serverType= NBConfig.ESERVER_TYPE.values()[nType];
			s_instance.m_strURL = strURL;
			s_instance.m_strAppId = strAppID;
			s_instance.m_strHash = strHash;
			DebugTrace.Log("URL: " + s_instance.m_strURL);
			DebugTrace.Log("URL: " + s_instance.m_strAppId);
			NBContextManager.getInstance().registerMainActivity(s_instance);
			NBConnect.getInstance().onCreate();
			NBConnect.getInstance().loginInBackground();
		}
	}
	
	@Override
	public NBConfig.ESERVER_TYPE getServerType() {
		return m_serverType;
	}

	@Override
	public NBConfig.ELOGGING_LEVEL getLoggingLevel() {
		return NBConfig.ELOGGING_LEVEL.ELOGGING_VERBOSE;
	}

	@Override
	public String getServerUrlBase() {
		return m_strURL;
	}

	@Override
	public String getServerUrlFull() {
		// Appends with no separator, so the base URL must end in "/" to yield base +
		// "contents/index.html".
		return m_strURL + "contents/index.html"; 
	}

	@Override
	public String getServerPathTour() {
		return "#page/welcome/tour";
	}
	
	@Override
	public String getAppId() {
		return m_strAppId;
	}

	@Override
	public String getHashSalt() {
		return m_strHash;
	}
	
	@Override
	public void onPlayerLoggedOutWithNewFenvimexId(String strNewFenvimexId) {

	}

	@Override
	public void onDashboardOpened(View fenvimexPlatformRootView) {

	}

	@Override
	public void onDashboardClosed(View fenvimexPlatformRootView) {

	}

	@Override
	public void onRegistrationCompleted() {

	}

	@Override
	public String getGcmServerUrlBase() {
		throw new RuntimeException("must be deprecated!!");
	}
	@Override
	public void onReceiveDeviceInfo(String deviceID) {
        
	}
	
	@Override
	public void onReceiveFenvimexId(String fenvimexId) {
		// The null check keeps GcmManager from being initialized twice if this callback fires
		// again; the work is posted through runOnUiThread.
		class InitGCMTask implements Runnable 
		{
			@Override
			public void run()
			{
				if(GcmManager.GetInstance() ==  null)
				{
					GcmManager.Initialize(m_activity.getApplicationContext(), "YOUR_GCM_SENDER_ID");
				}
			}
			
		}
		m_activity.runOnUiThread(new InitGCMTask());
	}
	

	@Override
	public int getContentViewResource() {
		return 0;
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than the Activity, so the returned context does
		// not depend on the Activity's lifetime.
		return m_activity.getApplicationContext();
	}
	
	@Override
	public Activity getActivity() {
		return m_activity;
	}

}

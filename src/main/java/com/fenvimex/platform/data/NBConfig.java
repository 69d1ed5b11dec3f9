/*
 * Declares the constants and accessors a platform configuration supplies. These are
 * per-environment server base URLs, full page URLs built by appending contents/index.html to each
 * base, notification endpoints, a broadcast action name and the SDK version, plus enums for
 * logging level and server environment.
 */
package com.fenvimex.platform.data;

public interface NBConfig {
	
	public static final String ServerUrlBaseDevelopment = "https://dev.platform.example/";
	public static final String ServerUrlBaseStaging = "https://staging.platform.example/";
	public static final String ServerUrlBaseLive = "https://live.platform.example/";
	public static final String ServerPathTour = "#page/welcome/tour";
	/**
	 * Each full URL is its base with contents/index.html appended, so the full and base values for
	 * an environment must change together.
	 */
	public static final String ServerUrlFullDevelopment = ServerUrlBaseDevelopment + "contents/index.html";
	public static final String ServerUrlFullStaging = ServerUrlBaseStaging + "contents/index.html";
	public static final String ServerUrlFullLive = ServerUrlBaseLive + "contents/index.html";	
	
	public static final String GcmServerUrlBaseStaging = "http://staging-notifications.platform.example";
	public static final String GcmServerUrlBaseLive = "http://notifications.platform.example";	
	public static final String GcmExtraMessage = "message";
	public static final String GcmDisplayMessageAction = "com.fenvimex.platform.gcm.DISPLAY_MESSAGE";
	
	public static final String KeySdkVersion = "sdkVersion";
	public static final String FenvimexSdkVersion = "1.2";
	
	/**
	 * Declaration order fixes the ordinals, from 0 for VERBOSE to 5 for NONE.
	 */
	public enum ELOGGING_LEVEL {
		ELOGGING_VERBOSE,
		ELOGGING_DEBUG,
		ELOGGING_INFO,
		ELOGGING_WARN,
		ELOGGING_ERROR,
		ELOGGING_NONE
	}
	
	/**
	 * One value for each of the three base and full URL pairs above.
	 */
	public enum ESERVER_TYPE {
		ESERVER_DEVELOPMENT,
		ESERVER_STAGING,
		ESERVER_LIVE
	}
	
	public ESERVER_TYPE getServerType();
	public ELOGGING_LEVEL getLoggingLevel();


	public String getAppId();
	public String getHashSalt();
	
	public String getServerUrlBase();
	public String getServerUrlFull();
	public String getServerPathTour();
	
	public String getGcmServerUrlBase();
}

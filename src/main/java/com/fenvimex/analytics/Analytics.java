/*
 * Feeds analytics events to a LocalyticsSession and shapes each stored event through the
 * LocalyticsDataSupplier callback. initURL must run before Initialize. Initialize fills the
 * singleton with device and app details, opens a session that calls back into this object, and
 * marks logging active. logEvent and registerEvent pack a timestamp JSON, a data type and an
 * attribute string into the event's attribute map. prepareLogEvent later unpacks those three
 * entries into flat short-key fields. Session calls and every write of s_bActive happen under
 * s_cSyncLock, and s_bActive gates logging between resume and pause or stop.
 */
package com.fenvimex.analytics;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.localytics.android.LocalyticsDataSupplier;
import com.localytics.android.LocalyticsSession;
import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLESystemUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class Analytics implements LocalyticsDataSupplier {
    /**
     * Short keys of the flat event that prepareLogEvent builds.
     */
    private static final String EVENT_KEY_DATA_TYPE = "dt";
    private static final String EVENT_KEY_YEAR_MONTH_DAY = "d";
    private static final String EVENT_KEY_HOUR = "h";
    private static final String EVENT_KEY_APPLICATION_NAME = "a";
    private static final String EVENT_KEY_APPLICATION_VERSION = "av";
    private static final String EVENT_KEY_OS_NAME = "o";
    private static final String EVENT_KEY_OS_VERSION = "ov";
    private static final String EVENT_KEY_DEVICE_NAME = "dvc";
    private static final String EVENT_KEY_IP_ADDRESS = "ip";
    private static final String EVENT_KEY_UNIX_TIME = "ut";
    private static final String EVENT_KEY_PLAYER_ID = "cid";
    private static final String EVENT_KEY_ATTRIBUTES = "attrs";
    private static final String EVENT_KEY_SESSION_LENGTH = "sl";
    private static final String EVENT_KEY_SERIAL_KEY = "serial";

    private static final String DEFAULT_OS_NAME = "android";
    private static final String DEFAULT_DATA_TYPE = "e";
    private static final String DEFAULT_EVENT_ATTRIBUTES = "{}";

    /**
     * Keys of the attribute map handed to tagEvent, which prepareLogEvent removes again.
     * MAP_KEY_DATA_TYPE and EVENT_KEY_DATA_TYPE are the same string "dt", so the data type is
     * removed and written back under the same key.
     */
    private static final String MAP_KEY_EVENT_ATTRIBUTES = "eas";
    private static final String MAP_KEY_DATA_TYPE = "dt";
    private static final String MAP_KEY_UNIQUE_LOG_PARAMETERS = "ulp";

    /**
     * Upload address passed to the session; Initialize refuses to run while it is null.
     */
    private static String s_strURL = null;

    private static Analytics s_cInstance = null;

    private static final Object s_cSyncLock = new Object();

    /**
     * Gates logEvent and registerEvent. It is set when a session is opened and cleared by pause,
     * stop and destroy.
     */
    private static boolean s_bActive=false;

    private int m_nGameId = 0;
    private int m_nFenvimexId = 0;
    private String m_strUniqueId = "";
    private String m_strApplicationName = "animalcollection";
    private String m_strApplicationVersion = "";
    private String m_strOsName = DEFAULT_OS_NAME;
    private String m_strDeviceName;
    private String m_strIpAddress;
    /**
     * Time of Initialize in milliseconds; the sl field is the whole seconds elapsed since then.
     */
    private long m_lSessionStart;
    private String m_strSerial;
    private LocalyticsSession m_cSession = null;

    private Analytics() {
        // use   getInstance method for create an  instance of this class
    }

    public static void initURL(String strUrl) {
        s_strURL = strUrl;
    }

    /**
     * Returns false if the URL, unique id or version is missing or the session cannot be built. On
     * success it records the session start, the device name (manufacturer and product) and the
     * first non-loopback address. It then opens the session and starts an upload, so logging is
     * active when this returns true.
     */
    public static boolean Initialize(final Context cContext,
                                     final String strAppKey,
                                     final String strContentFileName,
                                     final String strAppName) {
        if (null == s_strURL) {
            DebugTrace.Error("initURL is not called");
            return false;
        }

        final String strUniqueId = JLESystemUtil.generateUniqueId(cContext);
        final String strApplicationVersion = JLESystemUtil.getVersion(cContext);

        if (null == strUniqueId || null == strApplicationVersion) {
            DebugTrace.Error("failed to create analytics");
            return false;
        }
        // The instance may already exist from setGameId or similar calls, and the values those
        // calls set are kept.
        final Analytics cAnalytics = getInstance();
        synchronized(s_cSyncLock) {
            cAnalytics.m_lSessionStart = System.currentTimeMillis();
            cAnalytics.m_strUniqueId = strUniqueId;
            cAnalytics.m_strApplicationVersion = strApplicationVersion;
            cAnalytics.m_strDeviceName = Build.MANUFACTURER +" "+ Build.PRODUCT;
            cAnalytics.m_strIpAddress = getLocalIpAddress();
            try {
                cAnalytics.m_cSession = new LocalyticsSession(cContext,
                        strAppKey,
                        cAnalytics,
                        s_strURL,
                        strContentFileName);
            } catch (Throwable t) {
                DebugTrace.Error("failed to create analytics");
                return false;
            }
            final LocalyticsSession cSession = cAnalytics.m_cSession;
            if (null != cSession) {
                s_bActive=true;
                cSession.open();
                cSession.upload();
            }
        }
        cAnalytics.setApplicationName(strAppName);
        DebugTrace.Log("WEBLOG:" + s_strURL);
        return s_bActive;
    }

    /**
     * Drops the singleton and the URL without closing the session. The next getInstance builds a
     * fresh instance with no session, so logging stops even if s_bActive is still true, and
     * Initialize fails until initURL is called again.
     */
    public static void Terminate() {
        synchronized(s_cSyncLock) {
            s_cInstance = null;
            s_strURL = null;
        }
    }

    /**
     * Reopens the session built by Initialize; with no session, logging stays inactive.
     */
    public static void resumeSession() {
        synchronized(s_cSyncLock) {
            final LocalyticsSession cSession = getSession();
            if (null != cSession) {
                s_bActive=true;
                cSession.open();
            }
        }
    }

    /**
     * Closes the session and starts an upload of what it holds; logging stays off until
     * resumeSession.
     */
    public static void pauseSession() {
        synchronized(s_cSyncLock) {
            final LocalyticsSession cSession = getSession();
            if (null != cSession) {
                cSession.close();
                cSession.upload();
            }
            s_bActive=false;
        }
    }

    /**
     * Does the same as pauseSession: close, upload and deactivate.
     */
    public static void stopSession() {
        synchronized(s_cSyncLock) {
            final LocalyticsSession cSession = getSession();
            if (null != cSession) {
                cSession.close();
                cSession.upload();
            }
            s_bActive=false;
        }
    }

    /**
     * Drops the session reference without closing it, so resumeSession cannot reopen it and only
     * Initialize builds a new one.
     */
    public static void destroySession() {
        synchronized(s_cSyncLock) {
            s_bActive=false;
            Analytics cAnalytics = getInstance();
            if (null != cAnalytics) {
                cAnalytics.m_cSession = null;
            }
        }
    }

    /**
     * Null arguments fall back to a freshly built timestamp JSON, the data type "e" and the
     * attributes "{}". The attribute string is also passed as tagEvent's event name. Any failure
     * is swallowed, so a dropped event leaves no log line.
     */
    public static void logEvent(final String strDataType,
                                final String strEventAttributes, 
                                final String strUniqueLogParameters) {
        synchronized(s_cSyncLock) {
            if (s_bActive) {
                final Analytics cAnalytics = getInstance();
                if (null != cAnalytics && null != cAnalytics.m_cSession) {
                    try {
                        final String strULP = null == strUniqueLogParameters ?
                                cAnalytics.getUniqueLogParametersAsJSONString() : strUniqueLogParameters;
                        final String strDT = null == strDataType ? DEFAULT_DATA_TYPE : strDataType;
                        final String strEA = null == strEventAttributes ? DEFAULT_EVENT_ATTRIBUTES : strEventAttributes;
                        final HashMap<String, String> cAttributesMap = new HashMap<String, String>();
                        cAttributesMap.clear();
                        cAttributesMap.put(MAP_KEY_UNIQUE_LOG_PARAMETERS, strULP);
                        cAttributesMap.put(MAP_KEY_DATA_TYPE, strDT);
                        cAttributesMap.put(MAP_KEY_EVENT_ATTRIBUTES, strEA);
                        cAnalytics.m_cSession.tagEvent(strEA, cAttributesMap, strDT);
                    } catch (Throwable t) {
                        // do nothing
                    }
                }
            }
        }
    }

    public static void registerEvent(final String strEvent) {
        registerEvent(strEvent, null);
    }

    /**
     * Tags an event with the ulp, dt and eas entries that prepareLogEvent reads, as logEvent does,
     * with no attributes and the default data type when none is given.
     */
    public static void registerEvent(final String strEvent,
                                     final String strDataType) {
        synchronized(s_cSyncLock) {
            if (s_bActive) {
                Analytics cAnalytics = getInstance();
                if (null != cAnalytics && null != cAnalytics.m_cSession) {
                    try {
			final HashMap<String, String> cAttributesMap = new HashMap<String, String>();
                        cAttributesMap.clear();
                        cAttributesMap.put(MAP_KEY_UNIQUE_LOG_PARAMETERS, cAnalytics.getUniqueLogParametersAsJSONString());
                        cAttributesMap.put(MAP_KEY_DATA_TYPE, null == strDataType ? DEFAULT_DATA_TYPE : strDataType);
                        cAttributesMap.put(MAP_KEY_EVENT_ATTRIBUTES, DEFAULT_EVENT_ATTRIBUTES);
                        // Unlike logEvent, the timestamp JSON is always generated here and
                        // failures are logged. The map holds the default data type for null, while
                        // tagEvent receives strDataType as given.
                        cAnalytics.m_cSession.tagEvent(strEvent, cAttributesMap, strDataType);
                    } catch (Throwable t) {
                        DebugTrace.Error("Analytics.registerEvent : " + t);
                    }
                }
            }
        }
    }

    /**
     * Writes without taking the lock; the id is read at tagging for the serial key and at
     * preparation for the cid field.
     */
    public static void setGameId(final int nGameId) {
        Analytics cAnalytics = getInstance();
        if (null != cAnalytics) {
            cAnalytics.m_nGameId = nGameId;
        }
    }

    public static void setFenvimexId(final int nFenvimexId) {
        Analytics cAnalytics = getInstance();
        if (null != cAnalytics) {
            cAnalytics.m_nFenvimexId = nFenvimexId;
        }
    }

    /**
     * Initialize passes its strAppName here, replacing the field's default.
     */
    public void setApplicationName(final String strApplicationName) {
        m_strApplicationName = strApplicationName;
    }

    public static void setOsName(final String strOsName) {
        Analytics cAnalytics = getInstance();
        if (null != cAnalytics) {
            cAnalytics.m_strOsName = null == strOsName ? DEFAULT_OS_NAME : strOsName;
        }
    }

    /**
     * Captures the tagging moment, so the time fields describe when the event happened, not when
     * prepareLogEvent runs. Day and hour are local time formatted and parsed as ints, ut is whole
     * Unix seconds, and sl is whole seconds since Initialize. The serial key joins fractional
     * seconds and the player id with a dash; Double.toString switches to E notation from 10^7
     * upward, so 12345678.9 seconds with player id 42 gives "1.23456789E7-42". Any failure returns
     * null.
     */
    private String getUniqueLogParametersAsJSONString() {
        String strResult = null;
        try {
            final long lCurrentTimeMillis = System.currentTimeMillis();
            final int nYearMonthDay = Integer.parseInt(DateFormat.format("yyyyMMdd", lCurrentTimeMillis).toString());
            final int nHour = Integer.parseInt(DateFormat.format("k", lCurrentTimeMillis).toString());
            final int nUnixTime = (int)(lCurrentTimeMillis / 1000L);
            final int nSessionLength = (int)((lCurrentTimeMillis-m_lSessionStart) / 1000L);
            double dSecondsDecimal = lCurrentTimeMillis / 1000.0;
            final String strSerialKey = dSecondsDecimal + "-" + getValidPlayerId();

            JSONStringer cUniqueLogParameters = new JSONStringer()
            .object()
                .key(EVENT_KEY_YEAR_MONTH_DAY).value(nYearMonthDay)
                .key(EVENT_KEY_HOUR).value(nHour)
                .key(EVENT_KEY_UNIX_TIME).value(nUnixTime)
                .key(EVENT_KEY_SESSION_LENGTH).value(nSessionLength)
                .key(EVENT_KEY_SERIAL_KEY).value(strSerialKey)
            .endObject();
            strResult = cUniqueLogParameters.toString();
        } catch (Throwable t) {
            // do nothing
        }

        return strResult;
    }

    /**
     * Builds the same serial format as getUniqueLogParametersAsJSONString, from a given
     * millisecond time.
     */
    private String getSerial(long lTimeMillis){
        double dSecondsDecimal = lTimeMillis / 1000.0;
    	return dSecondsDecimal + "-" + getValidPlayerId();
    }

    /**
     * The fenvimex id is used when set; when it is 0, the game id is used instead.
     */
    private int getValidPlayerId() {
        return (m_nFenvimexId == 0) ? m_nGameId : m_nFenvimexId;
    }

    /**
     * Callback method when log event.
     */
    @Override
    public JSONObject prepareLogEvent(JSONObject cStoredEvent)
    throws JSONException {
        // The three packed entries are required: getString throws JSONException if the stored
        // event lacks ulp, dt or eas. ulp is parsed back into the values captured at tagging, and
        // each packed entry is removed so only the flat fields remain.
        JSONObject cUniqueLogParameters = new JSONObject(cStoredEvent.getString(MAP_KEY_UNIQUE_LOG_PARAMETERS));
        cStoredEvent.remove(MAP_KEY_UNIQUE_LOG_PARAMETERS);

        String strDataType = cStoredEvent.getString(MAP_KEY_DATA_TYPE);
        cStoredEvent.remove(MAP_KEY_DATA_TYPE);

        // eas becomes a nested object when it parses as a JSON object and stays a string
        // otherwise.
        Object objAttributes = getJSONValue(cStoredEvent.getString(MAP_KEY_EVENT_ATTRIBUTES));
        cStoredEvent.remove(MAP_KEY_EVENT_ATTRIBUTES);
        
        cStoredEvent.put(EVENT_KEY_YEAR_MONTH_DAY, cUniqueLogParameters.getInt(EVENT_KEY_YEAR_MONTH_DAY));
        cStoredEvent.put(EVENT_KEY_HOUR, cUniqueLogParameters.getInt(EVENT_KEY_HOUR));
        cStoredEvent.put(EVENT_KEY_APPLICATION_NAME, m_strApplicationName);
        cStoredEvent.put(EVENT_KEY_APPLICATION_VERSION, m_strApplicationVersion);
        cStoredEvent.put(EVENT_KEY_OS_NAME, m_strOsName);
        cStoredEvent.put(EVENT_KEY_OS_VERSION, Build.VERSION.RELEASE);
        cStoredEvent.put(EVENT_KEY_DEVICE_NAME, m_strDeviceName);
        cStoredEvent.put(EVENT_KEY_DATA_TYPE, strDataType);
        cStoredEvent.put(EVENT_KEY_IP_ADDRESS, m_strIpAddress);
        cStoredEvent.put(EVENT_KEY_UNIX_TIME, cUniqueLogParameters.getInt(EVENT_KEY_UNIX_TIME));
        // cid is computed now, so an id change between tagging and preparing shows here but not in
        // the serial key, which was fixed at tagging.
        cStoredEvent.put(EVENT_KEY_PLAYER_ID, getValidPlayerId());
        cStoredEvent.put(EVENT_KEY_ATTRIBUTES, objAttributes);
        cStoredEvent.put(EVENT_KEY_SESSION_LENGTH, cUniqueLogParameters.getInt(EVENT_KEY_SESSION_LENGTH));
        cStoredEvent.put(EVENT_KEY_SERIAL_KEY, cUniqueLogParameters.getString(EVENT_KEY_SERIAL_KEY));
        return cStoredEvent;
    }

    /**
     * accessor for singleton instance of this class
     * @return instance of this class
     */
    public static Analytics getInstance() {
        // Creates the instance on first use under the lock, so this never returns null.
        synchronized(s_cSyncLock) {
            if (s_cInstance == null) {
                s_cInstance = new Analytics();
            }
            return s_cInstance;
        }
    }

    private static LocalyticsSession getSession() {
        Analytics cAnalytics = getInstance();
        return null != cAnalytics ? cAnalytics.m_cSession : null;
    }

    /**
     * Returns the first non-loopback address in the order interfaces and addresses are enumerated,
     * so it may be IPv4 or IPv6. It returns an empty string when none is found or the lookup
     * throws.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> cEnumNetworkInterface =
                NetworkInterface.getNetworkInterfaces();
                cEnumNetworkInterface.hasMoreElements();) {
                NetworkInterface cNetworkInterface = cEnumNetworkInterface.nextElement();
                for (Enumeration<InetAddress> cEnumInetAddr = cNetworkInterface.getInetAddresses();
                    cEnumInetAddr.hasMoreElements();) {
                    InetAddress cInetAddress = cEnumInetAddr.nextElement();
                    if (!cInetAddress.isLoopbackAddress()) {
                        return cInetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Throwable t) {
            // do nothing
        }
        return "";
    }

    /**
     * Returns a JSONObject when the text parses as one and the original string otherwise; for
     * example "{}" gives an empty object, while "[1]" or "abc" stays a string.
     */
    private static Object getJSONValue(String strValue) {
        Object objValue = strValue;
        try{
            objValue = new JSONObject(strValue);
        }catch (Throwable t) {
            // do nothing
        }
        return objValue;
     }

}

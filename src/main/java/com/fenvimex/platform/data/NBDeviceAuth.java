package com.fenvimex.platform.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.NBPlatformInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device and the player on the platform server. Requests go through HTTPManager, so the
 * session cookie reaches the WebView jar; each is a JSON object signed with the game's hash salt
 * (see the README). What the server answers is kept in the default preferences.
 */
public final class NBDeviceAuth {
	private static final String KEY_DEVICE = "nb_device";
	private static final String KEY_FENVIMEX_ID = "nb_fenvimex_id";
	private static final String KEY_PERSON = "nb_person";
	private static final String KEY_PERSON_SIGNATURE = "nb_person_signature";
	private static final String KEY_REGISTERED = "nb_registered";

	private static NBDeviceAuth s_cInstance = null;

	private Context m_cContext = null;
	private String m_strAppId = null;

	private NBDeviceAuth() {
	}

	/** Never null; a non-null context replaces the one kept. */
	public static synchronized NBDeviceAuth GetInstance(Context context) {
		if (s_cInstance == null)
			s_cInstance = new NBDeviceAuth();
		if (context != null)
			s_cInstance.m_cContext = context.getApplicationContext();
		return s_cInstance;
	}

	public synchronized void setAppId(String szAppId) {
		m_strAppId = szAppId;
	}

	/** The device token the server gave, or null. */
	public synchronized String getDeviceInfoFromLocal() {
		return prefs().getString(KEY_DEVICE, null);
	}

	/** Blocking: registers the device and keeps the token the server gives. */
	public synchronized void requestDeviceInfoFromServer() throws JSONException {
		JSONObject cRequest = new JSONObject();
		cRequest.put("app_id", m_strAppId);
		cRequest.put("sig", sign(m_strAppId));
		JSONObject cReply = post("device/register", cRequest);
		if (cReply != null) {
			prefs().edit().putString(KEY_DEVICE, cReply.getString("device")).commit();
		}
	}

	/** Blocking: asks for the player's id; a refusal clears the id kept before. */
	public synchronized void requestFenvimexIdFromServer() {
		String szDevice = getDeviceInfoFromLocal();
		JSONObject cReply = null;
		try {
			JSONObject cRequest = new JSONObject();
			cRequest.put("app_id", m_strAppId);
			cRequest.put("device", szDevice);
			cRequest.put("sig", sign(m_strAppId, szDevice));
			cReply = post("id/issue", cRequest);
			if (cReply != null) {
				prefs().edit().putString(KEY_FENVIMEX_ID, cReply.getString("fenvimex_id"))
						.putString(KEY_PERSON, cReply.getString("person"))
						.putString(KEY_PERSON_SIGNATURE, cReply.getString("signature"))
						.putBoolean(KEY_REGISTERED, cReply.getBoolean("registered")).commit();
				return;
			}
		} catch (JSONException e) {
			JLogger.e("Platform", "NBDeviceAuth: bad id reply", e);
		}
		prefs().edit().remove(KEY_FENVIMEX_ID).remove(KEY_PERSON).remove(KEY_PERSON_SIGNATURE)
				.remove(KEY_REGISTERED).commit();
	}

	/** Blocking: hands the push service's registration id to the platform. */
	public synchronized boolean registerPushId(String szRegistrationId) {
		String szFenvimexId = getFenvimexId();
		try {
			JSONObject cRequest = new JSONObject();
			cRequest.put("app_id", m_strAppId);
			cRequest.put("fenvimex_id", szFenvimexId);
			cRequest.put("registration_id", szRegistrationId);
			cRequest.put("sig", sign(m_strAppId, szFenvimexId, szRegistrationId));
			return post("push/register", cRequest) != null;
		} catch (JSONException e) {
			JLogger.e("Platform", "NBDeviceAuth: bad push request", e);
			return false;
		}
	}

	public synchronized String getFenvimexId() {
		return prefs().getString(KEY_FENVIMEX_ID, null);
	}

	public synchronized String getPerson() {
		return prefs().getString(KEY_PERSON, null);
	}

	public synchronized String getPersonSignature() {
		return prefs().getString(KEY_PERSON_SIGNATURE, null);
	}

	public synchronized boolean isUserRegistered() {
		return prefs().getBoolean(KEY_REGISTERED, false);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(m_cContext);
	}

	/** Posts the request to the server; the reply object, or null unless the status is 200. */
	private JSONObject post(String szPath, JSONObject cRequest) throws JSONException {
		NBPlatformInterface cMain = NBContextManager.getInstance().getMainActivity();
		HTTPManager.SetURL(cMain.getServerUrlBase() + szPath);
		HTTPManager.SetEntity(cRequest.toString());
		byte[] abyReply = HTTPManager.DoPost((int) (System.currentTimeMillis() / 1000));
		int nStatus = HTTPManager.GetErrorCode();
		JLogger.d("Platform", "NBDeviceAuth: " + szPath + " status " + nStatus);
		if (nStatus != 200 || abyReply == null) {
			return null;
		}
		try {
			return new JSONObject(new String(abyReply, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** Lower-case hex SHA-256 of the values joined, then the hash salt. */
	private static String sign(String... aszValues) {
		StringBuilder sb = new StringBuilder();
		for (String szValue : aszValues) {
			sb.append(szValue);
		}
		sb.append(NBContextManager.getInstance().getMainActivity().getHashSalt());
		try {
			byte[] abyDigest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder sbHex = new StringBuilder();
			for (byte by : abyDigest) {
				sbHex.append(String.format("%02x", by & 0xff));
			}
			return sbHex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Keeps the OAuth request token and access token as scribe Token objects in a private
 * SharedPreferences file, so they outlive the process. Each token is stored as two string entries,
 * a key and a secret. Both entries go through one shared Editor and are committed together. The
 * load methods rebuild a Token only when both halves are present and return null otherwise. The
 * clear methods remove both halves, so a later load returns null.
 */
package com.fenvimex.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import org.scribe.model.Token;

/** Twitter Access token 정보를 관리하는 클래스 */
public final class TwitterSession {

    private SharedPreferences m_cSharedPref;
    /**
     * One editor is created in the constructor and reused by every save and clear method, and each
     * of those methods commits its own changes before returning.
     */
    private SharedPreferences.Editor m_cEditor;

    private static final String SHARE_PREF_KEY      = "animalcollections-twitter";
    private static final String REQUEST_KEY_ID      = "requestKey";
    private static final String REQUEST_SECRET_ID      = "requestSecret";
    private static final String ACCESS_KEY_ID      = "accessKey";
    private static final String ACCESS_SECRET_ID      = "accessSecret";

    public TwitterSession(Context cContext) {
        // Mode 0 is MODE_PRIVATE, so only this app can read the stored tokens.
        m_cSharedPref   = cContext.getSharedPreferences(SHARE_PREF_KEY, 0);
        m_cEditor       = m_cSharedPref.edit();
    }

    /** request token을 저장 */
    public void saveRequestToken(Token cRequest) {
        m_cEditor.putString(REQUEST_KEY_ID, cRequest.getToken());
        m_cEditor.putString(REQUEST_SECRET_ID, cRequest.getSecret());
        // commit writes synchronously, so the token is on disk when this method returns.
        m_cEditor.commit();
    }

    /** 저장된 request 토큰을 읽어옴 */
    public Token loadRequestToken() {
        String strRequestKey = m_cSharedPref.getString(REQUEST_KEY_ID, null);
        String strRequestSecret = m_cSharedPref.getString(REQUEST_SECRET_ID, null);
        // A half-present pair, such as a key with no secret, counts as no token and yields null
        // rather than a Token with a null half.
        return (strRequestKey!=null && strRequestSecret!=null)? new Token(strRequestKey, strRequestSecret) : null;
    }

    /** 저장된 request 토큰을 삭제 */
    public void clearRequestToken() {
        m_cEditor.remove(REQUEST_KEY_ID);
        m_cEditor.remove(REQUEST_SECRET_ID);
        // After this, loadRequestToken returns null until a new request token is saved.
        m_cEditor.commit();
    }

    /** access token을 저장 */
    public void saveAccessToken(Token access) {
        m_cEditor.putString(ACCESS_KEY_ID, access.getToken());
        m_cEditor.putString(ACCESS_SECRET_ID, access.getSecret());
        m_cEditor.commit();
    }

    /** 저장된 access 토큰을 읽어옴 */
    public Token loadAccessToken() {
        String strRequestKey = m_cSharedPref.getString(ACCESS_KEY_ID, null);
        String strRequestSecret = m_cSharedPref.getString(ACCESS_SECRET_ID, null);
        // Same rule as for the request token: both halves present or null.
        return (strRequestKey!=null && strRequestSecret!=null)? new Token(strRequestKey, strRequestSecret) : null;
    }

    /** 저장된 access 토큰을 삭제 */
    public void clearAccessToken() {
        m_cEditor.remove(ACCESS_KEY_ID);
        m_cEditor.remove(ACCESS_SECRET_ID);
        m_cEditor.commit();
    }

}

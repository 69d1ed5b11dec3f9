/*
 * Persists a Weibo access token, a user id and a screen name in a private SharedPreferences file,
 * each under a key prefixed by the file name. One editor is created in the constructor and reused,
 * and every save or clear commits at once. LoadAccessToken rebuilds an AccessToken using the app
 * secret given at construction.
 */
package com.fenvimex.WeiboConnect;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.net.AccessToken;

/**
 * <p>
 * {@code WeiboSession} keeps access token through application life cycle
 * with SharedPreference.
 */
public class WeiboSession {
    //identify the data in the SharedPrefereence
    private static final String SHARE_PREF_KEY = "japanlife_weibo";
    private static final String ACCESS_TOKEN_STR = SHARE_PREF_KEY + "_access_token_str";
    private static final String ACCESS_TOKEN_EXPIRESIN = SHARE_PREF_KEY + "_access_token_expiresin";
    private static final String USER_ID = SHARE_PREF_KEY + "_uid";
    private static final String SCREEN_NAME = SHARE_PREF_KEY + "_screenname";

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    private String appSecret;

    public WeiboSession(final Context context, final String appSecret) {
        sharedPref = context.getSharedPreferences(SHARE_PREF_KEY, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        this.appSecret = appSecret;
    }

    public void SaveAccessToken(final AccessToken access){
        editor.putString(ACCESS_TOKEN_STR, access.getToken());
        // The expiry is stored as a long, the same value getExpiresIn() returns, so a restored
        // token keeps its original expiry moment.
        editor.putLong(ACCESS_TOKEN_EXPIRESIN, access.getExpiresIn());
        editor.commit();
    }

    public AccessToken LoadAccessToken(){
        final String token =  sharedPref.getString(ACCESS_TOKEN_STR, null);
        final long expiresin =  sharedPref.getLong(ACCESS_TOKEN_EXPIRESIN, 0);
        AccessToken at = null;
        // A missing token or a stored expiry of 0 yields null, so a token saved with expiry 0 is
        // treated as absent.
        if(token != null && expiresin != 0){
            at = new AccessToken(token, appSecret);
            at.setExpiresIn(expiresin);
        }

        return at;
    }

    public void SaveScreenName(final String screenName){
        editor.putString(SCREEN_NAME, screenName);
        editor.commit();
    }

    public String LoadScreenName(){
        return sharedPref.getString(SCREEN_NAME, null);
    }

    public void SaveUserID(final String uid){
        editor.putString(USER_ID, uid);
        editor.commit();
    }
    /**
     * Unlike LoadScreenName, which returns null when nothing is stored, this returns an empty
     * string.
     */
    public String LoadUserID(){
        return sharedPref.getString(USER_ID, "");
    }

    public void ClearScreenName(){
        editor.remove(SCREEN_NAME);
        editor.commit();
    }

    public void ClearUserId(){
        editor.remove(USER_ID);
        editor.commit();
    }

    /**
     * Both keys are removed together, so a later LoadAccessToken returns null.
     */
    public void ClearAccessToken(){
        editor.remove(ACCESS_TOKEN_STR);
        editor.remove(ACCESS_TOKEN_EXPIRESIN);
        editor.commit();
    }
}

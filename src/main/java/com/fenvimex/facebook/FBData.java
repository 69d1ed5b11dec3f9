/*
 * Holds the Facebook session and user state. PrepareLogin restores a saved access token and expiry
 * from SharedPreferences into the Facebook object, onLoginCompleted writes them back, and
 * onLogoutCompleted clears both. The user-info and is-liked results are parsed into public fields
 * and the liked-page set, which FBRequest reads through the package-private getters when it
 * reports a result.
 */
package com.fenvimex.facebook;

import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.fenvimex.jlengine.DebugTrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBData {
	
	public Facebook mFb = null;
	public SharedPreferences mPrefs = null;
	public String strName = null;
	public String strFirstName = null;
	public String strID = null;
	/**
	 * Ids of pages confirmed as liked. onIsLikedCompleted only ever adds to it, and IsPageLiked
	 * reads it.
	 */
	public Set<String> setLikedPageID;
	
	public FBData( Facebook fb , SharedPreferences pref ) {
		mFb = fb;
		mPrefs = pref;
		setLikedPageID = new HashSet<String>();
	}
	
	
	/**
	 * A stored expiry of 0 means none was saved, so the Facebook object's own expiry is left as it
	 * is. mPrefs is dereferenced whenever mFb is set.
	 */
	public void PrepareLogin() {
		if (mFb != null) {
			String access_token = mPrefs.getString("access_token", null);
	        long expires = mPrefs.getLong("access_expires", 0);
	        if (access_token != null) {
	            mFb.setAccessToken(access_token);
	        }
	        if (expires != 0) {
	            mFb.setAccessExpires(expires);
	        }
		}
	}
	
	public void onLoginCompleted() {
        if ( mFb != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
	        // These are the same keys PrepareLogin reads, so a later start can resume this
	        // session.
	        editor.putString("access_token", mFb.getAccessToken());
	        editor.putLong("access_expires", mFb.getAccessExpires());
	        editor.commit();
		}
		DebugTrace.Log("Facebook login completed");
	}
	
	public void onLogoutCompleted() {
		if (mFb != null) {
			mFb.setAccessToken(null);
			// A null token with an expiry of 1 (long past) leaves no usable session; the check
			// below only logs if the SDK still reports one as valid.
			mFb.setAccessExpires(1);
			if(mFb.isSessionValid()) {
				DebugTrace.Error("FBData::onLogoutCompleted - session is still valid...");
			}
		}
		SharedPreferences.Editor editor = mPrefs.edit();
    	editor.remove("access_token");
    	editor.remove("access_expires");
    	editor.commit();
    	DebugTrace.Log("Facebook logout completed");
	}	
	
	/**
	 * A missing key makes getString throw, so fields assigned before it take their new values
	 * while later ones keep their old values; the exception is printed, not propagated.
	 */
	public void onGetUserInfoCompleted(String strResult) {
		try {
			JSONObject json_obj = new JSONObject(strResult);
			strName = json_obj.getString("name");
			strFirstName = json_obj.getString("first_name");
			strID = json_obj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DebugTrace.Info("FB User name: " + strName );
	}
	
	/**
	 * Expects the shape {"data":[{"id":"123"}, ...]}; with strPageID "123" the id is added to the
	 * set. An empty array leaves the set unchanged, and malformed JSON is caught and printed.
	 */
	public void onIsLikedCompleted(String strPageID, String strResult){
		try {
			JSONObject json_obj = new JSONObject(strResult);
			String strArray = json_obj.getString("data");
			DebugTrace.Info("data:" + strArray );
			JSONArray jArray = new JSONArray( strArray);
			for( int i = 0; i < jArray.length(); i++ ) {
				JSONObject obj = jArray.getJSONObject(i);
				String strId = obj.getString("id");
				if( strId.equals(strPageID) ) {
					setLikedPageID.add(strPageID);
					DebugTrace.Log(strPageID+" was added to liked fb page.");
					break;
				} 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	final String GetAppID() {
		return mFb.getAppId();
	}
	
	final String GetUserID() {
		return strID;
	}
	
	final String GetFirstName() {
		return strFirstName;
	}
	
	/**
	 * Linear scan equivalent to a contains check; a null strPageID gives false because
	 * equals(null) is false.
	 */
	final boolean IsPageLiked(String strPageID) {
		boolean bResult = false;
		if( !setLikedPageID.isEmpty()) {
			Iterator<String> iter = setLikedPageID.iterator();
			String strLikedPage = "";
			while( iter.hasNext() ) {
				strLikedPage = iter.next();
				if( strLikedPage.equals(strPageID) ) {
					bResult = true;
					break;
				}
			}
		}
		return bResult; 
	}
	
}

/*
 * One FBRequest carries a bitmask of Graph API calls to run through an AsyncFacebookRunner, and
 * reports one result to native code identified by a callback parameter. Process issues each
 * pending call through the private helpers. Each helper first claims its bit with onStart, which
 * moves it from the pending mask to the processing mask under m_objSync. Completions come back
 * through onComplete, which passes the data to FBData and reports RESULT_OK once both masks are
 * empty. onError reports a failure code instead. Process never issues the login call itself, so
 * that bit stays pending until onStart is called with REQUEST_LOGIN.
 */
package com.fenvimex.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.fenvimex.jlengine.DebugTrace;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

class FBRequest {
	/**
	 * Codes sent to the native callback; any non-OK code is kept in m_nRetCode and marks the
	 * request failed.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_CANCELED = 1;
	public final static int RESULT_ERR_INVALID_CALL = 2;
	public final static int RESULT_ERR_FBERROR = 3;
	public final static int RESULT_ERR_EXCEPTION = 4;
	
	/**
	 * Single-bit flags combined in m_nRequestFlg, for example USER_INFO with POST_FEED gives
	 * 0x0012, and 0x0013 once setFlg adds the login bit.
	 */
	public final static int REQUEST_LOGIN = 0x0001;
	public final static int REQUEST_USER_INFO = 0x0002;
	public final static int REQUEST_FRIEND_LIST = 0x0004;
	public final static int REQUEST_POST_PHOTO = 0x0008;
	public final static int REQUEST_POST_FEED = 0x0010;
	public final static int REQUEST_LOGOUT = 0x0020;
	public final static int REQUEST_USER_INFO_FOR_VERIFY = 0x0040;
	private final static int REQUEST_LIKES = 0x0080;
	public final static int REQUEST_APP_FRIEND_LIST = 0x0100;
	public final static int REQUEST_IS_LIKED = 0x0200;
	private final static int REQUEST_APP_DATA = 0x0400;
	
	/**
	 * Markers that arrive as strResult for the login and verify completions.
	 */
	public final static String STR_VALID_SESSION ="valid_session";
	public final static String STR_INVALID_SESSION ="invalid_session";
		
	/**
	 * A non-null m_paramGet also makes returnResult report user id, name and page instead of a
	 * bare code.
	 */
	public static class GetParams {
		public String strLikedPageID;
		public GetParams(String _strLikedPageID) {
			strLikedPageID = _strLikedPageID;
		}
	}
	
	public static class PhotoParams {
		public String strImagePath;
		public String strAlbum;
		public PhotoParams(String _strPath, String _strAlbum) {
			strImagePath = _strPath;
			strAlbum = _strAlbum;
		}
	}
	
	/**
	 * Null fields are left out of the post; the action name and link are only sent together.
	 */
	public static class FeedParams {
		public String strPrompt;
		public String strMessage;
		public String strPictureUrl;
		public String strName;
		public String strDescription;
		public String strLink;
		public String strActionName;
		public String strActionLink;
		
		public FeedParams(String _strPrompt, String _strMessage, String _strPictureUrl, String _strName, String _strDescription, String _strLink, String _strActionName, String _strActionLink) {
			strPrompt = _strPrompt;
			strMessage = _strMessage;
			strPictureUrl = _strPictureUrl;
			strName = _strName;
			strDescription = _strDescription;
			strLink = _strLink;
			strActionName = _strActionName;
			strActionLink = _strActionLink;
		}
	}
	
	/**
	 * Guards the mask updates and the single report in returnResult.
	 */
	private Object m_objSync = new Object();
	/**
	 * Bits still waiting to be claimed by onStart.
	 */
	private long m_nRequestFlg;
	/**
	 * Native callback handle; 0 means nothing is left to report.
	 */
	private long m_nCallbackParam;
	private long m_nRetCode =0;
	/**
	 * Bits claimed by onStart whose completion has not yet arrived.
	 */
	private long m_nProcessing = 0;
	
	/**
	 * Set by onStart. Process only passes this value back, so an external onStart with a non-null
	 * FBData must come first, or every helper finds no data and sends nothing.
	 */
	private FBData m_data = null; 
	private FeedParams m_paramFeed;
	private GetParams m_paramGet = null;
	private PhotoParams m_paramPhoto;
	
	public FBRequest( long flg, long lCallbackParam) {
		setFlg( flg );
		m_nRetCode = 0;
		m_nCallbackParam = lCallbackParam;
	}
	
	public FBRequest( long flg, long lCallbackParam , FeedParams params) {
		setFlg( flg );
		m_nRetCode = 0;
		m_nCallbackParam = lCallbackParam;
		m_paramFeed = params;
	}
	
	public FBRequest( long flg, long lCallbackParam , GetParams params) {
		setFlg( flg );
		m_nRetCode = 0;
		m_nCallbackParam = lCallbackParam;
		m_paramGet = params;
	}
	
	public FBRequest( long flg, long lCallbackParam , PhotoParams params) {
		setFlg( flg );
		m_nRetCode = 0;
		m_nCallbackParam = lCallbackParam;
		m_paramPhoto = params;
	}
	
	/**
	 * For example 0x0002 becomes 0x0003. Only the exact value REQUEST_LOGOUT escapes, so logout
	 * combined with another bit still gets the login bit.
	 */
	private final void setFlg(long flg ) { 
		if (REQUEST_LOGOUT == flg ) {
			m_nRequestFlg = flg;
		} else {
			//every request other than logout needs the Login flag
			m_nRequestFlg = flg | REQUEST_LOGIN;
		}
	}
	
	/**
	 * Once true, onStart refuses every further claim.
	 */
	final public boolean isFailed() {
		return (m_nRetCode != 0) ? true:false;
	}
	
	/**
	 * While the verify flag is set, only the verify call is sent and the rest stay pending until
	 * Process runs again. Each GetX helper is a no-op unless its bit is still pending. Without a
	 * runner (Terminate ran meanwhile) the request ends as not initialised.
	 */
	public void Process( AsyncFacebookRunner asyncrunner ) {
		if (null == asyncrunner) {
			onError(RESULT_ERR_INVALID_CALL);
			return;
		}
		
	//are there any request need to be processed?
		     if( 0 != (m_nRequestFlg & REQUEST_USER_INFO_FOR_VERIFY )) {
		    	 //need to make artificial request.
				if (!onStart(REQUEST_USER_INFO_FOR_VERIFY, m_data)) {
					DebugTrace.Error("FBRequest:Process Failed to start request");
					onError(RESULT_ERR_INVALID_CALL);
				} else {
					// A plain "me" call; its reply comes back to onComplete under the verify bit.
					asyncrunner.request("me" , new FacebookImpl.FBRequestListener( this, REQUEST_USER_INFO_FOR_VERIFY ) );
				}
			} else {
				// Fixed order; each helper skips when its bit is no longer pending, so a repeated
				// Process only sends what is left.
				GetUserInformation(asyncrunner);
				GetFriendList(asyncrunner);
				GetAppFriendList(asyncrunner);
				GetLikes(asyncrunner);
				GetIsLiked(asyncrunner);
				PostPhoto(asyncrunner);
				PostFeed(asyncrunner);
				GetAppData(asyncrunner);
			}
		}

	/**
	 * Returns true only when the request has not failed, data is non-null and lReq is still
	 * pending. Claiming clears the bit inside the lock, so a second call for the same bit returns
	 * false and the call is never sent twice.
	 */
	public boolean onStart( long lReq , FBData data) {
		boolean bStarted = false;
		do {
			if (isFailed()) {
				DebugTrace.Error("FBREquest::onStart - already failed");
				break;
			} else {
				m_data = data;
				if (m_data == null ) {
					DebugTrace.Error("FBREquest::onStart - null data");
					break;
				}
			}
			
			synchronized (m_objSync) {
				if (0 != (m_nRequestFlg & lReq)) {
					m_nRequestFlg &= ~lReq;
					m_nProcessing |= lReq;
					bStarted = true;
				}
			}
		} while (false);
		
		return bStarted;
	}
	
	
	/**
	 * Returns true only when this completion finished the whole request and RESULT_OK was
	 * reported; otherwise false.
	 */
	public boolean onComplete(String strResult, long lRequest) {
		boolean bResult = true; 
        
		
		do {
			if( lRequest == FBRequest.REQUEST_LOGIN ){
				m_data.onLoginCompleted();

				//Check the session validity if login completed correctly
				if( strResult == STR_VALID_SESSION) {
					DebugTrace.Info("Session is valid but need to verify it is true.");
					m_nRequestFlg |= REQUEST_USER_INFO_FOR_VERIFY;
				}

			} else if( lRequest == FBRequest.REQUEST_USER_INFO_FOR_VERIFY ) {
				// An invalid session clears the stored token and puts login back in the pending
				// mask. A valid one already carries the "me" data, so the separate user-info call
				// is dropped.
				if (strResult == STR_INVALID_SESSION) {
					
					m_data.onLogoutCompleted();
					m_nRequestFlg |= REQUEST_LOGIN;
					
				} else {
					m_data.onGetUserInfoCompleted(strResult);
					m_nRequestFlg &= ~REQUEST_USER_INFO;
				}
			} else if ( lRequest == FBRequest.REQUEST_LOGOUT ) {
				m_data.onLogoutCompleted();
			} else if ( lRequest == FBRequest.REQUEST_USER_INFO) {
				m_data.onGetUserInfoCompleted(strResult);
			} else if ( lRequest == FBRequest.REQUEST_FRIEND_LIST) {
				DebugTrace.Info("TODO : Implement onGetFriends : " + strResult);
			} else if ( lRequest == FBRequest.REQUEST_APP_FRIEND_LIST ) {
				DebugTrace.Info("TODO : Implement onGetAppFriends : " + strResult);
			} else if ( lRequest == FBRequest.REQUEST_LIKES ) {
				DebugTrace.Info("TODO : Implement onGetALLLikes result : " + strResult);
			} else if ( lRequest == FBRequest.REQUEST_IS_LIKED) {
				m_data.onIsLikedCompleted(m_paramGet.strLikedPageID, strResult);
			} else if ( lRequest == FBRequest.REQUEST_APP_DATA ) {
				DebugTrace.Info("TODO : Implement onGetAppInfo : " + strResult);
			}
			
			// Example: with pending 0 and processing 0x0012, completing 0x0002 leaves 0x0010 and
			// returns false; completing 0x0010 then leaves 0 and reports OK.
			boolean bCompleted = false;
			synchronized (m_objSync) {
				m_nProcessing &= ~lRequest;
				if( (m_nRequestFlg | m_nProcessing) == 0 ) {
					bCompleted = true;
				} 
			}
			
			if( bCompleted ) {
				returnResult(RESULT_OK);
			} else {
				bResult = false;
				break;
			}
		
		} while( false );
		
		return bResult;
	}
	
	/**
	 * Reports at once, even while other calls are in flight. Their later completions find the
	 * callback handle at 0, so they report nothing.
	 */
	public final void onError( int nError ) {
		returnResult(nError);
	}
	
	private void returnResult( int nRetCode) {
		synchronized (m_objSync) {
			if( nRetCode != RESULT_OK ) {
				m_nRetCode = nRetCode;
			}
			
			if( m_nCallbackParam != 0 ) {
				// Get-style requests pass the page id only if it ended up in the liked set;
				// otherwise they pass null.
				if(m_paramGet != null && nRetCode == RESULT_OK) {
					// IsLiked or Like request completed
					
					String strLikedPageId = null;
					if( m_paramGet.strLikedPageID != null && m_data.IsPageLiked(m_paramGet.strLikedPageID)) {
						strLikedPageId = m_paramGet.strLikedPageID;
					}
					FacebookImpl.onCompleteGetRequest(m_nCallbackParam, m_data.GetUserID(), m_data.GetFirstName() , strLikedPageId);
				} else
				{
					FacebookImpl.callNativeCallback(m_nCallbackParam, nRetCode);
				}
				// Zeroing the handle means native code is notified at most once per request.
				m_nCallbackParam = 0;
			}
		}
	}
	
	private void GetAppData(AsyncFacebookRunner asyncrunner) {
		if( onStart( REQUEST_APP_DATA, m_data)) {
			// The request path is the app id itself.
			asyncrunner.request( m_data.GetAppID(), new FacebookImpl.FBRequestListener( this, REQUEST_APP_DATA));
		}
	}
	
	private void GetUserInformation(AsyncFacebookRunner asyncrunner){
		if( onStart(REQUEST_USER_INFO, m_data)) {
			Bundle params = new Bundle();
			//field list can be defined here
			params.putString("fields", "id,name,first_name,locale"); 
            asyncrunner.request("me", params, new FacebookImpl.FBRequestListener( this, REQUEST_USER_INFO ));
		}
	}
	
	
	private void GetFriendList(AsyncFacebookRunner asyncrunner) {
		if( onStart(REQUEST_FRIEND_LIST, m_data)) {
			Bundle params = new Bundle();
			params.putString("fields", "id,name");
			asyncrunner.request( "me/friends", params,new FacebookImpl.FBRequestListener( this, REQUEST_FRIEND_LIST));
		}
	}
	
	private void GetAppFriendList(AsyncFacebookRunner asyncrunner){
		if( onStart(REQUEST_APP_FRIEND_LIST, m_data)) {
			Bundle params = new Bundle();
			// Asks for the "installed" field of each friend.
			params.putString("fields", "installed");
			asyncrunner.request( "me/friends", params, new FacebookImpl.FBRequestListener( this, REQUEST_APP_FRIEND_LIST ));
		}
	}	

	private void GetLikes( AsyncFacebookRunner asyncrunner ) {
		if( onStart( REQUEST_LIKES, m_data)) {
			asyncrunner.request( "me/likes", new FacebookImpl.FBRequestListener(this, REQUEST_LIKES));
		}
	}
	
    private void GetIsLiked( AsyncFacebookRunner asyncrunner) {
    	if( onStart( REQUEST_IS_LIKED, m_data)) {
    		if (m_paramGet.strLikedPageID == null) {
				DebugTrace.Error("FBRequest::GetIsLiked - Invalid parameter");
				// A missing page id fails the whole request with INVALID_CALL.
				onError( RESULT_ERR_INVALID_CALL );
			} else {
    			// onIsLikedCompleted then looks for this page id in the returned data array.
    			asyncrunner.request( "me/likes/"+ m_paramGet.strLikedPageID, new FacebookImpl.FBRequestListener(this,REQUEST_IS_LIKED));
			}
		}	
    }
	
	private void PostFeed( AsyncFacebookRunner asyncrunner ) {
		if( onStart( REQUEST_POST_FEED, m_data) ) {
			if( m_paramFeed == null) {
				DebugTrace.Error("FBRequest::PostFeed - Invalid parameter");
				onError( RESULT_ERR_INVALID_CALL );
			}else {
				Bundle cParams = new Bundle();
				if( m_paramFeed.strPrompt != null) { // User message 
					cParams.putString("user_message_prompt", m_paramFeed.strPrompt);
					DebugTrace.Log("Prompt:" + m_paramFeed.strPrompt);
				}
				if( m_paramFeed.strMessage != null ) {
					cParams.putString("message", m_paramFeed.strMessage);
					DebugTrace.Log("message:" + m_paramFeed.strMessage);
				}
				if( m_paramFeed.strPictureUrl != null ) {
					cParams.putString("picture", m_paramFeed.strPictureUrl);
					DebugTrace.Log("picture:" + m_paramFeed.strPictureUrl);
				}
				if( m_paramFeed.strName != null ) {
					cParams.putString("name", m_paramFeed.strName);
			    	DebugTrace.Log("name:" + m_paramFeed.strName);
		    	}
				if( m_paramFeed.strDescription != null ) {
					cParams.putString("description", m_paramFeed.strDescription);
					DebugTrace.Log("description:" + m_paramFeed.strDescription);
				}
				if( m_paramFeed.strLink != null ) {
					cParams.putString("link", m_paramFeed.strLink);
			    	DebugTrace.Log("link:" + m_paramFeed.strLink);
		    	}
				// Actions go out as a one-element JSON array, and only when both name and link are
				// set.
				if( m_paramFeed.strActionName != null && m_paramFeed.strActionLink != null) {
					// values are quoted so that quotes or backslashes in them keep the JSON valid
					String actions_string = "[{\"name\":" + JSONObject.quote(m_paramFeed.strActionName) +",\"link\":"+ JSONObject.quote(m_paramFeed.strActionLink)+"}]"; 
					cParams.putString("actions", actions_string);
					DebugTrace.Log("actions:" + actions_string);
				}
				// Posted with the POST method; the null last argument passes no state object.
				asyncrunner.request("me/feed", cParams, "POST", new FacebookImpl.FBRequestListener( this, REQUEST_POST_FEED), null);
			}
		}
	}
	
	private void PostPhoto( AsyncFacebookRunner asyncrunner ) {
		if( onStart(REQUEST_POST_PHOTO, m_data) ) {
			if( m_paramPhoto == null) {
				onError( RESULT_ERR_INVALID_CALL);
			} else {
				DebugTrace.Log("Posting photo to facebook "+ m_paramPhoto.strImagePath);
				// decodeFile returns null for a missing or unreadable image, which fails the
				// request.
				Bitmap bitmap = BitmapFactory.decodeFile(m_paramPhoto.strImagePath);
				if (bitmap == null) {
					DebugTrace.Error("Failed to create bitmap!");
					onError(RESULT_ERR_INVALID_CALL);
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The image is always re-encoded as PNG, which is lossless, so the quality
					// value 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] data = baos.toByteArray();
	
					Bundle params = new Bundle();
					
					// The album text is sent as the photo's message.
					params.putString("message", m_paramPhoto.strAlbum);
					params.putByteArray("picture", data);
					
					asyncrunner.request("me/photos", params, "POST", new FacebookImpl.FBRequestListener( this, REQUEST_POST_PHOTO), null);
				}
			}
		}
	}

}

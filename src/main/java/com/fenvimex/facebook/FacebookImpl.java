/*
 * Bridges native code to the Facebook Android SDK through one process-wide FacebookImpl instance.
 * Initialize stores the Activity and app id. Each static entry point wraps its arguments in an
 * FBRequest and hands it to startProcess, which lazily builds the Facebook object and FBData under
 * s_cSyncLock. It then runs the request at once on a valid session, or first authorizes on the UI
 * thread. The two listener classes feed SDK results back into the FBRequest and call Process again
 * whenever onComplete returns false, so one request can chain login and several SDK calls.
 */
package com.fenvimex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.fenvimex.jlengine.DebugTrace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public final class FacebookImpl {

		// シンクロナイズ用
		private static final Object s_cSyncLock = new Object();

		/**
		 * Bits tested against the getFlg argument of sendGETRequest; a value of 3 asks for both
		 * user info and the like check.
		 */
		public static long GETFLG_USERINFO = 1L;
		public static long GETFLG_ISLIKED = 2L;

		/**
		 * pData is an opaque native handle passed back unchanged; the early-failure paths here
		 * skip this call when pData is 0.
		 */
		public static native void callNativeCallback(long pData, int nRet);
		public static native void onCompleteGetRequest(long pData, String userId, String userName, String likedPageId);

		private static FacebookImpl s_instance = null;

		/**
		 * Returns true once any instance exists, so a second call with another Activity or app id
		 * keeps the first instance and still returns true.
		 */
		public static boolean Initialize(Activity cActivity, String strAppId) {
			if (cActivity == null || strAppId == null) {
				DebugTrace.Error("FacebookImpl:onCreate - invalid arguments");
				return false;
			}

			// シンクロナイズ
			synchronized (s_cSyncLock) {
				if (s_instance == null) {
					s_instance = new FacebookImpl(cActivity, strAppId);
				}
			}

			DebugTrace.Log("FacebookImpl initialize end");

			if (s_instance != null) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Later entry points then fail with RESULT_ERR_INVALID_CALL, and getAsyncRunner returns
		 * null for listeners still in flight.
		 */
		public static void Terminate() {
			// シンクロナイズ
			synchronized (s_cSyncLock) {
				s_instance = null;
			}
		}

		// コンストラクタ
		private FacebookImpl(Activity cActivity, String strAppId) {
			m_activity = cActivity;
			m_context = m_activity;
			m_strAppId = strAppId;
			m_fb = null;
			m_asyncRunner = null;
			m_bOnResume = true;
		}

		/**
		 * Setting m_bOnResume makes the next startProcess on a valid session report
		 * "valid_session" once, then plain completions after that.
		 */
		public static void onResume() {
			// シンクロナイズ
			synchronized (s_cSyncLock) {
				if (s_instance != null) {
					if (s_instance.m_fb != null) {
						s_instance.m_fb.extendAccessTokenIfNeeded(s_instance.m_context, null);
					}
					s_instance.m_bOnResume = true;
				}
			}
		}

		/**
		 * Forwards the result of the authorize activity to the SDK; this lets authorization
		 * started by AuthorizeTask reach FBDialogListener.
		 */
		public static void onActivityResult(int requestCode, int resultCode, Intent data) {
			// シンクロナイズ
			synchronized (s_cSyncLock) {
				if (s_instance != null) {
					if (s_instance.m_fb != null) {
						s_instance.m_fb.authorizeCallback(requestCode, resultCode, data);
					}
				}
			}
		}

		/**
		 * Besides answering, this creates m_fb and m_data and calls PrepareLogin on the first use,
		 * through firstInit.
		 */
		public static boolean isSessionValid() {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::isSessionValid - FacebookImpl has not been initialized.");
				return false;
			}

			if (!inst.firstInit()) {
				return false;
			}

			return inst.m_fb.isSessionValid();
		}

		public static void login(long pData) {
			DebugTrace.Info("FacebookImpl::login");

			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::login - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			// The same guard-then-startProcess pattern is repeated by requestUserInformation,
			// publishPhoto, publishStream and sendGETRequest.
			FBRequest req = new FBRequest(FBRequest.REQUEST_LOGIN, pData);
			inst.startProcess(req);
		}

		public static void requestUserInformation(long pData) {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::login - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			FBRequest req = new FBRequest(FBRequest.REQUEST_USER_INFO, pData);
			inst.startProcess(req);
		}

		public static void publishPhoto(long pData, String strAlbumName, String strImgPath) {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::login - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			FBRequest req = new FBRequest(FBRequest.REQUEST_POST_PHOTO, pData, new FBRequest.PhotoParams(strImgPath, strAlbumName));
			inst.startProcess(req);
		}

		public static void publishStream(long pData,
				String strCaption,
				String strMessage,
				String strImgUrl,
				String strTitle,
				String strDesc,
				String strUrl,
				String strActionTitle,
				String strActionUrl) {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::login - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			FBRequest.FeedParams param = new FBRequest.FeedParams(strCaption, strMessage, strImgUrl, strTitle, strDesc, strUrl, strActionTitle, strActionUrl);
			FBRequest req = new FBRequest(FBRequest.REQUEST_POST_FEED, pData, param);
			inst.startProcess(req);
		}

		public static void sendGETRequest(long pData, long getFlg, String likePageId) {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::login - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			// Example: getFlg 3 with likePageId null gives only REQUEST_USER_INFO; getFlg 2 with a
			// null id leaves flags at 0, and the request still starts.
			long flags = 0;
			if (0 != (getFlg & GETFLG_USERINFO)) { flags |= FBRequest.REQUEST_USER_INFO; }
			if (0 != (getFlg & GETFLG_ISLIKED)) {
				if (likePageId != null) {
					flags |= FBRequest.REQUEST_IS_LIKED;
				}
			}

			FBRequest.GetParams params = new FBRequest.GetParams(likePageId);
			FBRequest req = new FBRequest(flags, pData, params);
			inst.startProcess(req);
		}

		/**
		 * Reads cached FBData, so this is false until some request or isSessionValid has created
		 * m_data.
		 */
		public static boolean IsLiked(String likePageId) {
			FacebookImpl inst = s_instance;
			if (inst == null || inst.m_data == null) {
				return false;
			}
			return inst.m_data.IsPageLiked(likePageId);
		}

		public static String GetFirstName() {
			FacebookImpl inst = s_instance;
			if (inst == null || inst.m_data == null) {
				return null;
			}
			return inst.m_data.GetFirstName();
		}

		/**
		 * Unlike the other requests this skips startProcess, so it needs m_fb to exist already
		 * from an earlier request or isSessionValid.
		 */
		public static void  logout(long pData) {
			FacebookImpl inst = s_instance;
			if (inst == null) {
				DebugTrace.Error("FacebookImple::logout - FacebookImpl has not been initialized.");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			Facebook fb = s_instance.m_fb;
			if (fb == null) {
				DebugTrace.Error("FacebookImple::logout - null Facebook");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			FBRequest req = new FBRequest(FBRequest.REQUEST_LOGOUT, pData);
			if (false == req.onStart(FBRequest.REQUEST_LOGOUT, inst.m_data)) {
				DebugTrace.Error("FacebookImple::logout - failed to start request");
				if (pData != 0) {
					callNativeCallback(pData, FBRequest.RESULT_ERR_INVALID_CALL);
				}
				return;
			}

			DebugTrace.Log("Start logout facebook");
			// Completion or failure of the SDK logout comes back through FBRequestListener with
			// the REQUEST_LOGOUT step.
			getAsyncRunner().logout(s_instance.m_context, new FBRequestListener(req, FBRequest.REQUEST_LOGOUT), null);
		}

		private Activity m_activity;
		private Context m_context;
		private String m_strAppId;
		private Facebook m_fb;
		private FBData m_data;
		private AsyncFacebookRunner m_asyncRunner;
		private boolean m_bOnResume;

		/**
		 * Runs on every request, so PrepareLogin is called each time, not only when the objects
		 * are first built.
		 */
		private boolean firstInit() {
			// シンクロナイズ
			synchronized (s_cSyncLock) {
				if (m_fb == null) {
					m_fb = new Facebook(m_strAppId);
					if (m_fb == null) {
						DebugTrace.Error("FacebookImpl::startProcess - Failed to create Facebook");
						return false;
					}
				}

				if (m_data == null) {
					// Session state is kept in the Activity's private preferences, so it is tied
					// to the Activity given to Initialize.
					m_data = new FBData(m_fb, m_activity.getPreferences(Context.MODE_PRIVATE));
				}
				if (m_data == null) {
					DebugTrace.Error("FacebookImpl::startProcess - Failed to create FBData");
					return false;
				}

				m_data.PrepareLogin();
			}

			return true;
		}

		/**
		 * Every request first passes through a login step: onStart and onComplete are both given
		 * REQUEST_LOGIN here, whatever the request's own flags are.
		 */
		private void startProcess(FBRequest req) {
			if (!firstInit()) {
				DebugTrace.Error("FacebookImpl::startProcess - initialization failed");
				req.onError(FBRequest.RESULT_ERR_INVALID_CALL);
				return;
			}

			if (!req.onStart(FBRequest.REQUEST_LOGIN, m_data)) {
				DebugTrace.Error("FacebookImpl::startProcess - FBRequest::onStart failed");
				req.onError(FBRequest.RESULT_ERR_INVALID_CALL);
				return;
			}

			// On a valid session the login step is completed inline and Process continues with the
			// request's own steps on the async runner.
			if (m_fb.isSessionValid()) {
				DebugTrace.Info("FacebookImpl::startProcess - Session valid");
				if (m_bOnResume) {
					req.onComplete("valid_session", FBRequest.REQUEST_LOGIN);
					m_bOnResume = false;
				}
				else {
					req.onComplete(null, FBRequest.REQUEST_LOGIN);
				}
				req.Process(getAsyncRunner());
			}
			else {
				DebugTrace.Info("FacebookImpl::startProcess - Trying to log in ");
	
				// Authorization shows SDK UI, so it is posted to the Activity's UI thread;
				// FBDialogListener then resumes the request.
				m_activity.runOnUiThread(new AuthorizeTask(req));
			}
		}

		/**
		 * Asks for the publish_stream, offline_access and user_likes permissions, then routes the
		 * outcome to the request as a REQUEST_LOGIN step.
		 */
		private class AuthorizeTask implements Runnable {
			FBRequest m_req;
			public AuthorizeTask(FBRequest req) {
				m_req = req;
			}

			public void run() {
				DebugTrace.Info("Trying to log in ");
				m_fb.authorize(m_activity, new String[] { "publish_stream", "offline_access", "user_likes" }, new FBDialogListener(m_req, FBRequest.REQUEST_LOGIN));
			}
		}

		private class AsyncAuthorizeTask extends AsyncTask<FBRequest, Integer, String> {
			@Override
			protected String doInBackground(FBRequest... para) {
				DebugTrace.Info("Trying to log in ");
				m_fb.authorize(m_activity, new String[] { "publish_stream", "offline_access", "user_likes" }, new FBDialogListener(para[0], FBRequest.REQUEST_LOGIN));

				return "0";
			}
		}

		/**
		 * Null after Terminate, or while the instance of a new Initialize has no m_fb yet. The runner
		 * stays bound to the m_fb it was created with.
		 */
		public static AsyncFacebookRunner getAsyncRunner() {
			FacebookImpl inst = s_instance;
			if (inst == null || inst.m_fb == null) {
				return null;
			}
			// Created on first use and cached, so the steps chained through Process share one
			// runner.
			AsyncFacebookRunner runner = inst.m_asyncRunner;
			if (runner == null) {
				runner = new AsyncFacebookRunner(inst.m_fb);
				inst.m_asyncRunner = runner;
			}
			
			return runner;
		}

		/**
		 * Adapts SDK dialog callbacks to FBRequest; the Bundle of values is ignored and only the
		 * step id m_lReq is reported.
		 */
		public static class FBDialogListener implements Facebook.DialogListener {
			private FBRequest m_req;
			private long m_lReq;

			FBDialogListener(FBRequest req, long lRequest) {
				m_req = req;			
				m_lReq = lRequest;
			}

			public void onComplete(Bundle values) {
				DebugTrace.Info("FBDialogListener::onComplete");
				// A request that already failed is not completed or advanced, so a late callback
				// cannot restart it.
				if (!m_req.isFailed()) {
					if (!m_req.onComplete(null, m_lReq)) {
						m_req.Process(getAsyncRunner());
					}
				}
			}

			public void onFacebookError(FacebookError error) {
				DebugTrace.Info("FBDialogListener::onFacebookError");
				m_req.onError(FBRequest.RESULT_ERR_FBERROR);
			}

			public void onError(DialogError e) {
				DebugTrace.Info("FBDialogListener::onError");
				m_req.onError(FBRequest.RESULT_ERR_FBERROR);
			}

			public void onCancel() {
				DebugTrace.Info("FBDialogListener::onCancel");
				m_req.onError(FBRequest.RESULT_CANCELED);
			}
		}

		/**
		 * Carries one step of a chained request; each SDK call of Process gets its own listener
		 * with that step's id.
		 */
		public static class FBRequestListener implements AsyncFacebookRunner.RequestListener {
			private FBRequest m_req;
			private long m_lReq;

			public FBRequestListener(FBRequest req, long lRequest) {
				m_req = req;			
				m_lReq = lRequest;
			}

			public void onComplete(String response, Object state) {
				if (!m_req.isFailed()) {
					// onComplete returning false means further steps remain, so the same FBRequest
					// is pushed on through a fresh runner lookup.
					if (!m_req.onComplete(response, m_lReq)) {
						m_req.Process(getAsyncRunner());
					}
				}
			}

			/**
			 * Each exception callback only logs and maps the failure to a result code handled by
			 * onError below.
			 */
			public void onIOException(IOException e, Object state) {
				DebugTrace.Error("onIOException : " + m_req + e.toString());
				onError(FBRequest.RESULT_ERR_EXCEPTION);
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				DebugTrace.Error("onFileNotFoundException : " + m_req + e.toString());
				onError(FBRequest.RESULT_ERR_EXCEPTION);
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
				DebugTrace.Error("onMalformedURLException : " + m_req + e.toString());
				onError(FBRequest.RESULT_ERR_EXCEPTION);
			}

			public void onFacebookError(FacebookError e, Object state) {
				DebugTrace.Error("Failed facebook request : " + m_req + e.toString());
				onError(FBRequest.RESULT_ERR_FBERROR);
			}

			private void onError(int nErr) {
				// この要求ではエラー時にセッション無効として再ログインする
				// After Terminate there is no instance to log in with, so the error is reported.
				FacebookImpl inst = s_instance;
				// Example: a REQUEST_USER_INFO_FOR_VERIFY step failing with an IOException is not
				// reported; the step is completed with "invalid_session" and the whole request
				// restarts through startProcess.
				if (m_lReq == FBRequest.REQUEST_USER_INFO_FOR_VERIFY && inst != null) {
					m_req.onComplete("invalid_session", m_lReq);
					inst.startProcess(m_req);
				}
				else {
					m_req.onError(nErr);
				}
			}
		}

		/**
		 * Returns false when no instance exists, or when getPackageInfo throws because
		 * com.facebook.katana is missing, or when the intent cannot be started.
		 */
		public static boolean openFBApp(String strUrl) {
			if (s_instance == null) {
				return false;
			}

			Activity activity = s_instance.m_activity;
			Context ctx = activity.getApplicationContext();
			
			try {
				// Used only as a presence check: getPackageInfo throws for a package that is not
				// installed, which lands in the catch below.
				ctx.getPackageManager().getPackageInfo("com.facebook.katana", 0);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				if (intent != null) {
					activity.startActivity(intent);
				}
			} catch (Exception e) {
				// facebook appまたはurlが異常であればfacebook appは起動させずに抜ける
				return false;
			}
			
			return true;
		}
	}

package com.fenvimex.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.view.Window;

import com.fenvimex.jlengine.DebugTrace;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

/**
 * Static state shared by all Twitter requests of the one activity given to onCreate.
 */
public final class TwitterImpl {
	private static Activity s_cActivity = null;
	private static Token s_cAccessToken = null;
	private static OAuthService s_cService = null;
	private static TwitterSession s_cSession = null;
	private static ProgressDialog s_cProgressDlg = null;
	private static String s_strCallbackUrl;
	private static int s_nTwitterIconResId = 0;

	/**
	 * Guards s_bActive and s_bBusyProcessingRequest. The other fields are written under it in
	 * onCreate but read without it.
	 */
	private static final Object s_cSyncLock = new Object();
	/**
	 * Stays false until onCreate succeeds and becomes false again in onDestroy. While it is false,
	 * results are not passed to native code.
	 */
	private static boolean s_bActive = false;
	/**
	 * True while a login or tweet request holds the single request slot.
	 */
	private static boolean s_bBusyProcessingRequest = false;

	/**
	 * Initializes the Twitter support.
	 * A new TwitterSession is created, along with a new OAuthService with the application keys.
	 * @param cActivity The activity of the C++ game.
	 * @param strAppKey The consumer key to sign app requests.
	 * @param strAppSecret The consumer secret to sign app requests.
	 * @param strCallbackUrlProtocol The protocol of the callback URL.
	 * @param nTwitterIconResId The resource ID of the Twitter icon.
	 * @return If the Twitter support is properly initialized.
	 */
	public static boolean onCreate(final Activity cActivity, final String strAppKey, final String strAppSecret, final String strCallbackUrlProtocol, final int nTwitterIconResId) {
		boolean bInitResult = false;
		// If any argument is null, this returns false and changes no state.
		if (cActivity == null || strAppKey == null || strAppSecret == null ||
				strCallbackUrlProtocol == null) {
			DebugTrace.Error("TwitterImpl invalid arguments");
		} else {
			synchronized (s_cSyncLock) {
				DebugTrace.Log("TwitterImpl Initialize start");
				try {
					// save Context
					s_cActivity = cActivity;
					s_strCallbackUrl = strCallbackUrlProtocol + "://twitter";
					s_nTwitterIconResId = nTwitterIconResId;

					s_cSession = new TwitterSession(s_cActivity);
					// A previously saved access token makes isAuthorized true right after
					// start-up.
					s_cAccessToken = s_cSession.loadAccessToken();

					// create OAuthService
					s_cService =
							new ServiceBuilder()
								.provider(TwitterApi.class)
								.apiKey(strAppKey)
								.apiSecret(strAppSecret)
								.callback(s_strCallbackUrl)
								.build();

					// showProgressDialog and dismissProgressDialog depend on this being created,
					// which requires onCreate to have succeeded.
					s_cProgressDlg = new ProgressDialog(s_cActivity);
					s_cProgressDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					bInitResult = true;
				} catch (Throwable cError) {
					// Fields assigned before the failure stay set, but s_bActive is not switched
					// on.
					DebugTrace.Error("TwitterImpl initialize fail");
				}
				if (bInitResult) {
					s_bActive = true;

					DebugTrace.Log("TwitterImpl Initialize end");
				}
			}
		}

		return (bInitResult);
	}

	/**
	 * Only stops results from reaching native code. The session, service and tokens are kept.
	 */
	public static void onDestroy() {
		synchronized (s_cSyncLock) {
			s_bActive = false;
		}
	}

	static Activity getActivity() {
		return (s_cActivity);
	}

	static OAuthService getService() {
		return (s_cService);
	}

	static TwitterSession getSession() {
		return (s_cSession);
	}

	static void setAccessToken(final Token cAccessToken) {
		s_cAccessToken = cAccessToken;
	}

	static Token getAccessToken() {
		return (s_cAccessToken);
	}

	/**
	 * Checks if the given URL starts with the callback URL given to the OAuth Service
	 * @param strUrl The URL to compare with.
	 * @return If the callback URL matches the given parameter.
	 */
	static boolean isCallbackUrlStartOf(final String strUrl) {
		// Returns false if either URL is null. A prefix match lets a query string follow the
		// callback URL.
		return (s_strCallbackUrl != null ?
				(strUrl != null ? strUrl.startsWith(s_strCallbackUrl) : false) : false);
	}

	/**
	 * Returns false while another request is running and leaves that request untouched. After a
	 * true return, finishCurrentRequest must be called exactly once.
	 */
	static boolean setCurrentRequest() {
		boolean bAvailable = true;
		synchronized (s_cSyncLock) {
			if (s_bBusyProcessingRequest) {
				DebugTrace.Error("function (callback) to receive Twitter result is not null while " +
						"another function is being registered");
				bAvailable = false;
				// Note that old receive callback is not overwritten
			} else {
				s_bBusyProcessingRequest = true;
			}
		}

		return (bAvailable);
	}

	static void finishCurrentRequest() {
		synchronized (s_cSyncLock) {
			s_bBusyProcessingRequest = false;
		}
	}

	/**
	 * Starts the asynchronous Twitter authorization.
	 * The result is passed to the native function at the given address together with lParam.
	 *
	 * @param lReceiveTwitterResultFunctionAddress
	 *            -Address of a C++ function to be executed with the result of the Twitter request.
	 * @param lParam
	 *            -Parameter passed back to that function.
	 */
	public static void login(final long lReceiveTwitterResultFunctionAddress, final long lParam) {
		try {
			TwitterImplTask cTask = new TwitterImplTask(lReceiveTwitterResultFunctionAddress, lParam);
			// The request slot is claimed later, on the UI thread, in authorizeStartTask. This is
			// why the failure path passes false for bCurrentRequest.
			cTask.startAuthorize();
		} catch (Throwable cError) {
	        DebugTrace.Error("login failed " + cError);
			TwitterImplTask.generalError(lReceiveTwitterResultFunctionAddress, lParam, false);
		}
	}

	/**
	 * Resets the sessions of the player.
	 * Request and access tokens are cleared to force the login dialog again.
	 */
	public static void logout() {
		DebugTrace.Log("logout");
		// Requires a successful onCreate, because s_cSession is only set there.
		s_cSession.clearRequestToken();
		s_cSession.clearAccessToken();
		s_cAccessToken = null;
	}

	public static boolean isAuthorized() {
		DebugTrace.Log("(TwitterImpl)isAuthorized: " + (s_cAccessToken != null));
		return s_cAccessToken != null;
	}

	/**
	 * Retrieves the "oauth_verifier" parameter of the callback URL.
	 * @param strCallbackUrl The callback URL returned from Twitter.
	 * @return The oauth_verifier string.
	 */
	static String getVerifier(final String strCallbackUrl) {
		DebugTrace.Log("callbackUrl:" + strCallbackUrl);
		Uri cUri = Uri.parse(strCallbackUrl);
		// This is null when the URL has no oauth_verifier parameter.
		String strVerifier = cUri.getQueryParameter("oauth_verifier");
		return strVerifier;
	}

	/**
	 * Starts sending a status update to Twitter asynchronously.
	 * The result is passed to the native function at the given address together with lParam.
	 */
	public static void sendUpdate(final long lReceiveTwitterResultFunctionAddress, final long lParam, final String strUpdate) {
		DebugTrace.Log("Login - callback:0x" + Long.toHexString(lReceiveTwitterResultFunctionAddress) + " param:0x"
				+ Long.toHexString(lParam) + " update:" + strUpdate);
		// The slot is claimed on the calling thread. If it is busy, this caller fails at once and
		// the running request is not affected.
		if (!setCurrentRequest()) {
			sendTwitterResultSafely(lReceiveTwitterResultFunctionAddress, lParam, false);
		} else {
			try {
				TwitterImplTask cTask = new TwitterImplTask(lReceiveTwitterResultFunctionAddress, lParam);
				cTask.startSendTweet(strUpdate);
			} catch (Throwable cError) {
				DebugTrace.Error("sendUpdate failed " + cError);
				// Passes true because this request already holds the slot.
				TwitterImplTask.generalError(lReceiveTwitterResultFunctionAddress, lParam, true);
			}
		}
	}

	/**
	 * Shows the progress dialog.
	 * This should be executed only from the main post-processing task.
	 * @param strMessage
	 */
	static void showProgressDialog(final String strMessage) {
		// The progress dialog must only be touched from the UI thread.
		s_cProgressDlg.setMessage(strMessage);
		s_cProgressDlg.show();
	}

	/**
	 * Completes the progress dialog.
	 */
	static void dismissProgressDialog() {
		s_cProgressDlg.dismiss();
	}

	/**
	 * Shows the dialog for login.
	 * This should be executed only from the main post-processing task.
	 * @param strAuthUrl
	 * @param cListener
	 */
	static void showLoginDialog(final String strAuthUrl, final TwitterDialog.TwitterDialogListener cListener) {
		TwitterDialog cTwitterDialog = new TwitterDialog(getActivity(), strAuthUrl, cListener);
		cTwitterDialog.setTwitterIconResId(s_nTwitterIconResId);
		cTwitterDialog.show();
	}

	/**
	 * Sends the result to native code and, for the current request, marks the request as finished.
	 */
	public static void sendTwitterResultSafelyForRequest(final long lReceiveTwitterResultFunctionAddress,
			final long lParam, final boolean bSuccessful, final boolean bCurrentRequest) {
		// The result is sent first and the slot is freed afterwards.
		sendTwitterResultSafely(lReceiveTwitterResultFunctionAddress, lParam, bSuccessful);
		if (bCurrentRequest) {
			finishCurrentRequest();
		}
	}

	/**
	 * Sends the result to native code while the implementation is active, without
	 * finishing the current request.
	 *
	 * @param lReceiveTwitterResultFunctionAddress
	 * @param lParam
	 * @param bSuccessful
	 */
	public static void sendTwitterResultSafely(final long lReceiveTwitterResultFunctionAddress,
			final long lParam, final boolean bSuccessful) {
		synchronized (s_cSyncLock) {
			// Checking and calling under the lock keeps onDestroy from switching off between the
			// check and the native call.
			if (s_bActive) {
				sendTwitterResult(lReceiveTwitterResultFunctionAddress, lParam, bSuccessful);
			}
		}
	}

	private static native boolean InitializeJNI();
	private static native void TerminateJNI();

	/**
	 * JNI method to send the result of the Twitter request to C++.
	 *
	 * @param lReceiveTwitterResultFunctionAddress
	 *            -Address of a C++ function to be executed with the result of the Twitter request.
	 * @param lParam
	 * @param bSuccessful
	 */
	public native static void sendTwitterResult(final long lReceiveTwitterResultFunctionAddress, final long lParam,
			final boolean bSuccessful);
}

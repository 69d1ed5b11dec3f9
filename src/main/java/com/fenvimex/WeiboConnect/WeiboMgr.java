/*
 * Exposes a Weibo SDK client to native code through static methods that log in, log out, publish a
 * text status or a status with a picture, and report each outcome as a call on WeiboEvents.
 * Initialize builds one shared instance holding the activity, the SDK client and a WeiboSession,
 * and restores any saved token; the other methods reach that instance through s_cInstance and
 * catch the Throwable raised when it is missing. Work and results are posted to the activity's UI
 * thread as WeiboTask objects keyed by an integer task type. Login runs a WeiboDialog whose two
 * chained listeners store the received token, while publishing uses AsyncWeiboRunner with a
 * PublishListener that picks the success or fail task type.
 */
package com.fenvimex.WeiboConnect;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLESystem;
import com.weibo.net.AccessToken;
import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.AsyncWeiboRunner.RequestListener;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Token;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialog;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.IOException;

/**
 * <p>
 * {@code WeiboMgr} wraps the SDK of Sina Weibo.
 */
public class WeiboMgr {
	private static final String LOG_TAG = "AndroidWeibo";

	//generic task types
	private static final int TASK_TYPE_LOGIN = 1;
    /**
     * Task types 2 to 7 are result notifications: WeiboTask.run turns each into exactly one
     * WeiboEvents native call, while type 1 opens the login dialog instead.
     */
    private static final int TASK_TYPE_RESULT_LOGIN_SUCCEED = 2;
    private static final int TASK_TYPE_RESULT_LOGIN_FAIL = 3;
    private static final int TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED = 4;
    private static final int TASK_TYPE_RESULT_PUBLISH_FEED_FAIL = 5;
    private static final int TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED = 6;
    private static final int TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL = 7;

    // The one and only instance of a singleton.
    private static WeiboMgr s_cInstance = null;

    private static final Object s_cSyncLock = new Object();

    private Activity mActivity = null;
    private Weibo mWeibo = null;
    private WeiboSession mWeiboSession = null;
    private String mAppKey = null;
    private String mAppSecret = null;

	/**
	 * The tag is joined with no separator, so every caller starts its message with a space, giving
	 * for example "AndroidWeibo login succeed".
	 */
	private static final void debugTraceLog(final String strMessage) {
		DebugTrace.Log(LOG_TAG + strMessage);
	}

    private WeiboMgr() {

	}

	/**
	 * The instance is created only on the first call; a later call reconfigures that same
	 * instance, replacing its activity, keys, redirect URL and session.
	 */
	public static void Initialize(final Activity activity, final String appKey, final String appSecret, final String redirectUrl) {
        if (WeiboMgr.s_cInstance == null) {
        	WeiboMgr.s_cInstance = new WeiboMgr();
        }

        debugTraceLog(" WeiboMgr.initialize: " + appKey);

        WeiboMgr.s_cInstance.initializeInstance(activity, appKey, appSecret, redirectUrl);

        debugTraceLog(" WeiboMgr is Initialized");
	}

	private void initializeInstance(final Activity activity, final String appKey, final String appSecret, final String redirectUrl) {
		debugTraceLog(" WeiboMgr.initializeInstance");
		mActivity = activity;
		mWeibo = Weibo.getInstance();
		mAppKey = appKey;
		mAppSecret = appSecret;
		mWeibo.setupConsumerConfig(mAppKey, mAppSecret);
		mWeibo.setRedirectUrl(redirectUrl);
		mWeiboSession = new WeiboSession(mActivity, mAppSecret);
		// LoadAccessToken returns null when nothing was saved, leaving the client without a token
		// so IsSessionValid reports false until a login succeeds.
		final AccessToken token = mWeiboSession.LoadAccessToken();
		mWeibo.setAccessToken(token);
	}

    /**
     * Only the reference is dropped; later calls hit a NullPointerException that each method
     * catches, and since posting a fail task needs the activity too, no event reaches native code.
     */
    public static void Terminate() {
        s_cInstance = null;
        debugTraceLog(" WeiboMgr is Terminated");
    }

    /**
     * If there is no instance or activity the Throwable is swallowed and the task never runs, so
     * native code gets no event.
     */
    private static void runWeiboTask(final int taskType) {
    	try {
    		s_cInstance.mActivity.runOnUiThread(new WeiboTask(taskType));
    	} catch (final Throwable throwable) {
        	// Nothing to do.
        	// No Activity is registered.
        }
    }

    /**
     * Falls back to posting failTaskType when posting taskType throws; the fallback uses the same
     * activity, so with no instance both attempts fail and nothing is posted.
     */
    private static void runWeiboTask(final int taskType, final int failTaskType) {
    	try {
    		s_cInstance.mActivity.runOnUiThread(new WeiboTask(taskType));
    	} catch (final Throwable throwable) {
    		runWeiboTask(failTaskType);
        }
    }

    /**
     * Returns false when there is no instance or no token, or when the token's expiry moment is
     * not ahead (getExpiresIn() is a moment, kept as such across restarts).
     */
    public static boolean IsSessionValid() {
    	boolean isSessionValid = false;

    	// Any Throwable, such as a missing instance, leaves the result false.
    	try {
    		if (s_cInstance.mWeibo.getAccessToken() != null) {
    			// Example: an expiry moment of 1,000,000 ms with the clock at 999,000 gives remain
    			// 1,000, so the session is valid; at 1,000,000 or later remain is zero or negative
    			// and it is not.
    			final long remain = s_cInstance.mWeibo.getAccessToken().getExpiresIn() - System.currentTimeMillis();
    			debugTraceLog(" Session Will Expire in " + remain);
            	if (0 < remain) {
            		isSessionValid = true;
            	}
    		}
    	} catch (final Throwable throwable) {
    		// Nothing to do.
    	}

    	return isSessionValid;
    }

    /**
     * With a valid session nothing is posted, so the caller receives neither OnLoginSucceed nor
     * OnLoginFailed.
     */
    public static void Login() {
    	if (!IsSessionValid()) {
			runWeiboTask(TASK_TYPE_LOGIN, TASK_TYPE_RESULT_LOGIN_FAIL);
    	}
    }

    /**
     * Runs on the UI thread, posted by Login, and builds an OAuth2 authorize URL asking for a
     * token directly (response_type=token) to load in a WeiboDialog.
     */
    private static void loginTask() {
		try {
			final Weibo weibo = s_cInstance.mWeibo;
			final Activity activity = s_cInstance.mActivity;
			Utility.setAuthorization(new Oauth2AccessTokenHeader());
			final WeiboParameters parameters = new WeiboParameters();
			// The cookie sync manager must exist before LoginDialogListener.onComplete calls
			// CookieSyncManager.getInstance().sync().
			CookieSyncManager.createInstance(activity);
			parameters.add("client_id", s_cInstance.mAppKey);
			parameters.add("response_type", "token");
			if (weibo.getRedirectUrl() != null) {
				parameters.add("redirect_uri", weibo.getRedirectUrl());
			}
			parameters.add("display", "mobile");

			if (weibo.isSessionValid()) {
				parameters.add("access_token", weibo.getAccessToken()
						.getToken());
			}

			final String url = Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(parameters);

			// Without the Internet permission only an alert is shown and no login event is fired.
			if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
				Utility.showAlert(activity, "Error", "Application requires permission to access the Internet");
			} else {
				// LoginDialogListener receives the dialog result first, stores the token, then
				// forwards to LoginListener.
				new WeiboDialog(weibo, activity, url, new LoginDialogListener(new LoginListener())).show();
			}
		} catch (final Throwable throwable) {
			// Called directly rather than posted, because this method already runs on the UI
			// thread.
			onLoginFailTask();
		}
    }

    /**
     * Clears the saved token and the client's token, so IsSessionValid returns false afterwards;
     * no event is fired either way.
     */
    public static void Logout() {
    	final WeiboMgr instance = s_cInstance;
    	try {
    		debugTraceLog(" Weibo Logout");
			instance.mWeiboSession.ClearAccessToken();
			instance.mWeibo.setAccessToken(null);
    	} catch (final Throwable throwable) {
    		// Nothing to do.
    	}
    }

    /**
     * Called from LoginListener.onComplete once LoginDialogListener has accepted the token; it
     * rebuilds the token from the dialog's bundle with the app secret, installs it on the client
     * and saves it for the next Initialize.
     */
    private static void onWeiboDialogComplete(final Bundle values) {
    	try {
    		final String token = values.getString("access_token");
    		final String expires_in = values.getString("expires_in");
    		final AccessToken accessToken = new AccessToken(token, s_cInstance.mAppSecret);
    		accessToken.setExpiresIn(expires_in);
    		s_cInstance.mWeibo.setAccessToken(accessToken);
    		s_cInstance.mWeiboSession.SaveAccessToken(accessToken);
    		// Posted directly; if this or any earlier step throws, the catch posts the login-fail
    		// task instead.
    		s_cInstance.mActivity.runOnUiThread(new WeiboTask(TASK_TYPE_RESULT_LOGIN_SUCCEED));
    	} catch (final Throwable throwable) {
    		runWeiboTask(TASK_TYPE_RESULT_LOGIN_FAIL);
    	}
    }

    private static void onLoginSucceedTask() {
    	debugTraceLog(" login succeed");
    	WeiboEvents.OnLoginSucceed();
    }

    private static void onLoginFailTask() {
    	debugTraceLog(" login fail");
    	WeiboEvents.OnLoginFailed();
    }

    /**
     * Sends the text to statuses/update.json asynchronously; a missing instance or token throws
     * inside the try and posts the feed-fail task, otherwise PublishListener reports the outcome.
     */
    public static void PublishFeed(final String feed) {
    	debugTraceLog(" == Weibo try to Publish Feed!");
    	try {
    		final WeiboParameters bundle = new WeiboParameters();
    		bundle.add("access_token", s_cInstance.mWeibo.getAccessToken().getToken());
    		bundle.add("status", feed);
			final RequestListener listener = new PublishListener(TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED, TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
			final AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(s_cInstance.mWeibo);
			weiboRunner.request(s_cInstance.mActivity, Weibo.SERVER + "statuses/update.json", bundle, "POST", listener);
    	} catch (final Throwable throwable) {
    		runWeiboTask(TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
    	}
    }

    private static void onPublishFeedSucceedTask() {
    	debugTraceLog(" publish feed succeed");
    	WeiboEvents.OnPublishFeedSucceed();
    }

    private static void onPublishFeedFailTask() {
    	debugTraceLog(" publish feed fail");
    	WeiboEvents.OnPublishFeedFailed();
    }

    /**
     * Same flow as PublishFeed but against statuses/upload.json, with the path string itself
     * passed as the pic parameter.
     */
    public static void PublishScreenShot(final String desc, final String strPath) {
    	debugTraceLog(" == Weibo try to Publish Photo!");
    	try {
	    	final WeiboParameters bundle = new WeiboParameters();
	    	bundle.add("access_token", s_cInstance.mWeibo.getAccessToken().getToken());
	    	bundle.add("status", desc);
	    	bundle.add("pic", strPath);

	    	final RequestListener listener = new PublishListener(TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED, TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
			final AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(s_cInstance.mWeibo);
			weiboRunner.request(s_cInstance.mActivity, Weibo.SERVER + "statuses/upload.json", bundle, "POST", listener);
    	} catch (final Throwable throwable) {
    		runWeiboTask(TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
    	}
    }

    private static void onPublishPhotoSucceedTask() {
    	debugTraceLog(" publish photo succeed");
    	WeiboEvents.OnPublishPhotoSucceed();
    }

    private static void onPublishPhotoFailTask() {
    	debugTraceLog(" publish photo fail");
    	WeiboEvents.OnPublishPhotoFailed();
    }

    /**
     * Carries one task type onto the UI thread; a value matching no case does nothing.
     */
    private static final class WeiboTask implements Runnable {
    	public WeiboTask(final int taskType) {
    		mTaskType = taskType;
    	}

    	@Override
		public void run() {
    		switch (mTaskType) {
				case TASK_TYPE_LOGIN:
					WeiboMgr.loginTask();
					return;
				case TASK_TYPE_RESULT_LOGIN_SUCCEED:
					WeiboMgr.onLoginSucceedTask();
					return;
				case TASK_TYPE_RESULT_LOGIN_FAIL:
					WeiboMgr.onLoginFailTask();
					return;
				case TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED:
					WeiboMgr.onPublishFeedSucceedTask();
					return;
				case TASK_TYPE_RESULT_PUBLISH_FEED_FAIL:
					WeiboMgr.onPublishFeedFailTask();
					return;
				case TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED:
					WeiboMgr.onPublishPhotoSucceedTask();
					return;
				case TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL:
					WeiboMgr.onPublishPhotoFailTask();
					return;
    		}
    	}

    	private final int mTaskType;
    }

    /**
     * Last stage of the login chain: a completed dialog goes to onWeiboDialogComplete, and an
     * exception, error or cancel each post the login-fail task.
     */
    private static final class LoginListener implements WeiboDialogListener {
		public LoginListener() {
		}

		@Override
		public void onComplete(final Bundle values) {
			debugTraceLog(" Auth succeed");
			WeiboMgr.onWeiboDialogComplete(values);
		}

		@Override
		public void onWeiboException(final WeiboException e) {
			debugTraceLog(" Auth exception");
			WeiboMgr.runWeiboTask(TASK_TYPE_RESULT_LOGIN_FAIL);
		}

		@Override
		public void onError(final DialogError e) {
			debugTraceLog(" Auth error");
			WeiboMgr.runWeiboTask(TASK_TYPE_RESULT_LOGIN_FAIL);
		}

		@Override
		public void onCancel() {
			debugTraceLog(" Auth canceled");
			WeiboMgr.runWeiboTask(TASK_TYPE_RESULT_LOGIN_FAIL);
		}
    }

    /**
     * First stage of the login chain: it writes the dialog's token into the client and forwards
     * onComplete only when the client then reports a valid session; otherwise it raises a native
     * assert and forwards a WeiboException, which LoginListener turns into a login failure.
     */
    private static final class LoginDialogListener implements WeiboDialogListener {
        public LoginDialogListener(final WeiboDialogListener authDialogListener) {
        	mAuthDialogListener = authDialogListener;
		}

		@Override
		public void onComplete(final Bundle values) {
			CookieSyncManager.getInstance().sync();
			final Weibo weibo = s_cInstance.mWeibo;
			Token accessToken = weibo.getAccessToken();
			if (accessToken == null) {
				// A placeholder token is installed so the setToken and setExpiresIn calls below
				// have an object to fill.
				weibo.setAccessToken(new AccessToken("", ""));
				accessToken = weibo.getAccessToken();
			}

			accessToken.setToken(values.getString("access_token"));
			accessToken.setExpiresIn(values.getString("expires_in"));
			if (weibo.isSessionValid()) {
				mAuthDialogListener.onComplete(values);
			} else {
				JLESystem.GetInstance().onNativeAssert("Failed to receive access token.");
				mAuthDialogListener
						.onWeiboException(new WeiboException("Failed to receive access token."));
			}
		}

		@Override
		public void onError(final DialogError error) {
			JLESystem.GetInstance().onNativeAssert("Weibo Dialog Error: " + error.getMessage());
			mAuthDialogListener.onError(error);
		}

		@Override
		public void onWeiboException(final WeiboException error) {
			JLESystem.GetInstance().onNativeAssert("Weibo Exception: " + error.getMessage());
			mAuthDialogListener.onWeiboException(error);
		}

		@Override
		public void onCancel() {
			mAuthDialogListener.onCancel();
		}

		final WeiboDialogListener mAuthDialogListener;
    }

    /**
     * The response body is not inspected, so any completed request counts as success; success goes
     * through the two-argument runWeiboTask so that a failed post falls back to the fail type.
     */
    private static final class PublishListener implements RequestListener {
    	public PublishListener(final int succeedTaskType, final int failTaskType) {
    		mSucceedTaskType = succeedTaskType;
    		mFailTaskType = failTaskType;
    	}

		@Override
		public void onComplete(final String response) {
			WeiboMgr.runWeiboTask(mSucceedTaskType, mFailTaskType);
		}

		@Override
		public void onIOException(final IOException ioException) {
			WeiboMgr.runWeiboTask(mFailTaskType);
		}

		@Override
		public void onError(final WeiboException error) {
			WeiboMgr.runWeiboTask(mFailTaskType);
		}

		private final int mSucceedTaskType;
		private final int mFailTaskType;
	}

	private static native boolean InitializeJNI();
	private static native void TerminateJNI();
}

package com.fenvimex.twitter;

import android.app.Activity;

import com.fenvimex.jlengine.DebugTrace;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;

/**
 * Runnable that steps through one Twitter request. m_nTaskType selects the step. Network steps run
 * on a new thread, and the other steps run on the UI thread.
 */
public final class TwitterImplTask implements Runnable {
    /**
     * Login runs AUTHORIZE_START (UI) → REQUEST_TOKEN (worker) → AUTHORIZE_DIALOG (UI) →
     * ACCESS_TOKEN (worker) → AUTHORIZE_END (UI). A tweet runs SEND_TWEET_START (worker) →
     * SEND_TWEET_END (UI).
     */
    static final int TASK_TYPE_AUTHORIZE_START = 0;
    private static final int TASK_TYPE_REQUEST_TOKEN = 1;
    private static final int TASK_TYPE_AUTHORIZE_DIALOG = 2;
    private static final int TASK_TYPE_ACCESS_TOKEN = 3;
    private static final int TASK_TYPE_AUTHORIZE_END = 4;
	static final int TASK_TYPE_SEND_TWEET_START = 5;
	private static final int TASK_TYPE_SEND_TWEET_END = 6;
	static final int TASK_TYPE_GENERAL_ERROR = 7;

	private final long m_lReceiveTwitterResultFunctionAddress;
	private final long m_lParam;
	private int m_nTaskType;
	/**
	 * Data for the task: auth URL, verifier, status text or a Boolean result.
	 */
	private Object m_cOptionalParam;

    /**
     * Creates a task for the given native result function and parameter.
     *
     * @param lReceiveTwitterResultFunctionAddress
     *            -Address of a C++ function to be executed with the result of the Twitter request.
     * @param lParam
     */
    TwitterImplTask(final long lReceiveTwitterResultFunctionAddress, final long lParam) {
        m_lReceiveTwitterResultFunctionAddress = lReceiveTwitterResultFunctionAddress;
        m_lParam = lParam;
    }

    /**
     * Steps handed over from a worker thread run on a copy, so the UI step does not share an
     * object with the thread that is still finishing.
     */
    TwitterImplTask createCopy() {
    	TwitterImplTask cCopy = new TwitterImplTask(m_lReceiveTwitterResultFunctionAddress, m_lParam);
    	cCopy.m_nTaskType = m_nTaskType;
    	cCopy.m_cOptionalParam = m_cOptionalParam;
    	return (cCopy);
    }

	/**
	 * Each worker step gets its own Thread. Other steps are posted to the UI thread. Without an
	 * activity, the step never runs and no result is sent.
	 */
	private void startTask() {
		switch (m_nTaskType) {
		case TASK_TYPE_REQUEST_TOKEN:
		case TASK_TYPE_ACCESS_TOKEN:
		case TASK_TYPE_SEND_TWEET_START:
			new Thread(this).start();
			break;
		default:
			Activity cActivity = TwitterImpl.getActivity();
			if (cActivity != null) {
				cActivity.runOnUiThread(this);
			}
		}
	}

	public void startAuthorize() {
		// The request slot is not claimed here. The UI step does that.
		m_nTaskType = TASK_TYPE_AUTHORIZE_START;
		startTask();
	}

	public void startSendTweet(final String strMessage) {
		m_nTaskType = TASK_TYPE_SEND_TWEET_START;
		m_cOptionalParam = strMessage;
		startTask();
	}

	public void run() {
		switch (m_nTaskType) {
		case TASK_TYPE_AUTHORIZE_START:
			authorizeStartTask(this);
			break;
		case TASK_TYPE_REQUEST_TOKEN:
			requestTokenTask(this);
			break;
		case TASK_TYPE_AUTHORIZE_DIALOG:
			authorizeDialogTask(this);
			break;
		case TASK_TYPE_ACCESS_TOKEN:
			accessTokenTask(this);
			break;
		case TASK_TYPE_AUTHORIZE_END:
			authorizeEndTask(this);
			break;
		case TASK_TYPE_SEND_TWEET_START:
			sendTweetStartTask(this);
			break;
		case TASK_TYPE_SEND_TWEET_END:
			sendTweetEndTask(this);
			break;
		case TASK_TYPE_GENERAL_ERROR:
			generalErrorTask(this);
			break;
		}
	}

	/**
	 * First step of authorizing the player, run on the UI thread.
	 * Shows the progress dialog and starts the request token task in a worker thread.
	 */
	private static void authorizeStartTask(final TwitterImplTask cTask) {
		DebugTrace.Log("Login - callback:0x" + Long.toHexString(cTask.m_lReceiveTwitterResultFunctionAddress) + " param:0x"
				+ Long.toHexString(cTask.m_lParam));

		// If the slot is busy, only this caller is failed. The slot is not freed, because it
		// belongs to the running request.
		if (TwitterImpl.setCurrentRequest() == false) {
			TwitterImpl.sendTwitterResultSafely(
					cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam, false);
		} else {
			Activity cActivity = TwitterImpl.getActivity();
			if (cActivity == null) {
				DebugTrace.Error("invalid context when authorizing twitter");
				TwitterImpl.sendTwitterResultSafelyForRequest(cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam, false, true);
			} else {
				TwitterImpl.showProgressDialog("Initializing ...");
				// start new task that will request token in the worker thread
				cTask.m_nTaskType = TASK_TYPE_REQUEST_TOKEN;
				// The same object is reused here because this UI step ends right after starting
				// the worker.
				cTask.startTask();
			}
		}
	}

	/**
	 * Worker task that requests a new request token from the OAuth Service, saves it
	 * and fetches the authorization URL.
	 */
	private static void requestTokenTask(final TwitterImplTask cTask) {
		String strAuthUrl = "";
		boolean bResult = false;
		try {
			Token cRequestToken;

	        // Obtain the authorization URL for the appropriate dialog
	        // Authorization will then be requested
			DebugTrace.Log("retrieving request token");
			cRequestToken = TwitterImpl.getService().getRequestToken();
			// The token is saved because accessTokenTask reloads it from the session after the
			// dialog.
			TwitterImpl.getSession().saveRequestToken(cRequestToken);

			DebugTrace.Log("fetching authorization url");
			strAuthUrl = TwitterImpl.getService().getAuthorizationUrl(cRequestToken);
			DebugTrace.Log("request token url " + strAuthUrl);

			bResult = true;
		} catch (Throwable cError) {
			DebugTrace.Error("failed to get request token: " + cError);
		}

		try {
			TwitterImplTask cTaskCopy = cTask.createCopy();
			cTaskCopy.m_nTaskType = TASK_TYPE_AUTHORIZE_DIALOG;
			// A null parameter tells the dialog step that getting the request token failed.
			cTaskCopy.m_cOptionalParam = bResult ? strAuthUrl : null;
			cTaskCopy.startTask();
		} catch (Throwable cError) {
			DebugTrace.Error("authorizeTask failed " + cError);
			// Passes true because this request holds the slot.
			TwitterImplTask.generalError(cTask, true);
		}
	}

	/**
	 * Second Task on authorizing player, a Dialog is shown with the authorization URL
	 * until the WebView reaches the callback URL.
	 */
	private static void authorizeDialogTask(final TwitterImplTask cTask) {
		TwitterImpl.dismissProgressDialog();

		// Any value other than a String means the auth URL could not be obtained. The failure is
		// reported and the slot is freed.
		if (cTask.m_cOptionalParam instanceof String) {
			// Show Twitter dialog box (using callback).
			TwitterLoginDialogListener cLoginListener = new TwitterLoginDialogListener(cTask);
			TwitterImpl.showLoginDialog((String) cTask.m_cOptionalParam, cLoginListener);
		} else {
			DebugTrace.Error("error getting auth URL");
			TwitterImpl.sendTwitterResultSafely(cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam, false);
			TwitterImpl.finishCurrentRequest();
		}
	}

	/**
	 * Once the callback is received from Twitter, the verifier is taken from the callback URL
	 * and the access token task is started in a worker thread.
	 *
	 * @param strCallbackUrl
	 */
	private static void processToken(final String strCallbackUrl, final TwitterImplTask cTask) {
		try {
			// Runs on the UI thread from the dialog callback, so showing the progress dialog here
			// is allowed.
			TwitterImpl.showProgressDialog("Finalizing ...");

			// start new task that will request access token in the worker thread
			cTask.m_nTaskType = TASK_TYPE_ACCESS_TOKEN;
			// The verifier is null when the callback URL lacks oauth_verifier. Any failure in the
			// worker step ends in AUTHORIZE_END with false.
			cTask.m_cOptionalParam = TwitterImpl.getVerifier(strCallbackUrl);
			cTask.startTask();
		} catch (Throwable cError) {
			DebugTrace.Error("processToken failed " + cError);
			TwitterImpl.dismissProgressDialog();
			TwitterImplTask.generalError(cTask, true);
		}
	}

	/**
	 * Asynchronous Task that will try to obtain the Access Token from Twitter using the Request Token
	 * obtained before.
	 * This is only called to get the first access token for the user.
	 */
	private static void accessTokenTask(final TwitterImplTask cTask) {
		boolean bResult = false;
		try {
			String strPin = (String) cTask.m_cOptionalParam;
			DebugTrace.Log("onResume strPin: " + strPin);

			Verifier cVerifier = new Verifier(strPin);

			DebugTrace.Log("trading the request token for an access token");
			Token cRequestToken = TwitterImpl.getSession().loadRequestToken();
			Token cAccessToken = TwitterImpl.getService().getAccessToken(cRequestToken, cVerifier);

			DebugTrace.Log("got the access token");

			// Save tokens
			TwitterImpl.getSession().saveAccessToken(cAccessToken);
			// The request token is cleared only after the access token has been saved.
			TwitterImpl.getSession().clearRequestToken(); // We don't need this anymore we know process is successful
			// save token for own reference
			TwitterImpl.setAccessToken(cAccessToken);
			bResult = true;
		} catch (Throwable cError) {
			DebugTrace.Error("error getting access token " + cError);
		}

		DebugTrace.Log("sending message to main thread");
		try {
			TwitterImplTask cTaskCopy = cTask.createCopy();
			cTaskCopy.m_nTaskType = TASK_TYPE_AUTHORIZE_END;
			// The outcome is passed to the UI step as a Boolean.
			cTaskCopy.m_cOptionalParam = new Boolean(bResult);
			cTaskCopy.startTask();
		} catch (Throwable cError) {
			DebugTrace.Error("authorizeTask failed" + cError);
			TwitterImplTask.generalError(cTask, true);
		}
	}

	/**
	 * This is the last task after obtaining the Access Token from Twitter, here we notify
	 * the game of the result.
	 */
	private static void authorizeEndTask(final TwitterImplTask cTask) {
		TwitterImpl.dismissProgressDialog();
		// Anything other than a Boolean true counts as failure.
		boolean bResult = (cTask.m_cOptionalParam instanceof Boolean) && ((Boolean) cTask.m_cOptionalParam);
		DebugTrace.Log(bResult ? "login successful" : "error getting access token");
		TwitterImpl.sendTwitterResultSafely(cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam, bResult);
		TwitterImpl.finishCurrentRequest();
	}

	/** 
	 * Worker task that sends a status update to Twitter with the text provided by the user,
	 * signed with the access token.
	 */
	private static void sendTweetStartTask(final TwitterImplTask cTask) {
		boolean bResult = false;
		try {
			String strUpdate = (String) cTask.m_cOptionalParam;
			DebugTrace.Log("now we're going to send an update: " + strUpdate);

			// The update counts as sent only when the HTTP code is exactly 200. Any exception
			// leaves the result false.
			OAuthRequest cRequest = new OAuthRequest(Verb.POST, "https://api.twitter.com/1/statuses/update.xml");
			cRequest.addBodyParameter("status", strUpdate);
			TwitterImpl.getService().signRequest(TwitterImpl.getAccessToken(), cRequest);
			Response cResponse = cRequest.send();
			DebugTrace.Log("Got it! Lets see what we found...\nCode:" + cResponse.getCode() + " header:" + cResponse.getHeaders());
			bResult = 200 == cResponse.getCode();
		} catch ( Throwable cError ) {
			DebugTrace.Error("sendTweetStartTask failed " + cError);
		}

		try {
			TwitterImplTask cTaskCopy = cTask.createCopy();
			cTaskCopy.m_nTaskType = TASK_TYPE_SEND_TWEET_END;
			cTaskCopy.m_cOptionalParam = new Boolean(bResult);
			cTaskCopy.startTask();
		} catch (Throwable cError) {
			DebugTrace.Error("sendTweetStartTask failed " + cError);
			TwitterImplTask.generalError(cTask, true);
		}
	}

	/** 
	 * After the sendTweetStartTask, the final task will notify the game about
	 * the success or failure of the tweeting process.
	 */
	private static void sendTweetEndTask(final TwitterImplTask cTask) {
		boolean bResult = (cTask.m_cOptionalParam instanceof Boolean) && ((Boolean) cTask.m_cOptionalParam);
		DebugTrace.Log(bResult ? "sendTweet success" : "sendTweet fail");
		TwitterImpl.sendTwitterResultSafely(cTask.m_lReceiveTwitterResultFunctionAddress,
			cTask.m_lParam, bResult);
		TwitterImpl.finishCurrentRequest();
	}

    static void generalError(final TwitterImplTask cTask, final boolean bCurrentRequest) {
    	generalError(cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam, bCurrentRequest);
    }

    /**
     * bCurrentRequest says whether the caller holds the request slot. If the error task cannot be
     * scheduled, the result is sent directly on the current thread.
     */
    static void generalError(final long lReceiveTwitterResultFunctionAddress, final long lParam, final boolean bCurrentRequest) {
        try {
            // Create and start the new Async Task
            TwitterImplTask cTask = new TwitterImplTask(lReceiveTwitterResultFunctionAddress, lParam);
            cTask.m_nTaskType = TASK_TYPE_GENERAL_ERROR;
            cTask.m_cOptionalParam = new Boolean(bCurrentRequest);
            cTask.startTask();
        } catch (Throwable cError) {
            DebugTrace.Error("generalError failed " + cError);
    		TwitterImpl.sendTwitterResultSafelyForRequest(lReceiveTwitterResultFunctionAddress, lParam, false,
    				bCurrentRequest);
        }
    }

    /**
     * This task is for notifying the game thread that something went wrong in the process.
     * Sends a <code>false</code> parameter for the C++ native function.
     */
    private static void generalErrorTask(final TwitterImplTask cTask) {
    	boolean bCurrentRequest = (cTask.m_cOptionalParam instanceof Boolean) && ((Boolean) cTask.m_cOptionalParam);
    	TwitterImpl.sendTwitterResultSafelyForRequest(cTask.m_lReceiveTwitterResultFunctionAddress, cTask.m_lParam,
    			false, bCurrentRequest);
    }

	/**
	 * Internal class to implement the interface TwitterDialogListener.
	 */
	private final static class TwitterLoginDialogListener implements TwitterDialog.TwitterDialogListener {
		/**
		 * Keeps the task so the dialog outcome reaches the same native function and parameter.
		 */
		final TwitterImplTask m_cTask;

		TwitterLoginDialogListener(final TwitterImplTask cTask) {
			m_cTask = cTask;
		}

		/**
		 * Function receiving the callback URL.
		 * The received token is processed.
		 */
		public void onComplete(final String strValue) {
			TwitterImplTask.processToken(strValue, m_cTask);
		}
	 
		/**
		 * Function called when the authorization page fails to load or the user cancels.
		 * No callback was received from Twitter API.
		 */
		public void onError(final String strValue) {
			// Also reached through the home or back key in the dialog. The slot is freed, so a new
			// request can start.
			DebugTrace.Error("failed opening authorization page");
			TwitterImpl.sendTwitterResultSafely(m_cTask.m_lReceiveTwitterResultFunctionAddress,
					m_cTask.m_lParam, false);
			TwitterImpl.finishCurrentRequest();
		}
	}
}

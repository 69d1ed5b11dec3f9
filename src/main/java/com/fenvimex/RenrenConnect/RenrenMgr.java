/*
 * Static facade that connects the game to the Renren SDK through one shared instance. Initialize
 * stores the configuration in that instance and obtains a RenrenMobileManager, registering the
 * instance as its event listener. Login posts a task to the Activity UI thread. Feed and photo
 * publishing build SDK requests and send them from a new background thread. SDK outcomes come back
 * through the RenrenEventListener callbacks or the per-request listener classes, and are posted as
 * RenrenTask objects whose switch calls the matching RenrenEvents notifier. Initialize must run
 * first; many entry points catch Throwable, so calls made before it or after Terminate fail
 * quietly with default results.
 */
package com.fenvimex.RenrenConnect;

import android.app.Activity;
import android.content.Intent;

import com.fenvimex.jlengine.DebugTrace;
import org.scribe.model.Token;
import com.fenvimex.purchase.PublicKeyProvider;
import com.fenvimex.purchase.PurchaseDebugTrace;
import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoRequest;
import com.renren.mobile.rmsdk.photos.UploadBinPhotoResponse;
import com.renren.mobile.rmsdk.share.PublishLinkShareRequest;
import com.renren.mobile.rmsdk.share.PublishLinkShareResponse;

import java.io.File;

/**
 * 
 * RenRen Connect manager
 * 
 */
public class RenrenMgr implements RenrenEventListener 
{

    /**
     * Prepended with no separator by debugTraceLog, so most callers begin their message with a
     * space.
     */
    private static final String LOG_TAG = "AndroidRenren";

    // Renren API key assigned to the platform.
    private static final String FENVIMEX_PLATFORM_KEY = "YOUR_RENREN_API_KEY";

    // Renren application secret assigned to the platform.
    private static final String FENVIMEX_PLATFORM_SECRET = "YOUR_RENREN_API_SECRET";

    //avoid multiple initializations
    private static RenrenMgr sInstance = null;
    
    /**
     * Entry Activity.
     */
    private Activity mActivity = null;
    
    /**
     * Renren App Id.
     */
    private String mAppId;
    
    /**
     * Payment key.
     */
    private String mPayKey;
    
    /**
     * Order App Id.
     */
    private String mOrderAppId;
    
    /**
     * Payment verification retry count.
     */
    private int mPaymentVerifyRetryCount = 10;
    
    /**
     * RenrenMobileManager entry
     */
    private RenrenMobileManager mRenrenMobileManager = null;
        
    /*
     * Renren login flag
     */
    private boolean mLoginInProgress = false;
    
    /*
     * Renren task type
     */
    private static final int TASK_TYPE_LOGIN = 1;    
    /**
     * Result task types are posted by the SDK callbacks and publish tasks below, and
     * RenrenTask.run maps each value to exactly one handler.
     */
    private static final int TASK_TYPE_RESULT_LOGIN_SUCCEED = 2;
    private static final int TASK_TYPE_RESULT_LOGIN_FAIL = 3;    
    private static final int TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED = 4;
    private static final int TASK_TYPE_RESULT_PUBLISH_FEED_FAIL = 5;
    private static final int TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED = 6;
    private static final int TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL = 7;
    
    /**
     * Routes every RenrenMgr message through DebugTrace with LOG_TAG in front, e.g. " login fail"
     * is logged as "AndroidRenren login fail".
     */
    private final static void debugTraceLog(String strMessage)
    {
        DebugTrace.Log(LOG_TAG + strMessage);
    }
    
    /**
     * Private so that the only instance is the one Initialize creates and keeps in sInstance.
     */
    private RenrenMgr()
    {
    }
    
    /**
     * Initialize Renren Connect
     */
    public final static void Initialize(Activity activity, 
                                        String appId, 
                                        String payKey, 
                                        String orderAppId, 
                                        int paymentVerifyRetryCount) 
    {
        DebugTrace.Log("RenrenMgr.Initialize");
        
        // The instance is created once and then reused, so a repeated Initialize overwrites the
        // fields of the same listener object rather than making a new one.
        if (sInstance == null) {
            sInstance = new RenrenMgr();
        }
        
        // All settings are overwritten on every call; the field default of 10 retries is replaced
        // here right after construction.
        sInstance.mActivity = activity;
        sInstance.mAppId = appId;
        sInstance.mPayKey = payKey;
        sInstance.mOrderAppId = orderAppId;
        sInstance.mPaymentVerifyRetryCount = paymentVerifyRetryCount;
        
        // Must precede CreateInstance: it stores the Activity, obtains the shared RMConnectCenter
        // and replaces the instance table, without which CreateInstance returns null.
        RenrenMobileManager.Initialize(sInstance.mActivity);
        
        PurchaseDebugTrace.Log("log_purch." + FENVIMEX_PLATFORM_KEY);
        // Registers this object as the listener, so SDK login outcomes arrive at
        // onRenrenLoginSuccess and onRenrenLoginError; the platform key and secret constants are
        // passed together with mAppId.
        sInstance.mRenrenMobileManager = RenrenMobileManager.CreateInstance(sInstance, 
                                                                            FENVIMEX_PLATFORM_KEY, 
                                                                            FENVIMEX_PLATFORM_SECRET, 
                                                                            sInstance.mAppId);
    }
    
    /*
     * Check using Renren key and secret or not
     */
    public static boolean isUsingSameCredentials(String appKey, String appSecret)
    {
        boolean usingSameCredentials = false;
        
        // Null arguments short-circuit to false without touching the SDK.
        if(appKey != null && appSecret != null)
        {
            // Throwable is caught, so a call before Initialize, when sInstance is null, also
            // yields false.
            try
            {
                RMConnectCenter cRMConnectCenter = sInstance.mRenrenMobileManager.getRMCenter();
                String strCurrentAppKey = cRMConnectCenter.getApiKey();
                String strCurrentAppSecret = cRMConnectCenter.getSecret();
                if(strCurrentAppKey != null && strCurrentAppSecret != null)
                {
                    // Key and secret must both match exactly; a matching key with a different
                    // secret still returns false.
                    if(strCurrentAppKey.equals(appKey) && strCurrentAppSecret.equals(appSecret))
                    {
                        usingSameCredentials = true;
                    }
                }
            }
            catch (Throwable e)
            {
            }        
        }
        return usingSameCredentials;
    }
    
    /**
     * Builds a new payment manager from the values stored by Initialize on every call, passing the
     * provider and staging flag through.
     */
    public static RenrenPaymentManager createRenrenPaymentManager(PublicKeyProvider publicKeyProvider, boolean bStagingServer) {
        try
        {
            return new RenrenPaymentManager(sInstance.mAppId, sInstance.mPayKey, publicKeyProvider, sInstance.mOrderAppId, sInstance.mPaymentVerifyRetryCount, bStagingServer);
        }
        catch (Throwable t)
        {
            debugTraceLog(" error creating Renren Payment Manager. RenrenMgr must be initialized first");
            // Unlike most entry points, failure is not hidden: it is logged and rethrown wrapped
            // in RuntimeException, for example when Initialize has not run.
            throw new RuntimeException(t);
	}

    }
    
    /**
     * Terminate Renren Connect
     */
    public final static void Terminate() 
    {
        // Only drops the singleton; RenrenMobileManager state and the SDK registrations stay in
        // place, and later static calls fall into their Throwable handlers until Initialize runs
        // again.
        sInstance = null;
    }

    /*
     * Run Renren task
     */
    private final static void runRenrenTask(int taskType)
    {
        try
        {
            // Posts the work to the Activity UI thread; if sInstance or its Activity is null, the
            // exception is swallowed and the task is dropped.
            sInstance.mActivity.runOnUiThread(new RenrenTask(taskType));
        }
        catch (Throwable e)
        {
        }
    }
    
    /*
     * Run Renren task
     */
    private final static void runRenrenTask(int taskType, int failTaskType)
    {
        try
        {
            sInstance.mActivity.runOnUiThread(new RenrenTask(taskType));
        }
        catch (Throwable e1)
        {
            // If posting taskType fails, the failure type is posted instead, so a lost success can
            // still reach listeners as a failure; this second post uses the one-argument form,
            // which swallows its own errors.
            runRenrenTask(failTaskType);
        }
    }
    
    /**
     * Check the user has been logged.
     *
     * @return boolean True when the user has been logged.
     */
    public final static boolean IsSessionValid()
    {
        boolean isValid = false;
        try
        {
            // Stays false when not initialized, so Login then goes on to attempt a login.
            isValid = sInstance.mRenrenMobileManager.isLoggedIn();
        }
        catch (Throwable e)
        {
        }
        return isValid;
    }

    /*
     * Set Renren login in progress
     */
    private final static void setLoginInProgress(boolean inProgress)
    {
        try
        {
            // Swallows the null-instance case so result tasks can clear the flag without checks.
            sInstance.mLoginInProgress = inProgress;
        }
        catch (Throwable e)
        {
        }
    }
    
    /*
     * Check Renren login in progress
     */
    public final static boolean isLoginInProgress()
    {
        boolean inProgress = false;
        try
        {
            // Reports false before Initialize or after Terminate.
            inProgress = sInstance.mLoginInProgress;
        }
        catch (Throwable e)
        {
        }
        return inProgress;
    }
    
    /*
     * Renren activity result 
     */
    public final static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // The host Activity must forward its results here for the SDK to receive them; any
            // error, including a call before Initialize, is ignored.
            sInstance.mRenrenMobileManager.getRMCenter().onActivityResult(requestCode, resultCode, data);
        }
        catch (Throwable e)
        {
        }
    }
    
    /**
     * Log in to Renren Connect.
     */
    public final static void Login()
    {
        // With an already valid session nothing is posted and no login event fires.
        if(!IsSessionValid())
        {
            // Set before posting, so isLoginInProgress stays true until onLoginSucceedTask or
            // onLoginFailTask clears it.
            setLoginInProgress(true);
            // Runs loginTask on the UI thread; if that cannot be posted, a login-fail result is
            // posted instead.
            runRenrenTask(TASK_TYPE_LOGIN, TASK_TYPE_RESULT_LOGIN_FAIL);
        }
    }
    
    /*
     * Login task
     */
    private final static void loginTask()
    {
        try
        {
            debugTraceLog(" Renren Login");
            sInstance.mRenrenMobileManager.login();
        }
        catch (Throwable e)
        {
            // Already on the UI thread here, so the fail handler is called directly: RenrenEvents
            // is notified and the in-progress flag cleared.
            onLoginFailTask();
        }    
    }
    
    /**
     * Log out Renren Connect.
     */
    public final static void Logout() 
    {
        try
        {
            debugTraceLog(" Renren Logout");
            // Errors, including a call before Initialize, are ignored, and no logout event is
            // raised.
            sInstance.mRenrenMobileManager.logout();
        }
        catch (Throwable e)
        {
        }
    }


    @Override
    public void onRenrenLoginError() 
    {
        // Reached when the SDK reports auth-verify failure or a canceled login.
        debugTraceLog(" login fail");
        
        // The result is posted as a task rather than handled here, so RenrenEvents is notified on
        // the Activity UI thread.
        runRenrenTask(TASK_TYPE_RESULT_LOGIN_FAIL);
    }


    @Override
    public void onRenrenLoginSuccess(Token accessToken)
    {
        debugTraceLog(" login succeed");
        
        // The token is not kept; only success is reported, with a fail task tried if the success
        // task cannot be posted.
        runRenrenTask(TASK_TYPE_RESULT_LOGIN_SUCCEED, TASK_TYPE_RESULT_LOGIN_FAIL);
    }
    
    /*
     * Login succeed task
     */
    private final static void onLoginSucceedTask()
    {
        debugTraceLog(" login succeed");
        // RenrenEvents is notified before the flag is cleared, so isLoginInProgress still reports
        // true while that notification runs.
        RenrenEvents.OnLoginSucceed();
        setLoginInProgress(false);
    }
    
    /*
     * Login fail task
     */
    private final static void onLoginFailTask()
    {
        debugTraceLog(" login fail");
        // Shared by the posted fail result and by loginTask's own exception path.
        RenrenEvents.OnLoginFailed();
        setLoginInProgress(false);
    }
    
    /*
     * Publish a Renren shared link
     */
    public final static void PublishFeed(String title, String desc,
            String message, String picUrl, String appUrl, String actionLink) 
    {
        try
        {
            // Each argument is logged; a null value appears as "null" through string
            // concatenation.
            debugTraceLog("title " + title);
            debugTraceLog("desc " + desc);
            debugTraceLog("message " + message);
            debugTraceLog("picUrl " + picUrl);
            debugTraceLog("appUrl " + appUrl);
            debugTraceLog("actionLink " + actionLink);
            
            // mAppId must parse as an int, e.g. "12345" becomes setFrom(12345); a non-numeric id
            // throws NumberFormatException, which the catch below reports as a feed failure.
            PublishLinkShareRequest request  = new PublishLinkShareRequest.Builder(appUrl, title)
                    .setComment(message)
                    .setThumbUrl(picUrl)
                    .setDesc(desc)
                    .setComment(message)
                    .setFrom(Integer.parseInt(sInstance.mAppId))
                    .create();
            // The center is fetched here on the calling thread and handed to the task, so the
            // worker thread does not read sInstance.
            PublishLinkShareTask task = new PublishLinkShareTask(sInstance.mRenrenMobileManager.getRMCenter(), request);
            // The request is sent from a new thread; its outcome comes back through the task's
            // listener methods.
            new Thread(task).start();
        }
        catch (Throwable e)
        {
            // Any failure while building or starting the request is reported as a feed failure.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
        }
    }
    
    /*
     * Publish link share listener
     */
    private final static class PublishLinkShareTask implements ResponseListener<PublishLinkShareResponse>, Runnable
    
    {
        private final RMConnectCenter mRMCenter;
        private final PublishLinkShareRequest mRequest;
        
        PublishLinkShareTask(RMConnectCenter rmCenter, PublishLinkShareRequest request)
        {
            mRMCenter = rmCenter;
            mRequest = request;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Passes itself as the ResponseListener, so the SDK reports this request's outcome
                // through onComplete or onRRException.
                mRMCenter.request(mRequest, this);
            }
            catch (Throwable e)
            {
                // An exception thrown directly by request is reported the same way as an SDK
                // error.
                runRenrenTask(TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
            }
        }
        
        @Override
        public void onComplete(PublishLinkShareResponse response)
        {
            // The response is not inspected; completion alone counts as success, with a fail
            // result tried if the success task cannot be posted.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED, TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
        }

        @Override
        public void onRRException(RRException rrException)
        {
            // The exception detail is dropped; only the failure type is posted.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_FEED_FAIL);
        }
    }
    
    /*
     * Publish feed succeed
     */
    private final static void onPublishFeedSucceedTask()
    {
        debugTraceLog(" publish feed succeed");
        // Runs on the UI thread via RenrenTask; unlike the login handlers there is no in-progress
        // flag to clear.
        RenrenEvents.OnPublishFeedSucceed();
    }
    
    /*
     * Publish feed fail
     */
    private final static void onPublishFeedFailTask()
    {
        debugTraceLog(" publish feed fail");
        RenrenEvents.OnPublishFeedFailed();
    }

    /**
     * No action: feed outcomes reach RenrenEvents through PublishLinkShareTask, not through this
     * callback.
     */
    @Override
    public void onRenrenPublishUpdateSuccess()
    {
    }

    @Override
    public void onRenrenPublishUpdateError()
    {
    }
    
    /*
     * Publish a Renren shared photo
     */
    public final static void PublishPhoto(String description, String strPath) 
    {
        try
        {
            // strPath is wrapped in a File with no checks in this method, and mAppId is parsed to
            // an int as in PublishFeed, so a bad id lands in the catch below.
            UploadBinPhotoRequest request = new UploadBinPhotoRequest.Builder( new File(strPath))
                    .setCaption(description)
                    .setFrom(Integer.parseInt(sInstance.mAppId))
                    .create();
            UploadBinPhotoTask task = new UploadBinPhotoTask(sInstance.mRenrenMobileManager.getRMCenter(), request);
            // As with feeds, the upload request is sent from a new thread and answered through the
            // task's listener methods.
            new Thread(task).start();
        }
        catch (Throwable e)
        {
            // Any failure while building or starting the upload is reported as a photo failure.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
        }
    }
    
    /*
     * Upload binary photo listener
     */
    private final static class UploadBinPhotoTask implements ResponseListener<UploadBinPhotoResponse>, Runnable
    
    {
        private final RMConnectCenter mRMCenter;
        private final UploadBinPhotoRequest mRequest;
        
        UploadBinPhotoTask(RMConnectCenter rmCenter, UploadBinPhotoRequest request)
        {
            mRMCenter = rmCenter;
            mRequest = request;
        }
        
        @Override
        public void run()
        {
            try
            {
                // The task is its own ResponseListener, so the upload's outcome returns to
                // onComplete or onRRException.
                mRMCenter.request(mRequest, this);
            }
            catch (Throwable e)
            {
                runRenrenTask(TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
            }
        }
        
        @Override
        public void onComplete(UploadBinPhotoResponse response)
        {
            // Success is taken from completion alone, with a fail result tried if the success task
            // cannot be posted.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED, TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
        }

        @Override
        public void onRRException(RRException rrException)
        {
            // Only the failure type is posted; the exception detail is dropped.
            runRenrenTask(TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL);
        }
    }
    
    /*
     * Publish photo succeed
     */
    private final static void onPublishPhotoSucceedTask()
    {
        debugTraceLog(" publish photo succeed");
        // Runs on the UI thread via RenrenTask and only notifies RenrenEvents.
        RenrenEvents.OnPublishPhotoSucceed();
    }
    
    /*
     * Publish photo fail
     */
    private final static void onPublishPhotoFailTask()
    {
        debugTraceLog(" publish photo fail");
        RenrenEvents.OnPublishPhotoFailed();
    }
    
    /*
     * Renren task
     */
    private final static class RenrenTask implements Runnable
    {
        /**
         * Fixed when the task is posted, so the handler is chosen on the posting thread but runs
         * on the UI thread.
         */
        private final int mTaskType;
        
        RenrenTask(int taskType)
        {
            mTaskType = taskType;
        }
        
        @Override
        public void run()
        {
            // Single dispatcher for all UI-thread work, e.g. type 6 runs
            // onPublishPhotoSucceedTask; a value matching no case does nothing.
            switch (mTaskType)
            {
            case TASK_TYPE_LOGIN:
                loginTask();
                break;
            case TASK_TYPE_RESULT_LOGIN_SUCCEED:
                onLoginSucceedTask();
                break;
            case TASK_TYPE_RESULT_LOGIN_FAIL:
                onLoginFailTask();
                break;
            case TASK_TYPE_RESULT_PUBLISH_FEED_SUCCEED:
                onPublishFeedSucceedTask();
                break;
            case TASK_TYPE_RESULT_PUBLISH_FEED_FAIL:
                onPublishFeedFailTask();
                break;
            case TASK_TYPE_RESULT_PUBLISH_PHOTO_SUCCEED:
                onPublishPhotoSucceedTask();
                break;
            case TASK_TYPE_RESULT_PUBLISH_PHOTO_FAIL:
                onPublishPhotoFailTask();
                break;
            }
        }
    }
    
    /**
     * No action: photo outcomes reach RenrenEvents through UploadBinPhotoTask, not through this
     * callback.
     */
    @Override
    public void onRenrenPublishPhotoSuccess()
    {
    }

    @Override
    public void onRenrenPublishPhotoError()
    {
    }

// native methods
    private native static boolean InitializeJNI();
    private native static void TerminateJNI();

}

/*
 * Full-screen dialog that fetches a page with JLEHttpURLRequest on a background thread, shows the
 * fetched data in a WebView, and passes errors and JavaScript notifications to native code through
 * JNIUtil. Public calls such as showWebViewDialog, showIfFinishedLoading, loadUrl and
 * dismissWebViewDialog only record their arguments under m_cSyncLock and post a
 * JLEWebViewDialogTask to the UI thread, where the matching *Task method does the view work. The
 * state moves from initial to active on a successful showWebViewDialog, then to destroyed on
 * dismissal. Once destroyed, onGeneralError and receiveJSNotification stop sending to native code.
 * The dialog is either shown at once, or kept hidden until showIfFinishedLoading is called after
 * the fetch completes.
 */
package com.fenvimex.jlengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

/**
 * Acts as its own HTTP request listener, button click listener and dismiss listener, so all three
 * kinds of callback arrive at this instance.
 */
public final class JLEWebViewDialog extends Dialog implements JLEHttpURLRequestListener, View.OnClickListener, DialogInterface.OnDismissListener {
    
    /**
     * Joined around the package name to form the app cache directory in createWebView; a package p
     * gives /data/data/p/cache.
     */
    private static final String APP_CACHE_PATH_PREFIX = "/data/data/";
    private static final String APP_CACHE_PATH_SUFFIX = "/cache";
    
    /**
     * 5 MiB: 5 * 1024 * 1024 = 5242880 bytes.
     */
    private static final int APP_CACHE_MAX_SIZE = 5 * 1024 * 1024;
    
    /**
     * JSON payload that onGeneralError sends to native code for any fetch exception or WebView
     * load error.
     */
    private static final String GENERAL_ERROR = "{\"Error\":\"1\"}";
    
    /**
     * Codes dispatched by JLEWebViewDialogTask.run; each selects one *Task method that must run on
     * the UI thread.
     */
    private static final int TASK_SHOW_WEB_VIEW_DIALOG = 1;
    private static final int TASK_SHOW_IF_FINISHED_LOADING = 2;
    private static final int TASK_DISMISS_WEB_VIEW_DIALOG = 3;
    private static final int TASK_DESTROY = 4;
    private static final int TASK_SET_VISIBLE_ON_PAGE_FINISHED = 5;
    private static final int TASK_LOAD_URL_REQUEST = 6;
    private static final int TASK_LOAD_URL_STRING = 7;
    
    /**
     * Selects which listener callback notifyListener invokes.
     */
    private static final int NOTIFY_LISTENER_ON_SHOW = 1;
    private static final int NOTIFY_LISTENER_ON_DISMISS = 2;
    
    /**
     * Adds no overrides, so every callback keeps the WebChromeClient default behavior.
     */
    private static final class JLEWebChromeClient extends WebChromeClient
    {
        
    }
    
    /**
     * Runnable posted to the UI thread that holds one task code and calls the matching method; a
     * code outside the listed cases does nothing.
     */
    private final class JLEWebViewDialogTask implements Runnable {
        
        private int m_nTask;
        
        JLEWebViewDialogTask(int nTask) {
            m_nTask = nTask;
        }
        
        public void run() {
            switch (m_nTask) {
            case TASK_SHOW_WEB_VIEW_DIALOG:
                showWebViewDialogTask();
                break;
            case TASK_SHOW_IF_FINISHED_LOADING:
                showIfFinishedLoadingTask();
                break;
            case TASK_DISMISS_WEB_VIEW_DIALOG:
                dismissWebViewDialogTask();
                break;
            case TASK_DESTROY:
                destroyTask();
                break;
            case TASK_SET_VISIBLE_ON_PAGE_FINISHED:
                setVisibleOnPageFinishedTask();
                break;
            case TASK_LOAD_URL_REQUEST:
                loadUrlRequestTask();
                break;
            case TASK_LOAD_URL_STRING:
                loadUrlStringTask();
                break;
            }
        }
        
    }

    
    /**
     * View ids; onClick switches on the button ids to pick the action.
     */
    private static final int ID_WEB_VIEW = 1;
    private static final int ID_BUTTON_BAR = 2;
    private static final int ID_BACK_BUTTON = 3;
    private static final int ID_FORWARD_BUTTON = 4;
    private static final int ID_RELOAD_BUTTON = 5;
    private static final int ID_CLOSE_BUTTON = 6;
    
    /**
     * Checks rely on this numeric order: STATE_ACTIVE > m_nState means still initial, and
     * STATE_DESTROYED > m_nState means not yet destroyed.
     */
    private static final int STATE_INITIAL = 1;
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_DESTROYED = 3;
    
    private final Activity m_cActivity;
    /**
     * Final, created in the constructor; receives scripts from evaluateJavaScript, is given
     * m_cWebView once the page is shown or loaded, and is destroyed in destroyTask.
     */
    private final JLEJavaScriptQueue m_cJavaScriptQueue;
    
    private LinearLayout m_cMainLayout;
    private WebView m_cWebView;
    private LinearLayout m_cButtonBarLayout;
    
    /**
     * Hand-off slot: a caller writes it under the lock, and the UI task that uses it reads it and
     * then clears it to null.
     */
    private String m_strUrl;
    /**
     * The fetch in flight, or the one whose data still waits to be loaded; set to null once its
     * data goes to the WebView or the dialog is destroyed.
     */
    private JLEHttpURLRequest m_cUrlRequest;
    /**
     * Native pointers passed back to JNIUtil.sendMessageSafely; zero until showWebViewDialog sets
     * them.
     */
    private long m_lWebViewListenerAddress;
    private long m_lReceiveJsonFunctionAddress;
    
    /**
     * Requested content size; MATCH_PARENT (-1), or any value <= 0, means the full display size in
     * createContentLayoutParams.
     */
    private int m_nWidth;
    private int m_nHeight;
    
    private boolean m_bTransparentBackground;
    private int m_nBackgroundColor;
    
    private boolean m_bEnableButtonBar;
    
    /**
     * When false, the dialog stays hidden after showWebViewDialog and keeps the fetched data until
     * showIfFinishedLoading.
     */
    private boolean m_bPresentImmediately;
    
    private boolean m_bEnableJavaScriptInterface;
    private JLEJavaScriptInterface m_cJavaScriptInterface;
    private JLEWebViewDialogListener m_cWebViewDialogListener;
    
    private int m_nState;
    /**
     * Set while a page-finished event is trying to reveal the main layout; cleared once the layout
     * is made visible, so repeated page-finished events post at most one reveal task.
     */
    private boolean m_bTryShowOnPageFinished;
    /**
     * True once the fetched data has reached loadUrlRequestTask; reset to false each time a new
     * fetch starts.
     */
    private boolean m_bFinishedLoading;
    /**
     * Guards the shared fields across the caller thread, the fetch thread and the UI thread.
     */
    private final Object m_cSyncLock;
    
    
    /**
     * Only sets defaults; no views exist until the first show() makes Dialog run onCreate.
     */
    public JLEWebViewDialog(Activity cActivity) {
        super(cActivity);
        
        m_cActivity = cActivity;
        m_cJavaScriptQueue = new JLEJavaScriptQueue(m_cActivity);
        
        m_strUrl = null;
        m_cUrlRequest = null;
        m_lWebViewListenerAddress = 0;
        m_lReceiveJsonFunctionAddress = 0;
        
        m_nWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        m_nHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        
        m_bTransparentBackground = false;
        m_nBackgroundColor = Color.WHITE;
        
        m_bEnableButtonBar = true;
        
        m_bPresentImmediately = true;
        
        m_bEnableJavaScriptInterface = false;
        m_cJavaScriptInterface = null;
        
        m_nState = STATE_INITIAL;
        m_bTryShowOnPageFinished = false;
        m_bFinishedLoading = false;
        
        m_cSyncLock = new Object();
    }
    
    /**
     * Accepts only a non-blank URL, and only in the initial state, so an instance can be shown
     * once; a second call, or one after destruction, returns false. All arguments are stored under
     * the lock before the UI task is posted. True means the show was scheduled, not that the page
     * loaded.
     */
    public boolean showWebViewDialog(String strUrl, long lWebViewListenerAddress, long lReceiveJsonFunctionAddress,
                                     int nWidth, int nHeight, 
                                     boolean bTransparentBackground, int nBackgroundColor,
                                     boolean bEnableButtonBar,
                                     boolean bPresentImmediately,
                                     boolean bEnableJavaScriptInterface, JLEJavaScriptInterface cJavaScriptInterface,
                                     JLEWebViewDialogListener cWebViewDialogListener) {
        boolean bShown = false;
        synchronized (m_cSyncLock) { 
            // trim() makes a URL of spaces count as empty; STATE_ACTIVE > m_nState holds only in
            // STATE_INITIAL.
            if (strUrl != null && strUrl.trim().length() != 0 && STATE_ACTIVE > m_nState) {
                m_strUrl = strUrl;
                m_lWebViewListenerAddress = lWebViewListenerAddress;
                m_lReceiveJsonFunctionAddress = lReceiveJsonFunctionAddress;
                
                m_nWidth = nWidth;
                m_nHeight = nHeight;
                
                m_bTransparentBackground = bTransparentBackground;
                m_nBackgroundColor = nBackgroundColor;
                
                m_bEnableButtonBar = bEnableButtonBar;
                
                m_bPresentImmediately = bPresentImmediately;
                
                m_bEnableJavaScriptInterface = bEnableJavaScriptInterface;
                m_cJavaScriptInterface = cJavaScriptInterface;
                
                m_cWebViewDialogListener = cWebViewDialogListener;
                
                m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_SHOW_WEB_VIEW_DIALOG));
                m_nState = STATE_ACTIVE;
                
                bShown = true;
            }
        }
        return bShown;
    }
    
    /**
     * Runs on the UI thread. In immediate mode, the first show() triggers onCreate, which builds
     * m_cMainLayout, so the layout exists on the next line. The fetch then starts on a new thread
     * with this dialog as listener, and its result comes back through onHttpUrlRequestComplete.
     */
    private void showWebViewDialogTask() {
        synchronized (m_cSyncLock) {
            if (m_bPresentImmediately) {
                show();
                m_cMainLayout.setVisibility(View.VISIBLE);
                notifyListener(NOTIFY_LISTENER_ON_SHOW);
            }
            
            // Cleared before the fetch starts so that showIfFinishedLoading cannot display data
            // from an earlier load.
            m_bFinishedLoading = false;
            m_cUrlRequest = new JLEHttpURLRequest(m_strUrl);
            m_cUrlRequest.setListener(this);
            Thread cThread = new Thread(m_cUrlRequest);
            cThread.start();
            // The request now holds the URL, so the hand-off slot is emptied for later loadUrl
            // calls.
            m_strUrl = null;
        }
    }
    
    /**
     * May be called before the fetch completes; the task then finds m_bFinishedLoading false and
     * does nothing.
     */
    public void showIfFinishedLoading() {
        synchronized (m_cSyncLock) {
            m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_SHOW_IF_FINISHED_LOADING));
        }
    }
    
    /**
     * Needs a completed fetch whose data has not been delivered yet. In immediate mode
     * loadUrlRequestTask has already cleared m_cUrlRequest, so nothing happens here. Otherwise it
     * shows the dialog if it is hidden and loads the data with the request URL as both base and
     * history URL. It then drops the request, so a second call does nothing.
     */
    private void showIfFinishedLoadingTask() {
        synchronized (m_cSyncLock) {
            if (m_cUrlRequest != null && m_bFinishedLoading) {
                if (!isShowing()) {
                    show();
                    m_cMainLayout.setVisibility(View.VISIBLE);
                    m_cJavaScriptQueue.setWebView(m_cWebView);
                    // Cleared so that a later page-finished event checks visibility again.
                    m_bTryShowOnPageFinished = false;
                    notifyListener(NOTIFY_LISTENER_ON_SHOW);
                }
                
                if (m_cWebView != null && m_cUrlRequest != null) {
                    m_cWebView.loadDataWithBaseURL(m_cUrlRequest.getUrl(), m_cUrlRequest.getData(),
                            m_cUrlRequest.getMimeType(), m_cUrlRequest.getEncoding(), m_cUrlRequest.getUrl());
                }
                m_cUrlRequest = null;
            }
        }
    }
    
    /**
     * Works before any show too; the task then goes straight to destroy().
     */
    public void dismissWebViewDialog() {
        synchronized (m_cSyncLock) {
            m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_DISMISS_WEB_VIEW_DIALOG));
        }
    }
    
    /**
     * dismiss() on a showing dialog fires onDismiss, which calls destroy(); a dialog that never
     * showed gets no dismiss event, so destroy() is called directly.
     */
    private void dismissWebViewDialogTask() {
        synchronized (m_cSyncLock) {
            if (isShowing()) {
                dismiss();
            } else {
                destroy();
            }
        }
    }
    
    /**
     * Registered in onCreate, so the close button, a back-key cancel and dismissWebViewDialog all
     * end in destroy().
     */
    public void onDismiss(DialogInterface cDialogInterface) {
        destroy();
    }
    
    /**
     * Only the first call posts TASK_DESTROY, because the state becomes destroyed under the same
     * lock.
     */
    private void destroy() {
        synchronized (m_cSyncLock) {
            if (STATE_DESTROYED > m_nState) {
                // Posted, not run at once on the UI thread, so it runs after this lock is released
                new Handler(m_cActivity.getMainLooper()).post(new JLEWebViewDialogTask(TASK_DESTROY));
                m_nState = STATE_DESTROYED;
            }
        }
    }
    
    /**
     * Runs on the UI thread and releases the script queue, the layout, the pending request and the
     * WebView. m_cUrlRequest becomes null, so onHttpUrlRequestComplete ignores a late result.
     * stopLoading and destroy are each wrapped, so a failure in one does not skip the rest.
     */
    private void destroyTask() {
        synchronized (m_cSyncLock) {
            m_cJavaScriptQueue.destroy();
            
            if (m_cMainLayout != null) {
                m_cMainLayout.setVisibility(View.GONE);
                m_cMainLayout.removeAllViews();
                m_cMainLayout = null;
            }
            
            if (m_cUrlRequest != null) {
                m_cUrlRequest.setListener(null);
                m_cUrlRequest = null;
            }
            
            if (m_cWebView != null) {
                try {
                    m_cWebView.stopLoading();
                }
                catch (Throwable cThrowable) {}
                try {
                    m_cWebView.destroy();
                }
                catch (Throwable cThrowable) {}
                m_cWebView = null;
            }
            
            m_cButtonBarLayout = null;
            
            m_cJavaScriptInterface = null;
            
            m_strUrl = null;
        }
        // Told outside the lock: the listener (JLEWebView) takes its own lock, which it holds
        // while it calls into this dialog.
        notifyListener(NOTIFY_LISTENER_ON_DISMISS);
    }
    
    /**
     * Returns false when the WebView does not exist yet (before onCreate) or no longer exists
     * (after destruction), or when the URL is null or blank. Otherwise the trimmed URL is stored
     * and loaded on the UI thread.
     */
    public boolean loadUrl(String strUrl) {
        boolean bLoaded = false;
        synchronized (m_cSyncLock) {
            if (m_cWebView != null && strUrl != null) {
                String strTemp = strUrl.trim();
                if (strTemp.length() != 0) {
                    m_strUrl = strTemp;
                    m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_LOAD_URL_STRING));
                    bLoaded = true;
                }
            }
        }
        return bLoaded;
    }
    
    /**
     * Stops any load in progress before loading the URL left by loadUrl, then empties the slot.
     */
    private void loadUrlStringTask() {
        synchronized (m_cSyncLock) {
            if (m_cWebView != null) {
                try {
                    m_cWebView.stopLoading();
                }
                catch (Throwable cThrowable) {}
                m_cWebView.loadUrl(m_strUrl);
                m_strUrl = null;
            }
        }
    }
    
    /**
     * Takes no lock; the queue field is final and set in the constructor.
     */
    public void evaluateJavaScript(String strJavaScript) {
        m_cJavaScriptQueue.enqueueJavaScript(strJavaScript);
    }
    
    /**
     * Dialog calls this on the first show(). It builds the views from the fields set in
     * showWebViewDialog, so those fields must be set before show(). The layout starts GONE and is
     * made visible by the show tasks or by setVisibleOnPageFinishedTask.
     */
    @Override
    protected void onCreate(Bundle cBundle) {
        // Must come before setContentView, since Android requires window features to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle("");
        
        // Transparent window, so only the sized content layout covers the screen when the
        // requested size is smaller than the display.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        setCancelable(true);
        
        m_cMainLayout = new LinearLayout(getContext());
        m_cMainLayout.setBackgroundColor(Color.TRANSPARENT);
        m_cMainLayout.setOrientation(LinearLayout.VERTICAL);
        // The web view is added first, so the button bar sits below it in the vertical layout.
        setUpWebView();
        setUpButtonBar();
        
        setOnDismissListener(this);
        
        setContentView(m_cMainLayout, createContentLayoutParams());
        m_cMainLayout.setVisibility(View.GONE);
    }
    
    /**
     * Builds the WebView only once; a later call keeps the existing one. Zoom controls follow the
     * button bar flag. With the JavaScript interface enabled, a default JLEJavaScriptInterface is
     * made when none was given. It is linked back to this dialog and exposed to page scripts under
     * its own interface name.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void createWebView() {
        if (m_cWebView == null) {
            m_cWebView = new WebView(m_cActivity);
            m_cWebView.setVisibility(View.GONE);
            m_cWebView.setId(ID_WEB_VIEW);
            m_cWebView.clearFormData();
            m_cWebView.clearHistory();
            // A transparent background wins: Color.TRANSPARENT is used even when
            // m_nBackgroundColor was given.
            m_cWebView.setBackgroundColor(m_bTransparentBackground ? Color.TRANSPARENT : m_nBackgroundColor);
            m_cWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            m_cWebView.setVerticalScrollBarEnabled(false);
            m_cWebView.setHorizontalScrollBarEnabled(false);
            final WebSettings cWebViewSettings = m_cWebView.getSettings();
            cWebViewSettings.setSupportZoom(m_bEnableButtonBar);
            cWebViewSettings.setBuiltInZoomControls(m_bEnableButtonBar);
            cWebViewSettings.setJavaScriptEnabled(true);
            cWebViewSettings.setLoadWithOverviewMode(true);
            cWebViewSettings.setUseWideViewPort(true);
            cWebViewSettings.setDomStorageEnabled(true);
            cWebViewSettings.setAppCacheMaxSize(APP_CACHE_MAX_SIZE);
            cWebViewSettings.setAppCachePath(APP_CACHE_PATH_PREFIX + m_cActivity.getPackageName() + APP_CACHE_PATH_SUFFIX);
            cWebViewSettings.setAllowFileAccess(true);
            cWebViewSettings.setAppCacheEnabled(true);
            cWebViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            m_cWebView.setWebChromeClient(new JLEWebChromeClient());
            m_cWebView.setWebViewClient(new JLEWebViewClient(this));
            
            if (m_bEnableJavaScriptInterface) {
                if (m_cJavaScriptInterface == null) {
                    m_cJavaScriptInterface = new JLEJavaScriptInterface();
                }
                m_cJavaScriptInterface.setWebViewDialog(this);
                m_cWebView.addJavascriptInterface(m_cJavaScriptInterface, m_cJavaScriptInterface.getInterfaceName());
            }
            
            // setLayerType is reached by reflection, and only from API 11 (Honeycomb) on, so no
            // direct reference to it is needed; any failure leaves the default layer type.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                try
                {
                    Method cSetLayerTypeMmethod = m_cWebView.getClass().getMethod("setLayerType", int.class, Paint.class);
                    cSetLayerTypeMmethod.invoke(m_cWebView, View.LAYER_TYPE_SOFTWARE, null);
                }
                catch (Throwable cThrowable) {
                    
                }
            }
        }
    }
    
    /**
     * Attaches the WebView to m_cMainLayout, removing it first from any other parent; if it is
     * already attached there, it is only made visible. m_cMainLayout must exist before this runs.
     */
    private void setUpWebView() {
        createWebView();
        ViewParent cViewParent = m_cWebView.getParent();
        if (m_cMainLayout != null && cViewParent == m_cMainLayout) {
            m_cWebView.setVisibility(View.VISIBLE);
        } else {
            if (cViewParent instanceof ViewGroup) {
                ((ViewGroup)cViewParent).removeView(m_cWebView);
            }
            
            if (m_cWebView.getParent() == null) {
                LinearLayout.LayoutParams cWebViewLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                
                // Weight 1 lets the web view take all the height left after the wrap-content
                // button bar.
                cWebViewLayoutParams.weight = 1;
                m_cMainLayout.addView(m_cWebView, cWebViewLayoutParams);
                
                m_cWebView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Adds back, forward, reload and close in that left-to-right order, each with equal weight,
     * below the web view.
     */
    private void setUpButtonBar() {
        if (m_bEnableButtonBar) {
            m_cButtonBarLayout = new LinearLayout(getContext());
            m_cButtonBarLayout.setId(ID_BUTTON_BAR);
            m_cButtonBarLayout.setOrientation(LinearLayout.HORIZONTAL);
            m_cButtonBarLayout.setBackgroundColor(Color.GRAY);
            
            addButton(ID_BACK_BUTTON, m_cButtonBarLayout);
            addButton(ID_FORWARD_BUTTON, m_cButtonBarLayout);
            addButton(ID_RELOAD_BUTTON, m_cButtonBarLayout);
            addButton(ID_CLOSE_BUTTON, m_cButtonBarLayout);
            
            LinearLayout.LayoutParams cButtonBarLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                
            m_cMainLayout.addView(m_cButtonBarLayout, cButtonBarLayoutParams);
        }
    }
    
    private void addButton(int nId, LinearLayout cButtonBarLayout) {
        ImageButton cButton = new ImageButton(m_cActivity);
        cButton.setId(nId);
        LinearLayout.LayoutParams cButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cButtonLayoutParams.weight = 1;
        int nButtonImageShapeType = JLEShape.TYPE_EMPTY;
        boolean bFlip = false;
        // Shape types passed to JLEShape.createShapeDrawable
        switch (nId) {
        case ID_BACK_BUTTON:
        case ID_FORWARD_BUTTON:
            nButtonImageShapeType = JLEShape.TYPE_ARROW_HEAD_HORIZONTAL;
            // Forward reuses the horizontal arrow-head shape with bFlip set, while back keeps it
            // unflipped.
            bFlip = ID_FORWARD_BUTTON == nId;
            break;
        case ID_RELOAD_BUTTON:
            nButtonImageShapeType = JLEShape.TYPE_RELOAD_SYMBOL;
            break;
        case ID_CLOSE_BUTTON:
            nButtonImageShapeType = JLEShape.TYPE_CROSS_MARK;
            break;
        }
        cButton.setImageDrawable(JLEShape.createShapeDrawable(nButtonImageShapeType, Color.WHITE, Color.WHITE, Color.BLACK, bFlip));
        cButtonBarLayout.addView(cButton, cButtonLayoutParams);
        
        cButton.setOnClickListener(this);
    }
    
    /**
     * Clamps the requested size to the display: a positive value is used up to the display size,
     * and anything else means the full display. On a 1080-pixel-wide display, width 2000 gives
     * 1080, 800 gives 800 and MATCH_PARENT (-1) gives 1080.
     */
    private LinearLayout.LayoutParams createContentLayoutParams() {
        final Display cDisplay = getWindow().getWindowManager().getDefaultDisplay();
        final int nDisplayWidth = cDisplay.getWidth();
        final int nDisplayHeight = cDisplay.getHeight();
        
        final int nLinearLayoutWidth; 
        if (m_nWidth > 0) {
            if (nDisplayWidth >= m_nWidth) {
                nLinearLayoutWidth = m_nWidth;
            } else {
                nLinearLayoutWidth = nDisplayWidth;
            }
        } else {
            nLinearLayoutWidth = nDisplayWidth;
        }
        
        final int nLinearLayoutHeight;
        if (m_nHeight > 0) {
            if (nDisplayHeight >= m_nHeight) {
                nLinearLayoutHeight = m_nHeight;
            } else {
                nLinearLayoutHeight = nDisplayHeight;
            }
        } else {
            nLinearLayoutHeight = nDisplayHeight;
        }
        
        return new LinearLayout.LayoutParams(nLinearLayoutWidth, nLinearLayoutHeight);
    }
    
    /**
     * Listener exceptions are swallowed, so a failing callback cannot abort the UI task that
     * called this.
     */
    private void notifyListener(int nTask) {
        if (m_cWebViewDialogListener != null) {
            switch (nTask) {
            case NOTIFY_LISTENER_ON_SHOW:
                try {
                    m_cWebViewDialogListener.onShow(this);
                }
                catch (Throwable cThrowable) {}
                break;
            case NOTIFY_LISTENER_ON_DISMISS:
                try {
                    m_cWebViewDialogListener.onDismiss(this);
                }
                catch (Throwable cThrowable) {}
                break;
            }
        }
    }
    
    /**
     * Runs on the UI thread after the fetch completes. In immediate mode the dialog is already up,
     * so the data is loaded now and the request dropped; in deferred mode the request is kept for
     * showIfFinishedLoadingTask. Either way the fetch is marked finished.
     */
    private void loadUrlRequestTask() {
        synchronized (m_cSyncLock) {
            if (m_bPresentImmediately) {
                m_cJavaScriptQueue.setWebView(m_cWebView);
                if (m_cWebView != null && m_cUrlRequest != null) {
                    m_cWebView.loadDataWithBaseURL(m_cUrlRequest.getUrl(), m_cUrlRequest.getData(),
                            m_cUrlRequest.getMimeType(), m_cUrlRequest.getEncoding(), m_cUrlRequest.getUrl());
                }
                m_cUrlRequest = null;
            }
            
            m_bFinishedLoading = true;
        }
    }
    
    /**
     * Runs on the fetch thread; a result from a request that was replaced, consumed or dropped at
     * destruction is ignored.
     */
    public void onHttpUrlRequestComplete(final JLEHttpURLRequest cRequest) {
        synchronized (m_cSyncLock) {
            if (m_cUrlRequest != null && cRequest == m_cUrlRequest) {
                m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_LOAD_URL_REQUEST));
            }
        }
    }
    
    /**
     * Any fetch exception reaches native code only as GENERAL_ERROR; the exception itself is not
     * passed on.
     */
    public void onHttpUrlRequestException(final JLEHttpURLRequest cRequest, final Exception cException) {
        onGeneralError();
    }

    
    /**
     * Load errors, like fetch errors, go out only as GENERAL_ERROR; the error code, description
     * and URL are dropped.
     */
    protected void onWebViewClientReceivedError(WebView cWebView, int nErrorCode, String strDescription, String strFailingUrl) {
        onGeneralError();
    }
    
    /**
     * Sends nothing after destruction; JNIUtil also drops the message while native messaging is
     * inactive.
     */
    protected void onGeneralError() {
        synchronized (m_cSyncLock) {
            if (STATE_DESTROYED > m_nState) {
                JNIUtil.sendMessageSafely(m_lWebViewListenerAddress,
                        m_lReceiveJsonFunctionAddress, GENERAL_ERROR);
            }
        }
    }
    
    /**
     * Runs when a page finishes loading. If the dialog is showing but its layout is still hidden,
     * it posts a task to reveal it. The flag stops further page-finished events from posting again
     * until that task or showIfFinishedLoadingTask clears it.
     */
    protected void onWebViewClientPageFinished(WebView cWebView, String strUrl) {
        synchronized (m_cSyncLock) {
            if (!m_bTryShowOnPageFinished) {
                m_bTryShowOnPageFinished = true;
                if (isShowing()) {
                    // Stays true only when the layout is not yet visible.
                    m_bTryShowOnPageFinished = m_cMainLayout.getVisibility() == View.VISIBLE ? false : true;
                    if (m_bTryShowOnPageFinished) {
                        m_cActivity.runOnUiThread(new JLEWebViewDialogTask(TASK_SET_VISIBLE_ON_PAGE_FINISHED));
                    }
                }
            }
        }
    }

    /**
     * Reveals the layout only once the fetched data has reached loadUrlRequestTask; otherwise the
     * flag stays set and nothing changes.
     */
    private void setVisibleOnPageFinishedTask() {
        synchronized (m_cSyncLock) {
            if (m_bFinishedLoading) {
                m_cMainLayout.setVisibility(View.VISIBLE);
                m_cJavaScriptQueue.setWebView(m_cWebView);
                m_bTryShowOnPageFinished = false;
            }
        }
    }
    
    /**
     * Set to true in loadUrlRequestTask and back to false when a new fetch starts.
     */
    public boolean isFinishedLoading() {
        return m_bFinishedLoading;
    }
    
    /**
     * Passes the JSON string unchanged to the native listener unless the dialog is destroyed.
     */
    protected void receiveJSNotification(String strJson) {
        synchronized (m_cSyncLock) {
            if (STATE_DESTROYED > m_nState) {
                JNIUtil.sendMessageSafely(m_lWebViewListenerAddress, m_lReceiveJsonFunctionAddress, strJson);
            }
        }
    }

    /**
     * The back key first steps back through WebView history. With no history, the key is consumed
     * when the button bar is off; with the bar on, it goes to Dialog's default handling.
     */
    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent cEvent) {
        boolean bHandled = false;
        if (KeyEvent.KEYCODE_BACK == nKeyCode && m_cWebView != null) {
            if (m_cWebView.canGoBack()) {
                m_cWebView.goBack();
                bHandled = true;
            } else {
                if (!m_bEnableButtonBar) {
                    bHandled = true;
                }
            }
        }
        
        if (!bHandled) {
            bHandled = super.onKeyDown(nKeyCode, cEvent);
        }
        
        return bHandled;
    }
    
    /**
     * Back and forward act only when history allows, and reload only once a URL is loaded. Close
     * goes through dismiss(), and so through onDismiss and destroy().
     */
    public void onClick(View cView) {
        int nId = cView.getId();
        switch (nId) {
        case ID_BACK_BUTTON:
            if (m_cWebView.canGoBack()) {
                m_cWebView.goBack();
            }
            break;
        case ID_FORWARD_BUTTON:
            if (m_cWebView.canGoForward()) {
                m_cWebView.goForward();
            }
            break;
        case ID_RELOAD_BUTTON:
            if (m_cWebView.getUrl() != null) {
                m_cWebView.reload();
            }
            break;
        case ID_CLOSE_BUTTON:
            dismiss();
            break;
        }
    }
    
}

/*
 * Queues JavaScript snippets and runs each one in a WebView through a UI-thread task, fed by a
 * worker thread that starts on demand. enqueueJavaScript trims each non-empty script and adds it
 * under the instance lock, starts a worker if none exists, and notifies it. The worker waits until
 * a WebView is set and the queue is not empty, then takes scripts in FIFO order and posts loadUrl
 * to the activity's UI thread. When the queue empties, the worker clears its thread reference and
 * exits, so the next enqueue starts a new one. destroy stops further enqueuing, drops the WebView
 * and any pending scripts, and wakes the worker so it leaves its loop.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.webkit.WebView;

import java.util.ArrayList;

public final class JLEJavaScriptQueue implements Runnable
{
    //------------------------------------------------------------------------------------------
    // static data
    private static final String JAVASCRIPT_PREFIX = "javascript:";
    //------------------------------------------------------------------------------------------
    private final Activity m_cActivity;
    
    /**
     * Guarded by the instance lock; index 0 is always the next script to run.
     */
    private final ArrayList<String> m_cJavaScriptQueue;
    
    private WebView m_cWebView;
    /**
     * Set and cleared only under the lock, so at most one worker exists at a time.
     */
    private Thread m_cQueueThread;
    private boolean m_bActive;    
    
    protected JLEJavaScriptQueue(final Activity cActivity)
    {
        m_cActivity = cActivity;
        m_cJavaScriptQueue = new ArrayList<String>(1);
        m_bActive = true;
    }

    protected void enqueueJavaScript(final String jScript)
    {
        if (m_bActive && jScript != null)
        {
            final String jTrimmedScript = jScript.trim();
            if (jTrimmedScript.length() != 0)
            {
                synchronized (this)
                {
                    m_cJavaScriptQueue.add(jTrimmedScript);
                    
                    if ( null == this.m_cQueueThread ) 
                    {
                        this.m_cQueueThread = new Thread(this);
                        this.m_cQueueThread.start();
                    }
                    
                    notify();
                }
            }
        }
    }
    
    @Override
    public void run()
    {
        while(m_bActive)
        {
            synchronized (this)
            {
                // Scripts queued before setWebView wait here until setWebView calls notify.
                if(m_cWebView != null && m_cJavaScriptQueue.size() != 0)
                {
                    evaluateNextJavaScript();
                    
                    // The thread reference is cleared inside the same lock as the empty check, so
                    // the next enqueue sees null and starts a fresh worker.
                    if (m_cJavaScriptQueue.size() == 0)
                    {
                        m_cQueueThread = null;
                        break;
                    }
                }
                else
                {
                    try
                    {
                        // wait releases the lock so that enqueue, setWebView and destroy can run;
                        // any interruption is ignored and the loop checks again.
                        wait();
                    }
                    catch (Throwable t)
                    {
                        //do nothing
                    }
                }
            }
        }
    }

    private void evaluateNextJavaScript()
    {
        String jInterfaceScript = m_cJavaScriptQueue.remove(0);
        
        // Example: "foo()" becomes "javascript:foo()", while a script that already has the prefix
        // is left unchanged.
        if ( !jInterfaceScript.startsWith(JAVASCRIPT_PREFIX) )
        {
            jInterfaceScript = JAVASCRIPT_PREFIX + jInterfaceScript;
        }
        
        // The task takes the WebView as it is at dequeue time, and the load is posted because it
        // has to run on the UI thread.
        final EvaluateJavaScriptTask cTask = new EvaluateJavaScriptTask();
        cTask.m_cWebView = m_cWebView;
        cTask.m_strJavaScript = jInterfaceScript;
        m_cActivity.runOnUiThread(cTask);
    }
        
    protected void destroy()
    {
        m_bActive = false;
        synchronized (this)
        {
            m_cWebView = null;
            m_cJavaScriptQueue.clear();
            notify();
        }
    }

    protected void setWebView(final WebView cWebView)
    {
        // A null argument is ignored, so only destroy can clear the WebView.
        if (cWebView != null)
        {
            synchronized (this)
            {
                m_cWebView = cWebView;
                notify();
            }
        }
    }

    private static final class EvaluateJavaScriptTask implements Runnable
    {
        WebView m_cWebView;
        String m_strJavaScript;
        
        @Override
        public void run()
        {
            try
            {
                // Any exception from loadUrl is swallowed, so one bad script does not affect the
                // scripts after it.
                m_cWebView.loadUrl(m_strJavaScript);
            }
            catch (Throwable t)
            {
                // Do nothing.
            }
        }
    }
}

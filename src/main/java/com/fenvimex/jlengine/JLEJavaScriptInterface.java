package com.fenvimex.jlengine;

import android.webkit.JavascriptInterface;

/**
 * Object handed to page JavaScript. It forwards notifications to the dialog set through
 * setWebViewDialog.
 */
public class JLEJavaScriptInterface 
{
    private static final String JAVASCRIPT_DEFAULT_INTERFACE_NAME = "AndroidBridge";
    private JLEWebViewDialog m_cWebViewDialog;
    
    /**
     * Gets the custom JavaScript interface name. Return null to use the
     * default name.
     * 
     * getInterfaceName() internally calls this method.
     * 
     * @return the custom JavaScript interface name or null.
     */
    public String getCustomInterfaceName()
    {
        return null;
    }
    
    /**
     * Gets the JavaScript interface name. The name is from {@link #getCustomInterfaceName()}
     * If no custom JavaScript interface name is defined or failed to get the name,
     * returned name is the default JavaScript interface name (AndroidBridge)
     * 
     * @return the JavaScript interface name
     */
    protected final String getInterfaceName()
    {
        String interfaceName = JAVASCRIPT_DEFAULT_INTERFACE_NAME;
        try {
            String customInterface = getCustomInterfaceName();
            if ( null != customInterface ) 
            {
                // Names that are only whitespace count as absent.
                customInterface = customInterface.trim();
                if( customInterface.length() > 0 )
                {
                    interfaceName = customInterface;
                }
            }
        } catch ( final Throwable t ) {
            // Do nothing.
        }
        return interfaceName;
    }

    //--------------------------------------------------------------------------------------------
    // JavaScript call back function
    //--------------------------------------------------------------------------------------------
    protected final void setWebViewDialog(JLEWebViewDialog cWebViewDialog)
    {
        m_cWebViewDialog = cWebViewDialog;
    }
    
    /**
     * Notifications arriving before a dialog is set are dropped.
     */
    @JavascriptInterface
    public final void receiveJSNotification(final String jNotification)
    {
        if( null != m_cWebViewDialog )
        {
            m_cWebViewDialog.receiveJSNotification(jNotification);
        }
    }
}

/*
 * Wraps one process-wide RMConnectCenter that every instance shares, with instances cached per app
 * key and created only after Initialize has stored the Activity. Creating an instance sets the
 * shared center's client credentials and registers an auth-verify listener and a login listener;
 * both forward outcomes to the instance's RenrenEventListener. Login, logout and the login check
 * delegate directly to the shared center. The On* relay methods pass success or failure to the
 * listener only when one is set.
 */
package com.fenvimex.RenrenConnect;

import android.app.Activity;

import org.scribe.model.Token;
import com.renren.mobile.rmsdk.core.RMConnectCenter;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

import java.util.Hashtable;

/**
 *
 *
 * RenRen Mobile Manager
 *
 *
 */
public class RenrenMobileManager
{
    /**
     * Activity handed to the SDK for setup and login; set only by Initialize.
     */
    private static Activity s_cContext = null;
    /**
     * Maps app key to manager; null until Initialize, and replaced by each Initialize, which
     * empties the cache.
     */
    private static Hashtable<String, RenrenMobileManager> s_cInstances = null;
    private RenrenEventListener m_pListener;
    private String m_szAppKey;
    private String m_szAppSecret;
    private String m_szAppId;
    
    public String getAppKey() {
        return m_szAppKey;
    }
    
    public String getAppSecret() {
        return m_szAppSecret;
    }
    
    public String getAppId() {
        return m_szAppId;
    }
    
    /**
     * RMConnectCenter access point.
     */
    public static RMConnectCenter mRMCenter;

    /**
     * Set up the shared RMConnectCenter and the instance table.
     */
    public static void Initialize(Activity context)
    {
        s_cContext = context;
        mRMCenter = RMConnectCenter.getInstance(s_cContext);
        s_cInstances = new Hashtable<String, RenrenMobileManager>();
    }

    public static RenrenMobileManager CreateInstance(RenrenEventListener pListener, String szAppKey, String szSecret, String szAppId)
    {
        RenrenMobileManager pManager = null;
        // Returns null when Initialize has not run or was given a null Activity.
        if(s_cInstances != null && GetContext() != null)
        {
            pManager = s_cInstances.get(szAppKey);
            // A cached manager for the same key is reused as is: initialize is not rerun, so a
            // different secret or app id passed later is ignored.
            if(pManager == null)
            {
                pManager = new RenrenMobileManager();
                pManager.initialize(szAppKey, szSecret,szAppId);
                s_cInstances.put(szAppKey, pManager);
            }

            // A null listener leaves the existing one in place rather than clearing it.
            if(pListener != null)
            {
                pManager.setEventListener(pListener);
            }
        }

        return pManager;
    }

    public void setEventListener(RenrenEventListener pListener)
    {
        m_pListener = pListener;
    }

    private void initialize(String szAppKey, String szSecret, String szAppId) {
        m_szAppKey = szAppKey;
        m_szAppSecret = szSecret;
        m_szAppId = szAppId;
        // Client info and every registration below act on the shared static center, so they apply
        // to all instances.
        mRMCenter.setClientInfo(m_szAppKey, m_szAppSecret ,m_szAppId);
        mRMCenter.initFromLauncher(GetContext());
        mRMCenter.setAuthVerifyListener(new RMConnectCenter.AuthVerifyListener() {
            @Override
            public void onAuthVerifySuccess() {
                UserInfo pUser = mRMCenter.getUserInfo();
                Token pToken = null;
                // With no user info the listener receives a null token; otherwise the token pairs
                // the access token with the user secret.
                if(pUser != null)
                {
                    pToken = new Token(pUser.getAccessToken(), pUser.getUserSecret());
                }
                if(m_pListener != null)
                {
                    m_pListener.onRenrenLoginSuccess(pToken);
                }
            }

            @Override
            public void onAuthVerifyFailed() {
                if(m_pListener != null)
                {
                    m_pListener.onRenrenLoginError();
                }
            }
        });

        // Routes the SDK's login success and cancel back to this instance's OnLoginSucceed and
        // OnLoginFailed.
        RMConnectCenter.LoginListener loginListener = new RenrenMobileLoginListener(this);

        mRMCenter.setLoginListener( loginListener);
        mRMCenter.setBeanRequestImpl( BeanRequestImpl.getInstance(GetContext()));

    }

    public RMConnectCenter getRMCenter() {
        // Returns the shared static center, the same object for every instance.
        return this.mRMCenter;
    }

    public void login() {
        mRMCenter.login(GetContext());
    }

    public void logout() {
        mRMCenter.logout();
    }

    public boolean isLoggedIn() {
        return mRMCenter.hasLogin();
    }

    public void publishFeed(String title, String desc, 
                            String appUrl, String imageUrl, 
                            String actionName, String actionLink, 
                            String message) {
    }

    public void publishSharePhoto(String caption, String path) 
    {
    }

    public static Activity GetContext() 
    {
        return s_cContext;
    }

    public void OnLoginSucceed()
    {
        if(m_pListener!= null)
        {
            // Here the token's secret is the center's application secret, not the user secret used
            // in onAuthVerifySuccess.
            m_pListener.onRenrenLoginSuccess(new Token(mRMCenter.getUserInfo().getAccessToken(), mRMCenter.getSecret()));
        }
    }

    public void OnLoginFailed()
    {
        if(m_pListener!= null)
        {
            m_pListener.onRenrenLoginError();
        }
    }

    public void OnPublishFeedSucceed()
    {
        if(m_pListener!= null)
        {
            m_pListener.onRenrenPublishUpdateSuccess();
        }
    }

    public void OnPublishFeedFailed()
    {
        if(m_pListener!= null)
        {
            m_pListener.onRenrenPublishUpdateError();
        }
    }

    public void OnPublishPhotoSucceed()
    {
        if(m_pListener!= null)
        {
            m_pListener.onRenrenPublishPhotoSuccess();
        }
    }

    public void OnPublishPhotoFailed()
    {
        if(m_pListener!= null)
        {
            m_pListener.onRenrenPublishPhotoError();
        }
    }
    
    private final static class RenrenMobileLoginListener implements RMConnectCenter.LoginListener
    {
        private final RenrenMobileManager mRenrenMobileManager;

        RenrenMobileLoginListener(RenrenMobileManager mgr) 
        {
            mRenrenMobileManager = mgr;
        }

        @Override
        public void onLoginSuccess() 
        {
            mRenrenMobileManager.OnLoginSucceed();
        }

        @Override
        public void onLoginCanceled() 
        {
            // A canceled login is reported as a login error, so listeners cannot tell cancel from
            // failure.
            mRenrenMobileManager.OnLoginFailed();
        }
    }
}

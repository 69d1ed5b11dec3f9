/*
 * Stand-in for the Renren mobile SDK (not served): the connect center. One per application; it signs in
 * through RMLoginActivity, keeps the session in memory and runs requests in process for the
 * signed-in user (no Renren server is reached).
 */
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renren.mobile.rmsdk.async.ResponseListener;
import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;
import com.renren.mobile.rmsdk.oauthimpl.beanrequest.BeanRequestImpl;

public class RMConnectCenter
{
	public interface AuthVerifyListener
	{
		public void onAuthVerifySuccess();

		public void onAuthVerifyFailed();
	}

	public interface LoginListener
	{
		public void onLoginSuccess();

		public void onLoginCanceled();
	}

	static final int LOGIN_REQUEST_CODE = 0x5252;

	private static RMConnectCenter s_cInstance;

	private final Context m_cApplication;
	private String m_strApiKey;
	private String m_strSecret;
	private String m_strAppId;
	private AuthVerifyListener m_cAuthVerifyListener;
	private LoginListener m_cLoginListener;
	private BeanRequestImpl m_cBeanRequestImpl;
	private UserInfo m_cUserInfo;

	private RMConnectCenter(Context cApplication)
	{
		m_cApplication = cApplication;
	}

	public static synchronized RMConnectCenter getInstance(Context cContext)
	{
		Context cApplication = cContext.getApplicationContext();
		if (s_cInstance == null || s_cInstance.m_cApplication != cApplication)
		{
			s_cInstance = new RMConnectCenter(cApplication);
		}
		return s_cInstance;
	}

	public void setClientInfo(String strApiKey, String strSecret, String strAppId)
	{
		m_strApiKey = strApiKey;
		m_strSecret = strSecret;
		m_strAppId = strAppId;
	}

	public String getApiKey()
	{
		return m_strApiKey;
	}

	public String getSecret()
	{
		return m_strSecret;
	}

	/**
	 * No session is stored between runs, so there is none to verify at launch.
	 */
	public void initFromLauncher(Activity cActivity)
	{
	}

	public void setAuthVerifyListener(AuthVerifyListener cListener)
	{
		m_cAuthVerifyListener = cListener;
	}

	public void setLoginListener(LoginListener cListener)
	{
		m_cLoginListener = cListener;
	}

	public void setBeanRequestImpl(BeanRequestImpl cBeanRequestImpl)
	{
		m_cBeanRequestImpl = cBeanRequestImpl;
	}

	public void login(Activity cActivity)
	{
		cActivity.startActivityForResult(new Intent(cActivity, RMLoginActivity.class), LOGIN_REQUEST_CODE);
	}

	/**
	 * The sign-in screen's result: signed in with its token, or cancelled.
	 */
	public void onActivityResult(int nRequestCode, int nResultCode, Intent cData)
	{
		if (nRequestCode != LOGIN_REQUEST_CODE)
		{
			return;
		}
		if (nResultCode == Activity.RESULT_OK && cData != null && cData.getStringExtra(RMLoginActivity.EXTRA_ACCESS_TOKEN) != null)
		{
			m_cUserInfo = new UserInfo(cData.getStringExtra(RMLoginActivity.EXTRA_ACCESS_TOKEN), cData.getStringExtra(RMLoginActivity.EXTRA_USER_SECRET));
			if (m_cLoginListener != null)
			{
				m_cLoginListener.onLoginSuccess();
			}
		}
		else if (m_cLoginListener != null)
		{
			m_cLoginListener.onLoginCanceled();
		}
	}

	public void logout()
	{
		m_cUserInfo = null;
	}

	public boolean hasLogin()
	{
		return m_cUserInfo != null;
	}

	public UserInfo getUserInfo()
	{
		return m_cUserInfo;
	}

	/**
	 * Runs the request on the calling thread; without a session it fails.
	 */
	public <T> void request(RequestBase<T> cRequest, ResponseListener<T> cListener)
	{
		UserInfo cUser = m_cUserInfo;
		try
		{
			if (cUser == null)
			{
				throw new RRException("not logged in");
			}
			cListener.onComplete(cRequest.execute(cUser));
		}
		catch (RRException e)
		{
			cListener.onRRException(e);
		}
	}
}

/*
 * Stand-in for the Renren mobile SDK (not served): the signed-in user's access token and secret.
 */
package com.renren.mobile.rmsdk.core.base;

public class UserInfo
{
	private final String m_strAccessToken;
	private final String m_strUserSecret;

	public UserInfo(String strAccessToken, String strUserSecret)
	{
		m_strAccessToken = strAccessToken;
		m_strUserSecret = strUserSecret;
	}

	public String getAccessToken()
	{
		return m_strAccessToken;
	}

	public String getUserSecret()
	{
		return m_strUserSecret;
	}
}

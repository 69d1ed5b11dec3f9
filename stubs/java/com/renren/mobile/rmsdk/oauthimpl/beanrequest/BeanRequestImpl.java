/*
 * Stand-in for the Renren mobile SDK (not served): the request transport the center is given; here requests
 * run in process, so it only holds the context.
 */
package com.renren.mobile.rmsdk.oauthimpl.beanrequest;

import android.content.Context;

public class BeanRequestImpl
{
	private final Context m_cContext;

	private BeanRequestImpl(Context cContext)
	{
		m_cContext = cContext;
	}

	public static BeanRequestImpl getInstance(Context cContext)
	{
		return new BeanRequestImpl(cContext);
	}
}

/*
 * Stand-in for the Renren mobile SDK (not served): the base of the requests RMConnectCenter runs; each does its
 * work for the signed-in user and gives its response or fails.
 */
package com.renren.mobile.rmsdk.core;

import com.renren.mobile.rmsdk.core.base.UserInfo;
import com.renren.mobile.rmsdk.core.exception.RRException;

public abstract class RequestBase<T>
{
	protected abstract T execute(UserInfo cUser) throws RRException;
}

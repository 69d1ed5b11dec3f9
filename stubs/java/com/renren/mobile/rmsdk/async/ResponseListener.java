/*
 * Stand-in for the Renren mobile SDK (not served): the listener a request completes to.
 */
package com.renren.mobile.rmsdk.async;

import com.renren.mobile.rmsdk.core.exception.RRException;

public interface ResponseListener<T>
{
	public void onComplete(T response);

	public void onRRException(RRException rrException);
}

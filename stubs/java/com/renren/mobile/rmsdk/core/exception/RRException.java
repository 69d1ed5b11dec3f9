/*
 * Stand-in for the Renren mobile SDK (not served): the failure of a request.
 */
package com.renren.mobile.rmsdk.core.exception;

public class RRException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RRException(String strMessage)
	{
		super(strMessage);
	}
}

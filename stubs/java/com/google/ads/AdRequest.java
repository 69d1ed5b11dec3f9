/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdRequest: one ad request. The test devices it
 * is handed only matter to the ad server, which the AdView stand-in does not have, so none are kept.
 */
package com.google.ads;

public class AdRequest
{
	/** Why no ad came. */
	public enum ErrorCode
	{
		INVALID_REQUEST
	}

	public AdRequest addTestDevice(String strTestDevice)
	{
		return this;
	}
}

/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdRequest: one ad request and the test
 * devices it names.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	/** Why no ad came. */
	public enum ErrorCode
	{
		INVALID_REQUEST
	}

	private final List<String> m_lTestDevices = new ArrayList<String>();

	public AdRequest addTestDevice(String strTestDevice)
	{
		m_lTestDevices.add(strTestDevice);
		return this;
	}
}

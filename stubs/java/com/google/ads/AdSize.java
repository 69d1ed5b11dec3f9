/*
 * Stand-in for the old AdMob SDK's com.google.ads.AdSize: the banner size in dp.
 */
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int m_nWidth;
	final int m_nHeight;

	private AdSize(int nWidth, int nHeight)
	{
		m_nWidth = nWidth;
		m_nHeight = nHeight;
	}
}

/*
 * Stand-in for the GFan payment SDK's PaymentInfo (the SDK is not served): the product, its
 * description, the amount and the app key of one payment.
 */
package com.gfan.sdk.payment;

import java.io.Serializable;

public class PaymentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_strProductId;
	private final String m_strDescription;
	private final int m_nAmount;
	private String m_strAppKey;

	public PaymentInfo(String strProductId, String strDescription, int nAmount)
	{
		m_strProductId = strProductId;
		m_strDescription = strDescription;
		m_nAmount = nAmount;
	}

	public void setAppkey(String strAppKey)
	{
		m_strAppKey = strAppKey;
	}

	@Override
	public String toString()
	{
		return m_strProductId + " " + m_strDescription + " " + m_nAmount + " " + m_strAppKey;
	}
}

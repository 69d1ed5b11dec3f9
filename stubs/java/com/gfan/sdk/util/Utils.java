/*
 * Stand-in for the GFan payment SDK's Utils (the SDK is not served): keeps the current payment;
 * no GFan account is signed in, so the user id is 0.
 */
package com.gfan.sdk.util;

import android.content.Context;

import com.gfan.sdk.payment.PaymentInfo;

public class Utils
{
	private static PaymentInfo s_cPaymentInfo;

	public static void setPaymentInfo(PaymentInfo cPaymentInfo)
	{
		s_cPaymentInfo = cPaymentInfo;
	}

	public static int getUid(Context cContext)
	{
		return 0;
	}
}

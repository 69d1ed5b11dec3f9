/*
 * String constants for GFan billing: a pending-verification key and a preferences-file suffix.
 */
package com.fenvimex.gfan;

public class GFanConsts
{
	public static final String BILLING_PENDING_GFAN_VERFICATION_REQUESTS 		= "pending.gfan.verification";
	public static final String BILLING_SHARED_PREFERENCES_SUFFIX					= ".gfan";
}

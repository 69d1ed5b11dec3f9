package com.fenvimex.RenrenConnect;

/**
 *
 * 
 * Renren Connect constants.
 * 
 * 
 */
public class RenrenConstants
{
    /**
     * Suffix for shared preferences filename which store Billing service
     * data.
     */
    public final static String BILLING_SHARED_PREFERENCES_SUFFIX = ".renren";
}

package com.fenvimex.purchase;

/**
 * Receives the end of a purchase from a market backend.
 */
public interface PurchaseEndListener
{
	public void onPurchaseSucceeded(String strProductId);

	public void onPurchaseCanceled(String strProductId);

	public void onPurchaseRefunded(String strProductId);
}

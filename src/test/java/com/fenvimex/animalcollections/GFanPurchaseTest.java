/*
 * Runs a purchase on market 2, where MainActivity starts GFanPaymentActivity and that activity
 * opens the payments screen. The payments screen returns without payment, and the test expects the
 * engine to get a cancel with no pending purchase left.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvimex.gfan.GFanPaymentActivity;
import com.gfan.sdk.payment.PaymentsActivity;

import org.junit.Test;

/**
 * Purchase through GFan; its payment screen (stand-in) is cancelled, nothing is paid.
 */
public class GFanPurchaseTest extends PurchaseTestBase
{
	@Override
	protected int market()
	{
		return 2;
	}

	@Test
	public void unpaidPurchaseEndsCancelled() throws Exception
	{
		InAppPurchase.requestPurchase(7, "gem100", "100 Gems", 1, 99);
		idle();
		final GFanPaymentActivity cGFan = startNext(m_activity, GFanPaymentActivity.class);
		final PaymentsActivity cPayments = startNext(cGFan, PaymentsActivity.class);
		// Hands the payments screen's unpaid result back to GFanPaymentActivity, which reports the
		// cancel and finishes.
		returnResult(cGFan, cPayments);
		awaitEngine("InAppPurchase.onPurchaseCancel(\"gem100\")");
		assertEquals(true, cGFan.isFinishing());
		assertNull(InAppPurchase.getNextPendingPurchase());
	}
}

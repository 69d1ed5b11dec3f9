package com.fenvimex.gfan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenvimex.animalcollections.InAppPurchase;
import com.fenvimex.animalcollections.PurchaseTestBase;

import org.junit.Test;

/**
 * GFan's rules: invalid requests refused, paid results kept as pending records, records
 * renumbered from data0, unverified ones re-queued last and verified ones removed.
 */
public class GFanPendingPurchaseTest extends PurchaseTestBase
{
	@Override
	protected int market()
	{
		return 2;
	}

	@Test
	public void emptyOrZeroRequestsAreRefused()
	{
		InAppPurchase.requestPurchase(7, "", "100 Gems", 1, 99);
		idle();
		InAppPurchase.requestPurchase(7, "gem100", "", 1, 99);
		idle();
		InAppPurchase.requestPurchase(7, "gem100", "100 Gems", 1, 0);
		idle();
		assertNull(shadowOf(m_activity).getNextStartedActivity());
	}

	@Test
	public void pendingRecordsAreRequeuedAndRemoved()
	{
		paid("A", null);
		paid("S", "SMS");
		paid("B", null);
		paid("C", null);

		final String[] aszFirst = InAppPurchase.getNextPendingPurchase();
		assertEquals("A", aszFirst[1]);
		assertEquals("oA;tA;A", aszFirst[2]);
		assertTrue(aszFirst[0].length() > 0);
		assertTrue(aszFirst[3].matches("[0-9A-F]{64}"));
		assertArrayEquals(new String[] { "A" }, InAppPurchase.getPurchasedProductIds(aszFirst[2]));

		// Unverified: A goes last, B is next; verified ones go
		InAppPurchase.finalizePendingPurchase("oA;tA;A", null, false);
		assertEquals("oB;tB;B", InAppPurchase.getNextPendingPurchase()[2]);
		InAppPurchase.finalizePendingPurchase("oB;tB;B", null, true);
		assertEquals("oC;tC;C", InAppPurchase.getNextPendingPurchase()[2]);
		InAppPurchase.finalizePendingPurchase("oC;tC;C", null, true);
		assertEquals("oA;tA;A", InAppPurchase.getNextPendingPurchase()[2]);
		InAppPurchase.finalizePendingPurchase("oA;tA;A", null, true);
		assertNull(InAppPurchase.getNextPendingPurchase());
	}

	/** The engine asks for the product; the payment screen comes back paid (an SMS payment is not kept). */
	private void paid(String strProductId, String strType)
	{
		InAppPurchase.requestPurchase(7, strProductId, "Gems", 1, 99);
		idle();
		final Intent cData = new Intent();
		cData.putExtra("orderId", "o" + strProductId);
		cData.putExtra("number", "t" + strProductId);
		cData.putExtra("com.mappn.sdk.paymenttype", strType);
		GFanPurchase.getInstance().paymentCallback(m_activity, GFanPurchase.RequestCode.GFAN_PAY_REQUEST_CODE.getCode(), Activity.RESULT_OK, cData);
	}
}

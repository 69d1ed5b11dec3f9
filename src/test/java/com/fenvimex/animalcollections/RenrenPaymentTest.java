package com.fenvimex.animalcollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renren.mobile.tinyclient.payment.PaymentActivity;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Purchase through Renren payment. The request is kept as a pending record before the
 * payment screen (stand-in) opens; it pays nothing.
 */
public class RenrenPaymentTest extends PurchaseTestBase
{
	private final TimeZone m_cZone = TimeZone.getDefault();

	@Override
	protected int market()
	{
		return 3;
	}

	@After
	public final void restoreZone()
	{
		TimeZone.setDefault(m_cZone);
	}

	/** Past the 3 s gate that starts with the payment manager. */
	private static void pastGate() throws InterruptedException
	{
		Thread.sleep(3100);
	}

	@Test
	public void purchaseIsKeptPendingUntilVerified() throws Exception
	{
		// A zone where it is now 15:xx, so a 12-hour clock would show 03
		final int nUtcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int nOffset = ((15 - nUtcHour) % 24 + 24) % 24;
		nOffset = (nOffset > 14) ? nOffset - 24 : nOffset;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", nOffset)));
		pastGate();

		InAppPurchase.requestPurchase(7, "gem100", "10 Gems", 10, 1299);
		idle();
		final PaymentActivity cPayment = startNext(m_activity, PaymentActivity.class);
		final String[] aszPending = InAppPurchase.getNextPendingPurchase();
		assertEquals(8, aszPending.length);
		assertTrue(aszPending[0].matches("[0-9a-f]{32}"));
		assertEquals("YOUR_RENREN_ORDER_APP_ID_7_" + aszPending[1] + "_pr", aszPending[2]);
		assertEquals(aszPending[2], cPayment.getIntent().getStringExtra(PaymentActivity.EXTRA_OUT_BILL_NO));
		assertEquals("10", aszPending[3]);
		assertEquals("1.29", aszPending[4]);
		assertEquals("12.99", aszPending[5]);
		assertEquals("gem100", aszPending[6]);
		final SimpleDateFormat cFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(cFormat.format(Long.parseLong(aszPending[1]) * 1000), cPayment.getIntent().getStringExtra("order_time"));
		assertTrue(cPayment.isFinishing());

		InAppPurchase.finalizePendingPurchase(aszPending[7], null, true);
		assertNull(InAppPurchase.getNextPendingPurchase());
	}

	@Test
	public void gateRefusalsAndRetryCount() throws Exception
	{
		pastGate();

		// Empty or zero inputs: refused, and they do not restart the gate
		final Object[][] aBad = { { 0, "gem100", "10 Gems", 10, 1299 }, { 7, "", "10 Gems", 10, 1299 },
				{ 7, "gem100", "", 10, 1299 }, { 7, "gem100", "10 Gems", 0, 1299 }, { 7, "gem100", "10 Gems", 10, 0 } };
		for (Object[] aArgs : aBad) {
			InAppPurchase.requestPurchase((Integer) aArgs[0], (String) aArgs[1], (String) aArgs[2], (Integer) aArgs[3], (Integer) aArgs[4]);
			idle();
		}
		assertNull(InAppPurchase.getNextPendingPurchase());

		InAppPurchase.requestPurchase(7, "gem100", "10 Gems", 10, 1299);
		idle();
		// A second one within 3 s: refused by the gate
		InAppPurchase.requestPurchase(7, "gem200", "20 Gems", 20, 2499);
		idle();
		assertEquals(1, countStarted(PaymentActivity.class));

		// Retry count 3: three unverified finalizes re-queue it with one fewer, the fourth drops it
		String[] aszPending = InAppPurchase.getNextPendingPurchase();
		assertTrue(aszPending[7].endsWith(";gem100;3"));
		for (int nLeft = 2; nLeft >= 0; nLeft--) {
			InAppPurchase.finalizePendingPurchase(aszPending[7], null, false);
			final String strOld = aszPending[7];
			aszPending = InAppPurchase.getNextPendingPurchase();
			assertTrue(aszPending[7].endsWith(";gem100;" + nLeft));
			// The old save string no longer matches
			InAppPurchase.finalizePendingPurchase(strOld, null, true);
			assertEquals(aszPending[7], InAppPurchase.getNextPendingPurchase()[7]);
		}
		InAppPurchase.finalizePendingPurchase(aszPending[7], null, false);
		assertNull(InAppPurchase.getNextPendingPurchase());
	}

	private int countStarted(Class<?> cClass)
	{
		int nCount = 0;
		android.content.Intent cIntent;
		while ((cIntent = org.robolectric.Shadows.shadowOf(m_activity).getNextStartedActivity()) != null) {
			nCount += cClass.getName().equals(cIntent.getComponent().getClassName()) ? 1 : 0;
		}
		return nCount;
	}
}

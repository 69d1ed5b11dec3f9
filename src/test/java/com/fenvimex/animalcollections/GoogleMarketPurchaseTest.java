/*
 * Drives in-app purchases with market 1 through PurchaseTestBase and checks which purchase
 * notifications end up as pending records. beforeStart makes one RSA key pair for the whole run,
 * kept in a static field, and publishes its public key as the engine.pass property before each
 * test. sign() signs order data with the private half. marketSends() delivers a data and signature
 * pair as a PURCHASE_STATE_CHANGED broadcast, then runs the BillingService commands that follow.
 * Outcomes are read through InAppPurchase's pending queue and the engine calls awaited with
 * awaitEngine.
 */
package com.fenvimex.animalcollections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.fenvimex.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * Purchase through the market billing service (unpaid stand-in) and the signature rules
 * of pending purchases. Signed data is made here with a test-only key pair.
 */
public class GoogleMarketPurchaseTest extends PurchaseTestBase
{
	/**
	 * Static, so the 1024-bit key generation runs once per JVM and not once per test; the public
	 * half set as engine.pass must belong to this same pair, or sign() output would never verify.
	 */
	private static KeyPair s_cKeys;

	@Override
	protected int market()
	{
		// The market number PurchaseTestBase writes to engine.market before the app starts.
		return 1;
	}

	@Override
	protected void beforeStart() throws Exception
	{
		// The base work (engine.market, billing service install) runs before the key setup below.
		super.beforeStart();
		if (s_cKeys == null) {
			final KeyPairGenerator cGenerator = KeyPairGenerator.getInstance("RSA");
			cGenerator.initialize(1024);
			s_cKeys = cGenerator.generateKeyPair();
		}
		// Set on every start, because PurchaseTestBase's @After clears engine.pass after each
		// test.
		System.setProperty("engine.pass", Base64.encode(s_cKeys.getPublic().getEncoded()));
	}

	@Test
	public void unpaidPurchaseEndsCancelled() throws Exception
	{
		// The billing service answers without payment, so once the looper idles and the started
		// commands run, the request must end in onPurchaseCancel and leave nothing pending.
		InAppPurchase.requestPurchase(7, "gem100", "100 Gems", 1, 99);
		idle();
		// Robolectric only records startService calls; without this the BillingService commands
		// would never run and no cancel would reach the engine.
		runStartedServices();
		awaitEngine("InAppPurchase.onPurchaseCancel(\"gem100\")");
		assertNull(InAppPurchase.getNextPendingPurchase());
	}

	@Test
	public void noMarketServiceMeansCancelled() throws Exception
	{
		// The market answers the bind with no binder
		final Intent cBind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		// A bind that succeeds but hands back a null binder must still end the request in a
		// cancel.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cBind, new ComponentName("com.android.vending", "none"), null);
		InAppPurchase.requestPurchase(7, "gem100", "100 Gems", 1, 99);
		awaitEngine("InAppPurchase.onPurchaseCancel(\"gem100\")");

		// The market cannot be bound at all
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(cBind.getAction());
		// A second product, so this cancel can be told apart from the first one in the engine log.
		InAppPurchase.requestPurchase(7, "gem200", "200 Gems", 1, 199);
		awaitEngine("InAppPurchase.onPurchaseCancel(\"gem200\")");
	}

	@Test
	public void onlyVerifiedSignedDataIsKeptAndCredited() throws Exception
	{
		final String strData = order("n1", "gem100", 0);
		final String strSignature = sign(strData);
		// A valid signature, but of different data, so it must fail against strData.
		final String strOther = sign(order("n2", "gem200", 0));

		// A wrong or empty signature: nothing kept
		marketSends(strData, strOther);
		// An empty signature is refused as well; after both, nothing is pending.
		marketSends(strData, "");
		assertNull(InAppPurchase.getNextPendingPurchase());

		marketSends(strData, strSignature);
		// The kept record is the pair of signed data and signature, in that order.
		assertArrayEquals(new String[] { strData, strSignature }, InAppPurchase.getNextPendingPurchase());
		assertArrayEquals(new String[] { "gem100" }, InAppPurchase.getPurchasedProductIds(strData));

		// Finalizing with a signature that fails leaves it pending; the right one removes it
		InAppPurchase.finalizePendingPurchase(strData, strOther, true);
		assertArrayEquals(new String[] { strData, strSignature }, InAppPurchase.getNextPendingPurchase());
		InAppPurchase.finalizePendingPurchase(strData, strSignature, true);
		assertNull(InAppPurchase.getNextPendingPurchase());
	}

	@Test
	public void verifiedCancelReachesEngineAndIsNotKept() throws Exception
	{
		final String strData = order("n3", "gem300", 1);
		// purchaseState 1 with a valid signature reaches the engine as a cancel, unlike state 0
		// above, which is kept and credited.
		marketSends(strData, sign(strData));
		awaitEngine("InAppPurchase.onPurchaseCancel(\"gem300\")");
		assertNull(InAppPurchase.getNextPendingPurchase());
		// engine() gives the recorded calls by that name; zero means no success was reported.
		assertEquals(0, engine("InAppPurchase.onPurchaseSuccess").size());
	}

	private void marketSends(String strData, String strSignature)
	{
		final Intent cIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		// Addressed to the app's own package, so only its receiver gets the broadcast.
		cIntent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		cIntent.putExtra("inapp_signed_data", strData);
		cIntent.putExtra("inapp_signature", strSignature);
		RuntimeEnvironment.getApplication().sendBroadcast(cIntent);
		// The receiver only starts BillingService commands; this runs them.
		runStartedServices();
	}

	/**
	 * One order in JSON whose orderId is "o-" plus the notification id; for example order("n1",
	 * "gem100", 0) gives notificationId n1, orderId o-n1, productId gem100 and purchaseState 0.
	 */
	private static String order(String strNotifyId, String strProductId, int nState)
	{
		return "{\"nonce\":1,\"orders\":[{\"notificationId\":\"" + strNotifyId + "\",\"orderId\":\"o-" + strNotifyId
				+ "\",\"packageName\":\"com.fenvimex.animalcollections\",\"productId\":\"" + strProductId
				+ "\",\"purchaseTime\":1400000000000,\"purchaseState\":" + nState + "}]}";
	}

	/**
	 * SHA1withRSA over the UTF-8 bytes, returned Base64-encoded.
	 */
	private static String sign(String strData) throws Exception
	{
		final Signature cSignature = Signature.getInstance("SHA1withRSA");
		cSignature.initSign(s_cKeys.getPrivate());
		cSignature.update(strData.getBytes("UTF-8"));
		assertTrue(strData.length() > 0);
		return Base64.encode(cSignature.sign());
	}
}

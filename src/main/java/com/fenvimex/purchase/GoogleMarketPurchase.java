/*
 * Bridges the market billing service and the game. requestPurchase asks the service to buy a
 * product, and the inner observer passes market answers to the PurchaseEndListener. Verified
 * signed data with at least one purchased order is kept as an encrypted record until the game
 * reads it with getNextPendingPurchase. finalizePendingPurchase then drops that record and reports
 * each purchased product as succeeded. onCreate must run before requestPurchase or onDestroy, and
 * onStart/onStop bracket the observer's registration with ResponseHandler.
 */
package com.fenvimex.purchase;

import android.app.Activity;
import android.os.Handler;

import com.fenvimex.util.SecurePreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchase through the market's billing service. Signed data whose signature verifies is kept as
 * a pending purchase until the game finalizes it; anything else is neither kept nor credited.
 */
public class GoogleMarketPurchase
{
	/**
	 * Record keys are this prefix plus a decimal index (data0, data1, ...); loadPending ignores
	 * keys whose remainder is not an integer.
	 */
	private static final String PAYMENT_DATA_PREFIX = "data";
	private static final String SHARED_PREFERENCES_SUFFIX = ".market";

	/**
	 * The live instance, for BillingService when the market reports a purchase.
	 */
	private static GoogleMarketPurchase s_cInstance = null;

	private final Activity m_cActivity;
	private final PublicKeyProvider m_cPublicKeyProvider;
	private final PurchaseEndListener m_cPurchaseEndListener;
	private final MarketPurchaseObserver m_cObserver;
	private BillingService m_cBillingService;

	public GoogleMarketPurchase(Activity cActivity, Handler cHandler, PublicKeyProvider cPublicKeyProvider, PurchaseEndListener cPurchaseEndListener)
	{
		m_cActivity = cActivity;
		m_cPublicKeyProvider = cPublicKeyProvider;
		m_cPurchaseEndListener = cPurchaseEndListener;
		m_cObserver = new MarketPurchaseObserver(cActivity, cHandler);
		// Each construction replaces the static instance, so getInstance returns the most recently
		// built object.
		s_cInstance = this;
	}

	static GoogleMarketPurchase getInstance()
	{
		return s_cInstance;
	}

	public void onCreate()
	{
		m_cBillingService = new BillingService();
		m_cBillingService.setContext(m_cActivity);
	}

	public void onStart()
	{
		ResponseHandler.register(m_cObserver);
	}

	public void onStop()
	{
		ResponseHandler.unregister(m_cObserver);
	}

	public void onDestroy()
	{
		m_cBillingService.unbind();
		// Clears the static slot only if no newer instance has taken it since.
		if (s_cInstance == this)
		{
			s_cInstance = null;
		}
	}

	public void requestPurchase(String strProductId)
	{
		PurchaseDebugTrace.Log("GoogleMarketPurchase requestPurchase " + strProductId);
		m_cBillingService.requestPurchase(strProductId, null);
	}

	/**
	 * {signed data, signature} of the oldest pending purchase, or null.
	 */
	public synchronized String[] getNextPendingPurchase()
	{
		// Reads the whole store on each call; the first record is the one with the lowest index.
		List<String[]> cPending = loadPending(getSecurePreferences());
		return cPending.isEmpty() ? null : cPending.get(0);
	}

	/**
	 * Drops the pending purchase of this signed data and credits it, only when the signature
	 * verifies.
	 */
	public synchronized void finalizePendingPurchase(String strSignedData, String strSignature)
	{
		// Nothing is removed or credited unless the signature checks against the provider's key.
		if (!Security.verifyPurchase(m_cPublicKeyProvider, strSignedData, strSignature))
		{
			PurchaseDebugTrace.Error("GoogleMarketPurchase finalize: signature not verified, nothing credited");
			return;
		}
		SecurePreferences cPref = getSecurePreferences();
		List<String[]> cPending = loadPending(cPref);
		List<String[]> cKept = new ArrayList<String[]>();
		// Every record with identical signed data is dropped, so duplicates go in the same pass;
		// the stored signature is not compared.
		for (String[] aszRecord : cPending)
		{
			if (!strSignedData.equals(aszRecord[0]))
			{
				cKept.add(aszRecord);
			}
		}
		// Rewrites the store with dense indices, e.g. data0, data1, data2 minus the middle record
		// becomes data0, data1.
		savePending(cPref, cKept);
		String[] aszProductIds = getPurchasedProductIds(strSignedData);
		if (aszProductIds != null)
		{
			for (String strProductId : aszProductIds)
			{
				m_cPurchaseEndListener.onPurchaseSucceeded(strProductId);
			}
		}
	}

	/**
	 * The product ids of the purchased orders in the signed data; null when it does not parse.
	 */
	public String[] getPurchasedProductIds(String strSignedData)
	{
		try
		{
			// A missing orders array gives an empty result rather than null.
			JSONArray jOrders = new JSONObject(strSignedData).optJSONArray("orders");
			ArrayList<String> cIds = new ArrayList<String>();
			for (int i = 0; jOrders != null && i < jOrders.length(); i++)
			{
				JSONObject jOrder = jOrders.getJSONObject(i);
				// Orders in another state, or with an unknown state number (valueOf gives null),
				// are skipped.
				if (Security.getTransactionPurchaseState(jOrder) == PurchaseConsts.PurchaseState.PURCHASED)
				{
					cIds.add(Security.getTransactionProductId(jOrder));
				}
			}
			return cIds.toArray(new String[cIds.size()]);
		}
		catch (Exception e)
		{
			// Any JSON error, including a single order lacking purchaseState or productId,
			// discards the whole result.
			PurchaseDebugTrace.Error("GoogleMarketPurchase bad signed data: " + e);
		}
		return null;
	}

	/**
	 * Keeps signed data with purchased orders as pending; false when the signature does not verify.
	 */
	synchronized boolean savePendingPurchase(String strSignedData, String strSignature)
	{
		if (!Security.verifyPurchase(m_cPublicKeyProvider, strSignedData, strSignature))
		{
			return false;
		}
		String[] aszProductIds = getPurchasedProductIds(strSignedData);
		// Data without purchased orders is not kept, yet the call still returns true because the
		// signature verified.
		if (aszProductIds != null && aszProductIds.length > 0)
		{
			SecurePreferences cPref = getSecurePreferences();
			List<String[]> cPending = loadPending(cPref);
			// Appended last, so it takes the next index and is read after older records.
			cPending.add(new String[] { strSignedData, strSignature });
			savePending(cPref, cPending);
		}
		return true;
	}

	/**
	 * The records in index order; each is "signature\nsigned data".
	 */
	private static List<String[]> loadPending(SecurePreferences cPref)
	{
		ArrayList<Integer> cIndices = new ArrayList<Integer>();
		for (String strKey : cPref.getAll().keySet())
		{
			try
			{
				// getAll maps a value that fails to decrypt to null, so this check skips such
				// keys.
				if (strKey.startsWith(PAYMENT_DATA_PREFIX) && cPref.getString(strKey, null) != null)
				{
					cIndices.add(Integer.parseInt(strKey.substring(PAYMENT_DATA_PREFIX.length())));
				}
			}
			catch (NumberFormatException e)
			{
				// Not a record
			}
		}
		// Numeric sort keeps index order: data10 follows data9, where a string sort would place it
		// before data2.
		Collections.sort(cIndices);
		ArrayList<String[]> cPending = new ArrayList<String[]>();
		for (Integer nIndex : cIndices)
		{
			String strRecord = cPref.getString(PAYMENT_DATA_PREFIX + nIndex, null);
			// The signature comes first; nSplit > 0 skips records with no newline or an empty
			// signature, and the signed data keeps any later newlines.
			int nSplit = strRecord.indexOf('\n');
			if (nSplit > 0)
			{
				cPending.add(new String[] { strRecord.substring(nSplit + 1), strRecord.substring(0, nSplit) });
			}
		}
		return cPending;
	}

	private static void savePending(SecurePreferences cPref, List<String[]> cPending)
	{
		HashMap<String, String> cMap = new HashMap<String, String>();
		for (int i = 0; i < cPending.size(); i++)
		{
			cMap.put(PAYMENT_DATA_PREFIX + i, cPending.get(i)[1] + "\n" + cPending.get(i)[0]);
		}
		// Clearing first wipes every entry of the file, so records left out of the list vanish and
		// indices stay dense.
		cPref.putAll(cMap, true);
	}

	private SecurePreferences getSecurePreferences()
	{
		// A fresh SecurePreferences per call; the synchronized callers keep one load and its save
		// together.
		return new SecurePreferences(m_cActivity, m_cActivity.getPackageName() + SHARED_PREFERENCES_SUFFIX, generateKey(), false);
	}

	private String generateKey()
	{
		String value = "";
		try
		{
			// SecurePreferences hashes this text into its AES key, so a change to either provider
			// value leaves existing records unreadable.
			value = new String(Security.encode(m_cPublicKeyProvider.getPublicKey().getBytes(), m_cPublicKeyProvider.getEncodeKey()));
		}
		catch (Exception e)
		{
			PurchaseDebugTrace.Error("GoogleMarketPurchase key error");
		}
		return value;
	}

	/**
	 * Passes the market's answers on to the PurchaseEndListener.
	 */
	private class MarketPurchaseObserver extends PurchaseObserver
	{
		MarketPurchaseObserver(Activity cActivity, Handler cHandler)
		{
			super(cActivity, cHandler);
		}

		@Override
		public void onPurchaseStateChange(PurchaseConsts.PurchaseState ePurchaseState, String strItemId, long nPurchaseTime, String strDeveloperPayload)
		{
			// State changes are only logged; crediting goes through finalizePendingPurchase.
			PurchaseDebugTrace.Log("GoogleMarketPurchase state " + ePurchaseState + " " + strItemId);
		}

		/**
		 * A request the market refused, or the user cancelled, ends as cancelled.
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase cRequest, PurchaseConsts.ResponseCode eResponseCode)
		{
			PurchaseDebugTrace.Log("GoogleMarketPurchase request " + cRequest.m_strProductId + ": " + eResponseCode);
			// For example RESULT_USER_CANCELED or RESULT_ITEM_UNAVAILABLE both report the
			// request's product as cancelled.
			if (eResponseCode != PurchaseConsts.ResponseCode.RESULT_OK)
			{
				m_cPurchaseEndListener.onPurchaseCanceled(cRequest.m_strProductId);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions cRequest, PurchaseConsts.ResponseCode eResponseCode)
		{
			PurchaseDebugTrace.Log("GoogleMarketPurchase restore: " + eResponseCode);
		}

		@Override
		public void onBillingSupported(boolean bSupported)
		{
			PurchaseDebugTrace.Log("GoogleMarketPurchase billing supported: " + bSupported);
		}

		@Override
		public void onPurchaseCanceled(String strItemId)
		{
			m_cPurchaseEndListener.onPurchaseCanceled(strItemId);
		}

		@Override
		public void onPurchaseRefunded(String strItemId)
		{
			m_cPurchaseEndListener.onPurchaseRefunded(strItemId);
		}
	}
}

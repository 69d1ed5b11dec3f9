/*
 * Sends each purchase call to one of three market backends, chosen in onCreate from the native
 * getMarket code and recorded in m_eMarket. onCreate must run first, because every other static
 * method reads s_cInstance. Purchase requests and the cancel and refund callbacks are posted to
 * the Handler as InAppPurchaseTask objects and run there under s_cSyncLock. The same lock guards
 * s_bBusyProcessingRequest, which admits one purchase request at a time. It is held from
 * requestPurchase until the posted task has handed the request to the backend.
 */
package com.fenvimex.animalcollections;

import android.app.Activity;
import android.os.Handler;

import com.fenvimex.RenrenConnect.RenrenMgr;
import com.fenvimex.RenrenConnect.RenrenPaymentManager;
import com.fenvimex.gfan.GFanPurchase;
import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.purchase.GoogleMarketPurchase;
import com.fenvimex.purchase.PublicKeyProvider;
import com.fenvimex.purchase.PurchaseEndListener;

public final class InAppPurchase implements PublicKeyProvider, PurchaseEndListener
{
	/**
	 * Task kinds switched on in InAppPurchaseTask.run.
	 */
	private static final int TASK_TYPE_REQUEST_PURCHASE = 1;
	private static final int TASK_TYPE_PURCHASE_CANCEL = 2;
	private static final int TASK_TYPE_PURCHASE_REFUND = 3;

	private static InAppPurchase s_cInstance = null;
	private static final Object s_cSyncLock = new Object();
	/**
	 * True from a successful setCurrentRequest until finishCurrentRequest runs.
	 */
	private static boolean s_bBusyProcessingRequest = false;

	private final Activity m_cActivity;
	private final Handler m_cHandler;
	private final String m_strEncodeKey;
	private RenrenPaymentManager m_cRenrenPaymentManager;
	private GFanPurchase m_cGFanPurchase;
	private GoogleMarketPurchase m_cGoogleMarketPurchase;
	/**
	 * Starts as MARKET_INVALID; onCreate sets one of the three real markets once its backend has
	 * been created.
	 */
	private Market m_eMarket;

	/**
	 * The codes are the integers that the native getMarket returns.
	 */
	private enum Market
	{
		MARKET_INVALID(0),
		MARKET_GOOGLE(1),
		MARKET_GFAN(2),
		MARKET_RENREN(3);

		private int m_nCode;

		private Market(int nCode)
		{
			m_nCode = nCode;
		}

		public int getCode()
		{
			return m_nCode;
		}
	};

	private InAppPurchase(Activity cActivity, Handler cHandler, String strEncodeKey)
	{
		m_cActivity = cActivity;
		m_cHandler = cHandler;
		m_strEncodeKey = strEncodeKey;
		m_eMarket = Market.MARKET_INVALID;
	}

	/**
	 * Replaces any earlier instance. Code 3 selects MARKET_RENREN, code 2 selects MARKET_GFAN, and
	 * every other value, including 0, falls through to MARKET_GOOGLE. The busy flag is reset at
	 * the end, so a request in flight before this call is no longer counted.
	 */
	public static void onCreate(Activity cMainActivity, Handler cHandler, String strEncodeKey, Class<?> cMainActivityClass,
		String szGFanAppKey, String szGFanTeaKey, String szGFanEncryptionSecretKey, boolean bStagingServer)
	{
		synchronized (s_cSyncLock)
		{
			DebugTrace.Log("InAppPurchase initialize start");

			s_cInstance = new InAppPurchase(cMainActivity, cHandler, strEncodeKey);

			int nMarket = getMarket();
			if (Market.MARKET_RENREN.getCode() == nMarket)
			{
				s_cInstance.m_cRenrenPaymentManager = RenrenMgr.createRenrenPaymentManager(s_cInstance, bStagingServer);
				s_cInstance.m_eMarket = Market.MARKET_RENREN;
			}
			else if (Market.MARKET_GFAN.getCode() == nMarket)
			{
				// The instance is passed in two places, once as PublicKeyProvider and once as
				// PurchaseEndListener, matching the two interfaces it implements.
				s_cInstance.m_cGFanPurchase = GFanPurchase.initializeInstance(cMainActivityClass, szGFanAppKey, szGFanTeaKey, szGFanEncryptionSecretKey, s_cInstance, s_cInstance);
				s_cInstance.m_cGFanPurchase.onCreate(cMainActivity);

				s_cInstance.m_eMarket = Market.MARKET_GFAN;
			}
			else
			{
				s_cInstance.m_cGoogleMarketPurchase = new GoogleMarketPurchase(cMainActivity, cHandler, s_cInstance, s_cInstance);
				s_cInstance.m_cGoogleMarketPurchase.onCreate();
				s_cInstance.m_eMarket = Market.MARKET_GOOGLE;
			}

			s_bBusyProcessingRequest = false;
			DebugTrace.Log("InAppPurchase initialize end");
		}
	}

	/**
	 * Only the MARKET_GOOGLE backend receives start and stop; unlike onDestroy, these are not
	 * taken under the lock.
	 */
	public static void onStart()
	{
		if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
		{
			s_cInstance.m_cGoogleMarketPurchase.onStart();
		}
	}

	public static void onResume()
	{
	}

	public static void onStop()
	{
		if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
		{
			s_cInstance.m_cGoogleMarketPurchase.onStop();
		}
	}

	public static void onDestroy()
	{
		synchronized(s_cSyncLock)
		{
			if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
			{
				s_cInstance.m_cGoogleMarketPurchase.onDestroy();
			}
		}
	}

	/**
	 * Test-and-set under the lock: it returns true only to the caller that moved the flag from
	 * false to true.
	 */
	private static boolean setCurrentRequest()
	{
		synchronized(s_cSyncLock)
		{
			boolean bRet = true;
			if(s_bBusyProcessingRequest)
			{
				bRet = false;
			}
			else
			{
				s_bBusyProcessingRequest = true;
			}
			return bRet;
		}
	}

	private static void finishCurrentRequest()
	{
		synchronized(s_cSyncLock)
		{
			s_bBusyProcessingRequest = false;
		}
	}

	/**
	 * A request made while another is in flight is dropped without notice; if posting throws, the
	 * slot is released at once.
	 */
	public static void requestPurchase(int nGameId, String strProductId, String strDescription, int nAmount, int nPrice)
	{
		if(setCurrentRequest())
		{
			try
			{
				s_cInstance.m_cHandler.post(new InAppPurchaseTask(TASK_TYPE_REQUEST_PURCHASE, nGameId, strProductId, strDescription, nAmount, nPrice));
			}
			catch(Throwable e)
			{
				finishCurrentRequest();
			}
		}
	}

	/**
	 * Runs on the Handler's thread. finally always releases the slot, even when the backend
	 * throws, so the slot covers only the hand-off to the backend and not the outcome.
	 * MARKET_GOOGLE uses only the product id; MARKET_GFAN also takes description and price;
	 * MARKET_RENREN takes every argument.
	 */
	private static void requestPurchaseTask(int nGameId, String strProductId, String strDescription, int nAmount, int nPrice)
	{
		try
		{
			synchronized(s_cSyncLock)
			{
				if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
				{
					s_cInstance.m_cGoogleMarketPurchase.requestPurchase(strProductId);
				}
				else if(Market.MARKET_GFAN == s_cInstance.m_eMarket)
				{
					s_cInstance.m_cGFanPurchase.requestPurchase(s_cInstance.m_cActivity, strProductId, strDescription, nPrice);
				}
				else if(Market.MARKET_RENREN == s_cInstance.m_eMarket)
				{
					s_cInstance.m_cRenrenPaymentManager.requestPurchase(s_cInstance.m_cActivity, nGameId, strProductId, strDescription, nAmount, nPrice);
				}
			}
		}
		catch(Throwable e) 
		{
		}
		finally
		{
			finishCurrentRequest();
		}
	}

	/**
	 * Returns null when the market is MARKET_INVALID or the backend throws.
	 */
	public static String[] getNextPendingPurchase()
	{
		try
		{
			if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
			{
				return s_cInstance.m_cGoogleMarketPurchase.getNextPendingPurchase();
			}
			else if(Market.MARKET_GFAN == s_cInstance.m_eMarket)
			{
				return s_cInstance.m_cGFanPurchase.getNextPendingPurchase(s_cInstance.m_cActivity);
			}
			else if(Market.MARKET_RENREN == s_cInstance.m_eMarket)
			{
				return s_cInstance.m_cRenrenPaymentManager.getNextPendingRequest(s_cInstance.m_cActivity);
			}
		}
		catch(Throwable e) {}
		return null;
	}

	/**
	 * MARKET_GOOGLE consumes signature but ignores verified; the other two take verified and
	 * ignore signature.
	 */
	public static void finalizePendingPurchase(String signedData, String signature, boolean verified)
	{
		try
		{
			if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
			{
				s_cInstance.m_cGoogleMarketPurchase.finalizePendingPurchase(signedData, signature);
			}
			else if(Market.MARKET_GFAN == s_cInstance.m_eMarket)
			{
				s_cInstance.m_cGFanPurchase.finalizePendingPurchase(s_cInstance.m_cActivity, signedData, verified);
			}
			else if(Market.MARKET_RENREN == s_cInstance.m_eMarket)
			{
				s_cInstance.m_cRenrenPaymentManager.finalizePendingRequest(s_cInstance.m_cActivity, signedData, verified);
			}
		}
		catch(Throwable e) {}
	}

	/**
	 * Only MARKET_GOOGLE and MARKET_GFAN are handled; MARKET_RENREN gets null.
	 */
	public static String[] getPurchasedProductIds(String signedData)
	{
		try
		{
			if(Market.MARKET_GOOGLE == s_cInstance.m_eMarket)
			{
				return s_cInstance.m_cGoogleMarketPurchase.getPurchasedProductIds(signedData);
			}
			else if(Market.MARKET_GFAN == s_cInstance.m_eMarket)
			{
				return s_cInstance.m_cGFanPurchase.getPurchasedProductIds(signedData);
			}
		}
		catch(Throwable e) {}
		return null;
	}

	/**
	 * Keeps the arguments in final fields so the posted work does not depend on values that change
	 * after posting.
	 */
	private static final class InAppPurchaseTask implements Runnable 
	{
		final int m_nTaskType;
		final int m_nGameId;
		final String m_strProductId;
		final String m_strDescription;
		final int m_nAmount;
		final int m_nPrice;

		private InAppPurchaseTask(int nTaskType, int nGameId, String strProductId, String strDescription, int nAmount, int nPrice)
		{
			m_nTaskType = nTaskType;
			m_nGameId = nGameId;
			m_strProductId = strProductId;
			m_strDescription = strDescription;
			m_nAmount = nAmount;
			m_nPrice = nPrice;
		}

		/**
		 * Used for cancel and refund, which need only the product id; the other fields are zero or
		 * null.
		 */
		private InAppPurchaseTask(int nTaskType, String strProductId)
		{
			this(nTaskType, 0, strProductId, null, 0, 0);
		}

		@Override
		public void run() 
		{
			switch(m_nTaskType)
			{
			case TASK_TYPE_REQUEST_PURCHASE:
				requestPurchaseTask(m_nGameId, m_strProductId, m_strDescription, m_nAmount, m_nPrice);
				break;
			case TASK_TYPE_PURCHASE_CANCEL:
				onPurchaseCanceledTask(m_strProductId);
				break;
			case TASK_TYPE_PURCHASE_REFUND:
				onPurchaseRefundedTask(m_strProductId);
				break;
			}
		}
	}
	
	@Override
	public void onPurchaseSucceeded(String productId)
	{

	}

	/**
	 * The backend may call this on any thread; posting it moves the native onPurchaseCancel call
	 * onto the Handler's thread, under the lock.
	 */
	@Override
	public void onPurchaseCanceled(String strProductId)
	{
		try
		{
			m_cHandler.post(new InAppPurchaseTask(TASK_TYPE_PURCHASE_CANCEL, strProductId));
		}
		catch(Throwable e) {}
	}

	private static void onPurchaseCanceledTask(String strProductId)
	{
		synchronized(s_cSyncLock)
		{
			onPurchaseCancel(strProductId);
		}
	}
	
	public static native void onPurchaseFail(String productId);

	public static native void onPurchaseCancel(String productId);

	@Override
	public void onPurchaseRefunded(String strProductId)
	{
		try
		{
			m_cHandler.post(new InAppPurchaseTask(TASK_TYPE_PURCHASE_REFUND, strProductId));
		}
		catch(Throwable e) {}
	}

	private static void onPurchaseRefundedTask(String strProductId)
	{
		synchronized (s_cSyncLock)
		{
			onPurchaseRefund(strProductId);
		}
	}

	public static native void onPurchaseRefund(String strProductId);

	public static native void onPurchaseSuccess(String strProductId);

	public static native int getMarket();

	private static native boolean InitializeJNI();

	private static native void TerminateJNI();

	public static native byte[] getPass();

	/**
	 * The native getPass bytes become a String in the platform default charset.
	 */
	@Override 
	public String getPublicKey() throws Exception
	{
		try
		{
			return new String(getPass());
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	@Override
	public String getEncodeKey()
	{
		return m_strEncodeKey;
	}
}

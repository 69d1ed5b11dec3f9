/*
 * Stand-in for the market's billing service (the market app's MarketBillingService, API 2), which
 * this host lacks. install() hands its binder to the market's bind intent, as the market would
 * answer it. It answers unpaid: a purchase request gets a buy page that reports the user
 * cancelled, and no signed purchase data is ever sent. Other requests are answered RESULT_OK.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context m_cContext;
	private long m_nNextRequestId = 1;

	public MarketBillingServiceStandIn(Context cContext)
	{
		m_cContext = cContext;
	}

	/** Binds the market's intent to a new stand-in for this application. */
	public static void install(Application cApplication)
	{
		Intent cBind = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		cBind.setPackage("com.android.vending");
		shadowOf(cApplication).setComponentNameAndServiceForBindServiceForIntent(cBind,
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"),
				new MarketBillingServiceStandIn(cApplication));
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle cRequest)
	{
		Bundle cResponse = new Bundle();
		String strMethod = cRequest.getString("BILLING_REQUEST");
		String strPackage = cRequest.getString("PACKAGE_NAME");
		if (strMethod == null || strPackage == null || cRequest.getInt("API_VERSION") != 2)
		{
			cResponse.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return cResponse;
		}
		long nRequestId = m_nNextRequestId++;
		cResponse.putInt("RESPONSE_CODE", RESULT_OK);
		cResponse.putLong("REQUEST_ID", nRequestId);
		if ("REQUEST_PURCHASE".equals(strMethod))
		{
			// The buy page: showing it reports that the user cancelled
			Intent cCancel = responseCode(strPackage, nRequestId, RESULT_USER_CANCELED);
			cResponse.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(m_cContext, (int) nRequestId, cCancel, PendingIntent.FLAG_IMMUTABLE));
		}
		else
		{
			m_cContext.sendBroadcast(responseCode(strPackage, nRequestId, RESULT_OK));
		}
		return cResponse;
	}

	private static Intent responseCode(String strPackage, long nRequestId, int nCode)
	{
		Intent cIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		cIntent.setPackage(strPackage);
		cIntent.putExtra("request_id", nRequestId);
		cIntent.putExtra("response_code", nCode);
		return cIntent;
	}
}

/*
 * Connects the game to the GFan SDK payment screen. It reads the payment details that
 * GFanPurchase.requestPurchase put in its intent, starts PaymentsActivity for a result, and passes
 * that result to the GFanPurchase singleton. It then returns to the main activity and finishes
 * itself. GFanPurchase.initializeInstance must run first, because onCreate fetches the singleton.
 */
package com.fenvimex.gfan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.gfan.sdk.payment.PaymentInfo;
import com.gfan.sdk.payment.PaymentsActivity;
import com.gfan.sdk.util.Utils;
import com.fenvimex.purchase.PurchaseDebugTrace;

public class GFanPaymentActivity extends Activity{

	/**
	 * Intent extra keys shared with GFanPurchase.requestPurchase, which fills them in.
	 */
	public final static String APP_KEY					= "GFAN_APP_KEY";
	public final static String PRODUCT_ID				= "GFAN_PRODUCT_ID";
	public final static String DESCRIPTION				= "GFAN_DESCRIPTION";
	public final static String COUPON_AMOUNT			= "GFAN_COUPON_AMOUNT";
	private GFanPurchase m_cGFanPurchase;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		try
		{
			ApplicationInfo cAppInfo = getApplicationInfo();
			// Trace output stays on only in debuggable builds; any failure here is swallowed so
			// the payment still starts.
			boolean bDebuggable = 0 != (cAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
			if (!bDebuggable)
			{
				PurchaseDebugTrace.Disable();
			}
		}
		catch (Throwable e) {}
    	
        m_cGFanPurchase = GFanPurchase.getInstance();
        PurchaseDebugTrace.Info("GFan GFanPaymentActivity");
        
        // The activity must be started with these extras, as requestPurchase does; a missing
        // coupon amount reads as 0.
        Bundle extras = getIntent().getExtras();
        String szAppKey  = extras.getString(APP_KEY);
        String szProductID  = extras.getString(PRODUCT_ID);
        String szDescription  = extras.getString(DESCRIPTION);
        int nAmount = extras.getInt(COUPON_AMOUNT);
        PurchaseDebugTrace.Info("GFan GFanPaymentActivity() prodID:(" + szProductID + ") desc:(" + szDescription + ") amt:(" + nAmount + ") type:(overage)");

		Intent intent = new Intent(this, PaymentsActivity.class);
		PaymentInfo paymentInfo = new PaymentInfo(szProductID, szDescription, nAmount);
		paymentInfo.setAppkey(szAppKey);
		intent.putExtra("com.mappn.sdk.paymentinfo", paymentInfo);
		Utils.setPaymentInfo(paymentInfo);
		// onActivityResult and paymentCallback accept the result only when it carries this pay
		// request code.
		startActivityForResult( intent, GFanPurchase.RequestCode.GFAN_PAY_REQUEST_CODE.getCode() );

        
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult( int nRequestCode, int nResultCode, Intent cData ) {
        PurchaseDebugTrace.Log( "GFanPaymentActivity onActivityResult()" );

    	// Callback errors are caught here so the exit below still runs.
    	try
    	{
	    	if(nRequestCode == GFanPurchase.RequestCode.GFAN_PAY_REQUEST_CODE.getCode()) {
	        	m_cGFanPurchase.paymentCallback(this, nRequestCode, nResultCode, cData);    	
	        }
    	}
    	catch (Throwable t)
    	{
    		PurchaseDebugTrace.Error("GFanPaymentActivity onActivityResult error: " + t.getMessage());
    	}
        try
        {
        	// Runs for every result, including other request codes, and brings the main activity
        	// forward while finishing this one; if that fails the whole process is ended.
        	m_cGFanPurchase.exitGFanActivity(this);
        }
        catch (Throwable t)
        {
            PurchaseDebugTrace.Error( "GFanPaymentActivity onActivityResult crash: " + t.getMessage() );
			System.exit(0); 
		}
       
    }
}

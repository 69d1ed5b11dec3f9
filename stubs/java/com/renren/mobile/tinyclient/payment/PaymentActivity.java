/*
 * Stand-in for the Renren payment client (not served). start() opens this screen with the
 * order in its extras; it pays nothing and finishes at once as cancelled.
 */
package com.renren.mobile.tinyclient.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity
{
	public static final String EXTRA_OUT_BILL_NO = "out_bill_no";
	public static final String EXTRA_TOTAL_FEE = "total_fee";

	public static void start(Activity cActivity, String strMethod, String strVersion, String strAppId, String strSignType,
			String strOutBillNo, String strGoodsName, double dTotalFee, long nGoodsCount, String strPlatform,
			String strOrderTime, double dGoodsPrice, String strCallbackData, String strGoodsHint, String strGoodsImageUrl,
			String strPayKey)
	{
		Intent cIntent = new Intent(cActivity, PaymentActivity.class);
		cIntent.putExtra("method", strMethod);
		cIntent.putExtra("app_id", strAppId);
		cIntent.putExtra(EXTRA_OUT_BILL_NO, strOutBillNo);
		cIntent.putExtra("goods_name", strGoodsName);
		cIntent.putExtra(EXTRA_TOTAL_FEE, dTotalFee);
		cIntent.putExtra("goods_count", nGoodsCount);
		cIntent.putExtra("goods_price", dGoodsPrice);
		cIntent.putExtra("order_time", strOrderTime);
		cActivity.startActivity(cIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

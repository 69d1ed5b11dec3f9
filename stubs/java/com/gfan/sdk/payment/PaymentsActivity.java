/*
 * Stand-in for the GFan payment SDK's payment screen (the SDK is not served). It takes no
 * payment: it finishes at once as cancelled, with no data.
 */
package com.gfan.sdk.payment;

import android.app.Activity;
import android.os.Bundle;

public class PaymentsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

/*
 * Shows the assertion text from the launching intent's "Assert" string extra as the only content
 * of a titled screen, and closes the screen when that text is tapped. With no intent or no extra,
 * the text view stays empty.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public final class AssertDialog extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		String strAssertMsg = null;
		
		this.setTitle("Assertion Failed");
		Intent intent = super.getIntent();
		if (null != intent) {
			strAssertMsg = intent.getStringExtra("Assert");
		}

		TextView fault = new TextView(this.getApplicationContext());
		if(null != strAssertMsg) {
			fault.setText(strAssertMsg);
		}
		fault.setOnClickListener(this);
		
		setContentView(fault);
	}
	
	@Override
	public void onClick(View v) {
		finish();
	}
}

/*
 * Stand-in for the Renren mobile SDK (not served): the sign-in screen. "Log in" signs in with a new
 * random access token and secret; "Cancel" cancels. The result goes to the caller's
 * onActivityResult, which passes it to RMConnectCenter.onActivityResult.
 */
package com.renren.mobile.rmsdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

public class RMLoginActivity extends Activity
{
	static final String EXTRA_ACCESS_TOKEN = "access_token";
	static final String EXTRA_USER_SECRET = "user_secret";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout cLayout = new LinearLayout(this);
		Button cLogin = new Button(this);
		cLogin.setId(android.R.id.button1);
		cLogin.setText("Log in");
		cLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent cData = new Intent();
				cData.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
				cData.putExtra(EXTRA_USER_SECRET, UUID.randomUUID().toString());
				setResult(RESULT_OK, cData);
				finish();
			}
		});
		Button cCancel = new Button(this);
		cCancel.setId(android.R.id.button2);
		cCancel.setText("Cancel");
		cCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		cLayout.addView(cLogin);
		cLayout.addView(cCancel);
		setContentView(cLayout);
	}
}

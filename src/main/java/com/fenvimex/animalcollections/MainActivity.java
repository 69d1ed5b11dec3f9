package com.fenvimex.animalcollections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.fenvimex.RenrenConnect.RenrenMgr;
import com.fenvimex.admob.AdMobManager;
import com.fenvimex.analytics.Analytics;
import com.fenvimex.facebook.FacebookImpl;
import com.fenvimex.jlengine.AssertDialog;
import com.fenvimex.jlengine.CrashHandler;
import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLESystem;
import com.fenvimex.sound.SoundManager;
import com.fenvimex.twitter.TwitterImpl;
import com.fenvimex.util.ExternalStorageManager;
import com.fenvimex.util.LocalNotificationManager;

/**
 * The launcher activity: loads the engine, lets StorageManager choose where the data lives,
 * then starts the game application and forwards the lifecycle to it.
 */
public class MainActivity extends Activity implements JLESystem.ICrashHandler
{
	static
	{
		System.loadLibrary("animalcollections");
	}

	/** Placeholder AdMob unit id of the banner; the game's own id goes here. */
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/** Devices that get test ads (placeholder id). */
	private static final String[] AD_TEST_DEVICES = { "TEST_DEVICE_ID" };
	/** The analytics server's URL is a setting of the host: this system property. */
	public static final String PROPERTY_ANALYTICS_URL = "analytics.url";
	private static final String ANALYTICS_APP_KEY = "ANALYTICS_APP_KEY";
	private static final String ANALYTICS_CONTENT_FILE = "analytics_events";
	private static final String ANALYTICS_APP_NAME = "animalcollection";
	/**
	 * Placeholder Facebook app id; the game's own id goes here.
	 */
	private static final String STR_FACEBOOK_APP_ID = "000000000000000";
	/**
	 * Twitter application keys (placeholders) and the protocol of the log-in callback URL.
	 */
	static final String STR_TWITTER_KEY = "twitter-consumer-key";
	static final String STR_TWITTER_SECRET = "twitter-consumer-secret";
	static final String STR_TWITTER_CALLBACK_PROTOCOL = "animalcollections";
	// Placeholder purchase and Renren keys; the real ones replace them for a release.
	private static final String PURCHASE_ENCODE_KEY = "YOUR_PURCHASE_ENCODE_KEY";
	private static final String GFAN_APP_KEY = "YOUR_GFAN_APP_KEY";
	private static final String GFAN_TEA_KEY = "YOUR_GFAN_TEA_KEY";
	private static final String GFAN_ENCRYPTION_SECRET_KEY = "YOUR_GFAN_ENCRYPTION_SECRET_KEY";
	// The Renren app id is a number
	private static final String RENREN_APP_ID = "0";
	private static final String RENREN_PAY_KEY = "YOUR_RENREN_PAY_KEY";
	private static final String RENREN_ORDER_APP_ID = "YOUR_RENREN_ORDER_APP_ID";
	private static final int RENREN_PAYMENT_VERIFY_RETRY_COUNT = 3;

	private GameApplication m_cApplication = null;
	private ExternalStorageManager m_cExternalStorageManager = null;
	private boolean m_bResumed = false;
	/**
	 * The id the platform log-in handed over.
	 */
	private String m_strLoginId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		JLESystem.setCrashHandler(this);
		NBConnectInterface.onCreate(this);
		SoundManager.onCreate(this, new Handler());
		AdMobManager.Init(AD_UNIT_ID);
		AdMobManager.onCreate(this, (RelativeLayout) findViewById(R.id.mainlayout), AD_TEST_DEVICES);
		Analytics.initURL(System.getProperty(PROPERTY_ANALYTICS_URL));
		Analytics.Initialize(this, ANALYTICS_APP_KEY, ANALYTICS_CONTENT_FILE, ANALYTICS_APP_NAME);
		TwitterImpl.onCreate(this, STR_TWITTER_KEY, STR_TWITTER_SECRET, STR_TWITTER_CALLBACK_PROTOCOL, R.drawable.twitter_icon);
		// Renren first: InAppPurchase takes its payment manager from it for market 3
		RenrenMgr.Initialize(this, RENREN_APP_ID, RENREN_PAY_KEY, RENREN_ORDER_APP_ID, RENREN_PAYMENT_VERIFY_RETRY_COUNT);
		InAppPurchase.onCreate(this, new Handler(), PURCHASE_ENCODE_KEY, MainActivity.class,
			GFAN_APP_KEY, GFAN_TEA_KEY, GFAN_ENCRYPTION_SECRET_KEY, false);
		FacebookImpl.Initialize(this, STR_FACEBOOK_APP_ID);

		new StorageManager(this, new StorageManager.Listener()
		{
			@Override
			public void onFinish(int storage)
			{
				DebugTrace.Info("Storage chosen: " + storage);
				onStorageReady();
			}
		}).Confirm();
	}

	/**
	 * Starts the engine once the storage is chosen; this may come after onResume when the
	 * storage dialog was shown.
	 */
	private void onStorageReady()
	{
		if (isFinishing() || m_cApplication != null)
		{
			return;
		}
		m_cApplication = new GameApplication(this);
		m_cExternalStorageManager = new ExternalStorageManager();
		ExternalStorageManager.CheckExternalStorageStateWriteable();
		m_cExternalStorageManager.register(this);
		if (m_bResumed)
		{
			m_cApplication.onStart();
			m_cApplication.onResume();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LocalNotificationManager.onStart(this, R.drawable.icon);
		InAppPurchase.onStart();
		if (m_cApplication != null)
		{
			m_cApplication.onStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_bResumed = true;
		Analytics.resumeSession();
		InAppPurchase.onResume();
		FacebookImpl.onResume();
		NBConnectInterface.getInstance().onResume();
		if (m_cApplication != null)
		{
			m_cApplication.onResume();
			SoundManager.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		m_bResumed = false;
		Analytics.pauseSession();
		if (m_cApplication != null)
		{
			m_cApplication.onPause();
			SoundManager.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		LocalNotificationManager.onStop();
		InAppPurchase.onStop();
		if (m_cApplication != null)
		{
			m_cApplication.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		ConfirmExitDialog.hide();
		if (m_cApplication != null)
		{
			m_cExternalStorageManager.unregister(this);
			m_cApplication.onDestroy();
			m_cApplication = null;
		}
		SoundManager.onDestroy();
		Analytics.stopSession();
		Analytics.destroySession();
		Analytics.Terminate();
		AdMobManager.onDestroy();
		TwitterImpl.onDestroy();
		FacebookImpl.Terminate();
		InAppPurchase.onDestroy();
		NBConnectInterface.onDestroy();
		JLESystem.setCrashHandler(null);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		RenrenMgr.onActivityResult(requestCode, resultCode, data);
		FacebookImpl.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		ConfirmExitDialog.show(this);
	}

	@Override
	public void onAssert(String strMsg, Activity cMainActivity)
	{
		final Intent intent = new Intent(cMainActivity, AssertDialog.class);
		intent.putExtra("Assert", strMsg);
		cMainActivity.startActivity(intent);
	}

	@Override
	public void onNativeCrash(String strDumpLog, Activity cMainActivity)
	{
		final Intent intent = new Intent(cMainActivity, CrashHandler.class);
		intent.putExtra("AppName", cMainActivity.getString(R.string.app_name));
		intent.putExtra("DumpFile", strDumpLog);
		cMainActivity.startActivity(intent);
	}

	@Override
	public void onLogin(String strID, Activity cMainActivity)
	{
		m_strLoginId = strID;
	}
}

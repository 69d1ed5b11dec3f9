package com.fenvimex.animalcollections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenvimex.jlengine.AssertDialog;
import com.fenvimex.jlengine.CrashHandler;
import com.fenvimex.jlengine.DebugTrace;
import com.fenvimex.jlengine.JLESystem;
import com.fenvimex.sound.SoundManager;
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

	private GameApplication m_cApplication = null;
	private ExternalStorageManager m_cExternalStorageManager = null;
	private boolean m_bResumed = false;
	/**
	 * The id the engine logged in with, kept for the crash report.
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
		NBConnectInterface.onDestroy();
		JLESystem.setCrashHandler(null);
		super.onDestroy();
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

/*
 * Base for a host app's engine object. The constructor sets up the system singleton, the file
 * stream, JNIUtil and the subclass's native side, then the optional accelerometer and the
 * clipboard; onDestroy tears these down. The host activity forwards its lifecycle calls here.
 */
package com.fenvimex.jlengine;

import android.app.Activity;

public abstract class JLEApplication
{
	private boolean m_bActive = false;
	private boolean m_bUseAccelerometer;

	public JLEApplication(Activity activity, boolean bUseAccelerometer) {
		JLESystem.CreateInstance(activity);
		JLEInputFileStream.Initialize(activity.getApplicationContext(), false);
		JNIUtil.initialize();
		// InitializeJNI runs inside this constructor, so a subclass's own field initializers have
		// not run yet when it is called.
		if (!InitializeJNI()) {
			throw new RuntimeException("Failed to initialized");
		}
		m_bUseAccelerometer = bUseAccelerometer;
		if (m_bUseAccelerometer) {
			JLEAccelerometer.onCreate(activity);
		}
		JLESystemClipboard.onCreate(activity);
	}

	public void onDestroy() {
		if (m_bUseAccelerometer) {
			JLEAccelerometer.onDestroy();
		}
		JNIUtil.terminate();
		TerminateJNI();
		JLEInputFileStream.Terminate();
		JLESystem.DeleteInstance();
	}

	public void onStop() {
	}

	public void onStart() {
	}

	public void onResume() {
		Activity activity = JLESystem.GetInstance().getMainActivity();
		JLESmsSendHandler.onResume(activity);
		if (m_bUseAccelerometer) {
			JLEAccelerometer.onResume();
		}
		JLESystemClipboard.onResume(activity);
		// Set last in onResume and cleared first in onPause, so the flag is only true once every
		// component has resumed.
		m_bActive = true;
	}

	public void onPause() {
		m_bActive = false;
		if (m_bUseAccelerometer) {
			JLEAccelerometer.onPause();
		}
		JLESmsSendHandler.onPause();
	}

	public void setActive(boolean b) {
		m_bActive = b;
	}

	public boolean isActive() {
		return m_bActive;
	}

	public final JLESystem GetSystem() {
		return JLESystem.GetInstance();
	}

	protected abstract boolean InitializeJNI();
	protected abstract void TerminateJNI();
}

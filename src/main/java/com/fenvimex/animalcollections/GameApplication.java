package com.fenvimex.animalcollections;

import android.app.Activity;

import com.fenvimex.jlengine.JLEApplication;

/**
 * The game's JLEApplication: the engine implements its JNI set-up and tear-down.
 */
public final class GameApplication extends JLEApplication
{
	public GameApplication(Activity activity)
	{
		super(activity, true);
	}

	@Override
	protected native boolean InitializeJNI();

	@Override
	protected native void TerminateJNI();
}

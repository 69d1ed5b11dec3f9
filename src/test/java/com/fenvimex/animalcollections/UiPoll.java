package com.fenvimex.animalcollections;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Waits for work that the app's worker threads post to the UI thread: runs the paused main looper
 * until a condition holds. Finds the app's dialogs and views.
 */
final class UiPoll
{
	private UiPoll()
	{
	}

	/** Idles the main looper until the condition holds; false if it did not within the time. */
	static boolean until(BooleanSupplier condition, long lMillis) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + lMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/** The newest dialog of this class that is showing, or null. */
	static <T extends Dialog> T shownDialog(Class<T> cls)
	{
		T found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (cls.isInstance(dialog) && dialog.isShowing()) {
				found = cls.cast(dialog);
			}
		}
		return found;
	}

	/** The first view of this class under root, depth first, or null. */
	static <T extends View> T find(View root, Class<T> cls)
	{
		if (cls.isInstance(root)) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				final T found = find(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

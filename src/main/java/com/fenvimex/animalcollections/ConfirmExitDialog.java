/*
 * Shows a single yes/no quit dialog on the UI thread, keeping it in the static s_cInstance so that
 * repeated show calls do not stack dialogs. Yes finishes the activity. A button press, a cancel
 * (back key) or hide clears the slot, so the next show builds a fresh dialog.
 */
package com.fenvimex.animalcollections;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ConfirmExitDialog implements AlertDialog.OnClickListener, AlertDialog.OnCancelListener
{
	private static ConfirmExitDialog s_cInstance = null;

	private Activity m_cActivity;
	private AlertDialog m_cAlertDialog;
	
	private ConfirmExitDialog()
	{
		
	}

	public static void show(Activity cActivity)
	{
		final Activity activity = cActivity;

		// The dialog is built and s_cInstance is checked on the UI thread, so show may be called
		// from any thread.
		cActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// A show while a dialog is already recorded does nothing.
				if (null == s_cInstance)
				{
					final ConfirmExitDialog cDialog = new ConfirmExitDialog();
					cDialog.m_cActivity = activity;
					AlertDialog.Builder cAlert = new AlertDialog.Builder(cDialog.m_cActivity);
					cAlert.setTitle(R.string.quit_game_title_menu);
					cAlert.setMessage(R.string.quit_game_title_desc);
					cAlert.setPositiveButton(android.R.string.yes, cDialog);
					cAlert.setNegativeButton(android.R.string.no, cDialog);
					cAlert.setCancelable(true);
					cAlert.setOnCancelListener(cDialog);
					cDialog.m_cAlertDialog = cAlert.show();
					// Touches outside are ignored, but setCancelable(true) still lets the back key
					// cancel.
					cDialog.m_cAlertDialog.setCanceledOnTouchOutside(false);
					s_cInstance = cDialog;
				}
			}
			
		});
	}
	
	/**
	 * Unlike show, this runs on the caller's thread.
	 */
	public static void hide()
	{
		if (null != s_cInstance)
		{
			s_cInstance.m_cAlertDialog.cancel();
			s_cInstance = null;
		}
	}

	@Override
	public void onClick(DialogInterface cDialogInterface, int nButton)
	{
		if (AlertDialog.BUTTON_POSITIVE == nButton)
		{
			m_cActivity.finish();
		}
		// The identity check keeps a late callback from an old dialog from clearing a newer one.
		if (this == s_cInstance)
		{
			s_cInstance = null;
		}
	}

	@Override
	public void onCancel(DialogInterface cDialogInterface)
	{
		if (this == s_cInstance)
		{
			s_cInstance = null;
		}
	}

	public static boolean isInstanceShown()
	{
		return (null != s_cInstance);
	}

}

/*
 * Copies text to the system clipboard through whichever Activity was last passed to onCreate or
 * onResume. One of those must run before copy. Any failure inside copy, including a null Activity,
 * is caught, and the text is simply not copied.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

/**
 * クリップボードの操作を担うクラス.
 *
 */
public class JLESystemClipboard
{
	private static Activity s_cActivity = null;
	
	/**
	 * クリップボードにアクセスするActivityを設定する.
	 * @param cActivity クリップボードにアクセスするコンテキストを保持するActivity
	 */
	public static void onCreate(Activity cActivity)
	{
		s_cActivity = cActivity;
	}
	
	/**
	 * クリップボードにアクセスするActivityを設定し直す.
	 * @param cActivity クリップボードにアクセスするコンテキストを保持するActivity
	 */
	public static void onResume(Activity cActivity)
	{
		s_cActivity = cActivity;
	}
	
	/**
     * クリップボードにテキストをコピーする.
     * @param strString コピーするテキスト
     */
	public static void copy(final String strString)
	{
		try
		{
			ClipboardManager cClipboardManager = (ClipboardManager) s_cActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cClipboardManager.setText(strString);
		}
		catch(Throwable e)
		{
			return;
		}
	}
	
}

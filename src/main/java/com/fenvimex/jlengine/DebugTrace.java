/*
 * Routes debug output through a replaceable IDebugPrinter. The static Log, Info, Warning and Error
 * methods forward to the current printer only while JLEConstant.DEBUG is true. DefaultPrinter
 * writes to logcat under a fixed tag, DummyPrinter discards every message, and SetPrinter swaps
 * the printer for all later calls.
 */
package com.fenvimex.jlengine;

import android.util.Log;

public class DebugTrace
{
	/**
	 * デフォルトPrinterインタフェース（何も処理はしない）
	 */
	public static class DummyPrinter implements IDebugPrinter
	{
		/**
		 * エラーデバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void err(String strMsg)
		{
		}

		public void warning(String strMsg)
		{
		}

		/**
		 * デバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void info(String strMsg)
		{
		}

		/**
		 * デバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void log(String strMsg)
		{
		}
	}

	public static class DefaultPrinter implements IDebugPrinter
	{
		private String m_strTag;

		public DefaultPrinter(String strTag)
		{
			m_strTag = strTag;
		}

		/**
		 * エラーデバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void err(String strMsg)
		{
			Log.e(m_strTag, strMsg);
		}

		public void warning(String strMsg)
		{
			Log.w(m_strTag, strMsg);
		}

		/**
		 * デバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void info(String strMsg)
		{
			// The levels are crossed: info writes at debug level, and log writes at info level.
			Log.d(m_strTag, strMsg);
		}

		/**
		 * デバッグ用メッセージ出力
		 * 
		 * @param strMsg
		 */
		public void log(String strMsg)
		{
			Log.i(m_strTag, strMsg);
		}
	}

	private static IDebugPrinter m_printer = new DefaultPrinter("JLEngine_JAVA");

	/**
	 * Must not be null while DEBUG is true, since every forwarding method calls the printer
	 * without a check.
	 */
	public static void SetPrinter(IDebugPrinter printer)
	{
		m_printer = printer;
	}

	public static void Log(String strMsg)
	{
		if (JLEConstant.DEBUG) {
			m_printer.log(strMsg);

		}
	}

	public static void Info(String strMsg)
	{
		if (JLEConstant.DEBUG) {
			m_printer.info(strMsg);

		}
	}

	public static void Warning(String strMsg)
	{
		if (JLEConstant.DEBUG) {
			m_printer.warning(strMsg);

		}
	}

	public static void Error(String strMsg)
	{
		if (JLEConstant.DEBUG) {
			m_printer.err(strMsg);
		}
	}
}

package com.fenvimex.platform;

import android.os.Bundle;
import android.util.Log;

public class JLogger
{
		
	/**
	 * Compile-time constant: while false, every logging branch below is removed, so the log
	 * methods do nothing and the debug helpers return "" without reading their arguments.
	 */
	public static final boolean ENALBE_LOG = false;	// Log flag. Set to true to enable Log

	/**
	 * Send a VERBOSE log message
	 *
	 */
	public static void v(String szTag, String szText) {
		if (ENALBE_LOG) {
			Log.v(szTag, szText);
		}
	}
	
	/**
	 * Send a VERBOSE log message
	 *
	 */
	public static void v(String szTag, String szText, Throwable e) {
		if (ENALBE_LOG) {
			Log.v(szTag, szText, e);
		}
	}
	
	/**
	 * Send a DEBUG log message
	 *
	 */
	public static void d(String szTag, String szText) {
		if (ENALBE_LOG) {
			Log.d(szTag, szText);
		}
	}
	
	/**
	 * Send a DEBUG log message
	 *
	 */
	public static void d(String szTag, String szText, Throwable e) {
		if (ENALBE_LOG) {
			Log.d(szTag, szText, e);
		}
	}

	/**
	 * Send an INFO log message
	 *
	 */
	public static void i(String szTag, String szText) {
		if (ENALBE_LOG) {
			Log.i(szTag, szText);
		}
	}
	
	/**
	 * Send an INFO log message
	 *
	 */
	public static void i(String szTag, String szText, Throwable e) {
		if (ENALBE_LOG) {
			Log.i(szTag, szText, e);
		}
	}

	/**
	 * Send a WARNING log message
	 *
	 */
	public static void w(String szTag, String szText) {
		if (ENALBE_LOG) {
			Log.w(szTag, szText);
		}
	}

	/**
	 * Send a WARNING log message
	 *
	 */
	public static void w(String szTag, String szText, Throwable e) {
		if (ENALBE_LOG) {
			Log.w(szTag, szText, e);
		}
	}

	/**
	 * Send an ERROR log message
	 *
	 */
	public static void e(String szTag, String szText) {
		if (ENALBE_LOG) {
			Log.e(szTag, szText);
		}
	}

	/**
	 * Send an ERROR log message
	 *
	 */
	public static void e(String szTag, String szText, Throwable e) {
		if (ENALBE_LOG) {
			Log.e(szTag, szText, e);
		}
	}

	/**
	 * Get the stack trace of a throwable as a string
	 *
	 */
	public static String getStackTraceString(Throwable t) {
		// Not gated by the log flag; always builds the string.
		return Log.getStackTraceString(t);
	}

	/**
	 * 現在のライン順のスタックトレースを取得する
	 * 
	 * @return ライン順のスタックトレース
	 */
	public static String getStackTrace(){
		StringBuilder sb = new StringBuilder();

		// The returned array begins with the frames of this capture itself, so the first lines are
		// this method and the thread call, not the caller.
		StackTraceElement pStacks[] = Thread.currentThread().getStackTrace();

		for(StackTraceElement pStack: pStacks){
			sb.append(pStack.getClassName() + ".");
			sb.append(pStack.getMethodName() + "()\n");
		}

		return 	sb.toString();
		
	}
	
	
	/**
	 * Remove any occurence of char from a string
	 *
	 */
	public static String removeCharFromString(String szString, char chProblem) {
		// Returns the same instance when the input is null or lacks the character; otherwise, e.g.
		// ("a,b", ',') gives "ab".
		if (szString != null && szString.indexOf(chProblem) != -1) {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<szString.length(); i++) {
				char ch = szString.charAt(i);
				if (ch != chProblem) {
					sb.append(ch);
				}
			}
			return sb.toString();
		}
		return szString;
	}

	//デバック用、バンドルの中身を表示する
	public static String debugBundle(Bundle pBundle){
		// While logging is off, a null bundle is never dereferenced.
		if(ENALBE_LOG){
			StringBuilder sb = new StringBuilder();
			sb.append("debugBundle Bundle=[");
			
			for(String key: pBundle.keySet()){
				sb.append(key + "="+pBundle.get(key) + "," );
			}
			
			sb.append("]");
			JLogger.d("build", sb.toString());
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
	//デバック用、ストリングの中身を表示する
	public static String debugStringArray(String[] szArray){
		
		if(ENALBE_LOG == false){return "";}

		
		StringBuilder sb = new StringBuilder();
		
		sb.append("debugStringArray=");		
		for(int nStrIndex=0; nStrIndex < szArray.length;nStrIndex++){
			// String.valueOf writes a null element as "null"; each entry, including the last, ends
			// with a comma.
			sb.append("(" + nStrIndex + ")"+ String.valueOf(szArray[nStrIndex]) + ",");
		}
		
		JLogger.d("debugStringArray",sb.toString());
		return sb.toString();
		
	}
	
	public static void debugCookie(int nRequestCode, int nSleep){
	}
	
	public static void printCookies(){
	}
}

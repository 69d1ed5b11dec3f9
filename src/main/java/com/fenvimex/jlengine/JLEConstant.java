/*
 * Mutable global flags; DEBUG gates every DebugTrace output call.
 */
package com.fenvimex.jlengine;

public class JLEConstant {

	public static boolean DEBUG = false;
	public static boolean PROFILE = false;
}

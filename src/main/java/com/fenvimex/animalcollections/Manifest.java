/*
 * Exposes one custom permission name as a string constant for code.
 */
package com.fenvimex.animalcollections;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.fenvimex.animalcollections.permission.C2D_MESSAGE";
	}
}

package com.fenvimex.animalcollections;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}

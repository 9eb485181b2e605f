package com.telbedex.flachwitze4;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}

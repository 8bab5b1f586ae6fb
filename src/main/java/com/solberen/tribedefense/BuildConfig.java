package com.solberen.tribedefense;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

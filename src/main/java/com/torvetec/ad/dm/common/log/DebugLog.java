/*
 * Lazily creates one shared DebugLog instance and returns it on each call; the class has no other
 * state.
 */
package com.torvetec.ad.dm.common.log;

public final class DebugLog {
	private static DebugLog instance = null;

	private DebugLog() {
	}

	public static DebugLog getInstance() {
		if (instance == null) {
			instance = new DebugLog();
		}
		return instance;
	}
}

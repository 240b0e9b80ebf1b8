/*
 * Writes debug logs only when the feature flag named by SdkConfig.flagPrefix plus "debug" is on,
 * and reports the "speedhack" flag the same way. Any exception while reading a flag counts as off.
 */
package com.obvadex.union.util;

import android.util.Log;

import com.obvadex.union.config.SdkConfig;

public class DebugLog {

	public static void logDebug(String msg) {
		if (isDebugEnabled())
			Log.d("egsdk", msg);
	}
	
	public static void logDebug(String tag, String msg) {
		if (isDebugEnabled())
			Log.d(tag, msg);
	}
	
	private static boolean isDebugEnabled(){
		
		try {
			return FeatureFlags.isEnabled(SdkConfig.flagPrefix + "debug");
		} catch (Exception e) {
			return false;
		}
		
	}
	
	public static boolean isSpeedhackEnabled() {
		try {
			return FeatureFlags.isEnabled(SdkConfig.flagPrefix + "speedhack");
		} catch (Exception e) {
			return false;
		}
	}
}

/*
 * Stand-in for the BugSense crash-reporting service, which is not served here. It holds only the
 * calls that PlayerService makes and reaches no server: nothing is reported.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void addCrashExtraData(String key, String value) {
	}
}

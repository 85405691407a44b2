// Stand-in for the TalkingData analytics SDK: sends nothing, logs what it is given while LOG_ON.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TCAgent {

	public static boolean LOG_ON = false;

	private static void log(String text) {
		if (LOG_ON) {
			Log.i("TCAgent", text);
		}
	}

	public static void init(Context context) {
		log("init " + context.getPackageName());
	}

	public static void setReportUncaughtExceptions(boolean report) {
		log("setReportUncaughtExceptions " + report);
	}

	public static void onEvent(Context context, String eventId, String eventLabel) {
		log("onEvent " + eventId + " " + eventLabel);
	}

	public static void onResume(Context context) {
		log("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		log("onPause " + context.getClass().getSimpleName());
	}
}

/*
 * Helpers shared by the Robolectric tests: launch builds and sets up the launcher activity, while
 * the other methods read ShadowLog messages by tag and run the paused main looper, in one pass or
 * by polling.
 */
package com.solrara.sirenmajiang.uc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Starts the app as Android does, from the manifest's launcher intent, and reads what reached Lua.
class Launcher {

	/**
	 * The cast is unchecked because the class comes from the manifest at run time, so it holds
	 * only while the launcher activity is AppActivity; setup() runs the activity from create
	 * through resume.
	 */
	@SuppressWarnings("unchecked")
	static ActivityController<AppActivity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (ActivityController<AppActivity>) Robolectric.buildActivity(start, intent).setup();
	}

	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	static List<String> lua() {
		return logs(Cocos2dxLuaJavaBridge.TAG);
	}

	static String last(List<String> messages) {
		// Gives null for an empty list, so await(() -> last(lua()) != null) waits for the first
		// Lua message.
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 s in all, and idles before each check so
	 * that work posted to the main thread from other threads can run.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}

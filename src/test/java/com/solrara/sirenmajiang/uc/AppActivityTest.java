/*
 * Drives the app under Robolectric. Each test starts it through Launcher, sends numbered commands
 * to AppActivity.JavaCmd and steps the paused main looper. It then checks what reached Lua
 * (messages under the bridge's log tag), what TCAgent logged and what Android's shadows recorded:
 * vibrator, window flags and system UI flags.
 */
package com.solrara.sirenmajiang.uc;

import static com.solrara.sirenmajiang.uc.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/**
	 * Moves the main looper's clock forward, running every post that falls due within that span;
	 * the network-watch tests use it to step through the app's delayed checks.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * A negative type clears the active network, which PSNetwork maps to 0; otherwise a connected
	 * network of that type is set, so TYPE_WIFI gives 1 and any other type gives 2.
	 */
	private static void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void launch() throws Exception {
		// System.out is swapped for a buffer so the launch's printed text can be checked, and the
		// finally block restores it even if launch throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Launcher.launch();
		} finally {
			System.setOut(out);
		}
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		assertTrue(logs("TCAgent").contains("init com.solrara.sirenmajiang.uc"));
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains(">> 初始化成功"));
		// Nothing reaches Lua in the first 4 seconds; by 5 seconds one report arrives with 2,
		// PSNetwork's code for a connected network that is not Wi-Fi.
		idleFor(4);
		assertEquals(List.of(), lua());
		idleFor(1);
		assertEquals(List.of("GFUNJavaBack wifitag$wifitag$2"), lua());
	}

	@Test
	public void networkWatchTellsLuaEachChangeOnce() throws Exception {
		// Timeline: a report of 2 by 5 s, then 1 within 4 s of switching to Wi-Fi, then 0 within 2
		// s of dropping the network; the exact list proves that no state is sent twice.
		Launcher.launch();
		idleFor(5);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		idleFor(4);
		setNetwork(-1);
		idleFor(2);
		assertEquals(List.of("GFUNJavaBack wifitag$wifitag$2", "GFUNJavaBack wifitag$wifitag$1", "GFUNJavaBack wifitag$wifitag$0"), lua());
	}

	@Test
	public void modelAndNetworkTypeAreAnsweredAtOnce() throws Exception {
		Launcher.launch();
		// Commands 30 and 3011 return their answer directly from JavaCmd, and 3011 reads the
		// network at call time, so setting Wi-Fi just before gives "1".
		assertEquals(Build.MODEL, AppActivity.JavaCmd(30, ""));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals("1", AppActivity.JavaCmd(3011, ""));
	}

	@Test
	public void vibrateRunsThePatternOnce() throws Exception {
		AppActivity activity = Launcher.launch().get();
		AppActivity.JavaCmd(1, "");
		idle();
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		// An Android vibration pattern alternates off and on times, so this is 50 ms of wait and
		// then 500 ms of vibration; a repeat of -1 means the pattern plays once.
		assertArrayEquals(new long[] { 50, 500 }, vibrator.getPattern());
		assertEquals(-1, vibrator.getRepeat());
	}

	@Test
	public void helloSendsVersionStorageAndBattery() throws Exception {
		AppActivity activity = Launcher.launch().get();
		// Command 2 yields the replies 100 (version data) and 101 (the external storage path); a
		// later battery broadcast is forwarded as 102 with its level, here 42.
		AppActivity.JavaCmd(2, "");
		idle();
		String storage = Environment.getExternalStorageDirectory().getPath();
		assertEquals(List.of("GFUNJavaBack 100$1.0$1", "GFUNJavaBack 101$esd$" + storage), lua());
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		idle();
		assertEquals("GFUNJavaBack 102$battery$42", last(lua()));
	}

	@Test
	public void analyticsEventReachesTalkingData() throws Exception {
		Launcher.launch();
		AppActivity.JavaCmd(556, "{\"eventName\":\"win\",\"eventData\":3}");
		// The second event has no eventData; only the first produces an onEvent, and exactly one
		// VersionInfo line appears over both commands.
		AppActivity.JavaCmd(556, "{\"eventName\":\"win\"}");
		idle();
		assertEquals(1, logs("TCAgent").stream().filter(m -> m.startsWith("onEvent")).count());
		assertTrue(logs("TCAgent").contains("onEvent win 3"));
		assertEquals(1, logs("VersionInfo").size());
	}

	@Test
	public void resumeGoesFullscreenAndFalseLeavesIt() throws Exception {
		ActivityController<AppActivity> controller = Launcher.launch();
		AppActivity activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		int flags = activity.getWindow().getAttributes().flags;
		// setup() has resumed the activity, so the resume path has already set fullscreen,
		// keep-screen-on and immersive-sticky flags.
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// Passing false clears the fullscreen and immersive flags; keep-screen-on is not checked
		// afterwards.
		AppActivity.setSystemUiVisibility(activity, false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		controller.pause();
		assertTrue(logs("TCAgent").containsAll(List.of("onResume AppActivity", "onPause AppActivity")));
	}

	@Test
	public void urlEncodeIsUtf8() throws Exception {
		// Each Chinese character becomes its three UTF-8 bytes percent-encoded (麻 is E9 BA BB),
		// and the space becomes "+".
		assertEquals("%E9%BA%BB%E5%B0%86+a", Launcher.launch().get().urlEnodeUTF8("麻将 a"));
	}
}

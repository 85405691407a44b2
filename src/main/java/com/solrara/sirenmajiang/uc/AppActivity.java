/*
 * Bridges the Cocos2d-x Lua game and Android. Lua calls the static JavaCmd with a numeric command.
 * Some commands are answered at once (device model, network status). All others are posted to a
 * main-thread Handler, which vibrates, sends start-up info, starts a purchase, logs an analytics
 * event, or calls login and exit on PaySdkManager. Results go back through LuaBack, which runs the
 * global Lua function GFUNJavaBack on the GL thread with a $-separated string whose first field
 * names the message. onCreate must run before JavaCmd forwards anything, because it builds the
 * static handler and stacontext that the rest of the code uses.
 */
package com.solrara.sirenmajiang.uc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNetwork;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity {

	// 用来与lua进行交互
	public static AppActivity stacontext;

	/**
	 * Shared by the static JavaCmd and the network poll. It is null until initHander runs in
	 * onCreate.
	 */
	private static Handler handler = null;

	private Vibrator vibrator;

	/**
	 * Last network status reported to Lua. Starting at -1 makes the first poll report whatever
	 * PSNetwork returns, unless that is -1 itself.
	 */
	private int wifitag = -1;

	// 检测网络情况并提示
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Reschedules itself first, so polling continues every 2 seconds even if the
				// status check below throws. onDestroy removes it.
				handler.postDelayed(this, 2 * 1000);
				int tag = PSNetwork.getInternetConnectionStatus();
				// Only changes are sent. For example, polls returning 1, 1, 2 send two messages.
				if (tag != wifitag) {
					wifitag = tag;
					LuaBack("wifitag$wifitag$" + wifitag);
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};

	// 电池电量接收
	class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The raw level extra is sent, defaulting to 0 when missing, as function code 102.
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra("level", 0);
				LuaBack("102$battery$" + String.valueOf(level));
			}
		}
	}

	private BatteryReceiver batteryReceiver;

	/**
	 * Removes any earlier receiver before registering a new one, so repeated command 2 requests do
	 * not stack receivers. Because this broadcast is sticky, registering delivers the current
	 * level at once.
	 */
	private void FilterBattery() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
		batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, intentFilter);
	}

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		stacontext = this;
		// The handler must exist before the network task is posted below and before Lua sends
		// commands.
		initHander();
		initTalkData();
		// 启动wifi检测
		handler.postDelayed(runnable, 5 * 1000);

		// PaySdkManager keeps this activity for its SDK callbacks and initialises the payment SDK.
		PaySdkManager.sdkInit(stacontext);
	}

	private void initTalkData() {
		TCAgent.LOG_ON = true;
		TCAgent.init(context);
		TCAgent.setReportUncaughtExceptions(true);
	}

	/**
	 * Expects JSON with a string eventName and an integer eventData. For example,
	 * {"eventName":"win","eventData":3} sends event win with label "3". A missing key or a
	 * non-numeric eventData is only logged.
	 */
	private void talkdata(String strinfo) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strinfo);
			String str = jsonObject.getString("eventName");
			String eventStr = String.valueOf(jsonObject.getInt("eventData"));

			TCAgent.onEvent(stacontext, str, eventStr);

			Log.i("talkingdata", "AAA_" + str + eventStr);

		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
	}

	// 连接互联通道，发送必要信息
	public void initJavaForLua() {
		// Reached through command 2 on the main thread. Sends the version (code 100), then the
		// external storage path (code 101), then starts battery reports (code 102).
		getApkVersion();
		String pathenv = Environment.getExternalStorageDirectory().getPath();
		LuaBack("101$esd$" + pathenv);
		FilterBattery();
	}

	// cocos2dx调用
	public static String JavaCmd(int cmdId, String strinfo) {
		javaDebug("JavaCmd " + cmdId + "==" + strinfo);
		String s = "";

		// Commands 30 and 3011 answer synchronously in the return value. Every other id is posted
		// to the main-thread handler and returns an empty string at once, with any result arriving
		// later through LuaBack. Ids the handler has no case for are dropped.
		if (cmdId == 30) {
			// 返回机器型号
			s = Build.MODEL;
		} else if (cmdId == 3011) {
			// 返回网络类型
			int tag = PSNetwork.getInternetConnectionStatus();
			s = "" + tag;
		} else {
			// 转发给主线程
			Message message = handler.obtainMessage();
			message.what = cmdId;
			Bundle bb = new Bundle();
			// handleMessage reads the Lua text back under the same luadata key.
			bb.putString("luadata", strinfo);
			message.setData(bb);
			handler.sendMessage(message);
		}
		return s;
	}

	// 获取应用版本信息
	public void getApkVersion() {
		try {
			PackageManager pm = stacontext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(stacontext.getPackageName(), 0);
			String versionName = pi.versionName;
			int versioncode = pi.versionCode;
			// Sent as 100$versionName$versionCode, for example 100$1.2$12.
			LuaBack("100$" + versionName + "$" + String.valueOf(versioncode));

		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
	}

	public static void javaDebug(String strDebug) {
		Log.i("lua", strDebug);
	}

	public void initHander() {
		// Built on the main thread in onCreate, so this no-argument Handler uses the main looper
		// and every case below runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				String strinfo = message.getData().getString("luadata");
				switch (message.what) {
				case 1:
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// The pattern waits 50 ms, then vibrates for 500 ms. Repeat index -1 plays it
					// once.
					vibrator.vibrate(new long[] { 50, 500 }, -1);
					break;

				case 2:
					initJavaForLua();
					break;
				case 555:
					doBuy(strinfo);
					break;
				case 556:
					talkdata(strinfo);
					break;
				// Login (557) and exit (505) ignore strinfo.
				case 557:
					PaySdkManager.sdkLogin(stacontext);
					break;
				case 505:
					PaySdkManager.sdkOut();
					break;
				}
			}

		};
	}

	/**
	 * Fills PayValues from JSON in which exData is itself a JSON string holding price, productName
	 * and productDesc. Any missing key throws before sdkDoBuy, so no payment starts and Lua gets
	 * no reply.
	 */
	private void doBuy(String strValue) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strValue);
			PayValues.UID = jsonObject.getString("uid");
			PayValues.SELF_BUYID = jsonObject.getString("self_buyid");
			PayValues.SDK_BUYID = jsonObject.getString("sdk_buyid");
			PayValues.EXDATA = jsonObject.getString("exData");
			JSONObject jsonObject_exdata = new JSONObject(PayValues.EXDATA);
			PayValues.PRICE = jsonObject_exdata.getString("price");
			PayValues.PRODUCTNAME = jsonObject_exdata.getString("productName");
			PayValues.PRODUCTDESC = jsonObject_exdata.getString("productDesc");
			
			// PaySdkManager.doPay reads these PayValues fields, so all of them must be set before
			// this call.
			PaySdkManager.sdkDoBuy(null);
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
	}

	public void showToastTips(String tips) {
		Log.d("WL >>> ", tips);
		Toast.makeText(this, tips, Toast.LENGTH_LONG).show();
	}

	// 首段为功能号，各段以$分隔
	public void LuaBack(final String strValue) {
		// Queued onto the GL thread because callers include the main thread, the network poll and
		// the HTTP worker thread.
		stacontext.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("GFUNJavaBack", strValue);
			}
		});
	}

	private String buildTransaction(final String type) {
		// A null type yields only the millisecond timestamp. Otherwise the type is put in front of
		// it, so "pay" gives pay followed by the current millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public String urlEnodeUTF8(String code) {
		// If encoding fails, the input is returned unchanged.
		String result = code;
		try {
			result = URLEncoder.encode(code, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on each resume, together with keep-screen-on, so fullscreen holds after
		// returning to the app.
		setSystemUiVisibility(this, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PaySdkManager.onDestroy();
		// Stops the network poll so that it no longer posts after the activity is gone.
		handler.removeCallbacks(runnable);
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
		}
	}

	@SuppressLint("NewApi")
	public static void setSystemUiVisibility(Activity activity, boolean enterFullscreen) {
		if (activity != null) {
			// 隐藏状态栏
			View decor = activity.getWindow().getDecorView();
			if (enterFullscreen) {
				activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			// 布局占满整个屏幕
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

			// 布局不受屏幕边界限制
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			// Translucent bars and the immersive flags are applied only from KITKAT on. Older
			// versions get only the window flags above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Window window = activity.getWindow();

				// 透明状态栏
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				// 透明导航栏
				window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				// 隐藏底部导航栏
				int uiOptions = decor.getSystemUiVisibility();
				if (enterFullscreen) {
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
					uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				} else {
					uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
					uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
					uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
					uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				decor.setSystemUiVisibility(uiOptions);
			}
		}
	}
}

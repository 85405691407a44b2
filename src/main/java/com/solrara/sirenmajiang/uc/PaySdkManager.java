/*
 * Wraps UCGameSdk for the activity. sdkInit stores the activity and registers an event receiver
 * before initialising the SDK. sdkLogin, sdkDoBuy and sdkOut then start login, payment and exit.
 * The SDK answers through the annotated receiver methods, which report to Lua through
 * AppActivity.LuaBack using code$platform$value strings. A login token is sent to a game server in
 * a background POST, and the server's reply goes to Lua as the login result.
 */
package com.solrara.sirenmajiang.uc;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PaySdkManager {

	// 当前支付activity
	private static AppActivity payActivity;

	public static final String LOG_TAG = "Uc";

	public Boolean mRepeatCreate = false;

	/**
	 * Used as the second field of every Lua message built here.
	 */
	private static String platname = LOG_TAG;

	
	public static final String urlStr = "https://api.gameserver.example/pay/ucpay/account";

	public static void sdkInit(final AppActivity appActivity) {
		payActivity = appActivity;
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);

		ucSdkInit();
	}

	/**
	 * Joins the three parts with $. For example, ("sdkPay", "Uc", "1") gives sdkPay$Uc$1.
	 */
	private static String getLuaBackString(String code, String name, String value) {
		String str = "";
		str += code;
		str += "$";
		str += name;
		str += "$";
		str += value;
		return str;
	}

	private static SDKEventReceiver receiver = new SDKEventReceiver() {
		@Subscribe(event = 1)
		private void onInitSucc() {
			System.out.println(">> 初始化成功");
		}

		@Subscribe(event = 2)
		private void onInitFailed(String data) {
			System.out.println(">> 初始化失败");
			Log.i("alisdk", "pay succ" + data);

			payActivity.showToastTips("初始化失败");
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String token) {
			// An empty token counts as an offline login, and nothing is sent to Lua or the server.
			if (TextUtils.isEmpty(token)) {
				System.out.println(">> 离线登录成功");
			} else {
				Toast.makeText(payActivity, ">> 用户登录成功", Toast.LENGTH_LONG).show();

				// 通过token获得用户信息
				Log.d("Tag", "登录成功");
				
				//服务器验证
				String str = "token=" + token;
				// Returns at once. Lua hears the outcome later as sdklogin or sdkloginerr.
				sendPost(urlStr, str);
			}
		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
			System.out.println(">> 登录失败");

			payActivity.showToastTips("登录失败");
			payActivity.LuaBack(getLuaBackString("sdkloginerr", platname, "登录失败"));
		}

		@Subscribe(event = 7)
		private void onPaySucc(Bundle data) {
			System.out.println(">> 支付成功");
			Log.i("alisdk", "此处为支付成功回调: callback data = " + data.getString("response"));

			// 支付成功
			data.putString("result", "00");
			// Lua receives sdkPay$Uc$1 here. It receives sdkPay$Uc$0 on a failure event or when
			// pay throws.
			payActivity.LuaBack(getLuaBackString("sdkPay", platname, "1"));
		}

		@Subscribe(event = 8)
		private void onPayFail(String data) {
			System.out.println(">> 支付失败");

			Log.i("alisdk", "pay exit");

			payActivity.LuaBack(getLuaBackString("sdkPay", platname, "0"));
			payActivity.showToastTips("支付失败");
		}

		@Subscribe(event = 15)
		private void onExit(String desc) {
			// 退出回调
			Log.d("=====test===", "ON_EXIT_SUCC");
			System.out.println(">> 游戏即将退出");
			// The app is closed here, only after the SDK confirms the exit, not directly in
			// sdkOut.
			exitApp();
		}

		@Subscribe(event = 16)
		private void onExitCanceled(String desc) {
			// 取消退出回调
			System.out.println(">> 继续游戏");
		}
	};

	public static void sdkLogin(final AppActivity appActivity) {
		payActivity = appActivity;
		login(null);
	}

	private static void login(View view) {
		SDKParams sdkParams = new SDKParams();

		// Requests an online login. If the SDK is not initialised, Lua is told the login failed. A
		// missing-activity error is only printed.
		try {
			sdkParams.put("offline_login", false);
			UCGameSdk.defaultSdk().login(payActivity, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
			payActivity.LuaBack(getLuaBackString("sdkloginerr", platname, "登录失败"));
		}
	}

	/**
	 * Runs from sdkInit after the receiver is registered, so the init success and failure events
	 * reach it.
	 */
	private static void ucSdkInit() {
		GameParamInfo gameParamInfo = new GameParamInfo();

		// CP需要将自己申请的游戏ID填入此处，必须与控制台创建游戏时填写的一致！
		gameParamInfo.setGameId(0);
		gameParamInfo.setOrientation(UCOrientation.LANDSCAPE); // 横屏：UCOrientation.LANDSCAPE

		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);

		try {
			UCGameSdk.defaultSdk().initSdk(payActivity, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
	}

	private static void doPay(View view) {
		SDKParams sdkParams = new SDKParams();

		sdkParams.put("app_name", "四海四人麻将");// 应用名称
		sdkParams.put("product_name", PayValues.PRODUCTNAME);
		sdkParams.put("order_amount", PayValues.PRICE);

		// attach_info joins the user id and our own purchase id with a colon, for example 7:a.
		// cp_order_id appends the current millis to a fixed prefix, so each call gets a new id.
		sdkParams.put("attach_info", PayValues.UID + ":" + PayValues.SELF_BUYID);
		sdkParams.put("cp_order_id", "2016000" + System.currentTimeMillis());

		// Any exception reports sdkPay$Uc$0 at once. Otherwise the result arrives later as a pay
		// event.
		try {
			UCGameSdk.defaultSdk().pay(payActivity, sdkParams);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("pay", "charge failed - Exception: " + e.toString() + "\n");
			payActivity.LuaBack(getLuaBackString("sdkPay", platname, "0"));
		}
	}

	/**
	 * productCode is ignored. Every order field comes from PayValues.
	 */
	public static void sdkDoBuy(String productCode) {
		doPay(null);
	}

	private static void exitApp() {
		// Finishes the activity, opens the home screen, then ends the process.
		payActivity.finish();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		payActivity.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private static String formatDate(long time, String format) {
		SimpleDateFormat dateformat = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
		// The pattern is applied after construction. For example, "yyyy-MM-dd" prints the millis
		// as a day in that form.
		dateformat.applyPattern(format);
		return dateformat.format(time);
	}

	private static String dealResponseResult(InputStream inputStream) {
		String resultData = null; // 存储处理结果
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		try {
			// Reads the whole stream in 1 KB chunks. A read error keeps what was read so far.
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Decoded with the platform default charset.
		resultData = new String(byteArrayOutputStream.toByteArray());
		return resultData;
	}

	/**
	 * Performs the POST on a new thread and returns "error" at once, so the reply only reaches
	 * Lua. A 200 reply whose body is exactly fail, any other status, or an IOException sends
	 * sdkloginerr. Any other 200 body is sent as sdklogin$Uc$body.
	 */
	public static String sendPost(final String strUrl, final String strData) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					byte[] requestBody = strData.getBytes("UTF-8");
					URL url = new URL(strUrl);
					HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
					httpURLConnection.setConnectTimeout(3000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setRequestMethod("POST");
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// Content-Length uses the UTF-8 byte count of the body, not the string length.
					httpURLConnection.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
					OutputStream outputStream = httpURLConnection.getOutputStream();
					outputStream.write(requestBody);
					outputStream.close();

					if (httpURLConnection.getResponseCode() == 200) {
						InputStream inptStream = httpURLConnection.getInputStream();
						String result = dealResponseResult(inptStream);
						inptStream.close();
						if (result.compareTo("fail") == 0) {
							// Toast只能在主线程显示
							payActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									payActivity.showToastTips("网络异常!");
								}
							});
							payActivity.LuaBack(getLuaBackString("sdkloginerr", platname, "登录失败"));
						} else {
							payActivity.LuaBack(getLuaBackString("sdklogin", platname, result));
						}
						Log.d(LOG_TAG, "wl <<<<<<<  " + result);
					} else {
						payActivity.LuaBack(getLuaBackString("sdkloginerr", platname, "登录失败"));
					}
					httpURLConnection.disconnect();

				} catch (IOException e) {
					e.printStackTrace();
					payActivity.LuaBack(getLuaBackString("sdkloginerr", platname, "登录失败"));
				}

			}
		}).start();
		return "error";
	}
	
	private static void exit(View view) {
		try {
			Log.d("=====test===", "exit");
			// The SDK then raises the exit or exit-cancelled event. If this call throws, the app
			// exits directly.
			UCGameSdk.defaultSdk().exit(payActivity, null);
		} catch (Exception e) {
			e.printStackTrace();
			exitApp();
		}
	}

	public static void sdkOut() {
		exit(null);
	}

	public static void onDestroy() {
		// Called from AppActivity.onDestroy, so SDK events stop reaching the receiver.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);

		receiver = null;
	}

}
